/*
 * Drives the Monitor Setting tab of a viewer signed in against a grid 1.4 sensor: Ping Sensor,
 * Apply, Default, Reconnect, two checkboxes and the fading speed slider. Results are read from
 * labels under the panel, the stored preferences, the header label, the sensor log and, through
 * reflection, private fields of Viewer and ServerNode. The ping test swaps the viewer's sensor
 * port and puts it back in a finally block so later tests reach the real sensor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Monitor Setting tab. */
public class SettingPanelTest extends SignedInTest {

  @BeforeClass
  public static void start() throws Exception {
    signIn("1.4");
  }

  static SettingPanel settings() {
    return viewer.display.settingsPanel;
  }

  static boolean showsLabel(Component c, String text) {
    return SensorProcess.all(c, JLabel.class).stream().anyMatch(l -> text.equals(l.getText()));
  }

  static void type(JTextField field, String text) throws Exception {
    SwingUtilities.invokeAndWait(() -> field.setText(text));
  }

  /** The text of the agent-contact label that the server draws beside its line to the centre. */
  static Object contactLabel(ServerNode server) throws Exception {
    // diItems is private; item 2 holds the agent-contact label text.
    Field items = ServerNode.class.getDeclaredField("diItems");
    items.setAccessible(true);
    return ((DisplayItem[]) items.get(server))[2].getItem();
  }

  @Test(timeout = 60000)
  public void applyDefaultPingAndReconnect() throws Exception {
    SensorProcess.press(settings(), "Ping Sensor");
    assertTrue(showsLabel(settings(), "Sensor ping response: OK"));

    type(settings().user_name, "operator");
    SensorProcess.press(settings(), "Apply");
    // Apply stores the user in the preferences and rewrites the header label with the sensor host
    // and port.
    assertEquals("operator", viewer.getPreferences().get(ViewerConfig.USER_KEY, null));
    assertEquals("[Sensor Host] localhost:" + sensor.port, viewer.display.label.getText());

    // Default drops what was typed since, and shows the applied settings
    type(settings().user_name, "typo");
    // Default restores the values last applied, here "operator" and the sensor's port, not
    // built-in defaults.
    type(settings().sensor_host_port, "1");
    SensorProcess.press(settings(), "Default");
    assertEquals("operator", settings().user_name.getText());
    assertEquals("" + sensor.port, settings().sensor_host_port.getText());

    // Back to "monitor", the user the sensor accepts, so Reconnect signs viewer 1 off and signs in
    // again as viewer 2.
    type(settings().user_name, "monitor");
    SensorProcess.press(settings(), "Reconnect");
    SensorProcess.waitFor("the sign-in again", () -> sensor.log.indexOf("viewer 2 signed in") >= 0);
    assertTrue(sensor.log.indexOf("viewer 1 signed off") >= 0);
    // the new stream is read
    sensor.sendAndWait(viewer, "SUBMIT sam x dgesv dgesv node1");
  }

  @Test(timeout = 60000)
  public void pingOfASensorThatNeverAnswersFails() throws Exception {
    Field port = Viewer.class.getDeclaredField("sensorport");
    port.setAccessible(true);
    int signedIn = port.getInt(viewer);
    // The socket queues the connection but nothing reads or writes on it, so the ping gets no
    // answer and must report a failure.
    try (ServerSocket silent = new ServerSocket(0)) {
      port.setInt(viewer, silent.getLocalPort());
      SensorProcess.press(settings(), "Ping Sensor");
      assertTrue(showsLabel(settings(), "Cannot connect to the sensor!"));
    } finally {
      port.setInt(viewer, signedIn);
    }
  }

  @Test(timeout = 60000)
  public void checkboxesAndFadingSpeed() throws Exception {
    // The checkbox starts on: the first press turns patched mode off, the second turns it back on.
    SensorProcess.press(settings(), "visPerf Support Mode(Patched NetSolve)");
    assertFalse(viewer.getPatchedMode());
    SensorProcess.press(settings(), "visPerf Support Mode(Patched NetSolve)");
    assertTrue(viewer.getPatchedMode());

    // With this shown, a WORK line sets the server's contact label to the workload text and a NET
    // line to the netstat text.
    SensorProcess.press(settings(), "Show server -> agent communication");
    assertTrue(viewer.getServerAgentComm());
    sensor.sendAndWait(viewer, "WORK node2 500");
    assertEquals("<Update workload>", contactLabel(viewer.display.globalCanvas.getServer("node2")));
    sensor.sendAndWait(viewer, "NET node2 10 0.5");
    assertEquals("<Update netstat>", contactLabel(viewer.display.globalCanvas.getServer("node2")));

    // Slider value 10 sets both the viewer's FPS and the canvas sleep value to 100.
    SwingUtilities.invokeAndWait(() -> settings().fpsSlider.setValue(10));
    assertEquals(100f, viewer.getFPS(), 0.01f);
    assertEquals(100f, viewer.display.globalCanvas.getSleepVal(), 0.01f);
  }
}
