import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Icon and label for one client on the global canvas. Active calls live in calltable and calls
 * that are fading out live in hDeleteCall, both keyed by the call's Double id. A client counts as
 * gone only when both tables are empty and both display items have faded out.
 */
public class ClientNode {

	public String clientname;
	private static final int DOWN = 1;
	private static final int UP = 2;
	private static final int STOP = 0;
	private static final int MAXWAIT = 10;
	private static final int MAXCOLOR = 124;
	private static float step = 0.1f;
	private int iEmptyVal;
	private int iFullVal;
	private boolean bVisible;
	private boolean bDeletable;
	private Hashtable hDeleteCall;
	private int iDeleteCall;
	private float alpha;
	private int x, y, num;
	private Image myIcon;
	private static int totalClients = 0;
	private static final int MAX_CALLS = 50;
	private DisplayItem[] diItems; // 1. Icon, 2. name / call count label
	public Hashtable calltable;
	public Viewer viewer;
	private static int selectedColor = 0;
	private Color[] colorTable = new Color[125];

	public ClientNode(Viewer viewer, String name) {
		this(viewer, name, -1, -1);
	}

	/** Creates new ClientNode 
	 *  Creates the client image and text
	 */
	public ClientNode(Viewer viewer, String name, int k, int j) {


		// Use the reference to the viewer.
		this.viewer = viewer;


		// Get the client number from the viewer
		this.num = this.viewer.getNextClient();

		// The transition state variable and deletion state are initialized
		alpha = 0.0f;
		bDeletable = true;

		// Store the client icon
		myIcon = Viewer.getImage(Viewer.CLIENT_IMG_ID);

		// Store the client name
		this.clientname = name;


		// X,Y positions of client icon are calculated
		int X = getServerCircle(0);
		int Y = getServerCircle(1);
		setXY(X, Y);

		calltable = new Hashtable(MAX_CALLS);
		hDeleteCall = new Hashtable(MAX_CALLS);


		// Empty value set to zero
		iEmptyVal = 0;

		// Set up color array
		int count = 0;
		// Each channel takes the five values 0, 50, 100, 150 and 200, so 5 * 5 * 5 = 125 colors
		// fill colorTable[0..124] exactly.
		for (int i = 0; i < 250; i += 50) {
			for (int k2 = 0; k2 < 250; k2 += 50) {
				for (int j2 = 0; j2 < 250; j2 += 50) {
					colorTable[count] = new Color(i, k2, j2);
					count++;
				}
			}
		}


		// Draw icon
		initDIs();

		// Full val set to the amount of display items
		iFullVal = diItems.length;
	}

	/** Garbage Collector
	 */
	protected void finalize()
			throws Throwable {
		super.finalize();
	}

	/** Returns whether the client icon is visible
	 */
	public boolean isVisible() {
		return bVisible;
	}


	/** Draws the calls and the client icon and label
	 */
	public boolean drawMe(Graphics2D g) {
		boolean b = false;
		boolean bNoVis = false;

		// Enumerate calls
		Enumeration enumeration = calltable.elements();

		// For each call of the client, 
		// call drawMe from the call object
		while (enumeration.hasMoreElements()) {
			CALL c = (CALL) enumeration.nextElement();
			if (c != null) {
				b = c.drawMe(viewer.display.globalCanvas, g) || b;
				bNoVis = c.getVisible();
			}
		}

		// Draw call to be deleted 
		// (Deletion)
		if (hDeleteCall.size() > 0) {
			Enumeration enumeration1 = hDeleteCall.elements();
			while (enumeration1.hasMoreElements()) {
				CALL c = (CALL) enumeration1.nextElement();
				if (c != null) {
					b = c.drawMe(viewer.display.globalCanvas, g) || b;
					bNoVis = bNoVis || c.getVisible();
				}
				// A fading call is removed here only once its status has reached VIS_NONE; until
				// then it is drawn again on every frame.
				doDeleteCall(c.getMyKey());
			}
		}

		// Determine whether the icon is visible
		boolean prev = bVisible;
		// The icon hides only when no call remains, fading ones included, and no fading call is
		// still visible. It reappears as soon as any call is present.
		if (bVisible && !bNoVis && getTotalCalls() == 0) {
			bVisible = false;
		} else if (!bVisible && getTotalCalls() > 0) {
			bVisible = true;
		}

		// Draw each display item and update its painting state
		for (int i = 0; i < diItems.length; i++) {

			// Visibility is pushed to the items only on a change, so a fade already running is not
			// restarted on every frame.
			if (prev != bVisible) {
				diItems[i].setVisible(bVisible);
			}

			b = diItems[i].drawMe(viewer.display.globalCanvas, g);

			// requestRepaint here and finishRepaint below are paired per item. iEmptyVal counts
			// items that finished fading out with no calls left, and killReady compares it against
			// iFullVal.
			if (!prev && bVisible && !diItems[i].getPainting()) {
				diItems[i].setPainting(true);
				viewer.display.globalCanvas.requestRepaint();
			}

			if (!b && (diItems[i].getPainting()) && (getTotalCalls() == 0)) {
				diItems[i].setPainting(false);
				viewer.display.globalCanvas.finishRepaint();
				iEmptyVal++;
			}
		}

		return b;

	}

	/** Decrements the client ID number
	 */
	public void decMyID(int ID) {

		// After the client numbered ID goes away, higher numbers shift down by one so the circle
		// closes the gap. Client 0 is never decremented.
		if (num > 0) {
			if (num > ID) {
				num--;
			}
		}
	}


	/** Initialize client icon and label
	 */
	public void initDIs() {

		// Set icon to be visible
		bVisible = true;

		// The display items have the icon and the label
		diItems = new DisplayItem[2]; // 1. Icon  2. Label


		// Make the first icon the client icon and set the fade step size
		diItems[0] = new DisplayItem(myIcon, step);
		// Set the position of the icon
		diItems[0].setXY(x, y);

		// Make the second item the name / call count label and set the fade step size
		diItems[1] = new DisplayItem(clientname + " / " + calltable.size(), new Color(0, 0, 255), step);
		// Set the position of the label
		diItems[1].setXY(x, y + (myIcon.getHeight(null) + viewer.display.globalCanvas.fMetrics.getHeight()));


		// Set fade step sizes and actions for each item
		for (int i = 0; i < diItems.length; i++) {
			// Items fade in at 0.25 per step, about 4 steps, and fade out at step (0.1), about 10
			// steps. STOP ends the fade at either end.
			diItems[i].setStep(0.25f, UP);
			diItems[i].setStep(step, DOWN);
			diItems[i].setUPAction(STOP);
			diItems[i].setDOWNAction(STOP);
		}
	}

	public void initName() {
		diItems[1].setObject(clientname + " / " + calltable.size());
	}

	public Image getIcon() {
		return myIcon;
	}

	/** Add a call to this client
	 *  Calculate the number of calls on the server
	 */
	public void addCall(String callName, Double uniqueID, ServerNode server, long m_time, ServerNode repository, String rID, FontMetrics m_fm) {

		// Only if the call is new and the table can admit more calls will it be added
		if ((calltable.containsKey(uniqueID) || hDeleteCall.containsKey(uniqueID) || calltable.size() >= MAX_CALLS)) {
			return;
		}

		// Increment the number of calls running on a server
		server.setCallNum(true);

		// Store the new call
		calltable.put(uniqueID, new CALL(viewer, this, server, callName, m_time, repository, rID, uniqueID, getColor(), m_fm));

		// A new call makes the client not ready to kill until everything has faded out again.
		iEmptyVal = 0;
		bDeletable = false;

		// Update the client label to display the current status of the client
		initName();

		for (int i = 0; i < diItems.length; i++) {
			diItems[i].setVisible(true);
			if (!diItems[i].getPainting()) {
				// Only items that are neither painting nor visible restart painting, so they fade
				// back in.
				if (!diItems[i].getVisible()) {
					diItems[i].setPainting(true);
				}
			}
		}
	}

	/** Gets the number of calls
	 */
	public int Size() {
		return calltable.size();
	}

	/** Gets a specific call
	 */
	public Object getCall(double uid) {
		// The lookup boxes uid as a Double so it matches the keys stored by addCall.
		return calltable.get(new Double(uid));
	}


	/** Gets a color from the selectedColor table
	 */
	public Color getColor() {
		// selectedColor is static, so all clients share one cycle. It advances before the read, so
		// the sequence runs 1..124, then 0, then 1 again.
		if (selectedColor < MAXCOLOR)
			selectedColor++;
		else selectedColor = 0;

		return colorTable[selectedColor];

	}

	/** Gets all the calls that are active
	 */
	public Enumeration getCallEnum() {
		return calltable.elements();
	}

	/** Returns if this client is deletable
	 */
	public boolean getDeletable() {
		return bDeletable;
	}

	/** Returns this client's number
	 */
	public int getNum() {
		return num;
	}

	/** Returns the number of clients
	 */
	public static int getTotal() {
		return totalClients;
	}

	/** Returns the number of calls that this client has.
	 */
	public int getTotalCalls() {
		// Fading calls count too, so the icon stays up until their fade has finished.
		return (calltable.size() + hDeleteCall.size());
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}


	/** Returns the icon location
	 */
	public int getServerCircle(int id) {
		// Capacity of a half circle: pi * Radius / (average icon side + 13). For example, Radius
		// 200 with 32x32 icons gives 628.3 / 45, truncated to 13 icons.
		return getServerCircle(id,
				(int) ((Math.PI * GlobalCanvas.Radius) / ((myIcon.getWidth(null) + myIcon.getHeight(null)) / 2 + 13)),
				(int) GlobalCanvas.Radius, GlobalCanvas.center_x - (myIcon.getWidth(null) / 2), GlobalCanvas.center_y - (myIcon.getHeight(null) / 2));
	}

	/** Returns the icon location
	 */
	public int getServerCircle(int flag, int SVRiconCnt, int Radius, int center_x, int center_y) {

		double mod = 0.0d;
		double N = (double) SVRiconCnt;

		// A capacity of 0 is replaced by 9 so the division below stays defined.
		if (N == 0) {
			N = 9d;
		}

		double res = (double) this.num / N;
		int tmpid = this.num;
		double x = 0.0d, y = 0.0d;
		double w = 0.0d;
		int tmpR = Radius;

		// When num exceeds the capacity of the current ring, move inward by one icon width. The
		// ring's capacity is then subtracted from the id, and the smaller ring's capacity is
		// recomputed from Viewer.SVRICONAVG.
		while (res >= 1.0d) {
			tmpR -= myIcon.getWidth(null);
			tmpid -= (int) Math.rint(N);
			N = (Math.PI * tmpR) / Viewer.SVRICONAVG;
			res = (double) tmpid / N;
		}

		// With N = 13 the spacing is 180 / 13 + 0.5 = 14.35 degrees.
		mod = (180.0d / N) + 0.5d; //number of degrees to change between each client icon (plus ofset).

		// Ids alternate around 180 degrees, which points left of the center. With mod 14.35, id 0
		// sits at 180, id 1 at 194.35, id 2 at 165.65 and id 3 at 208.7.
		if (tmpid % 2 != 0) {
			w = 180.0d + ((double) (tmpid / 2) * mod) + mod;
		}
		else {
			w = 180.0d - ((double) (tmpid / 2) * mod);
		}

		x = tmpR * Math.cos(Math.toRadians(w));
		y = tmpR * Math.sin(Math.toRadians(w));

		x = (x + center_x);
		y = (y + center_y);

		// flag 0 selects the x coordinate and any other value selects y.
		if (flag == 0) {
			return ((int) Math.round(x));
		}
		else {
			w = 0.0d;
			if (y > center_y) {
				w = (myIcon.getHeight(null) * 6) / 7;
			} else if (this.num == 0) { // move the client icon above the top server
				w = (myIcon.getHeight(null) / 2);
			}
			return ((int) Math.round(y));
		}
	}

	public boolean killReady() {
		boolean b = false;
		// True only when every display item has faded out and neither table holds a call.
		if (iEmptyVal == iFullVal) {
			if (getTotalCalls() == 0) {
				b = true;
			}
		}
		return b;
	}


	/** Clears the all calls
	 */
	public boolean clearAllCalls() {

		for (Enumeration e = calltable.keys(); e.hasMoreElements();) {
			clearCall((Double) e.nextElement(), null, true);
		}

		return true;
	}

	/** Clears the call localServerName's uid if there is one
	 */
	public boolean clearCall(Double uid) {
		return clearCall(uid, null, false);
	}

	public boolean clearCall(Double uid, String localServerName) {
		return clearCall(uid, localServerName, false);
	}


	/*
	 *  Clears a call
	 */
	private boolean clearCall(Double uid, String localServerName, boolean clearAll) {

		boolean ret = false;

		if (viewer.DEBUG)
			System.out.println("Trying to delete call " + uid);

		if (calltable.containsKey(uid)) {
			if (viewer.DEBUG)
				System.out.println("Deleting call " + uid + " calltable size " + calltable.size());
			CALL c = (CALL) calltable.get(uid);

			// A null server name matches any call. Otherwise the call's server must match,
			// ignoring case.
			if ((localServerName == null) ||
					((localServerName != null) && (localServerName.equalsIgnoreCase(c.getServerName())))) {
				if (c != null) {
					// The call moves to hDeleteCall instead of being dropped, so drawMe can fade
					// it out before doDeleteCall removes it.
					calltable.remove(uid);
					hDeleteCall.put(uid, c);
					ret = true;
				}
			}
		}


		// Once the client has no active calls, repaint its display items

		if (ret)
			for (int i = 0; i < diItems.length; i++) {
				// Items restart painting only when the last active call has left.
				if (!diItems[i].getPainting() && (Size() == 0)) {
					diItems[i].setPainting(true);
					diItems[i].setVisible(true);
					viewer.display.globalCanvas.requestRepaint();
				}
			}

		return ret;
	}


	// Clears the calls for a specific server
	private boolean clearCallsFor(String localServerName) {

		boolean ret = false;

		if (viewer.DEBUG)
			System.out.println("Trying to delete all calls on " + localServerName);

		CALL c;
		for (Enumeration e = calltable.elements(); e.hasMoreElements();) {
			c = (CALL) e.nextElement();
			if (localServerName.equalsIgnoreCase(c.getServerName())) {
				ret = clearCall(c.getMyKey(), localServerName, false) || ret;
			}
		}

		return ret;
	}


	/**Deletes the calls id
	 * On the server and the client
	 */
	private void doDeleteCall(Double id) {

		CALL c = null;
		if (hDeleteCall.containsKey(id)) {
			c = (CALL) hDeleteCall.get(id);

			if (c == null) {
				return;
			}

			// Once fully faded, the call's rID entry is dropped from the canvas Inits and the
			// label is refreshed with the new count.
			if (c.getStatus() == CALL.VIS_NONE) {
				if (c.rID != null) {
					viewer.display.globalCanvas.Inits.remove(c.rID);
				}
				hDeleteCall.remove(id);

				initName();
			}

			// Visibility set to false if it was set to true before deletion
			c.setVisible(false);


		}
	}

	/**
	 * k and j are not used; the position is recomputed from num.
	 */
	public void resetXY(int k, int j) {
		int X = getServerCircle(0);
		int Y = getServerCircle(1);

		setXY(X, Y);
		diItems[0].setXY(x, y);
		// The label sits below the icon by the icon height plus one font line.
		diItems[1].setXY(x, y + (myIcon.getHeight(null) + viewer.display.globalCanvas.fMetrics.getHeight()));

		Enumeration enumeration = calltable.elements();
		while (enumeration.hasMoreElements()) {
			CALL c = (CALL) enumeration.nextElement();
			if (c != null) {
				c.resetXY();
			}
		}
		enumeration = hDeleteCall.elements();
		while (enumeration.hasMoreElements()) {
			CALL c = (CALL) enumeration.nextElement();
			if (c != null) {
				c.resetXY();
			}
		}
	}

	/** Currently has no effect
	 */
	public void setEmpty(boolean b) {
	}

	/** Sets X and Y
	 */
	public void setXY(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
