import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

/*
 * This class handles the initial window that opens when the applet is loaded.
 * It will load the image for the window and show the login panel.
 * It also manages the status bar that is updated as the servers
 * load.
 */
public class Intro extends JFrame implements ActionListener {
  Dimension dim ;
  
  /**
   * Window heights with and without the login panel; they differ by 80, the panel's height.
   */
  private static int HEIGHT_PASS = 345 ;
  private static int HEIGHT_NO_PASS = 265 ;

  private JProgressBar progressBar;

  /**
   * 384 is also the width given to every part placed by hand.
   */
  int windowWidth = 384 ;
  int windowHeight = 340 ;
  JLabel jl = null ;
  JPanel loginPanel ;
  Toolkit toolkit = Toolkit.getDefaultToolkit() ;

  String title = "Start loading....." ;
  String user ;
  String passwd ;
  String UserString = "User";
  String PassString = "Password";

  JButton actionButton ;
  JTextField user_name ;
  JPasswordField user_passwd ;
  
  Viewer myViewer ;
  /**
   * Stays 0 until credentials are known, then becomes 1, either at once when a password was
   * supplied or on submit.
   */
  public int Done = 0;

  public Intro(Viewer v) {
    super("");
    myViewer = v;
    user = myViewer.getUser() ;
    passwd = myViewer.getPasswd() ;

    // Load the intro image
    Image image = Viewer.getImage(Viewer.INTRO_IMG_ID);
    if (image != null) {
      jl = new JLabel( new ImageIcon(image));
    }

    doIntro() ;
  }

  /* 
   * Method: cleanUp()
   * Description: hide the window and remove all of the gui objects
   */
  public void cleanUp() {
    this.setVisible(false);
    this.removeAll();
  }

  /*
   * This method starts the view of the primary window and the handling of the login.
   * Begins primary view and engages the action listener for the password field
   */
  public void doIntro() {
    Container contentPane = getContentPane();
    // With no layout manager, each part is placed by hand: the image at 0–220, the progress bar at
    // 220–242 and the login panel at 242–322.
    contentPane.setLayout(null);

    //Center this window on the screen
    dim = toolkit.getScreenSize();
    
    if (jl == null)
      jl = new JLabel("image loading failed") ;
    jl.setLocation(0,0);
    jl.setSize(384,220);
    jl.setBorder(BorderFactory.createEtchedBorder());
    contentPane.add(jl);


    JPanel progressBarContentPane = new JPanel(new GridLayout(1,1));
    // Range is 0 to Viewer.MAXSERVERS; the default model pins setText values outside it to the
    // nearest end.
    progressBar = new JProgressBar(0, Viewer.MAXSERVERS);
    progressBar.setValue(0) ;
    progressBar.setBorderPainted(true);
    progressBar.setStringPainted(true);
    progressBar.setString(title);
    JPanel progressBarPanel = new JPanel(new BorderLayout() );
    progressBarPanel.add(progressBar,BorderLayout.CENTER);
    progressBarContentPane.add(progressBarPanel);
    progressBarPanel.setBorder(BorderFactory.createEtchedBorder());
    progressBarContentPane.setLocation(0,220);
    progressBarContentPane.setSize(384,22);
    contentPane.add(progressBarContentPane);
    
    // The login panel is always built, even when it is not shown, so user_name and user_passwd
    // exist for the calls below and for actionPerformed.
    JPanel loginPanel = login();
    loginPanel.setLocation(0,242);
    loginPanel.setSize(384,80);
    
    // If the password is blank then create a panel for user name and password
    // if it is not blank just run the program
    if (passwd.equals("")) {
    	windowHeight=HEIGHT_PASS;
    	contentPane.add(loginPanel);
    	actionButton.addActionListener(this);
    	user_name.setActionCommand("name");
    	user_name.addActionListener(this);
    	user_passwd.setActionCommand("passwd");
    	user_passwd.addActionListener(this);
    } else {
    	windowHeight = HEIGHT_NO_PASS;
    	Done = 1;
    }
    
    // with no layout manager pack would size the window from a near-zero preferred size
    setSize(windowWidth, windowHeight);
    setLocation(dim.width/2 - windowWidth/2, dim.height/2 - windowHeight/2);
    user_name.setText(user);
    user_passwd.grabFocus();
  }

  public void finalize() throws Throwable {
 	myViewer = null ;
 	setVisible(false) ;
 	removeAll() ;
  	super.finalize() ;
  }

  /* METHOD: setText()
   * DESCRIPTION: updates both the progress value and the progress string.
   */
  public void setText(String s, int i){
    progressBar.setValue(i) ;
    progressBar.setString(s) ;
    repaint() ;
  }

  public String getUser(){
  	return user;
  }
  
  public String getPasswd(){
  	return passwd;
  }
  
  /**
   * These override the Component getters, so callers get windowWidth and windowHeight, not the
   * frame's real size.
   */
  public int getWidth(){
  	return windowWidth;
  }
  
  public int getHeight(){
  	return windowHeight;
  }
  

  public JPanel login(){
    user_name = new JTextField(10);
    user_passwd = new JPasswordField(10);

    JLabel labelName1 = new JLabel(UserString + ": ");
    labelName1.setLabelFor(user_name);
  
    JLabel labelName2 = new JLabel(PassString + ": ");
    labelName2.setLabelFor(user_passwd);
  
    actionButton = new JButton("Login");
  
    JPanel loginPanel = new JPanel();
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();

    loginPanel.setLayout(gridbag);

    // Labels and fields are paired by index and must have the same length.
    JLabel[] labels = {labelName1, labelName2};
    JTextField[] textFields = {user_name, user_passwd};
    addLabelTextRows(labels, textFields, gridbag, loginPanel);
    c.gridwidth = GridBagConstraints.REMAINDER; //last
    c.anchor = GridBagConstraints.WEST;
    c.weightx = 1.0;
    gridbag.setConstraints(actionButton, c);
    loginPanel.add(actionButton);
  
    loginPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Login"), BorderFactory.createEmptyBorder(5,5,5,5)));
    return loginPanel; 
  }
  
  private void addLabelTextRows(JLabel[] labels, JTextField[] textFields, GridBagLayout gridbag, Container container) {
    // One constraints object is reused because setConstraints stores a copy. fill and weightx are
    // reset for each label since the previous field changed them.
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.EAST;
    int numLabels = labels.length;

    for (int i = 0; i < numLabels; i++) {
      c.gridwidth = GridBagConstraints.RELATIVE; //next-to-last
      c.fill = GridBagConstraints.NONE;      //reset to default
      c.weightx = 0.0;    
      gridbag.setConstraints(labels[i], c);
      container.add(labels[i]);

      c.gridwidth = GridBagConstraints.REMAINDER; //end row
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1.0;

      gridbag.setConstraints(textFields[i], c);
      container.add(textFields[i]);
    }
  }

  public void setViewer( Viewer v ){
    myViewer = v;
    user = myViewer.getUser() ;
    passwd = myViewer.getPasswd() ;

    // Load the intro image
    Image image = Viewer.getImage(Viewer.INTRO_IMG_ID);
    if (image != null) {
      jl = new JLabel(new ImageIcon(image));
    }

    // the parts built before are replaced, not covered
    getContentPane().removeAll();
    doIntro() ;
    this.requestFocus() ;
  }
  

  public void windowOpened(WindowEvent e){}
  
// PROCESS THE ACTION FOR THE LOGIN BUTTON  
  public void actionPerformed(ActionEvent e) {
    // Enter in the name field is ignored. Enter in the password field, or the Login button
    // (command "Login"), submits.
    if( !e.getActionCommand().equals("name") ){
        Done = 1;
        user = user_name.getText();
        char input[] = user_passwd.getPassword();
        passwd = new String(input);
    	// Shrinking to HEIGHT_NO_PASS pushes the login panel out of view before the window is
    	// recentered and startup continues.
    	windowHeight=HEIGHT_NO_PASS;
    	setSize(windowWidth, windowHeight);
    	setLocation(dim.width/2 - windowWidth/2, dim.height/2 - windowHeight/2);
        
        myViewer.finishStartup();
    }
  }

}
