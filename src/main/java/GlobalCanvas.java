/*
 * Draws a monitoring view on a Swing panel: server icons on rings around a center point, clients
 * on an outer circle, and the calls between them, with a header row of server icons and a workload
 * scale. submitCall creates or reuses a ClientNode and records the call id in callTable and the
 * request id in Inits. completeCall, completeInit_Call and the two server-init methods later look
 * those calls up to clear them or flag them, and deleteQueue keeps the ids whose clearing must be
 * retried on each paint. paintComponent draws the fixed items, the condorg and eXnode icons, the
 * rings, the servers and the clients, and it drops killed servers and empty clients as it goes.
 * requestRepaint starts a background repaint thread; finishRepaint and stopRepaint pause it
 * through an interrupt, and repaintMutex wakes it again. paintComponent reads diItems, which
 * initDisplayItems creates, so that method has to run before the first paint.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPanel;

public class GlobalCanvas extends JPanel implements Runnable,
        MouseListener, MouseMotionListener {

    int RefleshTime = 0;
    /** center of the drawing area of display pane */
    public static int center_x = 325;
    public static int center_y = 280;

    /** radius value... "bigness" of the client circle */
    public static double Radius = 230;
    /**
     * Number of server icons the outermost ring can hold. initDisplayItems and resetXY recompute
     * it as floor(PI*Radius/SVRICONAVG), and drawServerCircle divides maxServer by it to decide
     * how many inner rings to draw.
     */
    public static double OUTER_SERVERS_MAX = Viewer.SVRICONAVG;
    private Image Server_IMG;

    /**
     * Set while mouseMoved has put up a tool tip, so that the tip is cleared only once after the
     * pointer leaves a server.
     */
    private boolean bToolTipSet = false;

    /**
     * When true, an interrupted repaint thread waits on repaintMutex instead of going back to
     * sleep. requestRepaint sets it false, and finishRepaint and stopRepaint set it true.
     */
    private boolean bRepaintPaused = true;
    private boolean repaintNumChanging = false;
    /**
     * Milliseconds the repaint thread sleeps between repaints. It starts from the viewer's getFPS
     * value, setSleepVal replaces it, and run truncates it to an int.
     */
    private float fSleepVal;
    /**
     * Count of requestRepaint calls that have not yet been matched by finishRepaint; the thread
     * pauses when it drops to zero.
     */
    private int repaintRequests = 0;
    /**
     * Next generated call id. submitCall uses it when no GID is given and then decrements it, so
     * generated ids run -1, -2, -3 and so on. The three-argument completeCall relies on that sign
     * through getMyKey() < 0.
     */
    private double dGIDv4 = -1.0;
    /**
     * Monitor the paused repaint thread waits on. requestRepaint wakes it with notify, and stop
     * wakes it with notifyAll.
     */
    private Object repaintMutex = new Object();
    private Object repaintNumMutex = new Object();
    /** distance to shift client circle items to maintain variable "bigness" */
    int gapstep = 26;

    /** max number of servers */
    int maxServer = 0;

    /** max number of clients */
    public int maxClient = 0;

    int colorCount = 0;
    /** FontMetrics metrics */
    public FontMetrics fMetrics;

    /**
     * Scratch reference to the server under the pointer, valid only while mouseMoved runs; it is
     * null otherwise.
     */
    ServerNode thenode = null;
    /**
     * Icons for exnode and condorg servers. insertNode shows them when a server's hardware string
     * matches, while drawServers and cleanUp hide them again.
     */
    eXnode myXnode;
    condorg cgNode;

    /** thread that drives the periodic repaints */
    Thread repaintThread;

    /** Hashtables of calls (by call id), clients and pending init calls */
    Hashtable callTable;
    /**
     * Keyed by the client name passed to submitCall. Inits maps a request id string to the
     * ClientNode that submitted it, which lets the init methods search one client instead of all
     * of them.
     */
    Hashtable Client;
    Hashtable Inits;

    /** Hashtable of connected servers */
    Hashtable Server;

    Vector vDisplayItems;
    /**
     * Call ids (Doubles) whose clearCall failed; paintComponent passes each back to completeCall
     * on every paint.
     */
    Vector deleteQueue;

    /**
     * Fixed items, 21 in all: 0 is the background rectangle, 1 to 7 the header server icons, 8 the
     * center ball, 9 the agent label and 10 the workload caption. 11 to 20 are the scale lines,
     * ticks and numbers.
     */
    DisplayItem[] diItems;
    Color[] colorTable = new Color[125];
    public Display dis;
    private Viewer viewer;
    /**
     * Drawn over any server whose status is false, as serverDown sets it.
     */
    private Image IDownLbl = Viewer.getImage(Viewer.SRVDOWN_IMG_ID);
 
    /**
     * Constructor for Globalcanvas
     * 
     * @param dis the main display
     */
    public GlobalCanvas(Display dis) {
        // Initial capacities come from the viewer's limits; Hashtable grows past them if needed.
        Server = new Hashtable(Viewer.MAXSERVERS);
        Client = new Hashtable(Viewer.MAXCLIENTS);
        Inits = new Hashtable(Viewer.MAXCALLS);
        callTable = new Hashtable(Viewer.MAXCALLS);
        deleteQueue = new Vector(Viewer.MAXCALLS);
        // These metrics are handed to the icons and to every added call, and initDisplayItems uses
        // them to center text labels.
        fMetrics = getFontMetrics(Viewer.getelFont());
        myXnode = new eXnode(dis.viewer, fMetrics);
        cgNode = new condorg(dis.viewer, fMetrics);
        this.dis = dis;
        fSleepVal = dis.viewer.getFPS();
        viewer = dis.viewer;

        // Only mouseMoved does any work, setting the tool tip for the server under the pointer.
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    /**
     * Computes the angle of a client (type 0) or server (type 1) spot; no
     * center position is derived from it, so this always returns -1.
     */
    private int centerFor(int type, int xy, int num, int Vel) {
        double ang;
        double SpotsPerCircle;
        double Theta;
        // Servers use 30 spots per ring at 6 degrees each, and clients use 20 spots at 9 degrees,
        // so each full ring spans 180 degrees.
        if (type == 1) {
            SpotsPerCircle = 30.0;
            Theta = Do2Deg(6);

        } else {
            SpotsPerCircle = 20.0;
            Theta = Do2Deg(9);
        }
        // calculate the circle for the client/server.
        int j = (int) (num / SpotsPerCircle);
        double offset = 0.0;
        int s = this.maxServer;
        if (type == 1) {
            s = this.maxServer;
        }

        // The last, partial ring is centered. With maxServer 35, s % 30 is 5, so the offset is (30
        // - 5) / 2 * 6 = 75 degrees. maxServer is used for both types.
        if (j == (int) (s / SpotsPerCircle) && (num % (int) SpotsPerCircle) >= 0) {
            offset = ((SpotsPerCircle - (s % (int) SpotsPerCircle)) / 2.0) * Theta;
        }
        // Clients step to negative angles and servers to positive ones, so the two groups run to
        // opposite sides from the same starting point.
        if (type == 0) {
            ang = -offset - (Theta * (num % (int) SpotsPerCircle));
        } else {
            ang = offset + (Theta * (num % (int) SpotsPerCircle));
        }
        return (-1);
    }

    /**
     * Empties the server, client and init tables and hides both icons. callTable and deleteQueue
     * are left as they are; cleanClients clears those.
     */
    public void cleanUp() {
        if (Server != null) {
            Server.clear();
        }
        if (Client != null) {
            Client.clear();
        }
        if (Inits != null) {
            Inits.clear();
        }
        if (cgNode != null) {
            cgNode.drawIcon(false);
        }
        if (myXnode != null) {
            myXnode.drawIcon(false);
        }
    }

    public void cleanItems() {
        cleanServers();
        cleanClients();
    }

    /**
     * Each server drops its agent contact but stays in the table.
     */
    public void cleanServers() {
        ServerNode temp;
        for (Enumeration servers = Server.keys(); servers.hasMoreElements();) {
            temp = (ServerNode) Server.get(servers.nextElement());
            temp.cleanAgentContact();
            temp = null;
        }
    }

    /**
     * clear all calls for each clientnode, complete the pending init calls
     * and empty the delete queue
     */
    public void cleanClients() {
        for (Enumeration clients = Client.elements(); clients.hasMoreElements();) {
            ((ClientNode) clients.nextElement()).clearAllCalls();

        }
        myXnode.clearAllCalls();

        for (Enumeration rIDs = Inits.keys(); rIDs.hasMoreElements();) {
            // Passing true keeps completeInit_Call from clearing Inits as a whole while its keys
            // are being walked.
            completeInit_Call(true, (String) rIDs.nextElement());
        }
        deleteQueue.clear();
        callTable.clear();
    }

    /**
     * Clears the call with the given id (or the last one in the call table if
     * no id is given, when it runs on svr), queuing a given id for deletion
     * while its call cannot be cleared.
     */
    public void completeCall(String svr, String type, Double iCALLID, int stype) {
        ClientNode tempNode_ = null;
        String locServer = svr;
        // Without an id, the loop leaves iCALLID and tempNode_ at the last key in Hashtable order.
        // locServer stays svr, so clearCall then clears that call only if it runs on svr.
        if (iCALLID == null) {
            for (Enumeration keys = callTable.keys(); keys.hasMoreElements();) {
                iCALLID = (Double) keys.nextElement();
                tempNode_ = (ClientNode) callTable.get(iCALLID);
            }
        } else {
            tempNode_ = (ClientNode) callTable.get(iCALLID);
            // An id that is no longer in callTable is dropped from deleteQueue, which ends its
            // retries.
            if (tempNode_ == null) {
                deleteQueue.remove(iCALLID);
            }
            locServer = null;
        }
        // For a server kill, stype is taken from the registered server's type, so a condorg server
        // also updates the condorg icon below.
        if (type != null && svr != null && type.equals("SRV_KD")) {
            ServerNode tmpSvr = (ServerNode) Server.get(svr);
            if (tmpSvr != null) {
                stype = tmpSvr.getType();

            }
        }
        if (tempNode_ != null) {
            // Condorg calls are also removed from the condorg icon, and this happens even if
            // clearCall below fails.
            if (stype == ServerNode.CONDORG) {
                if (cgNode != null && svr != null) {
                    cgNode.clearCall(svr);
                }
            }
            // A call asked for by id that cannot be cleared yet stays in callTable, and its id
            // enters deleteQueue once. paintComponent retries it on every paint until clearCall
            // succeeds. A call that runs on another server than the one named is left alone.
            if (tempNode_.clearCall(iCALLID, locServer)) {
                callTable.remove(iCALLID);
                if (deleteQueue.contains(iCALLID)) {
                    deleteQueue.remove(iCALLID);
                }
            } else if (locServer == null) {
                if (!deleteQueue.contains(iCALLID)) {
                    deleteQueue.add(iCALLID);
                }
            }
        }
        tempNode_ = null;
    }

    /**
     * Clears the first generated call of the given type on server svr; if
     * there is none, clears the first call with that name on any server.
     */
    public void completeCall(String svr, String type, int stype) {
        ClientNode tempNode_;

        // type must not be null, since equals is called on it directly. For SRV_KD, stype follows
        // the registered server's type.
        if (type.equals("SRV_KD")) {
            ServerNode tmpSvr = (ServerNode) Server.get(svr);
            if (tmpSvr != null) {
                stype = tmpSvr.getType();

            }
        }
        for (Enumeration clients = Client.elements(); clients.hasMoreElements();) {
            tempNode_ = (ClientNode) clients.nextElement();
            for (Enumeration calls = tempNode_.getCallEnum(); calls.hasMoreElements();) {
                final CALL tempCall = ((CALL) calls.nextElement());
                // Only calls on svr whose name matches ignoring case and whose key is negative
                // match; negative keys are the ones submitCall generated from dGIDv4.
                if (tempCall.servername.equals(svr) && tempCall.getCallName().equalsIgnoreCase(type) && tempCall.getMyKey() < 0) {
                    if (stype == ServerNode.CONDORG) {
                        cgNode.clearCall(svr);
                    }
                    // Cleared at once, so that the next completion finds the next call.
                    tempNode_.clearCall(tempCall.getMyKey());
                    callTable.remove(tempCall.getMyKey());
                    System.out.println("Deleted: " + tempCall.servername + " " + tempCall.getCallName() + " " + svr + " " + type + " " + stype);
                    return;
                }
            }
        }
        // cleanup
        for (Enumeration clients = Client.elements(); clients.hasMoreElements();) {
            tempNode_ = (ClientNode) clients.nextElement();
            for (Enumeration calls = tempNode_.getCallEnum(); calls.hasMoreElements();) {
                final CALL tempCall = ((CALL) calls.nextElement());
                if (!type.equals("SRV_KD") && tempCall.getCallName().equals(type)) {
                    System.out.println("Deleted/cleanup: " + tempCall.servername + " " + tempCall.getCallName() + " " + svr + " " + type);
                    tempNode_.clearCall(tempCall.getMyKey());
                    callTable.remove(tempCall.getMyKey());
                    return;
                }
            }
        }
    }

    public void completeInit_Call(boolean bFlush, String rID) {
        CALL temp2 = null;
        // With bFlush false all of Inits is cleared first, so the lookup below fails and only the
        // scan of all clients runs.
        if (!bFlush) {
            Inits.clear();
        }
        // callTable keys are Doubles, so the request id is parsed. A non-numeric rID throws
        // NumberFormatException before anything is cleared.
        Double ddRID = new Double(rID);
        // Fast path: search only the client recorded for this request id when it was submitted.
        if (Inits.containsKey(rID)) {
            ClientNode client;
            client = (ClientNode) Inits.get(rID);
            for (Enumeration calls = client.getCallEnum(); calls.hasMoreElements();) {
                temp2 = (CALL) calls.nextElement();
                if (rID.equals(temp2.rID)) {
                    if (Viewer.DEBUG) {
                        System.out.println("Deleted by ID: " + temp2.servername + " " + temp2.getCallName() + " " + temp2.rID + " " + rID);
                    }
                    while (!client.clearCall(temp2.getMyKey())) {
                    }
                    callTable.remove(ddRID);
                    return;
                }
            }
        }
        // Scan every client for a call with this request id. This path repaints but leaves
        // callTable and Inits unchanged.
        for (Enumeration clients = Client.elements(); clients.hasMoreElements();) {
            ClientNode client;
            client = (ClientNode) clients.nextElement();
            for (Enumeration calls = client.getCallEnum(); calls.hasMoreElements();) {
                temp2 = (CALL) calls.nextElement();
                if (rID.equals(temp2.rID)) {
                    if (Viewer.DEBUG) {
                        System.out.println("Deleted by ID: " + temp2.servername + " " + temp2.getCallName() + " " + temp2.rID + " " + rID);
                    }
                    client.clearCall(temp2.getMyKey());
                    repaint();
                    return;
                }
                if (Viewer.DEBUG) {
                    System.out.println("Deleted by ID: " + temp2.servername + " " + temp2.getCallName() + " " + temp2.rID + " " + rID);
                }
                // a call keyed by the id itself; otherwise the scan goes on
                if (client.clearCall(ddRID)) {
                    callTable.remove(ddRID);
                    Inits.remove(rID);
                    return;
                }
            }
            temp2 = null;
        }
    }

    /**
     * Marks the calls of request lrID as no longer initializing. It searches only the client
     * recorded in Inits, so a cleared or unknown id changes nothing. submitServer_Init is the
     * counterpart that sets the flag.
     */
    public void completeServer_Init(boolean bFlush, String lrID) {
        CALL temp2 = null;
        if (!bFlush) {
            Inits.clear();
        }
        if (Inits.containsKey(lrID)) {
            ClientNode tClient;
            tClient = (ClientNode) Inits.get(lrID);
            for (Enumeration tNode = tClient.getCallEnum(); tNode.hasMoreElements();) {
                temp2 = (CALL) tNode.nextElement();
                if (temp2.rID != null && temp2.rID.equals(lrID)) {
                    temp2.setInit(false);
                }
            }
        }
    }

    /**
     * Converts degrees to radians; for example, 9 gives PI/20, about 0.157.
     */
    public double Do2Deg(double degs) {
        return ((degs * Math.PI) / 180.0);
    }

    /**
     * Draws all client nodes and removes the empty ones that are ready to be
     * killed.
     * 
     * @param g the target graphics (java.awt)
     */
    public boolean drawClient(Graphics g) {
        boolean drew = false;
        // a copy, so that disposing it leaves the caller's Graphics alone
        Graphics2D g2 = (Graphics2D) (g.create());

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        for (Enumeration clients = Client.keys(); clients.hasMoreElements();) {
            String tmp = ((String) clients.nextElement());
            ClientNode temp = ((ClientNode) Client.get(tmp));
            // drawMe is called before the OR, so every client draws even after one has already
            // reported drawing.
            drew = temp.drawMe(g2) || drew;
            // A client with no calls is flagged empty. It is removed from the viewer and from the
            // table only once killReady agrees.
            if (temp.getTotalCalls() == 0) {
                temp.setEmpty(true);
                if (temp.killReady()) {
                    viewer.removeClient(temp.getNum());
                    temp = null;
                    Client.remove(tmp);
                    // Enumeration restarts over the remaining keys, so clients already visited are
                    // drawn again in this pass.
                    clients = Client.keys();
                }
            }
        }
        g2.dispose();
        return drew;
    }

    public boolean drawServers(Graphics2D g2) {
        ServerNode temp;
        int counter = 0;
        boolean drew = false;
        int delServer = -1;
        int serverRing = 0;
        double weight = 0.0;

        // The ring split works like this. If the ratio is 24.1, counter values 0 to 24 pass the
        // counter > weight test, so 25 servers go on ring 0 before counter resets.
        weight = (Math.PI * Radius) / Viewer.SVRICONAVG; // once to get the initial guess
        for (Enumeration servers = Server.elements(); servers.hasMoreElements();) {
            temp = (ServerNode) servers.nextElement();
            // After a removal earlier in this pass, servers numbered above the removed one move
            // down one number and are repositioned with their ring slot. The others are
            // repositioned at their own number.
            if (delServer > 0) {
                if (temp.getNum() > delServer) {
                    temp.resetXY(temp.decNum(), counter);
                } else {
                    temp.resetXY(temp.getNum());
                }
            }
            if (counter > weight) {
                counter = 0;
                serverRing += 1;
                // Each inner ring subtracts one icon width per ring level from the circumference
                // term, so it holds fewer servers.
                weight = (Math.PI * Radius - (Viewer.SVRICONWIDTH * serverRing)) / Viewer.SVRICONAVG;
            }

            drew = temp.drawMe(g2) || drew;
            if (!temp.getStatus()) {
                g2.drawImage(IDownLbl, temp.getX(), temp.getY(), this);
            }
            counter += 1;
            // A server that is both invisible and killed is removed: its type's icon is hidden,
            // and the explorer tree, the viewer and the table all drop it.
            if (!temp.getVisible() && temp.getKilled()) {
                delServer = temp.getNum();
                if (temp.getType() == ServerNode.CONDORG) {
                    cgNode.drawIcon(false);
                } else if (temp.getType() == ServerNode.EXNODE) {
                    myXnode.drawIcon(false);
                }
                dis.explore.updateTree(temp, false);
                dis.viewer.removeServer(delServer);
                Server.values().remove(temp);
                // The enumeration and the ring split restart after a removal, so the renumbering
                // above covers the servers still in the table.
                servers = Server.elements();
                counter = 0;
                serverRing = 0;
                weight = (Math.PI * Radius) / Viewer.SVRICONAVG;
            }
        }
        return (drew);
    }

    public void drawServerCircle(Graphics2D g) {
        int rlimit = this.maxServer;
        double rRem = OUTER_SERVERS_MAX;

        // Fraction of the outer ring's capacity that maxServer fills; another ring is drawn while
        // at least one more full ring of servers remains.
        double weight = this.maxServer / OUTER_SERVERS_MAX;
        double cRadius = Radius;
        g.setColor(new Color(190, 190, 190));
        // The outer ring is drawn whatever the server count, including zero.
        g.drawOval(center_x - (int) Math.round(cRadius), center_y - (int) Math.round(cRadius), (int) Math.round(cRadius) * 2, (int) Math.round(cRadius) * 2);
        // one inner ring per full ring of servers
        while (weight >= 1) {
            // Each inner ring lies one icon width further in. rlimit loses the servers the
            // previous ring held, and the new ring's capacity comes from its smaller radius.
            cRadius = cRadius - Viewer.SVRICONWIDTH;
            rlimit = rlimit - (int) Math.round(rRem);
            weight = (Math.PI * cRadius) / Viewer.SVRICONAVG;
            if (Math.round(weight) >= Math.round(rRem)) {
                rRem = weight - 1;
            } else {
                rRem = weight;
            }

            g.drawOval(center_x - (int) Math.round(cRadius), center_y - (int) Math.round(cRadius), (int) Math.round(cRadius) * 2, (int) Math.round(cRadius) * 2);
            // Example: with OUTER_SERVERS_MAX 25 and maxServer 30, weight is 1.2, so one inner
            // ring is drawn and rlimit becomes 5. weight then becomes 5 / rRem, which is below 1,
            // so the loop ends.
            weight = rlimit / rRem;

        }
        // Leaves the color white for the drawing that follows.
        g.setColor(Color.white);
    }

    /**
     * Forwards an exnode call for the given server to the exnode icon.
     */
    public void exnodeCall(boolean bFlush, String ipaddr, String exnodeCall) {
        // With bFlush false, every call and init is cleared before the exnode call is forwarded.
        if (!bFlush) {
            cleanItems();
        }
        // Unknown servers are ignored.
        if (Server.containsKey(ipaddr)) {
            ServerNode tmp = (ServerNode) Server.get(ipaddr);
            myXnode.doCall(tmp, exnodeCall);
        }
    }

    /**
     * The finalize() method is called just before an object is destroyed.
     * 
     * @exception Throwable
     */
    protected void finalize() throws Throwable {
        super.finalize();

    }

    /**
     * Matches an earlier requestRepaint. When the count reaches zero, the paused flag is set and
     * the thread is interrupted, so it leaves its sleep and waits on repaintMutex.
     */
    public void finishRepaint() {
        if (repaintRequests > 0) {
            repaintRequests--;
            if (Viewer.DEBUG) {
                System.out.println("Repaint decrement : " + repaintRequests);
            }
            if (repaintRequests == 0 && repaintThread != null) {
                try {
                    bRepaintPaused = true;
                    repaintThread.interrupt();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * All four center getters return -1 for any num, because centerFor does.
     */
    public int getCenterForClientX(int num) {
        return centerFor(0, 0, num, 0);
    }

    public int getCenterForClientY(int num) {
        return centerFor(0, 1, num, 0);
    }

    public int getCenterForServerX(int num) {
        return centerFor(1, 0, num, 10);
    }

    public int getCenterForServerY(int num) {
        return centerFor(1, 1, num, 10);
    }

    public int getClientX(int index) {
        return (getClientCircle(0, index));
    }

    public int getClientY(int index) {
        return (getClientCircle(1, index));
    }

    /**
     * Computes the X (XorY == 0) or Y (otherwise) position of a client on the
     * client circle.
     */
    private int getClientCircle(int XorY, int num) {
        int SpotsPerCircle = 20;
        // The client total comes from the viewer, not from the Client table.
        int clientTot = viewer.getTotalClients();
        double Theta = Do2Deg(9);//   (360/SpotsPerCircle);
        int xpos = 0;
        int j = (int) (num / (double) SpotsPerCircle);
        int retval = 0;

        int liney = center_y;
        double tmpwtemp = 0;
        double ang;
        int linex = center_x;
        // The last, partial ring is centered. With 25 clients and num 22, j is 1 and equals 25/20,
        // so the offset is (20 - 5) / 2 * 9 = 67.5 degrees and ang = -(67.5 + 2 * 9) = -85.5
        // degrees.
        if (j == (int) (clientTot / (double) SpotsPerCircle) && (num % SpotsPerCircle) >= 0) {
            tmpwtemp = ((double) (SpotsPerCircle - (clientTot % SpotsPerCircle)) / 2) * Theta;

        }
        ang = -tmpwtemp - ((num % SpotsPerCircle) * Theta);

        switch (XorY) {
            case 0:
                // Angle 0 lies straight below the center, since y = cos(ang)*R + center_y. X is
                // shifted left by 20 pixels (SpotsPerCircle), and every client ring uses the full
                // Radius.
                xpos = (int) (Math.sin(ang) * (Radius) + linex - SpotsPerCircle);
                retval = xpos;
                break;
            default:
                xpos = (int) (Math.cos(ang) * (Radius) + liney);

                retval = xpos;
                break;
        }

        return (retval);
    }

    /**
     * Gets the MinimumSize attribute of the GlobalCanvas object
     * 
     * @return The MinimumSize value
     */
    public Dimension getMinimumSize() {
        return new Dimension(50, 50);
    }

    /**
     * Gets the MaximumSize attribute of the GlobalCanvas object
     * 
     * @return The MaximumSize value
     */
    public Dimension getMaximumSize() {
        // Maximum equals preferred, so a layout that honors it keeps the panel at 100 by 100.
        return (getPreferredSize());
    }

    /**
     * Gets the PreferredSize attribute of the GlobalCanvas object
     * 
     * @return The PreferredSize value
     */
    public Dimension getPreferredSize() {
        return new Dimension(100, 100);
    }

    /** get a ServerNode by its server name */
    public ServerNode getServer(String svr) {
        // The guard is needed because Hashtable.get throws on a null key.
        if (svr != null) {
            return ((ServerNode) Server.get(svr));
        } else {
            return (null);
        }
    }

    public int getServerX(int index) {
        return (getServerCircle(0, index));
    }

    public int getServerY(int index) {
        return (getServerCircle(1, index));
    }

    private int getServerCircle(int XorY, int num) {
        int SpotsPerCircle = 30; // Servers spots
        // Servers are spread by maxServer, which init or setMaxServers sets, not by the table
        // size.
        int serverTot = this.maxServer;
        double Theta = Do2Deg(6);//   (360/SpotsPerCircle);
        int xpos = 0;
        int j = (int) (num / (double) SpotsPerCircle);
        int retval = 0;

        int liney = center_y;
        double tmpwtemp = 0;
        double ang;
        int linex = center_x;
        // Example: with maxServer 40 and num 35, j is 1 and equals 40/30, so the offset is (30 -
        // 10) / 2 * 6 = 60 degrees. ang = 60 + 5 * 6 = 90 degrees, which puts the server at
        // center_x + (Radius - 20), level with the center.
        if (j == (int) (serverTot / (double) SpotsPerCircle) && (num % SpotsPerCircle) >= 0) {
            tmpwtemp = ((double) (SpotsPerCircle - (serverTot % SpotsPerCircle)) / 2) * Theta;

        }
        // Server angles grow positive, so servers run from the bottom toward the right, while
        // clients run toward the left.
        ang = tmpwtemp + (Theta * (num % SpotsPerCircle));
        // each further ring of servers lies 20 pixels further inside
        int ringRadius = (int) Radius - j * 20;
        switch (XorY) {
            case 0:
                xpos = (int) (Math.sin(ang) * ringRadius + linex);
                retval = xpos;
                break;
            default:
                xpos = (int) (Math.cos(ang) * ringRadius + liney);

                retval = xpos;
                break;
        }
        return (retval);

    }

    /** gets thread sleep value in milliseconds */
    public float getSleepVal() {
        return (fSleepVal);
    }

    /** gets number of clients in hash(ClientID, return_cld) */
    public int getTotalClients() {
        return (Client.size());
    }

    /**
     * Reads the total number of servers from the viewer.
     */
    public void init() {
        // maxServer drives the server ring spacing in getServerCircle and the ring count in
        // drawServerCircle.
        maxServer = dis.viewer.getTotalServers();
    }

    /**
     * Creates the agent name label.
     */
    public void initAgentName() {
        // Index 9 is centered horizontally 70 pixels below the center; resetXY later moves it to
        // 68. The max alpha of 0.25 keeps it faint.
        diItems[9] = new DisplayItem("AGENT:" + dis.viewer.getHost("AGENT"), Color.black);
        diItems[9].setXY(center_x - ((fMetrics.stringWidth("AGENT:" + dis.viewer.getHost("AGENT")) / 2)), center_y +70);
        diItems[9].setMaxAlpha(0.25f);

    }

    /**
     * The method is used for resetting fixed values (positions, etc)
     */
    public void initDisplayItems() {
        Server_IMG = Viewer.getImage(Viewer.SVRNODE_IMG_ID);
        // The array is new on each call, so diItems[8] is null on the next line and the block
        // always runs.
        diItems = new DisplayItem[21];
        if (diItems[8] == null || diItems[8].getX() != (getWidth() - 87)) {
            // Radius is the smaller half-dimension less a 45-pixel margin, so centers 325 and 280
            // give 235. A zero result falls back to 230.
            if (center_x < center_y) {
                Radius = center_x - 45;
            } else {
                Radius = center_y - 45;
            }
            if (Viewer.DEBUG) {
                System.out.println("Radius = " + Radius);
            }
            if (Radius == 0) {
                Radius = 230;
            }
            // The outer ring capacity is made odd: 24 becomes 25. A zero capacity becomes
            // SVRICONAVG instead.
            OUTER_SERVERS_MAX = (int) ((Math.PI * Radius) / Viewer.SVRICONAVG);
            if (Viewer.DEBUG) {
                System.out.println("OUTER_SERVERS_MAX = " + OUTER_SERVERS_MAX);
            }
            if (OUTER_SERVERS_MAX == 0) {
                OUTER_SERVERS_MAX = Viewer.SVRICONAVG;
            } else if ((OUTER_SERVERS_MAX % 2) == 0) {
                OUTER_SERVERS_MAX++;
            }
            diItems[0] = new DisplayItem(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 3, 3), Color.white, 1.0f);
            int oldX = 0;
            // Header icons start half an icon width in and are spaced an icon width plus a quarter
            // apart; seven of them are placed at y 3.
            int addX = (int) Viewer.SVRICONWIDTH / 2;
            oldX += addX;
            addX = (int) Viewer.SVRICONWIDTH + addX / 2;
            diItems[1] = new DisplayItem(Server_IMG);
            diItems[1].setXY(oldX, 3);
            diItems[2] = new DisplayItem(Server_IMG);
            diItems[2].setXY(oldX += addX, 3);
            diItems[3] = new DisplayItem(Server_IMG);
            diItems[3].setXY(oldX += addX, 3);
            diItems[4] = new DisplayItem(Server_IMG);
            diItems[4].setXY(oldX += addX, 3);
            diItems[5] = new DisplayItem(Server_IMG);
            diItems[5].setXY(oldX += addX, 3);
            diItems[6] = new DisplayItem(Server_IMG);
            diItems[6].setXY(oldX += addX, 3);
            diItems[7] = new DisplayItem(Server_IMG);
            diItems[7].setXY(oldX += addX, 3);
            oldX += addX;
            diItems[8] = new DisplayItem(Viewer.getImage(Viewer.CENTERBALL_IMG_ID));
            diItems[8].setXY(center_x - 87, center_y - 75);
            diItems[8].setMaxAlpha(0.15f);
            initAgentName();
            diItems[10] = new DisplayItem("server workload", Color.blue);
            diItems[10].setXY(oldX, (int) (Viewer.SVRICONHEIGHT + 3 - fMetrics.getHeight() / 2));
            
            // right end of the workload scale
            int endX = oldX;
            // The scale runs from a quarter icon width to endX, the caption's x, with ticks every
            // 2 * (width + width/8).
            oldX = (int) Viewer.SVRICONWIDTH / 4;
            
            addX = (int) (2 * (Viewer.SVRICONWIDTH + Viewer.SVRICONWIDTH / 8));
            int oldY = (int) Viewer.SVRICONHEIGHT + 9 + fMetrics.getHeight();
            diItems[11] = new DisplayItem(new Line2D.Double(oldX, Viewer.SVRICONHEIGHT + 6, endX, Viewer.SVRICONHEIGHT + 6), Color.blue);
            diItems[12] = new DisplayItem(new Line2D.Double(oldX, Viewer.SVRICONHEIGHT, oldX, Viewer.SVRICONHEIGHT+6), Color.blue);
            diItems[13] = new DisplayItem("0", Color.blue);
            diItems[13].setXY(10 - (fMetrics.stringWidth((String) diItems[13].getItem()) / 2), oldY);
            diItems[14] = new DisplayItem(new Line2D.Double(endX, Viewer.SVRICONHEIGHT, endX, Viewer.SVRICONHEIGHT+6), Color.blue);
            oldX += addX;
            // k = 2, 4, 6 fills the ticks at 15, 17, 19 and the labels 400, 600, 800 at 16, 18,
            // 20, which completes all 21 slots.
            for (int k = 2; k < 7; k+=2) {
                diItems[14 + k - 1] = new DisplayItem(new Line2D.Double(oldX, Viewer.SVRICONHEIGHT, oldX, Viewer.SVRICONHEIGHT+6), Color.blue);
                diItems[14 + k] = new DisplayItem("" + (k * 100 + 200), Color.blue);
                diItems[14 + k].setXY(oldX - (fMetrics.stringWidth((String) diItems[14 + k].getItem()) / 2), oldY);
                oldX += addX;
            }
            
            // Every slot must be filled by now, or setStep throws.
            for (int i = 0; i < diItems.length; i++) {
                diItems[i].setStep(1.0f);
            }
            // Header icons get saturations in equal steps of 142, from 142 to 994.
            diItems[1].setSaturation(142.0);
            diItems[2].setSaturation(284.0);
            diItems[3].setSaturation(426.0);
            diItems[4].setSaturation(568.0);
            diItems[5].setSaturation(710.0);
            diItems[6].setSaturation(852.0);
            diItems[7].setSaturation(994.0);

            setBackground(Color.white);

        }
    }

    public ServerNode insertNode(String svr, String spt) {
        // Uses port 12345, and the second argument becomes the address.
        return insertNode(svr, 12345, spt);
    }

    public ServerNode insertNode(String svr, int spt, String ipa) {
        // Hardware and OS are "unknown", so the server gets type 0 and neither icon is shown.
        return insertNode(svr, spt, "unknown", 9002, 0.0, ipa, "unknown", 0.0, 0.0, -1);
    }

    public ServerNode insertNode(String svr, String ipa, double per, String hrd, String opr, double mhz, double mem, int bmps) {
        return insertNode(svr, 12345, ipa, 9002, per, hrd, opr, mhz, mem, bmps);
    }

    public ServerNode insertNode(String svr, int spt, String ipa, int spt2, double per, String hrd, String opr, double mhz, double mem, int bmps) {

        int tmpw = 0;
        int tmph = 0;
        int itype = 0;
        // The hardware string selects the type, compared ignoring case, and shows the matching
        // icon; any other string gives type 0.
        if (hrd.equalsIgnoreCase("CONDORG")) {
            cgNode.drawIcon(true);
            itype = ServerNode.CONDORG;
        }
        if (hrd.equalsIgnoreCase("EXNODE")) {
            myXnode.drawIcon(true);
            itype = ServerNode.EXNODE;
        }
        ServerNode temp = new ServerNode(dis.viewer, svr, tmpw, tmph, spt, ipa, spt2, per, mem, mhz, 0, itype, opr, bmps, this);
        // A server with the same name replaces the earlier entry. The new node starts at 0,0 and
        // is also added to the explorer tree.
        Server.put(svr, temp);
        dis.explore.AddNode(temp);
        return (temp);
    }

    public void killServer(boolean keep, String ipaddr) {
        if (Server.containsKey(ipaddr)) {
            ServerNode tmp = (ServerNode) Server.get(ipaddr);
            // Clears the last call in callTable if it runs on ipaddr. killMe only marks the
            // server; drawServers removes it once it is invisible and killed.
            completeCall(ipaddr, "SRV_KD", null, 0);

            tmp.killMe();
        }
    }

    public void mouseClicked(MouseEvent event) {}

    public void mouseEntered(MouseEvent event) {}

    public void mousePressed(MouseEvent event) {}

    public void mouseReleased(MouseEvent event) {}

    public void mouseExited(MouseEvent event) {}

    public void mouseDragged(MouseEvent event) {}

    public void mouseMoved(MouseEvent event) {
        int xpos = event.getX();
        int ypos = event.getY();
        Graphics g = getGraphics();
        int startX = 0;
        int startY = 0;
        boolean inX = false;
        boolean inY = false;
        boolean isClose = false;
        ServerNode temper;

        for (Enumeration servers = Server.elements(); servers.hasMoreElements();) {
            temper = (ServerNode) servers.nextElement();
            startX = temper.getX();
            startY = temper.getY();
            // Bounds are strict, so a pointer exactly on an icon's edge does not count as over it.
            inX = xpos > startX && startX + Viewer.SVRICONWIDTH > xpos;
            inY = ypos > startY && startY + Viewer.SVRICONHEIGHT > ypos;
            isClose = inX && inY;
            if (isClose) {
                thenode = temper;

                break;
            }
            temper = null;
        }
        // The tip is shown unless the explorer has a selection that does not include this server.
        if (isClose && (!dis.explore.getAnyItemsSelected() || thenode.getSelected())) {
            setToolTipText(thenode.getToolTipText());
            bToolTipSet = true;
        } else {
            if (bToolTipSet) {
                setToolTipText(null);
                bToolTipSet = false;
            }
        }
        thenode = null;
        g.dispose();
    }

    /**
     * Paints the display items, servers and clients, then retries the queued
     * call deletions.
     */
    public void paintComponent(Graphics g) {
        boolean drew = false;
        // Nothing is drawn while the viewer is initializing.
        if (!Viewer.bInitializing) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            // A width change recenters everything through resetXY before drawing.
            if (center_x != (getWidth() / 2)) {
                resetXY();
            }
            // Starts at 1 because super.paintComponent already filled the background.
            for (int i = 1; i < diItems.length; i++) {
                drew = diItems[i].drawMe(this, g2) || drew;
            }
            if (cgNode.getVisible()) {
                drew = cgNode.drawMe(g2) || drew;
            }
            if (myXnode.getVisible()) {
                drew = myXnode.drawMe(g2) || drew;
            }
            // Order sets stacking: rings, then servers, then clients on top.
            drawServerCircle(g2);
            drew = drawServers(g2) || drew;
            // Takes the original Graphics, since drawClient works on its own copy.
            drew = drawClient(g) || drew;
            // Retries each queued deletion; ids that get cleared or have left callTable are
            // removed from deleteQueue inside completeCall.
            if (!deleteQueue.isEmpty()) {
                Double dItem;
                for (Enumeration clients = deleteQueue.elements(); clients.hasMoreElements();) {
                    dItem = (Double) clients.nextElement();
                    completeCall(null, null, dItem, -1);
                }
            }
        }
        if (!drew) {
            System.out.println("drew was false setting repaintRequests = 0");
        }
    }

    public void refreshNetwork(String host, String _upMBPS, String _latency) {
        // Parsing happens before the lookup, so a malformed value throws even for an unknown host.
        double upMBPS = Double.parseDouble(_upMBPS);
        double latency = Double.parseDouble(_latency);
        ServerNode tmp = (ServerNode) Server.get(host);
        if (tmp != null) {
            tmp.setBandwidth(upMBPS);
            tmp.setLatency(latency);
        }
    }

    public void refreshWorkload(String host, String _load) {
        double load = Double.parseDouble(_load);
        // Unknown hosts are ignored; a malformed load string throws NumberFormatException first.
        if (Server.containsKey(host)) {
            ServerNode tmp = (ServerNode) Server.get(host);
            tmp.setWorkload(load);
        }
    }

    public void requestRepaint() {
        repaintRequests++;
        if (Viewer.DEBUG) {
            System.out.println("Repaint increment : " + repaintRequests);
        }
        // The first request starts a minimum-priority thread. Later requests only wake a paused
        // thread through repaintMutex.
        if (repaintThread == null && repaintRequests > 0) {
            repaintThread = new Thread(this);
            repaintThread.setPriority(Thread.MIN_PRIORITY);
            repaintThread.start();
            bRepaintPaused = false;
        } else {
            if (bRepaintPaused && repaintRequests > 0) {
                bRepaintPaused = false;
                synchronized (repaintMutex) {
                    repaintMutex.notify();
                }
            }
        }
    }

    public void resetXY() {
        // Example: a 650 by 560 panel gives center 325,280 and Radius 235.
        center_x = getWidth() / 2;
        center_y = getHeight() / 2;
        if (Viewer.DEBUG) {
            System.out.println("center_x = " + center_x + "\tcenter_y = " + center_y);
        }
        if (center_x < center_y) {
            Radius = center_x - 45;
        } else {
            Radius = center_y - 45;
        }

        if (Viewer.DEBUG) {
            System.out.println("Radius = " + Radius);
        }
        if (Radius == 0) {
            Radius = 230;
        }

        OUTER_SERVERS_MAX = (int) ((Math.PI * Radius) / Viewer.SVRICONAVG);
        if (Viewer.DEBUG) {
            System.out.println("OUTER_SERVERS_MAX = " + OUTER_SERVERS_MAX);
        }
        // Items are only moved once initDisplayItems has built them.
        if (diItems[0] != null) {
            diItems[0].setObject(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), 3, 3));
            diItems[8].setXY(center_x - 87, center_y - 75);
            diItems[9].setXY(center_x - ((fMetrics.stringWidth("AGENT:" + dis.viewer.getHost("AGENT")) / 2)), center_y + 68);
            cgNode.resetXY();
            myXnode.resetXY();

            int counter = 0;
            double weight = 0.0;
            ServerNode temp;
            int serverRing = 0;
            // Same ring split as drawServers, so each server gets its ring slot back after a
            // resize.
            weight = (Math.PI * Radius) / Viewer.SVRICONAVG; // once to get the initial guess                
            for (Enumeration servers = Server.elements(); servers.hasMoreElements();) {
                temp = (ServerNode) servers.nextElement();
                int serverNumber = temp.getNum();

                if (counter > weight) {
                    counter = 0;
                    serverRing += 1;
                    weight = (Math.PI * Radius - (Viewer.SVRICONWIDTH * serverRing)) / Viewer.SVRICONAVG;
                }

                temp.resetXY(serverNumber, counter);
                counter += 1;
            }
            counter = 0;
            for (Enumeration clients = Client.elements(); clients.hasMoreElements();) {
                ClientNode tclient = ((ClientNode) clients.nextElement());
                tclient.resetXY(getClientX(viewer.getTotalClients()), getClientX(viewer.getTotalClients()));
            }
        }
    }

    /** runnable which works with the paint() poller and requestRepaint() runnable */
    public void run() {
        Thread myThread = Thread.currentThread();
        // The loop ends once repaintThread no longer refers to this thread, as after stop().
        // Clearing the field afterwards, unless a new thread took it, lets the next
        // requestRepaint start a new thread.
        while (repaintThread == myThread) {
            // Repaints only while the first tab is selected, but keeps looping either way.
            if (dis.tabs.getSelectedIndex() == 0) {
                repaint();
            }
            try {
                // An interrupt ends the sleep. If the thread is paused it then waits on
                // repaintMutex until requestRepaint or stop notifies it.
                Thread.sleep((int) fSleepVal);
            } catch (InterruptedException e) {
                try {
                    synchronized (repaintMutex) {
                        if (bRepaintPaused) {
                            repaintMutex.wait();
                        }
                    }
                } catch (InterruptedException e2) {
                }
            } catch (Exception e3) {
                break;
            }
        }
        if (repaintThread == myThread) {
            repaintThread = null;
        }
    }

    /** Sets the max number of servers */
    public void setMaxServers(int max_server) {
        this.maxServer = max_server;
    }

    /** set thread (this thread) sleep value */
    public void setSleepVal(int sleepVal) {
        // Takes effect at the repaint thread's next sleep.
        fSleepVal = sleepVal;
    }

    /** does nothing */
    public void setXY(int tempX, int tempY) {}

    /**
     * Clears the last call in callTable if it runs on svr, then marks the server down so that its
     * down label is drawn.
     */
    public void serverDown(String svr) {
        ServerNode tmpSvr;
        if (Server.containsKey(svr)) {
            tmpSvr = (ServerNode) Server.get(svr);
            completeCall(svr, "SRV_DN", null, 0);
            tmpSvr.setStatus(false);
        }
    }

    /**
     * Unknown servers are ignored; the down label stops once the status is true.
     */
    public void serverUp(String svr) {
        ServerNode tmpSvr;
        if (Server.containsKey(svr)) {
            tmpSvr = (ServerNode) Server.get(svr);
            tmpSvr.setStatus(true);
        }
    }

    /**
     * Forwards the call name to the server's agent contact; unknown hosts are ignored.
     */
    public void srvCall(String hostname, String callName) {
        if (Server.containsKey(hostname)) {
            ServerNode host = (ServerNode) Server.get(hostname);
            host.contactAgent(callName);
        }
    }

    /** prematurely stop paints from going to the Graphics g **/
    public synchronized void stopRepaint() {
        // The interrupt ends the thread's sleep. With the paused flag set, it then waits until
        // requestRepaint.
        if (repaintThread != null) {
            try {
                repaintThread.interrupt();
                bRepaintPaused = true;

            } catch (Exception e) {}
        }
    }

    /** stops the thread, essentially stopping everything */
    public synchronized void stop() {
        // Once the thread wakes, run sees that repaintThread is no longer itself and exits.
        repaintThread = null;
        // the paused thread waits on repaintMutex
        synchronized (repaintMutex) {
            repaintMutex.notifyAll();
        }
    }

    /**
     * Returns false, and records nothing, when svr is unknown or a non-null ROM is unknown.
     */
    public boolean submitCall(boolean bFlush, String reqclient, long time, String callname, Double GID, String svr, String ROM, String rID, int ptype) {
        ClientNode node;
        boolean bSuccess = false;
        Double iGID;
        // Example: with dGIDv4 at -1, the call gets id -1.0 and the next generated id is -2.
        if (GID == null) {
            double tmp = dGIDv4;
            dGIDv4--;
            iGID = new Double(tmp);
        } else {
            iGID = GID;
        }

        if (Server.containsKey(svr)) {
            ServerNode tmpRepo;
            if (ROM != null) {
                if (Server.containsKey(ROM)) {
                    tmpRepo = (ServerNode) Server.get(ROM);
                } else {
                    tmpRepo = null;
                }
            } else {
                tmpRepo = null;
            }
            if ((tmpRepo != null && ROM != null) || (tmpRepo == null && ROM == null)) {
                // With bFlush false, all existing calls and inits are cleared before this call is
                // added.
                if (!bFlush) {
                    cleanItems();
                }
                if (!Client.containsKey(reqclient)) {
                    node = new ClientNode(this.dis.viewer, reqclient);
                    Client.put(reqclient, node);
                } else {
                    node = (ClientNode) Client.get(reqclient);
                }
                // Records the submitting client, so completeInit_Call and the server-init methods
                // can find this request.
                if (rID != null) {
                    Inits.put(rID, node);
                }
                // callTable maps the call id to its client; completeCall uses it to find the
                // client to clear.
                callTable.put(iGID, node);

                ServerNode tempSvr = (ServerNode) Server.get(svr);

                // The call is added at once, so that a completion read next finds it. Exceptions
                // thrown there are dropped.
                try {
                    node.addCall(callname, iGID, tempSvr, time, tmpRepo, rID, fMetrics);
                    // Condorg calls are also counted on the condorg icon.
                    if (ptype == ServerNode.CONDORG) {
                        cgNode.addCall(tempSvr);
                    }
                } catch (Exception e) {
                }
                // Success is reported once the servers check out, even if addCall threw.
                bSuccess = true;
            }
        }
        return (bSuccess);
    }

    /**
     * Marks the calls of request lrID as initializing. With bFlush false, Inits is cleared first
     * and nothing is marked.
     */
    public void submitServer_Init(boolean bFlush, String lrID) {
        CALL temp2 = null;
        if (!bFlush) {
            Inits.clear();
        }
        if (Inits.containsKey(lrID)) {
            ClientNode tClient;
            tClient = (ClientNode) Inits.get(lrID);
            for (Enumeration tNode = tClient.getCallEnum(); tNode.hasMoreElements();) {
                temp2 = (CALL) tNode.nextElement();
                if (temp2.rID != null && temp2.rID.equals(lrID)) {
                    temp2.setInit(true);
                }
            }
        }
    }
}
