/*
 * Checks how the Global View follows event lines from one viewer shared by the whole class. Each
 * test first waits for the calls left by earlier tests to fade from the canvas's Client and
 * callTable maps. Lines go through sendAndWait, which returns only after the viewer logs a
 * trailing marker line, so the assertions see every earlier line handled. A dropped connection
 * would make that marker wait time out, so tests that only send an unusual line still check that
 * it does not end the stream. Most tests send the completions of their calls so the next one
 * starts empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.PixelGrabber;

import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Global View follows the event stream, and no event line ends the connection. */
public class EventStreamTest extends SignedInTest {

  @BeforeClass
  public static void start() throws Exception {
    signIn("1.4");
  }

  @Before
  public void noCallsLeft() {
    // Calls leave the maps only as they fade while drawn, so this waits rather than clearing them.
    SensorProcess.waitFor("the earlier calls to fade", () -> canvas().Client.isEmpty() && canvas().callTable.isEmpty());
  }

  static GlobalCanvas canvas() {
    return viewer.display.globalCanvas;
  }

  static int calls(String client) {
    ClientNode node = (ClientNode) canvas().Client.get(client);
    // A client with no node counts as zero calls, so a faded client reads the same as one whose
    // calls are done.
    return node == null ? 0 : node.Size();
  }

  @Test(timeout = 60000)
  public void callIsDrawnFromItsClientAndLeavesWhenCompleted() {
    sensor.sendAndWait(viewer, "SUBMIT alice x dgesv dgesv node1");
    assertEquals(1, calls("alice"));
    sensor.sendAndWait(viewer, "COMPLE node1 dgesv x");
    // COMPLE takes the call away at once, but the client node stays until it has faded out.
    assertEquals(0, calls("alice"));
    SensorProcess.waitFor("alice to fade out", () -> !canvas().Client.containsKey("alice"));
    // a completion after its call has faded
    sensor.sendAndWait(viewer, "COMPLE node1 dgesv x");
  }

  @Test(timeout = 60000)
  public void eXnodeCallsThatHaveFadedAreNotWalked() throws Exception {
    sensor.sendAndWait(viewer, "SRV_EX beta.cs.example WRITE");
    // SRV_EX adds one call to the eXnode's hCallTable; END arrives after that call has faded out
    // of the table.
    assertEquals(1, canvas().myXnode.hCallTable.size());
    SensorProcess.waitFor("the eXnode call to fade", () -> canvas().myXnode.hCallTable.isEmpty());
    sensor.sendAndWait(viewer, "SRV_EX beta.cs.example END");
    // Clean runs through invokeAndWait, so the test ends only after the event thread has finished
    // it.
    SwingUtilities.invokeAndWait(() -> viewer.cleanBtn.doClick());
  }

  @Test(timeout = 60000)
  public void newCallsTakeKeysThatNoLiveCallHolds() throws Exception {
    eXnode x = canvas().myXnode;
    SensorProcess.waitFor("the earlier eXnode calls to fade", () -> x.hCallTable.isEmpty());
    // no drawing, so no fading, while the event thread is busy
    SwingUtilities.invokeLater(() -> {
      try {
        Thread.sleep(3000);
      } catch (InterruptedException e) {
      }
    });
    // These four lines arrive while the event thread sleeps, so neither table loses a call to
    // fading: two eXnode calls and two Condor-G calls.
    sensor.sendAndWait(viewer, "SRV_EX beta.cs.example READ", "SRV_EX beta.cs.example WRITE",
        "SUBMIT ivy x ddot ddot alpha.cs.example CONDORG", "SUBMIT ivy x ddot ddot alpha.cs.example CONDORG");
    // the first calls have faded out, as drawMe removes them
    x.hCallTable.remove(0);
    canvas().cgNode.hCallTable.remove(0);
    // With key 0 removed, one call holds key 1 in each table; a key taken from the table size,
    // here 1, would overwrite it and leave one entry, so two entries show the new call got a key
    // no live call holds.
    sensor.sendAndWait(viewer, "SRV_EX beta.cs.example READ", "SUBMIT ivy x ddot ddot alpha.cs.example CONDORG");
    assertEquals(2, x.hCallTable.size());
    assertEquals(2, canvas().cgNode.hCallTable.size());
    // Three completions match the three Condor-G SUBMITs of ivy sent above.
    sensor.sendAndWait(viewer, "COMPLE alpha.cs.example ddot x CONDORG", "COMPLE alpha.cs.example ddot x CONDORG",
        "COMPLE alpha.cs.example ddot x CONDORG");
  }

  @Test(timeout = 60000)
  public void eXnodeIconFadesOutWhenItsLastRequestIsReleased() throws Exception {
    eXnode x = canvas().myXnode;
    SensorProcess.waitFor("the earlier eXnode calls to fade", () -> x.hCallTable.isEmpty());
    SensorProcess.waitFor("the eXnode icon to be shown", () -> !x.diItems[0].getPainting());
    // the request of beta.cs.example, the one eXnode server
    SwingUtilities.invokeAndWait(() -> x.drawIcon(false));
    SensorProcess.waitFor("the eXnode icon to fade out", () -> !x.getVisible());
    // drawIcon(false) releases the one request and fades the icon; drawIcon(true) takes it again
    // so later tests see the icon.
    SwingUtilities.invokeAndWait(() -> x.drawIcon(true));
  }

  @Test(timeout = 60000)
  public void condorCompletionAfterEarlierCallsHaveFaded() {
    // Both calls complete and fade from cgNode's table before a third SUBMIT of erin, whose
    // completion must still clear her one call.
    sensor.sendAndWait(viewer, "SUBMIT erin x ddot ddot alpha.cs.example CONDORG",
        "SUBMIT erin x ddot ddot alpha.cs.example CONDORG");
    sensor.sendAndWait(viewer, "COMPLE alpha.cs.example ddot x CONDORG", "COMPLE alpha.cs.example ddot x CONDORG");
    SensorProcess.waitFor("the Condor-G calls to fade", () -> canvas().cgNode.hCallTable.isEmpty());
    sensor.sendAndWait(viewer, "SUBMIT erin x ddot ddot alpha.cs.example CONDORG");
    sensor.sendAndWait(viewer, "COMPLE alpha.cs.example ddot x CONDORG");
    assertEquals(0, calls("erin"));
  }

  @Test(timeout = 60000)
  public void serverDownWithNoCallPendingLeavesLaterCallsAlone() throws Exception {
    sensor.sendAndWait(viewer, "SRV_DN node2 x", "SUBMIT carol x dgesv dgesv node1", "SUBMIT dave x ddot ddot node1");
    // The pause gives the viewer time to act on node2 being down; the node1 calls of carol and
    // dave must stay counted.
    Thread.sleep(500);
    assertEquals(1, calls("carol"));
    assertEquals(1, calls("dave"));
    // node2 comes back up and both calls complete, leaving nothing for the next test.
    sensor.sendAndWait(viewer, "SRV_UP node2", "COMPLE node1 dgesv x", "COMPLE node1 ddot x");
  }

  @Test(timeout = 60000)
  public void completionsReadTogetherClearOneCallEach() throws Exception {
    // Ten SUBMIT lines for client0 to client9, then ten matching COMPLE lines, twenty in all.
    String[] lines = new String[20];
    for (int i = 0; i < 10; i++) {
      lines[i] = "SUBMIT client" + i + " x dsyev dsyev node1";
      lines[10 + i] = "COMPLE node1 dsyev x";
    }
    // the lines are read while the event thread is busy
    SwingUtilities.invokeLater(() -> {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
      }
    });
    sensor.sendAndWait(viewer, lines);
    // An empty invokeAndWait returns only after the event thread has run everything queued before
    // it, including the updates for the lines read during the sleep.
    SwingUtilities.invokeAndWait(() -> { });
    for (int i = 0; i < 10; i++) assertEquals(0, calls("client" + i));
  }

  @Test(timeout = 60000)
  public void transferBesideAPlainCallOfTheSameClient() {
    // The transfer with id 7 belongs to frank too, but his count stays at the one dgesv call.
    sensor.sendAndWait(viewer, "SUBMIT frank x dgesv dgesv node1", "SRV_TP frank node2 alpha.cs.example dcopy 7",
        "SRV_SP 7", "SRV_PS 7", "SRV_PT 7");
    assertEquals(1, calls("frank"));
    sensor.sendAndWait(viewer, "COMPLE node1 dgesv x");
  }

  @Test(timeout = 60000)
  public void killedServerLeavesTheRing() throws Exception {
    sensor.sendAndWait(viewer, "SRV_UP node7");
    assertTrue(canvas().Server.containsKey("node7"));
    sensor.sendAndWait(viewer, "SRV_KD node7 x");
    SensorProcess.waitFor("node7 to leave the ring", () -> !canvas().Server.containsKey("node7"));
    // Returns once the event thread has finished the work queued so far, before the next test
    // starts.
    SwingUtilities.invokeAndWait(() -> { });
  }

  @Test(timeout = 60000)
  public void serverNamedByANumericAddressJoinsTheTree() {
    // A server named by digits and dots must still get a place in the explorer tree.
    sensor.sendAndWait(viewer, "SRV_UP 1.0.0.7");
    assertTrue(viewer.display.explore.isServer("1.0.0.7"));
  }

  @Test(timeout = 60000)
  public void knownServerComingBackUpKeepsItsPlace() {
    // The ServerNode object is kept across down and up; only its status changes.
    ServerNode beta = canvas().getServer("beta.cs.example");
    sensor.sendAndWait(viewer, "SRV_DN beta.cs.example x");
    assertFalse(beta.getStatus());
    sensor.sendAndWait(viewer, "SRV_UP beta.cs.example");
    assertSame(beta, canvas().getServer("beta.cs.example"));
    assertTrue(beta.getStatus());
  }

  @Test(timeout = 60000)
  public void workloadSetsTheIconSaturation() throws Exception {
    sensor.sendAndWait(viewer, "WORK node2 0", "WORK node2 1000");
    int[] pixel = new int[1];
    // Grabs one pixel at (15, 15) of node2's icon after its workload went from 0 to 1000, and
    // expects a saturation within 0.05 of full.
    new PixelGrabber(canvas().getServer("node2").getIcon(), 15, 15, 1, 1, pixel, 0, 1).grabPixels();
    float[] hsb = Color.RGBtoHSB((pixel[0] >> 16) & 255, (pixel[0] >> 8) & 255, pixel[0] & 255, null);
    assertEquals(1.0, hsb[1], 0.05);
  }

  @Test(timeout = 60000)
  public void moreUsersThanTheStatisticsTableStartsWith() {
    // Twenty distinct users; the test passes if the statistics table takes them all without ending
    // the stream before the marker.
    String[] lines = new String[40];
    for (int i = 0; i < 20; i++) {
      lines[i] = "SUBMIT user" + i + " x dscal dscal node1";
      lines[20 + i] = "COMPLE node1 dscal x";
    }
    sensor.sendAndWait(viewer, lines);
  }
}
