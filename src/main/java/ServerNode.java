import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Line2D;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JToolTip;

//ServerNode:
//
//This class is used to display a node (for the networking side)
public class ServerNode implements Comparable, Comparator {
		
	//Standard -> white icon/ executable node
	public static final int STANDARD = 0;

	//Condor    -> brown icon/ executable node
	public static final int CONDORG = 1;

	//ExNode    -> yellow icon  / node that can store exnodes
	public static final int EXNODE  = 2;

	//HardWare  -> gray icon / node that serves no other function then to store info
	public static final int HARDWARE = 3;

	//(will not know how to use but should be able to draw)
	public static final int SOFTWARE = 4;

	//for diItems
	private int ICON_ID=3;

	//index of the GPG item in diItems (-1 if none)
	private int GPG_ID=-1;

	//index of the platform item in diItems (-1 if none)
	private int PLAT_ID=-1;

	//is at least one name request received?
	private boolean bDisplayName;

	//is this visible?
	private boolean bVisible;

	//is this node selected? (follows a selected exnode)
	private boolean bSelected;

	//if server goes down...
	private boolean bIsDown=false;

	//the items being displayed
	private DisplayItem[] diItems;

	//hashtables with net function conversatios
	private Hashtable exnodeCalls;
	private Hashtable condorCalls;

	//SType
	private int iSType;

	//number of calls
	private int iCnum;

	//X and y coordinates
	private int x;
	private int nameX;
	private int y;
	private int nameY;

	//number of this server
	private int num;

	//number used when drawing the item
	private int drawNum;

	//keeps track of the number of requests displayed
	private int iNameRequests=0;

	//caracteristics of the servers
	private double bandwidth;
	private double latency;
	private double workload;
	private int port;

	//status of the serverNode itself and of the GPG
	private int status;
	private int gpg_status;

	//has this node been killed?
	private boolean killedStatus;

	//the Image used for the icon
	private Image myIcon;

	//the name
	private String name;
	private String nameReversed;

	//address
	private String ipAddress;

	//architecture
	private String arch;

	//global reference to the viewer
	private Viewer viewer;

	//the various constants determining the cartesian form
	private double radius;
	private double circleNum;

	//new constructor
	public ServerNode(Viewer viewer, String name, int x, int y, double workload, double latency, double bandwidth, int status, int SType, GlobalCanvas drawItem) {
	  // 12345 makes the main constructor take the next free server number from the viewer. A
	  // gpg_status of -1 means no GPG item is built.
	  this(viewer, name, x, y, 12345, "unknown", 9050, workload, latency, bandwidth, status, SType, "unknown", -1, drawItem);
	}

	//the Node constructor
	public ServerNode(Viewer viewer,
			  String name,
			  int x,
			  int y,
			  int num,
			  String ipAddress,
			  int port,
			  double workload,
			  double latency,
			  double bandwidth,
			  int status,
			  int SType,
			  String arch,
			  int gpg_status,
			  GlobalCanvas drawItem) {

		//used for drawing the name
		this.viewer=viewer;

		//keep track of hte number of servers
		this.viewer.serverInit(true);

		//set the server number (12345 means take the next free one)
		if (num==12345)
		  setNum(this.viewer.getNextServer());
		else
		  this.num = num;

		//the draw number
		//(initially is the same as num)
		drawNum=this.num;

		//set the icon
		setIcon();

		//What is the position of the icon?
		if (x==0 || y==0)
		  setXY(getServerCircle(0), getServerCircle(1));
 		else
		  setXY(x, y);

		//set display booleans
		bDisplayName=false;

		//nothing selected yet!
		bSelected = false;

		//set properties of server
		this.workload = workload;
		// Type, workload, gpg_status and position must all be set before initDIs, which picks the
		// item layout and places items from them. initDIs places the name at nameX, nameY, which
		// only getServerCircle sets; when x and y are both nonzero they stay 0.
		this.latency  = latency;
		this.bandwidth= bandwidth;
		this.arch = arch;
		this.ipAddress = ipAddress;
		this.port = port;
		this.status = status;
		this.gpg_status = gpg_status;

		//set the name
		if (name.startsWith("node") && name.indexOf(".grid.example") == -1)
		  nameReversed = this.name = name + ".grid.example";
		else {
		  // Names starting with node that lack the domain had it appended above, so node7 becomes
		  // node7.grid.example. Any other name is kept as given.
		  this.name=name;
		  nameReversed=name;
		}

		//set SType
	  this.iSType = SType;

		//something is the matter with this node
		killedStatus=false;

		//initiater icon
		this.initDIs(drawItem);

		// The reversed name flips the dot-separated parts, so node7.grid.example becomes
		// example.grid.node7 and sorting groups hosts by domain. A name made only of dots keeps
		// nameReversed equal to name.
		StringTokenizer tk = new StringTokenizer(this.name, ".");

		//if creating a name that is not only numbers
		//reverse it so a more uniform naming pattern can be done
		if(tk.countTokens() > 0) {
		  nameReversed = new String(tk.nextToken());
		  while(tk.hasMoreTokens())
		    nameReversed = tk.nextToken() + "." + nameReversed;
		}

		//acivate the necessarily painting/fading
		for (int loop=0; loop < diItems.length; loop++)
			if (diItems[loop].getPainting()==false && diItems[loop].getVisible()) {

				//set fading action
				diItems[loop].setPainting(true);

				//repaint
				this.viewer.display.globalCanvas.requestRepaint();
			}

		//update the info in viewer class
		this.viewer.serverInit(false);
    }

	protected void finalize() throws Throwable {
 		//unassociate viewer object
	   viewer=null;
	   super.finalize();
	}

	//draws the Node
	public boolean drawMe(Graphics2D g) {

		//"painted" will tell us if it is finished
		boolean painted = false;

		// drawName(boolean) only moves the counter; the name's visibility is applied here on each
		// draw.
		if (iNameRequests>0 && diItems[0].getVisible()==false) //Node enabled
			diItems[0].setVisible(true);
		else if (iNameRequests<=0 && diItems[0].getVisible()==true) //Node disabled
			diItems[0].setVisible(false);

		// Recomputed every draw as whether any item is visible.
		bVisible=false;
		// Each item that stops painting gets one finishRepaint, matching the requestRepaint issued
		// when its painting flag was set.
		for (int loop=0; loop < diItems.length; loop++) {

			//is their work to be done - "painted" is true if nothing paintable (not an error)
			painted = diItems[loop].drawMe(viewer.display.globalCanvas, g);

			//continue while DIs need to keep drawing
			bVisible = diItems[loop].getVisible() || bVisible;

			//a false value here means that the item has finished drawing
			if (!painted && diItems[loop].getPainting()) {

				//DEBUG
				System.out.println("Decrementing for item "+loop+"\n");

				//reset painting to false
				diItems[loop].setPainting(false);

				//subtract from fadeInRequests
				viewer.display.globalCanvas.finishRepaint();
			}
		}

		// This is the painted flag of the last item only.
		return painted;
	}

	//add the courtesy method contactAgent(String) so that
	//the server draws the <> around the hostname
	public void contactAgent(String hostname) {

		//change the string
		diItems[2].setObject("<"+hostname+">");

		//fade it up
		for (int loop=1; loop < 3; loop++) {

			//name will act the same way as the icon
			diItems[loop].setVisible(true);

			//set fading action
			if (!diItems[loop].getPainting()) {

				//set fading action
				diItems[loop].setPainting(true);

				//use down painting algorithm
				diItems[loop].setUPAction(DisplayItem.DOWN);

				//repaint
				viewer.display.globalCanvas.requestRepaint();
			}
		}
	}

	/**
	 * Fades the agent line (item 1) and its label (item 2) out. A repaint is requested only for
	 * items not already painting, so each start is matched by one finishRepaint in drawMe.
	 */
	public void cleanAgentContact() {

		//fade it down
		for (int loop=1; loop < 3; loop++) {

			//name will act the same way as the icon
			diItems[loop].setVisible(false);

			if (!diItems[loop].getPainting()) {
				diItems[loop].setPainting(true);
				viewer.display.globalCanvas.requestRepaint();
			}
		}
	}

	//function for Comparator implementation
	public int compare(Object obj1, Object obj2) {
	  // Orders by reversed name ignoring case, so hosts sort by domain first. Both arguments must
	  // be ServerNode.
	  return ((ServerNode)obj1).getNameReversed().compareToIgnoreCase(((ServerNode)obj2).getNameReversed());
	}

	//compareto for comparable interface
	public int compareTo(Object obj1) {
	  return (nameReversed.compareToIgnoreCase(((ServerNode)obj1).getNameReversed()));
	}

	//nodes are equal when their reversed names match, ignoring case
	public boolean equals(Object obj1) {
	  // Equal exactly when compareTo returns 0. The argument must be a ServerNode.
	  return (nameReversed.equalsIgnoreCase(((ServerNode)obj1).getNameReversed()));
	}

	/**
	 * Sets the count outright. Positive values are always stored, but 0 only when the count was
	 * positive. Only a change from 0 to 1 fades the name in and a change to 0 fades it out; any
	 * other value is just stored.
	 */
	private void drawName(int iRequests) {

		//set icon and display name as well
		if (iRequests>0 || (iNameRequests>0 && iRequests==0)) {

			//save old value
			int oldRequests=iNameRequests;

			//set the new value
			iNameRequests=iRequests;

			// Skipped while the name is already fading.
			if (((iNameRequests==1 && oldRequests==0) || iNameRequests==0) && diItems[0].getPainting()==false) {
				diItems[0].setVisible(iNameRequests==1 && oldRequests==0);

				//set fading action
				diItems[0].setPainting(true);

				//repaint
				viewer.display.globalCanvas.requestRepaint();
			}
		}
	}

	/**
	 * Counts requests but never below 0; drawMe turns the count into visibility.
	 */
	public void drawName(boolean bRequest) {

		//update requests
		iNameRequests+=(bRequest ? 1 : -1);

		//make sure the number of requests >= 0
		iNameRequests=(iNameRequests < 0 ? 0 : iNameRequests);
	}

	//decrement number of servers in viewer class
	public int decNum() {
	  // Returns the value after decrementing.
	  return --num;
	}

	//initiator for program
	public void initDIs(GlobalCanvas drawItem) {

	  // Five units drawn, then five skipped.
	  float[] dash={5.0f};
	  BasicStroke dashed=new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash, 0.0f);

	  // Items 0 (name), 1 (agent line) and 2 (agent label) are fixed. The platform badge, if any,
	  // comes next, then the icon, then the GPG badge. Exnode or Condor with GPG: 6 items (3, 4,
	  // 5). Exnode or Condor alone: 5 items (3, 4). GPG alone: 5 items (icon 3, GPG 4). Otherwise
	  // 4 items (icon 3).
	  if ((iSType == ServerNode.EXNODE || iSType == ServerNode.CONDORG) && gpg_status == 1) {
	   diItems=new DisplayItem[6];
	   PLAT_ID=3;
	   ICON_ID=4;
	   GPG_ID=5;
	  } else if (iSType == ServerNode.EXNODE || iSType == ServerNode.CONDORG) {
	   diItems=new DisplayItem[5];
	   PLAT_ID=3;
	   ICON_ID=4;

	  } else if (gpg_status == 1) {

	      diItems=new DisplayItem[5];
	      GPG_ID=4;
	      ICON_ID=3;

	  } else {
	  	 diItems=new DisplayItem[4];
		ICON_ID=3;

	  }

	  //ugly, ughly, hard-coded code for PLAT ID
		  if (PLAT_ID!=-1) {
		  	  // Condor and exnode nodes get different platform images.
		  	  if (iSType == ServerNode.CONDORG)
			    diItems[PLAT_ID] = new DisplayItem(viewer.getImage(Viewer.CONDORPLAT_IMG_ID));
			  else
			    diItems[PLAT_ID] = new DisplayItem(viewer.getImage(Viewer.EXNODEPLAT_IMG_ID));

		  // Centers the badge on the icon; a 30-pixel icon and a 20-pixel badge put it at x+5.
		  diItems[PLAT_ID].setXY(x+(myIcon.getWidth(null)-((Image)diItems[PLAT_ID].getItem()).getWidth(null))/2,
			         y+(myIcon.getHeight(null)-((Image)diItems[PLAT_ID].getItem()).getHeight(null))/2);
	  }

	  //ugly, ughly, hard-coded code for GPG
	  if (GPG_ID!=-1) {
		  diItems[GPG_ID] = new DisplayItem(viewer.getImage(Viewer.LOCK_IMG_ID));
		  // Only the badge width is divided by 3, so a 30-pixel icon and a 12-pixel badge give
		  // x+26.
		  diItems[GPG_ID].setXY(x+(myIcon.getWidth(null)-((Image)diItems[GPG_ID].getItem()).getWidth(null)/3),
					y+myIcon.getHeight(null)/2);
	  }

	  //create the display item
	  diItems[ICON_ID] = new DisplayItem(myIcon);
	  // Workload is truncated to int for the saturation here.
	  diItems[ICON_ID].setStep(0.25F);
	  diItems[ICON_ID].setSaturation((int)workload);
	  diItems[ICON_ID].setXY(x, y);
	  diItems[ICON_ID].setVisible(true);

	  //create the display item (nameDrawn Algorithm put here)
	  diItems[0] = new DisplayItem(name, new Color(255, 0, 0));
	  // Created hidden, idle and disabled; drawMe shows it once name requests arrive.
	  diItems[0].setVisible(false);
	  diItems[0].setPainting(false);
	  diItems[0].setXY(nameX, nameY);
	  diItems[0].setDisabled(true);

	  //create the lines for connecting the particular UPers
	  //first is the line, second is the label to be used
	  //note that both of these will be initially invisible
	  diItems[1] = new DisplayItem(
				       //drawing each line from the center of the GlobalCanvas
				       new Line2D.Double(GlobalCanvas.center_x,
							 GlobalCanvas.center_y,
							 x+15, y+15),
				       new Color(128,128,128),
				       dashed);

	  //set some of the initial attributes of diItems[1] (the Line2D.Double item)
	  diItems[1].setMaxAlpha(0.99F);
	  // The line ends at x+15, y+15, undoing the 15-pixel center shift in getServerCircle(int).
	  // When the position came from there, the line reaches the ring point itself.
	  diItems[1].setStep(0.15F);
	  diItems[1].setVisible(false);
	  diItems[1].setPainting(false);
	  diItems[1].setUPAction(DisplayItem.DOWN);

	  //place the label three quarters of the way from the node to the center
	  diItems[2] = new DisplayItem("<>", new Color(255, 0, 0));
	  // For x 400 with the center at 300, the label sits at 400 - 100*0.75 = 325.
	  int centered_x = (int) (x-(x-GlobalCanvas.center_x)*0.75), centered_y = (int) (y-(y-GlobalCanvas.center_y)*0.75);
	  diItems[2].setXY(centered_x, centered_y);
	  diItems[2].setStep(0.1F);
	  diItems[2].setVisible(false);
	  diItems[2].setPainting(false);
	  diItems[2].setUPAction(DisplayItem.DOWN);
	}

	public String getIPAddress() {
	  return ipAddress;
	}

	public int getPort() {
	  return port;
	}

	public double getWorkload() {
	  return workload;
	}

	public String getToolTipText() {

		//change the status string according to the
		//current value of the booleans
		String status;
		if (bIsDown == false)
			status = "&nbsp;&nbsp;&nbsp;&nbsp;Status: Up<br>";
		else
			status = "&nbsp;&nbsp;&nbsp;&nbsp;Status: <font color=red><b>Down</b></font>  An unknown error has occured<br>";

		return "<html>"+
		       "<font color=red size=-1>"+name+"</font><br>"+
		       "<font color=blue size=-2>"+status+
		       "&nbsp;&nbsp;&nbsp;&nbsp;Architecture: "+arch+"<br>"+
		       "&nbsp;&nbsp;&nbsp;&nbsp;IP Address: "+ipAddress+"<br>"+
		       "&nbsp;&nbsp;&nbsp;&nbsp;Port: "+port+"<br>"+
		       "&nbsp;&nbsp;&nbsp;&nbsp;Workload: "+workload+"<br>"+
		       "&nbsp;&nbsp;&nbsp;&nbsp;Latency: "+latency+"<br>"+
		       "&nbsp;&nbsp;&nbsp;&nbsp;Bandwidth: "+bandwidth+"<br>"+
		       "&nbsp;&nbsp;&nbsp;&nbsp;GPG: "+(gpg_status==1? "Available" : "Unavailable")+""+
		       "</font>"+
		       "</html>";
	}

	 public JToolTip getToolTip() {
	   return null;
	}

	//gets the name of the server
	public String getName() {
	  return name;
	}

	//get reverse of name
	public String getNameReversed() {
	  return nameReversed;
	}

	//gets the reference number
	public int getNum() {
	  return num;
	}

	//return X Y
	public int getX() {
	  return x;
	}
	public int getY() {
	  return y;
	}

	//returns the proper X or Y coordinate of the Server Circle
	public int getServerCircle(int iType) {
	  return getServerCircle(iType,
				 GlobalCanvas.OUTER_SERVERS_MAX,
				 (int)GlobalCanvas.Radius,
				 GlobalCanvas.center_x-15, GlobalCanvas.center_y-15);
	}

	//return the server is properly functioning
	public boolean getStatus() {
	  return !bIsDown;
	}


	public int getServerCircle(int iType, double dPerCircle, int radius, int center_x, int center_y) {

	  // A zero capacity would divide by zero below, so it falls back to SVRICONAVG.
	  dPerCircle=(dPerCircle==0.0 ? Viewer.SVRICONAVG : dPerCircle);

	  // Each inward ring is SVRICONWIDTH closer and holds floor(PI*r/SVRICONAVG) nodes, half its
	  // circumference in icons. The index drops by the outer ring's capacity at each step.
	  double rings=num/Math.floor(dPerCircle);
	  int calcNum=num;
	  int calcIR=radius;

	  //move inwards one circle at a time while this node doesn't fit on the current one
	  while (rings>=1.0) {

		//calculate new amount
		calcIR=(int)(calcIR-Viewer.SVRICONWIDTH);

		//number of nodes left per outer circle
		calcNum-=(int)Math.floor(dPerCircle);

		//calculate (new) number per circle by dividing total circunference by AVERAGE ICON
		//note that the more squeezed it gets, the decreased it gets , ie, the less space
		dPerCircle=Math.PI*calcIR/Viewer.SVRICONAVG;

		//calculate the new num / # per circle
		rings=calcNum/Math.floor(dPerCircle);
	  }

	  //calculate the basic "amount" of one turn
	  double amount=Math.PI/(int)Math.floor(dPerCircle);

	  //find the degrees appropriate, depending if number/circle is even
	  double degrees=(calcNum%2==0 ? amount*calcNum/2.0+amount/2.0 : amount*-calcNum/2.0);

	  //calculate the coordinates
	  int x = (int)Math.floor(Math.cos(degrees)*calcIR + center_x);
	  // With 8 per ring the step is PI/8 (22.5 degrees). Even indices 0, 2, 4, 6 land at 11.25,
	  // 33.75, 56.25 and 78.75 degrees, and odd ones at the mirrored negatives, so a ring fills a
	  // half circle centered on angle 0.
	  int y = (int)Math.floor(Math.sin(degrees)*calcIR + center_y);

	  // nameX is set only by the x call and nameY only by the y call, so both calls are needed
	  // before the name item is placed.
	  if (iType==0) {
	    nameX = (int)(Math.cos(degrees)*(calcIR+Viewer.SVRICONWIDTH+3.0) + center_x);
	    return x;
	  } else {
	    double dOffset=0.0;

	    //offset the name when the node is below the center
	    if (y > center_y) {

	      // Names below the center move out by 6/7 of the icon width. Node 0, when not below the
	      // center, gets half the width instead.
	      dOffset=Viewer.SVRICONWIDTH*0.8571428571428571;

	    //in case it's the middle one, the case must be treated differently
	    } else if (num == 0)
	      dOffset = Viewer.SVRICONWIDTH/2.0;

		nameY = (int)(Math.sin(degrees)*(calcIR+dOffset) + center_y);
		return y;
		}
	}

	//couple of "helper" methods - setSelected, setOpacity
	public void setSelected(boolean bChoice) {
		// Changes only on a real transition, so repeated calls don't stack brightness.
		if (bChoice && !bSelected) {

			//brighten the icon
			diItems[ICON_ID].setBrightness(90);
			bSelected=true;
		} else if (!bChoice && bSelected) {
			diItems[ICON_ID].setBrightness(-1);
			bSelected=false;
		}
	}

	public void setOpacity(float fpercentage) {
		diItems[ICON_ID].setAlpha(fpercentage);
	}

	//set the Stype again
	public void setType(int iSType) {
		this.iSType = iSType;
	}

	//returns the number of connections
	public int getCallNum() {
	  return iCnum;
	}

	//get the status
	public boolean getKilled() {
	  return killedStatus;
	}

	//get selection status
	public boolean getSelected() {
		return bSelected;
	}

	//returns the type of node
	public int getType() {
		return iSType;
	}

	//returns whether any display item was visible on the last draw
	public boolean getVisible() {
		return bVisible;
	}

	//change the killing status
	public void killMe() {
	  // drawName(0) leaves iNameRequests at 0, so the loop below always starts at item 1 and the
	  // name is left to drawName's own fade. Every other item is hidden; a repaint is requested
	  // only for those that were visible and idle.
	  killedStatus=true;

	  //can't display no more
	  drawName(0);

	  //fade down it's display but only if not already
	  for (int loop=iNameRequests<=0 ? 1 : 0; loop < diItems.length; loop++) {

		//is not safe to tell ant diitem to repaint, unless not already paiting
	    if (!diItems[loop].getPainting() && diItems[loop].getVisible()) {

				//DEBUG
				System.out.println("Incrementing for item "+loop+"\n");

		  //fading down
		  	diItems[loop].setPainting(true);

		  //repaint (may cause crash if on parallel)
	      viewer.display.globalCanvas.requestRepaint();
	    }

		// Hidden even when a fade was already running.
		diItems[loop].setVisible(false);
	  }
	}

	//set the number of connections
	public void setCallNum(boolean bAdd) {
	    // Decrements stop at 0.
	    if (bAdd)
	 	   iCnum++;
	    else
	 	   if (iCnum >= 1)
		          iCnum--;
	}

	//change/set the num# for node
	public void setNum(int num) {
	    this.num = num;
	}

	public void setBandwidth(double bandwidth) {
	  this.bandwidth = bandwidth;
	  // getToolTipText builds its text from the fields on every call, so the new value shows even
	  // though resetToolTipText does nothing.
	  resetToolTipText();
	}

	//set application properties
	public void setLatency(double latency) {
	  this.latency = latency;
	  resetToolTipText();
	}

	//set the up or down status
	public void setStatus(boolean bUp) {
		// Acts only on a change of state; a down node is drawn at 75% opacity.
		if (bIsDown==false && bUp == false) {
			setOpacity(.75f);
			bIsDown = true;
		} else if (bIsDown==true && bUp == true) {
			setOpacity(1.0f);
			bIsDown = false;
		}
	}

	public void setWorkload(double workload) {
	    this.workload = workload;

	    //set the appropriate saturaion for the icon
	    diItems[ICON_ID].setSaturation(this.workload);
	}

	//this method doesn't do anything
	public void resetToolTipText() { }

	//fill the icon with an image
	private void setIcon() {
	   myIcon=viewer.getImage(Viewer.SVRNODE_IMG_ID);
	}

	//reinits Node Image
	public void resetIcon() {
		diItems[ICON_ID].setObject(myIcon);
	}

	//update the visible item
	public void updateIcon(ImageIcon nodeImage) {
		diItems[ICON_ID].setObject(nodeImage);
	}

	//get the updated version of the server image
	public Image getIcon() {
	 	// Returns what the icon item currently holds, which updateIcon may have replaced, not
	 	// myIcon.
	 	return (Image)diItems[ICON_ID].getItem();
	}

	//reinitiates the Node in the designated coordinates
	public void resetXY(int num, int drawnum) {
	 	// drawNum is only stored; the position comes from num alone.
	 	this.drawNum = drawnum;
	 	resetXY(num);
	}

	//reinitializes the node at the designated coordinates
	public void resetXY(int num) {

		// num must be set first because the position derives from it. Both getServerCircle calls
		// also refresh nameX and nameY for the name item rebuilt below.
		this.num = num;
	  setXY(getServerCircle(0), getServerCircle(1));

	  //update coordinates
	  //(we're going to rebuild the Draw Item here)
	  if (PLAT_ID!=-1)
		  diItems[PLAT_ID].setXY(x+(myIcon.getWidth(null)-((Image)diItems[PLAT_ID].getItem()).getWidth(null))/2,
				  		     y+(myIcon.getHeight(null)-((Image)diItems[PLAT_ID].getItem()).getHeight(null))/2);
	  if (GPG_ID!=-1)
		  diItems[GPG_ID].setXY(x+(myIcon.getWidth(null)-((Image)diItems[GPG_ID].getItem()).getWidth(null)/3),
					y+myIcon.getHeight(null)/2);
	  diItems[ICON_ID].setXY(x, y);


	  //create the display item (nameDrawn Algorithm put here)
	  boolean bNamePainting = diItems[0].getPainting();
	  diItems[0] = new DisplayItem(name, new Color(255, 0, 0));
	  // The rebuilt name starts hidden and keeps the painting state of the one it replaces, so its
	  // repaint is still finished; drawMe shows it again if name requests remain.
	  diItems[0].setVisible(false);
	  diItems[0].setPainting(bNamePainting);
	  diItems[0].setXY(nameX, nameY);

	  //only if the line has been initiated previously
	  if (diItems[1]!=null) {

		  //reposition the line
		  ((Line2D.Double)diItems[1].getItem()).setLine(GlobalCanvas.center_x,
								GlobalCanvas.center_y,
								x+15, y+15);

		  if (diItems[2]!=null) {

			  //place the label three quarters of the way from the node to the center
			  int centered_x = (int) (x-(x-GlobalCanvas.center_x)*0.75), centered_y = (int) (y-(y-GlobalCanvas.center_y)*0.75);
			  diItems[2].setXY(centered_x, centered_y);
		  }
	  }
	}

	//sets the Node's given XY coordinates
	public void setXY(int x, int y) {
	  this.x=x;
	  this.y=y;
	}

	//return the string object for the debugging
	public String toString() {
	 return nameReversed;
	}
}
