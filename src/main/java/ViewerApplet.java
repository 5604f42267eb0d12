import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.Hashtable;

import javax.swing.JApplet;
import javax.swing.JButton;

public class ViewerApplet extends JApplet {

  private static boolean show   = false;
  private boolean isFirst = true;
  private static Hashtable elViewers;
  private static int viewerCount;
  
  private static Intro intro = null;
  private static final int MAX_VIEWERS = 7;
  private boolean qMFVisible = false;
  Container cp ;
  JButton btnNewFrame = new JButton("Please wait for the window.");
  // default usual dimensions
  public static final int WIDTH  = 900;
  public static final int HEIGHT = 700;






    public void init(){
	
	cp = getContentPane();
	cp.setLayout( new BorderLayout() );
	// The whole applet is one Viewer filling the content pane, given this applet and two nulls.
	cp.add( new Viewer( this, null, null ), BorderLayout.CENTER );
    }//END of init()

    
    
    public static boolean closeFrame(int v) {


	return false;
    }




    public void destroy(){
    }
    
    public Integer makeViewer() {
    
	return null;
    }

    
    
    public void start(){
    }//End of start()
    
    public void stop(){

    }//End of stop()
    
    /**
     * The parameter shadows the cp field, so focus goes to the component passed in.
     */
    public static void setMyFocus( Component cp ){
	cp.requestFocus();
    }
}
