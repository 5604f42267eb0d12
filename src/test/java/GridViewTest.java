/*
 * Signs in once against a sensor speaking grid version 2.0 and checks what the viewer builds from
 * it: the four servers on the canvas, server tooltips, the explorer tree grouped by reversed host
 * name, the event log, per-user statistics and the About tab. Tests share the viewer and do not
 * clean up, so users and server values from one test remain for the next. Explorer nodes are found
 * by their shown label, servers by full name through the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sign-in, tooltips, explorer tree, log, statistics and About tab against a sensor of grid version 2.0. */
public class GridViewTest extends SignedInTest {

  @BeforeClass
  public static void start() throws Exception {
    signIn("2.0");
  }

  static ServerNode server(String name) {
    return viewer.display.globalCanvas.getServer(name);
  }

  /**
   * Matches the shown label, not the path key in getName, and fails with an AssertionError naming
   * the parent.
   */
  static ExplorerNode child(ExplorerNode parent, String label) {
    for (Enumeration e = parent.children(); e.hasMoreElements(); ) {
      ExplorerNode node = (ExplorerNode) e.nextElement();
      if (node.toString().equals(label)) return node;
    }
    throw new AssertionError("no " + label + " under " + parent);
  }

  static List<String> labels(ExplorerNode parent) {
    List<String> labels = new ArrayList<>();
    for (Enumeration e = parent.children(); e.hasMoreElements(); ) labels.add(e.nextElement().toString());
    return labels;
  }

  @Test
  public void signsInWithTheDigestAndLoadsTheServerListOfVersion2() {
    assertTrue(sensor.log.indexOf("viewer 1 signed in") >= 0);
    // Four servers come from the sensor's 2.0 server list.
    assertEquals(4, viewer.display.globalCanvas.Server.size());
    // the location, a field of the 2.0 record, shows as the architecture
    assertTrue(server("beta.cs.example").getToolTipText().contains("Architecture: lab-b"));
    assertEquals(ServerNode.EXNODE, server("beta.cs.example").getType());
    // The main window is shown after the constructor returns, so its showing is waited for.
    SensorProcess.waitFor("the main window", () -> SwingUtilities.getWindowAncestor(viewer.display).isShowing());
    assertTrue(viewer.display.explore.isShowing());
    assertTrue(viewer.quitBtn.isShowing());
  }

  @Test
  public void md5DigestWritesEachByteInHexWithNoLeadingZero() {
    // MD5("") is d41d8cd98f00b204e9800998ecf8427e
    assertEquals("d41d8cd98f0b24e980998ecf8427e", md5_auth.getMD5(""));
  }

  @Test
  public void hoveringAServerShowsItsTooltip() throws Exception {
    sensor.sendAndWait(viewer, "NET node1 12.5 0.25");
    ServerNode node1 = server("node1");
    GlobalCanvas canvas = viewer.display.globalCanvas;
    // A synthetic mouse move 15 pixels into node1's icon, dispatched on the event thread, so the
    // tooltip text is set before it is read.
    SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED,
        System.currentTimeMillis(), 0, node1.getX() + 15, node1.getY() + 15, 0, false)));
    String tip = canvas.getToolTipText();
    // The NET line's values, 12.5 and 0.25, show as Bandwidth and Latency.
    for (String line : new String[] {"node1.grid.example", "Status: Up", "Architecture: lab-a", "IP Address: 192.0.2.1",
        "Workload: 120.0", "Latency: 0.25", "Bandwidth: 12.5"})
      assertTrue(tip + " lacks " + line, tip.contains(line));
  }

  @Test
  public void explorerGroupsByReversedNameAndSelectionCountsAndDims() throws Exception {
    // Names are split at dots and filed in reverse order, so alpha.cs.example sits under example,
    // then cs, then alpha, and its leaf keeps the full name.
    ExplorerNode example = child(viewer.display.explore.getRoot(), "example");
    assertEquals(List.of("cs", "grid"), labels(example));
    assertEquals(List.of("alpha.cs.example", "beta.cs.example"), List.of(
        child(child(example, "cs"), "alpha").getName(), child(child(example, "cs"), "beta").getName()));
    // numbered hosts go under a group of their common prefix
    ExplorerNode nodes = child(child(example, "grid"), "node*");
    assertEquals(List.of("node1", "node2"), labels(nodes));
    assertEquals("node1.grid.example", child(nodes, "node1").getName());

    SwingUtilities.invokeAndWait(() ->
        viewer.display.explore.getTree().setSelectionPath(new TreePath(child(example, "cs").getPath())));
    // Selecting a group shows its server count and marks its servers on the canvas; clearing the
    // selection shows the total of all four.
    assertEquals("cs: 2", SensorProcess.find(viewer.display.explore, JTextField.class).getText());
    assertTrue(server("alpha.cs.example").getSelected());
    assertFalse(server("node1").getSelected());
    SwingUtilities.invokeAndWait(() -> viewer.display.explore.getTree().clearSelection());
    assertEquals("Total: 4", SensorProcess.find(viewer.display.explore, JTextField.class).getText());
  }

  @Test
  public void logViewShowsEachEventWithItsLevel() {
    // Grid 2.0 lines carry a trailing request id; SUBMIT is logged at level 2, COMPLE at level 3,
    // and WORK is not logged.
    sensor.sendAndWait(viewer, "SUBMIT kim x dgemm node2 21", "WORK node2 300", "COMPLE node2 dgemm x 21");
    assertTrue(viewer.display.listdata.contains("<2>SUBMIT kim x dgemm node2 21"));
    assertTrue(viewer.display.listdata.contains("<3>COMPLE node2 dgemm x 21"));
    assertFalse(viewer.display.listdata.toString().contains("WORK node2 300"));
  }

  @Test
  public void statisticsCountCallsAndDistinctServersPerUser() {
    // lee makes three calls, one ended by JOBKD, on two servers, so the row reads 3 calls and 2
    // distinct servers.
    sensor.sendAndWait(viewer, "SUBMIT lee x dgesv node1 31", "SUBMIT lee x ddot node2 32", "SUBMIT lee x dgesv node1 33",
        "COMPLE node1 dgesv x 31", "COMPLE node2 ddot x 32", "JOBKD x x dgesv node1 33");
    JTable users = SensorProcess.find(viewer.display.statisticsPanel, JTable.class);
    int row = 0;
    while (!"lee".equals(users.getValueAt(row, 0))) row++;
    assertEquals("3", users.getValueAt(row, 1));
    assertEquals("2", users.getValueAt(row, 2));
  }

  @Test
  public void aboutTabStaysEmptyWhenItsPageCannotBeLoaded() throws Exception {
    // Flushes the event queue so any page load handed to it has landed before the text pane is
    // read.
    SwingUtilities.invokeAndWait(() -> { });
    JTextPane about = SensorProcess.find(viewer.display.tabs.getComponentAt(4), JTextPane.class);
    assertEquals(0, about.getDocument().getLength());
  }
}
