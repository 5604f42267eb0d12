import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.prefs.Preferences;

import org.junit.Test;

/** The first start reads monitor.conf into the stored preferences, later starts read them back. */
public class ViewerStartTest {

  @Test(timeout = 120000)
  public void firstStartReadsMonitorConfAndLaterStartsUseTheStoredSettings() throws Exception {
    Preferences.userRoot().node(Viewer.ourNodeName).removeNode();
    try (SensorProcess sensor = new SensorProcess(SensorProcess.PASSWORD, "1.4")) {
      sensor.start();
      Preferences stored = Preferences.userRoot().node(Viewer.ourNodeName);
      assertEquals("true", stored.get(ViewerConfig.IS_VALID_KEY, null));
      // the agent host comes from monitor.conf (the built-in default is another), the port from the arguments
      assertEquals("localhost", stored.get(ViewerConfig.AGENT_KEY, null));
      assertEquals(sensor.port, stored.getInt(ViewerConfig.SENSOR_PORT_KEY, 0));

      Viewer later = SensorProcess.launch();
      assertEquals(sensor.port, later.getPort("SENSOR"));

      // a fifth argument other than TRUE: the stored settings, not the arguments
      Viewer useStored = SensorProcess.launch("localhost", "1", "localhost", "1", "FALSE");
      assertEquals(sensor.port, useStored.getPort("SENSOR"));
      SensorProcess.waitFor("three sign-ins", () -> sensor.log.indexOf("viewer 3 signed in") >= 0);
      assertTrue(sensor.log.indexOf("viewer 4") < 0);
    }
  }
}
