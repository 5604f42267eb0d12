/*
 * Runs the applet inside a JFrame as AppletHost does, with the sensor's address taken from stored
 * preferences since an applet gets no arguments. The applet itself signs in as viewer 1;
 * makeViewer opens further viewer windows, which the sensor numbers by sign-in order, and
 * closeFrame closes one by its id. The test checks that closing one window with its X signs off
 * only that viewer and calls no System.exit, that makeViewer returns null at its limit, and that
 * Disconnect signs off without exiting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The applet in a host, and its page API. */
public class ViewerAppletTest {

  @Test(timeout = 180000)
  public void appletSignsInAndOpensAndClosesMoreViewers() throws Exception {
    try (SensorProcess sensor = new SensorProcess(SensorProcess.PASSWORD, "1.4");
        SensorProcess.ExitTrap exit = new SensorProcess.ExitTrap()) {
      // the applet has no arguments: the stored settings point at the sensor
      Preferences stored = Preferences.userRoot().node(Viewer.ourNodeName);
      // The flag marks the stored sensor and agent settings as ones to use.
      stored.put(ViewerConfig.IS_VALID_KEY, "true");
      stored.put(ViewerConfig.SENSOR_KEY, "localhost");
      stored.putInt(ViewerConfig.SENSOR_PORT_KEY, sensor.port);
      stored.put(ViewerConfig.AGENT_KEY, "localhost");
      stored.putInt(ViewerConfig.AGENT_PORT_KEY, 9060);

      // the host's part, as examples/AppletHost.java does it
      ViewerApplet applet = new ViewerApplet();
      JFrame host = new JFrame("ViewerApplet");
      host.getContentPane().add(applet);
      host.setSize(ViewerApplet.WIDTH, ViewerApplet.HEIGHT);
      host.setVisible(true);
      applet.init();
      applet.start();
      Display display = SensorProcess.find(applet, Display.class);
      assertEquals(4, display.globalCanvas.Server.size());
      assertTrue(display.explore.isShowing());

      // makeViewer returns the new window's id; closeFrame reports true the first time and false
      // once that id's window is gone.
      Integer id = applet.makeViewer();
      assertNotNull(id);
      SensorProcess.waitFor("the second viewer to sign in", () -> sensor.log.indexOf("viewer 2 signed in") >= 0);
      assertTrue(ViewerApplet.closeFrame(id));
      SensorProcess.waitFor("the second viewer to sign off", () -> sensor.log.indexOf("viewer 2 signed off") >= 0);
      assertFalse(ViewerApplet.closeFrame(id));

      // a window that makeViewer opened, closed with its X, signs off alone; the host goes on
      Integer first = applet.makeViewer(), second = applet.makeViewer();
      // Viewers 3 and 4 are first and second, since the applet was 1 and the closed one 2.
      SensorProcess.waitFor("both viewers to sign in", () -> sensor.log.indexOf("viewer 4 signed in") >= 0);
      // elViewers maps an id to its Viewer.
      Window window = SwingUtilities.getWindowAncestor(((Viewer) Viewer.elViewers.get(first)).getContentPane());
      SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
      SensorProcess.waitFor("the closed viewer to sign off", () -> sensor.log.indexOf("viewer 3 signed off") >= 0);
      assertFalse(exit.exited);
      // The window closed with its X has dropped its id, so closeFrame finds nothing.
      assertFalse(ViewerApplet.closeFrame(first));
      assertTrue(sensor.log.indexOf("viewer 4 signed off") < 0);
      assertTrue(ViewerApplet.closeFrame(second));

      List<Integer> open = new ArrayList<>();
      for (Integer more; (more = applet.makeViewer()) != null; ) open.add(more);
      // With every extra window closed, seven open and the eighth call returns null.
      assertEquals(7, open.size());
      assertNull(applet.makeViewer());
      for (Integer more : open) assertTrue(ViewerApplet.closeFrame(more));

      // Disconnect signs off and shows the settings tab; the host goes on
      SensorProcess.press(applet, "Disconnect");
      SensorProcess.waitFor("the applet to sign off", () -> sensor.log.indexOf("viewer 1 signed off") >= 0);
      // Disconnect leaves the host running and shows tab 3, the settings tab.
      assertEquals(3, display.tabs.getSelectedIndex());
      assertFalse(exit.exited);
    }
  }
}
