/*
 * Drives the viewer's connection error dialog against one sensor process that expects password
 * "secret" and speaks grid version 1.4. Each test starts a viewer on a background thread with
 * arguments the sensor refuses in some way, then waits for the dialog by title. It reads which
 * field labels are painted red, types into the text fields those labels point at, and presses Yes
 * or No. Success is read from the sensor's log line "signed in", and an exit from the ExitTrap's
 * flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The connection error dialog marks the refused value, Yes retries with the edited values, No ends. */
public class ConnectionFailedTest {

  /**
   * One sensor process serves all three tests; stop destroys it after the last one.
   */
  static SensorProcess sensor;

  @BeforeClass
  public static void startSensor() throws Exception {
    sensor = new SensorProcess("secret", "1.4");
  }

  @AfterClass
  public static void stop() {
    sensor.close();
  }

  /** The viewer's dialogs block the thread that starts it, so it starts on another one. */
  static Thread startInBackground(String... args) {
    // The launch only returns once sign-in succeeds or the program exits, so the test thread must
    // stay free to find the dialogs and press their buttons.
    Thread start = new Thread(() -> SensorProcess.launch(args));
    start.start();
    return start;
  }

  static int closedPort() throws Exception {
    // Binding port 0 takes a free port, and closing the socket at once leaves nothing of this test
    // listening there, so the viewer's connection to it is refused.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** The labels of the dialog's fields. */
  static List<JLabel> labels(Component c) {
    List<JLabel> labels = SensorProcess.all(c, JLabel.class);
    // Labels with no labelFor are not field captions, so dropping them leaves one label per
    // editable row.
    labels.removeIf(l -> l.getLabelFor() == null);
    return labels;
  }

  /** The rows of the dialog whose label is red. */
  static List<String> redRows(JDialog dialog) {
    List<String> red = new ArrayList<>();
    // Only labels inside the ConnectionFailed panel count, and a caption such as "Sensor Port: "
    // is reported as "Sensor Port".
    for (JLabel l : labels(SensorProcess.find(dialog, ConnectionFailed.class)))
      if (Color.red.equals(l.getForeground())) red.add(l.getText().replace(": ", ""));
    return red;
  }

  static void type(JDialog dialog, String row, String text) throws Exception {
    // The caption must equal row + ": " exactly; a row name that matches no label types nothing
    // and raises no error.
    for (JLabel l : labels(dialog))
      if (l.getText().equals(row + ": "))
        SwingUtilities.invokeAndWait(() -> ((JTextField) l.getLabelFor()).setText(text));
  }

  static void yes(JDialog dialog) throws Exception {
    SensorProcess.press(dialog, "Yes");
    // dialog() takes any showing dialog with the title, so without this wait the next lookup could
    // return the old dialog before it closes.
    SensorProcess.waitFor("the dialog to close", () -> !dialog.isShowing());
  }

  @Test(timeout = 60000)
  public void wrongPasswordThenOneYesWithTheRightOneSignsIn() throws Exception {
    // The viewer is not given the password the sensor expects, so the socket and user pass and
    // only the Password row is red.
    Thread start = startInBackground("localhost", "" + sensor.port, "localhost", "9060");
    JDialog dialog = SensorProcess.dialog("Connection Error");
    assertEquals(Arrays.asList("Password"), redRows(dialog));
    // a port that is no number applies nothing, so the retry uses the values from before
    type(dialog, "Password", "secret");
    type(dialog, "Agent Port", "x");
    // The agent port "x" is no number, so Yes first brings an Input Error; after OK the Connection
    // Error dialog comes back with Password still red, because the typed password was not applied
    // either.
    SensorProcess.press(dialog, "Yes");
    SensorProcess.press(SensorProcess.dialog("Input Error"), "OK");
    dialog = SensorProcess.dialog("Connection Error");
    assertEquals(Arrays.asList("Password"), redRows(dialog));
    type(dialog, "Password", "secret");
    yes(dialog);
    start.join();
    // join returns once the viewer's constructor finishes, after the second Yes has signed it in.
    assertTrue(sensor.log.indexOf("signed in") >= 0);
  }

  @Test(timeout = 60000)
  public void eachRefusalMarksItsRowsAndYesRetriesWithTheEditedValues() throws Exception {
    // Each stage is refused in turn: the closed sensor port, then the user "nobody", then agent
    // port 1 where the sensor expects 9060.
    Thread start = startInBackground("localhost", "" + closedPort(), "localhost", "1");
    JDialog dialog = SensorProcess.dialog("Connection Error");
    assertEquals(Arrays.asList("Sensor Host", "Sensor Port"), redRows(dialog));
    type(dialog, "Sensor Port", "" + sensor.port);
    type(dialog, "User", "nobody");
    type(dialog, "Password", "secret");
    yes(dialog);

    dialog = SensorProcess.dialog("Connection Error");
    // The socket now connects, so only the User row is marked; the password typed before was kept.
    assertEquals(Arrays.asList("User"), redRows(dialog));
    type(dialog, "User", "monitor");
    yes(dialog);

    dialog = SensorProcess.dialog("Connection Error");
    // The agent rows are marked only after user and password are accepted.
    assertEquals(Arrays.asList("Agent Host", "Agent Port"), redRows(dialog));
    type(dialog, "Agent Port", "9060");
    yes(dialog);
    start.join();
    assertTrue(sensor.log.indexOf("signed in") >= 0);
  }

  @Test(timeout = 60000)
  public void noClosesTheProgram() throws Exception {
    // The trap turns System.exit into a SecurityException and sets exited; closing it removes the
    // security manager again.
    try (SensorProcess.ExitTrap exit = new SensorProcess.ExitTrap()) {
      Thread start = startInBackground("localhost", "" + closedPort(), "localhost", "9060");
      // No leads to a Fatal Error dialog, and its OK ends the program.
      SensorProcess.press(SensorProcess.dialog("Connection Error"), "No");
      SensorProcess.press(SensorProcess.dialog("Fatal Error"), "OK");
      start.join();
      assertTrue(exit.exited);
    }
  }
}
