/*
 * Signs in against a grid 1.4 sensor and checks that a DISCONNECTING line makes the viewer drop
 * its input reader and its socket.
 */
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** DISCONNECTING ends the event stream. */
public class DisconnectingTest extends SignedInTest {

  @BeforeClass
  public static void start() throws Exception {
    signIn("1.4");
  }

  @Test(timeout = 60000)
  public void disconnectingEndsTheStream() {
    sensor.sendAndWait(viewer, "SUBMIT vic x dgesv dgesv node1");
    sensor.send("DISCONNECTING");
    SensorProcess.waitFor("the stream to end", () -> viewer.xThreadInput == null);
    assertNull(viewer.xSocket);
  }
}
