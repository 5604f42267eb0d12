import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.prefs.Preferences;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The bottom buttons. */
public class ButtonsTest {

  @Test(timeout = 60000)
  public void viewCleanAboutAndDisconnect() throws Exception {
    try (SensorProcess sensor = new SensorProcess(SensorProcess.PASSWORD, "1.4");
        SensorProcess.ExitTrap exit = new SensorProcess.ExitTrap()) {
      Viewer viewer = sensor.start();
      Display display = viewer.display;
      Window frame = SwingUtilities.getWindowAncestor(display);

      // View cycles the first three tabs
      for (int tab : new int[] {1, 2, 0}) {
        SensorProcess.press(frame, "View");
        assertEquals(tab, display.tabs.getSelectedIndex());
      }

      // Clean clears the tab shown: the calls of the Global View, the log, the statistics
      sensor.sendAndWait(viewer, "SUBMIT una x dgesv dgesv node1");
      SensorProcess.press(frame, "Clean");
      assertEquals(0, ((ClientNode) display.globalCanvas.Client.get("una")).Size());
      SensorProcess.press(frame, "View");
      SensorProcess.press(frame, "Clean");
      assertEquals(0, display.listdata.size());
      SensorProcess.press(frame, "View");
      SensorProcess.press(frame, "Clean");
      assertEquals("", SensorProcess.find(display.statisticsPanel, JTable.class).getValueAt(0, 0));

      // About shows its tab, and again goes back
      SensorProcess.press(frame, "About");
      assertEquals(4, display.tabs.getSelectedIndex());
      SensorProcess.press(frame, "About");
      assertEquals(2, display.tabs.getSelectedIndex());

      // Disconnect signs off, keeps the window's place and size, and exits
      SwingUtilities.invokeAndWait(() -> frame.setBounds(40, 30, 700, 500));
      try {
        SwingUtilities.invokeAndWait(() -> viewer.quitBtn.doClick());
      } catch (java.lang.reflect.InvocationTargetException expected) {
        // the exit that the trap stopped
      }
      assertTrue(exit.exited);
      SensorProcess.waitFor("the sign-off", () -> sensor.log.indexOf("viewer 1 signed off") >= 0);
      Preferences stored = viewer.getPreferences();
      assertEquals(40, stored.getInt(ViewerConfig.WINDOW_X_KEY, 0));
      assertEquals(30, stored.getInt(ViewerConfig.WINDOW_Y_KEY, 0));
      assertEquals(700, stored.getInt(ViewerConfig.WINDOW_WIDTH_KEY, 0));
      assertEquals(500, stored.getInt(ViewerConfig.WINDOW_HEIGHT_KEY, 0));
    }
  }
}
