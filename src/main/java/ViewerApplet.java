import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.Hashtable;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class ViewerApplet extends JApplet {

  private static boolean show   = false;
  private boolean isFirst = true;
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

    
    
    /**
     * Signs off the viewer that makeViewer opened under this id and closes its window; false for
     * an id that is not open.
     */
    public static boolean closeFrame(int v) {
	Viewer viewer = (Viewer.elViewers == null) ? null : (Viewer) Viewer.elViewers.remove(new Integer(v));
	if (viewer == null)
	    return false;
	Viewer.viewerCount--;
	viewer.killPrev();
	SwingUtilities.getWindowAncestor(viewer.getContentPane()).dispose();
	return true;
    }




    public void destroy(){
    }
    
    /**
     * Opens one more monitor in a window of its own, built as the application builds it, and
     * returns its id; null once MAX_VIEWERS are open.
     */
    public Integer makeViewer() {
	if (Viewer.elViewers == null)
	    Viewer.elViewers = new Hashtable();
	if (Viewer.elViewers.size() >= MAX_VIEWERS)
	    return null;
	Viewer.viewerCount++; // a counted viewer's window signs off alone when closed
	Viewer viewer = new Viewer(null,
		GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration(),
		new String[0]);
	Integer id = new Integer(++viewerCount); // this count only grows, so ids are not reused
	viewer.setID(id.intValue());
	Viewer.elViewers.put(id, viewer);
	return id;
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
