import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Test helper: runs the stand-in sensor of stubs/ as a process on a free loopback port, feeds it
 * event lines, and starts viewers against it as Viewer.main does.
 */
class SensorProcess implements Closeable {

  static final String PASSWORD = "PASSWORD_PLACEHOLDER";

  final int port;
  final StringBuffer log = new StringBuffer();
  private final Process process;
  private final PrintStream events;

  SensorProcess(String password, String grid) throws Exception {
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Sensor.java",
        "" + port, "monitor", password, "localhost:9060", "stubs/servers.txt", grid)
        .redirectErrorStream(true).start();
    events = new PrintStream(process.getOutputStream(), true);
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        for (String line; (line = in.readLine()) != null; ) log.append(line).append('\n');
      } catch (Exception e) {
      }
    });
    reader.setDaemon(true);
    reader.start();
    waitFor("the sensor to listen", () -> log.indexOf("Sensor stand-in on port") >= 0);
  }

  /** Event lines, as the agent's log hands them to the sensor. */
  void send(String... lines) {
    for (String line : lines) events.println(line);
  }

  private int markers;

  /** Sends the lines and then a marker line, and waits until the viewer's log shows the marker. */
  void sendAndWait(Viewer viewer, String... lines) {
    String marker = "SRV_DN marker" + (++markers) + " x";
    send(lines);
    send(marker);
    waitFor("the viewer to read " + marker, () -> viewer.display.listdata.contains("<1>" + marker));
  }

  public void close() {
    process.destroy();
    try {
      process.waitFor();
    } catch (InterruptedException e) {
    }
  }

  static Viewer launch(String... args) {
    return new Viewer(null,
        GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration(), args);
  }

  /** Starts a viewer with this sensor's address, and the agent it watches. */
  Viewer start() {
    return launch("localhost", "" + port, "localhost", "9060");
  }

  static void waitFor(String what, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Waits for a showing dialog with the given title. */
  static JDialog dialog(String title) {
    JDialog[] found = new JDialog[1];
    waitFor("the dialog " + title, () -> {
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) found[0] = (JDialog) w;
      return found[0] != null;
    });
    return found[0];
  }

  /** Every component of the given type under c, c included. */
  static <T> List<T> all(Component c, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(c)) found.add(type.cast(c));
    if (c instanceof Container)
      for (Component child : ((Container) c).getComponents()) found.addAll(all(child, type));
    return found;
  }

  /** The first component of the given type under c. */
  static <T> T find(Component c, Class<T> type) {
    List<T> found = all(c, type);
    return found.isEmpty() ? null : found.get(0);
  }

  /** Clicks the button with the given text under c, on the event thread. */
  static void press(Component c, String text) throws Exception {
    AbstractButton button = all(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    SwingUtilities.invokeAndWait(button::doClick);
  }

  /** Stops System.exit while installed, and records that it was called. */
  static class ExitTrap extends SecurityManager implements Closeable {
    volatile boolean exited;

    ExitTrap() {
      System.setSecurityManager(this);
    }

    public void checkPermission(Permission p) {
    }

    public void checkExit(int status) {
      // JFrame.setDefaultCloseOperation asks too; only Runtime.exit is stopped
      for (StackTraceElement e : Thread.currentThread().getStackTrace())
        if (e.getClassName().equals("java.lang.Runtime") && e.getMethodName().equals("exit")) {
          exited = true;
          throw new SecurityException("System.exit(" + status + ")");
        }
    }

    public void close() {
      System.setSecurityManager(null);
    }
  }
}
