import javax.swing.UIManager;

/**
 * Window helpers for the viewer.
 */
public class WindowUtilities {

  /** Uses the look and feel of the platform the viewer runs on. */
  public static void setNativeLookAndFeel() {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception e) {
      System.out.println("Error setting native look and feel: " + e);
    }
  }
}
