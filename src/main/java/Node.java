import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;

// Node:
//
// This class is used to display a node (for the networking side)

public abstract class Node {

	//for diItems
	protected static final int ICON_ID=0;
	protected static final int NAME_ID=1;
	protected static final int START_ID=2;

	//maximum number of calls for each node
	protected static final int MAX_CALLS=50;

	//keeps the number of Nodes currently in existence
	private static int totalNodes = 0;

	//index to the items in diItems that have gone through a FadeTransaction completely
	private int iItemsReady=0;

	//hashtable to store the calls for each node
	protected Hashtable hCallTable;

	//vector of integers indexing the calls to be deleted
	protected Vector vDeleteCall;

	//global reference to the viewer
	protected Viewer viewer;

	//font
	protected FontMetrics fMetrics;


	//*The data in the DisplayItem array represents the labels and icons that will be drawn

	//the Array of DisplayItems used for loading the icon and label
	protected DisplayItem[] diItems;

	//keep a track of the visibility of the icon and the name
	protected boolean bDisplayIcon;
	protected boolean bDisplayName;

	//keeps track of the complete visibility of the node
	protected boolean bDisplayNode;

	//the Image used for the icon
	protected ImageIcon myIcon;

	//the name
	protected String name;

	//keeps track of the number of calls displayed for clients/proxies
	protected int iIconRequests=0;

	//keeps track of the number of calls displayed for clients/proxies
	protected int iNameRequests=0;

	//keeps traack of ready diItems (number of positive icon or name requests)
	protected int iReadyDItems=0;

	//the color table
	protected Color[] colorTable = new Color[125];


	//Node reference number
	protected int num;

	//*The x and y coordinates represent the top-left corner of the Image in cartesian coordinates
	//(ie, x increases from left to right and y increases from bottom to top)

	//x and y coordinates
	protected int x,y;

	/**
	 * Builds only the shared state and leaves diItems null. A subclass must call initDIs before
	 * drawMe, drawIcon, drawName, resetIcon or updateIcon, because all of them index diItems.
	 * Every construction adds one to totalNodes.
	 */
	public Node(Viewer viewer, FontMetrics fMetrics, String name, ImageIcon myIcon, int x, int y, boolean bDisplayName) {

		//used for drawing the name
		this.viewer=viewer;

		//fonts
		this.fMetrics=fMetrics;

 		//increment for each Node created
		totalNodes++;

		//set the image for this node
		this.myIcon=myIcon;

		//What is the position of the icon?
		setXY(x, y);

		//most data will be loaded lazily. this means that the objects
		//will be added only when the user performs a significant action
		//ie, in this case, when the user tries to calculate the routes

		//set display booleans
		bDisplayIcon=false;
		this.bDisplayName=bDisplayName;
		bDisplayNode=false;

		this.name=name;

		//*Note that we don't set the phases, this should only be set at the Proxy level!

		//add tcall hashtables
		hCallTable=new Hashtable(MAX_CALLS);
		// MAX_CALLS is only the starting capacity; both collections still grow past it.
		vDeleteCall=new Vector(MAX_CALLS);

		//create the color table
		int iColorCount=0;
		// Steps of 50 from 0 to 200 give five levels per channel, so 5*5*5 = 125 colors, exactly
		// the array size. Color(50,100,0) lands at index 1*25+2*5+0 = 35.
		for (int loop=0; loop < 250; loop+=50)
			for (int loop2=0; loop2 < 250; loop2+=50)
				for (int loop3=0; loop3 < 250; loop3+=50)
					colorTable[iColorCount++] = new Color(loop, loop2, loop3);
       }

       /**
        * The count drops only when the collector finalizes a node, so getTotal still counts
        * unreachable nodes until then. resetTotal and setTotal overwrite it outright.
        */
       protected void finalize() throws Throwable {

              //one less when this is destroyed
              totalNodes--;

              //unassociate viewer object
              viewer=null;

              super.finalize();
       }

	//draws the Node
	public boolean drawMe(Graphics2D g) {

		boolean redo;

		//draw the icon
		redo=diItems[ICON_ID].drawMe(viewer.display.globalCanvas, g);

		//*Note that no Nodes before this one should have set this too 1 without even drawing anything
		//this will prevent Nodes further ahead from drawing their names as well
		if(redo || !redo && 0==1)
			redo=true;

		//draw the name
		redo=diItems[NAME_ID].drawMe(viewer.display.globalCanvas, g) || redo;

		// Both the icon and the name are checked, whichever of them is painting.
		for (int loop=ICON_ID; loop <= NAME_ID; loop++)
			if(diItems[loop].getPaintingFinished()) {

				//indicate that this DisplayItem is done painting
				diItems[loop].setPainting(false);

				// A finished fade clears the display flag only when no requests remain, so a
				// fade-out ends hidden while a fade-in stays shown.
				if (loop==ICON_ID && iIconRequests==0)
					bDisplayIcon=false;
				else if (loop==NAME_ID && iNameRequests==0)
					bDisplayName=false;

				//call to finish the canvas repaints
				viewer.display.globalCanvas.finishRepaint();
			}

		// True if either the icon or the name reported true from its drawMe.
		return redo;
	}

	//abstract versions of these functions
	public abstract void addCall();
	public abstract void clearAllCalls();
	public abstract boolean clearCall(Integer iConv);

	//helper function that does the work for clearCall() and clearAllCalls()
	protected abstract void doDeleteCall(Integer iConv);

	/**
	 * Requests are counted. Only the first request (0 to 1) fades the icon in, and only the last
	 * release (1 to 0) fades it out. A release at 0 is ignored, so the count never goes negative.
	 */
	public void drawIcon(boolean bRequest) {

		//allow return to the intial position
		if (iIconRequests>0 || (iIconRequests==0 && bRequest)) {

			//update requests
			iIconRequests+=(bRequest ? 1 : -1);

			//only proceed if added the first time around, or if removed completely
			if ((iIconRequests==1 && bRequest) || (iIconRequests==0 && !bRequest)) {

				//set display Booleans
				if (bRequest)
					bDisplayIcon=true;

				//set visible
				diItems[ICON_ID].setVisible(bRequest);

				// While a fade is already running, only the visibility target changes. No second
				// repaint is requested and iItemsReady is left as is.
				if (diItems[ICON_ID].getPainting()==false) {

					//set fading action
					diItems[ICON_ID].setPainting(true);

					//repaint
					viewer.display.globalCanvas.requestRepaint();

					//list item is painting, to keep track for paintingFinished
					iItemsReady+=bRequest ? 1 : -1;
				}
			}
		}
	}

	/**
	 * Same counting as drawIcon, applied to the name item.
	 */
	protected void drawName(boolean bRequest) {

		//allow return to the intial position
		if (iNameRequests>0 || (iNameRequests==0 && bRequest)) {

			//update requests
			iNameRequests+=(bRequest ? 1 : -1);

			//only proceed if added the first time around, or if removed completely
			if ((iNameRequests==1 && bRequest) || (iNameRequests==0 && !bRequest)) {

				//set display Booleans
				if (bRequest)
					bDisplayName=true;

				//set visible
				diItems[NAME_ID].setVisible(bRequest);

				if (diItems[NAME_ID].getPainting()==false) {

					//set fading action
					diItems[NAME_ID].setPainting(true);

					//repaint
					viewer.display.globalCanvas.requestRepaint();

					//list item is painting, to keep track for paintingFinished
					iItemsReady+=bRequest ? 1 : -1;
				}
			}
		}
	}

	//the first key that no live call holds, for a new call
	protected Integer getFreeKey() {
		int iKey=0;
		while (hCallTable.containsKey(new Integer(iKey)))
			iKey++;
		return new Integer(iKey);
	}

	//get call from call hashtable
	public Object getCall(int iConnum) {

		// Hashtable keys are objects, so the int is boxed for the lookup; an unknown number yields
		// null.
		Integer itConnum=new Integer(iConnum);
		if(hCallTable.containsKey(itConnum))
			return hCallTable.get(itConnum);
		else
			return null;
	}

	//returns an enumeration of elements
	public Enumeration getCallEnum() {
		return hCallTable.elements();
	}

	public int getTotalCalls() {
		return hCallTable.size();
	}

	//gets the Node's icon
	public ImageIcon getIcon() {
		return myIcon;
	}

	public int getNum() {
		return num;
	}

	//gets the position that the user should place the Node in order to
	//get a perfect circle when x and y are rotated
	protected int getServerCircle(int iType) {

		//amount increases as the number of servers increases
		return getServerCircle(iType, GlobalCanvas.OUTER_SERVERS_MAX, (int)GlobalCanvas.Radius,
							   GlobalCanvas.center_x, GlobalCanvas.center_y);
	}

	//this version is used by InnerNode
	protected int getServerCircle(int iType,
								  double RINGS_MAX, int radius, int center_x, int center_y) {

		//amount increases as the number of servers increases
		int rings=(int)(num/RINGS_MAX);
		int calcNum=num;
		// Step angle in degrees per node; radius 200 with RINGS_MAX 20 gives 400/20 - 10 = 10.
		// Even indices step forward from 0 and odd ones backward from 360, so index 4 sits at 20
		// and index 5 at 340.
		double amount=2*radius/RINGS_MAX-10.0;

		// Past the first ring the radius shrinks and the index restarts. With num 25 and RINGS_MAX
		// 20, rings is 1, the radius becomes 200 - 23 = 177, calcNum is 5 and the step is 11
		// degrees. calcNum is reduced by RINGS_MAX once for each ring.
		if (rings>=1) {

			//calculate the new radius
			radius-=(int)(RINGS_MAX*rings+3);

			//adjust num
			calcNum-=(int)RINGS_MAX*rings;

			amount+=rings;
		}

		//odd or even turn?
		double degrees = (calcNum%2==0 ? (calcNum/2)*amount : 360-((calcNum-1)/2)*amount);

		//convert to radians
		degrees=Math.toRadians(degrees);

		//prepare sin and cos
		double dCos = Math.cos(degrees);
		double dSin = Math.sin(degrees);

		//translate and calculate coordinates
		int x = (int)((dCos*radius) + center_x);
		int y = (int)((dSin*radius) + center_y);

		//return resulting coordinate
		return (iType==0 ? x : y);
	}

	//return total number of Nodes
	public static int getTotal() {
		return totalNodes;
	}

	public boolean getVisible() {
		return (bDisplayIcon || bDisplayName);
	}

	//return X Y
	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	//creates necessarily number of DIs and handles name text
	protected void initDIs(int iAdditionalItems) {

		//reinitiate because reloading icon
		diItems=new DisplayItem[2+iAdditionalItems];

		//create display item, load image, set visible and coordinates
		diItems[ICON_ID]=new DisplayItem(myIcon);
		diItems[ICON_ID].setXY(x, y);

		//set text
		diItems[NAME_ID]=new DisplayItem(name, new Color(255,0,0));
		diItems[NAME_ID].setVisible(bDisplayName);
		// Placed at a fixed offset of 28,13 from the icon corner; resetXY instead uses the icon
		// width and half its height.
		diItems[NAME_ID].setXY(x+28, y+13);
	}

	//reinits Node Image
	public void resetIcon() {
		diItems[ICON_ID].setObject(myIcon);
	}

	//reset the number of Nodes to 0
	public static void resetTotal() {
		totalNodes=0;
	}

	//reinitializes the node at the designated coordinates
	public void resetXY(int newX, int newY) {

		//changed this to also update the X and Y for Display Items
		setXY(newX, newY);

		//if diItems exists, then update coordinates
		if (diItems!=null) {

			if (diItems[ICON_ID]!=null)
				diItems[ICON_ID].setXY(x, y);
			// Needs myIcon non-null for its dimensions.
			if (diItems[NAME_ID]!=null)
				diItems[NAME_ID].setXY(x+myIcon.getIconWidth(), y+myIcon.getIconHeight()/2);
		}
	}

	//fill the icon with an image
	public abstract void setIcon();

	//set the total number of Nodes
	protected static void setTotal(int iTotal) {
		totalNodes=iTotal;
	}

	//sets the Node's given XY coordinates
	private void setXY(int x, int y) {
		this.x=x;
		this.y=y;
	}

	//update the visible item
	public void updateIcon(ImageIcon nodeImage) {
		diItems[ICON_ID].setObject(nodeImage);
	}
}
