import org.junit.AfterClass;

/** Test helper: a stand-in sensor and a viewer signed in to it, for the whole test class. */
abstract class SignedInTest {

  static SensorProcess sensor;
  static Viewer viewer;

  static void signIn(String grid) throws Exception {
    sensor = new SensorProcess(SensorProcess.PASSWORD, grid);
    viewer = sensor.start();
  }

  @AfterClass
  public static void stop() {
    sensor.close();
  }
}
