import javax.swing.JFrame;

/**
 * Example host for ViewerApplet. No applet viewer ships with Java 17, so this frame does the
 * host's part: it holds the applet and calls init() and start().
 *
 * Run: java -cp target/grid-viewer-1.0.jar examples/AppletHost.java
 */
public class AppletHost {

  public static void main(String[] args) {
    ViewerApplet applet = new ViewerApplet();
    JFrame frame = new JFrame("ViewerApplet");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.getContentPane().add(applet);
    frame.setSize(ViewerApplet.WIDTH, ViewerApplet.HEIGHT);
    frame.setVisible(true);
    applet.init();
    applet.start();
  }
}
