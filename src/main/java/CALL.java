/*
 * Draws one call between a client node and a server node as a group of DisplayItems: a line toward
 * the canvas centre, a line to the server and a text label. When a repository node is given, it
 * also adds an action label, a curve from the server to that node, and sixteen segments of that
 * curve that light up one after another. The constructor builds the items with makeDisplayItem and
 * starts them painting, and drawMe paints them. Repaints requested by the constructor and
 * setVisible are counted in iRepainting and matched by iFinishedRepaint in drawMe, so getStatus
 * reports VIS_NONE only after all of them finish. recalcDIs and resetXY recompute the positions
 * from the current node coordinates, reusing the existing items.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;

public class CALL {
	
	/**
	 * True only when a repository node was given; such calls own 21 items (indices 3..20 exist),
	 * others only 3.
	 */
	boolean serverInit;
	/**
	 * Set by setInit and cleared by setVisible and by drawMe; with serverInit it adds the action
	 * label to the drawn items, runs the segment animation and switches the label text from "send"
	 * to "sent".
	 */
	boolean action;
	private DisplayItem[] diItems;
	private CALL call;
	private ClientNode node;
	private Color elColor;
	public String servername;
	public String repositoryname;
	public String callname;
	private boolean bStatus;
	public static int VIS_NONE = 0;
	public static int VIS_FADING = 1;
	public static int VIS_MAX = 2;
	private int iStatus = VIS_NONE;
	/**
	 * Set by setInit(false); makes drawMe also draw the full curve (item 4).
	 */
	private boolean bsentAction = false;
	private Double myKey;
	/**
	 * Counts repaints ended in drawMe's first loop; getStatus compares it with iRepainting, which
	 * the constructor and setVisible increment.
	 */
	private int iFinishedRepaint = 0;
	private int iRepainting = 0;
	/**
	 * Begin and end of the window of curve segments (indices 5..20) drawn by the animation; both
	 * start at 0, and equal values make drawMe reset them to 20.
	 */
	private int iHSBeginAni = 0;
	private int iHSCurrentAni = 0;
	private int iHSEndAni = 0;
	private boolean bVisible = false;
	private Viewer viewer;
	private FontMetrics fMetrics;
	private ServerNode srvnode = null;
	private ServerNode repositoryNode = null;
	public String rID;
	public long time;
	private int iServer_Init_Direction;
	boolean svrnameDisplayed;
	boolean reponameDisplayed;
	boolean bRedrawing;

	/**
	 * Needs a non-null srvnode; a null repositoryNode gives a plain three-item call.
	 */
	public CALL (Viewer viewer, ClientNode node, ServerNode srvnode, String callname,long time, 
			ServerNode repositoryNode, String rID, Double myKey, Color elColor, FontMetrics fMetrics) {
		
		call = this;
		this.viewer = viewer;
		this.elColor = elColor;
		this.fMetrics = fMetrics;
		this.node = node;
		this.srvnode = srvnode;
		this.repositoryNode = repositoryNode;
		servername = this.srvnode.getName();
		bRedrawing = true;
		
		if (this.repositoryNode != null) {
			repositoryname = this.repositoryNode.getName();
			diItems = new DisplayItem[21];
			serverInit = true;
		} else {
			repositoryname = null;
			diItems = new DisplayItem[3];
			serverInit = false;
		}
		
		this.callname = callname;
		this.rID = rID;
		this.time = time;
		svrnameDisplayed = false;
		reponameDisplayed = false;
		
		this.myKey = myKey;
		
		makeDisplayItem();
		
		bStatus = true;
		action = false;
		
		// action was just cleared, so this stays 3: the centre line, the server line and the
		// label.
		int diTotal = 3;
		
		if (serverInit == true && action == true) {
			diTotal = 4;
		}
		
		// Each item not yet painting is made visible with one requestRepaint and counted in
		// iRepainting, so getStatus waits for the same number of finishRepaint calls.
		for ( int ii = 0 ; ii < diTotal ; ii++) {
			if (diItems[ii].getPainting() == false) {
				diItems[ii].setVisible(true);
				diItems[ii].setPainting(true);
				iRepainting++;
				viewer.display.globalCanvas.requestRepaint();
			}
		}
		
		iStatus = VIS_FADING;
	}
	
	/**
	 * Replaces repositoryname; makeDisplayItem and resetXY build the curve only while it is
	 * non-null.
	 */
	public void setAction(String servername){
		this.repositoryname = servername;
	}
	
	public void setMyKey(Double myKey) {
		this.myKey = myKey;
	}
	
	/**
	 * Returns the drawMe result of the last item drawn, and rebuilds bVisible from the main items
	 * only, not the animated segments.
	 */
	public boolean drawMe( GlobalCanvas canvas, Graphics2D d) {
		
		boolean bDrawing = false;
		bVisible = false;
		
		int diTotal;
		
		diTotal = 3;
		
		if (serverInit == true && action == true) {
			diTotal = 4;
		}
		
		// Adding the full curve (item 4) also clears action, so the segment branch below is
		// skipped on this call.
		if (bsentAction == true) {
			diTotal = 5;
			action = false;
		}
		
		for ( int ii = 0 ; ii < diTotal ; ii++) {
			
			bDrawing = diItems[ii].drawMe(canvas, d);
			bVisible = bVisible || diItems[ii].getVisible();
			
			// An item that stopped drawing while still marked painting ends its repaint; counting
			// it here is what lets getStatus reach VIS_NONE.
			if ( bDrawing == false && diItems[ii].getPainting() == true) {
				diItems[ii].setPainting(false) ;
				viewer.display.globalCanvas.finishRepaint();
				iFinishedRepaint++;
			}
		}
		
		if (serverInit == true && action == true) {
		
			// Equal indices mean the window is empty (first call or a finished sweep): restart at
			// the last segment, 20, fading it up from zero.
			if( iHSBeginAni == iHSEndAni ) {
				iHSBeginAni = 20;
				iHSEndAni = 20;
				diItems[iHSBeginAni].setAlphaDirection(DisplayItem.UP);
				if (bsentAction == true) {
					for( int ii = 5  ; ii <= 20 ; ii++) {
						diItems[ii].setUPAction(DisplayItem.STOP);
						diItems[ii].setDOWNAction(DisplayItem.UP);
					}
				} else {
					diItems[iHSBeginAni].setAlpha(0.0f);
				}
			}
			
			// The tail retreats one segment each time the segment there has become invisible; when
			// it reaches 5, segment 20 is restarted, and on the next call the indices meet and
			// reset to 20.
			if (diItems[iHSEndAni].getVisible() == false) {
				iHSEndAni--;
				if( iHSEndAni == 5 ) {
					diItems[20].setAlphaDirection(DisplayItem.UP);
					diItems[20].setPainting(true);
					viewer.display.globalCanvas.requestRepaint();
					if (bsentAction == false) {
						diItems[20].setAlpha(0.0f);
					}
				}
			}
			
			// Segments end their repaint here without touching iFinishedRepaint, and their
			// requests above are not counted either, so the animation does not hold back
			// getStatus.
			for( int ii = iHSBeginAni ; ii <= iHSEndAni ; ii++) {
				bDrawing = diItems[ii].drawMe(canvas, d);
				
				if ( bDrawing == false && diItems[ii].getPainting() == true) {
					diItems[ii].setPainting(false) ;
					viewer.display.globalCanvas.finishRepaint();
				}
						
			}
			
			// The head moves one segment per call toward 5, the server end of the curve; after 15
			// calls it spans 5..20 if no segment has gone invisible.
			if ( iHSBeginAni > 5 ) {
				iHSBeginAni--;
				diItems[iHSBeginAni].setAlphaDirection(DisplayItem.UP);
				diItems[iHSBeginAni].setPainting(true);
				viewer.display.globalCanvas.requestRepaint();
				if (bsentAction == false) {
					diItems[iHSBeginAni].setAlpha(0.0f);
				}
			}
			
		} // end of if init
		
		return bDrawing;
		
	} // end of drawMe
	
	public String getActionName() {
		// Gives "sent " + callname while action is set, otherwise "send " + callname.
		return "sen" + ((action == true)? "t ":"d ") + callname;
	}
	
	public DisplayItem[] getdiItems() {
		
		return diItems;
		
	}
	
	public Double getMyKey() {
		return myKey;
	}
	
	public String getServerName() {
		return servername;
	}
	
	public String getCallName() {
		return callname;
	}
	
	public boolean getInit() {
		return serverInit;
	}
	
	public boolean getRedrawing() {
		return bRedrawing;
	}
	
	public void recalcDIs() {
		resetXY();
	}
	
	/**
	 * Creates every item from the current node positions; it must run before resetXY, which only
	 * updates these items.
	 */
	private void makeDisplayItem() {
		
		QuadCurve2D.Double curve;
		QuadCurve2D.Double curveLeft, curveRight;
		QuadCurve2D.Double[] curves;
		Point2D.Double ptStart;
		Point2D.Double ptEnd;
		Point2D.Double ptCtrl;
		float pctAlpha = 0.25F;
		float pctAlpha2 = 0.2F;
		float[] dash = {2.5F};
		int iX2, iY2, iXend, iYend,
				iXmid, iYmid, iBigY;
		// Stroke width grows with the client node size: Size 25 gives 25/10 = 2, so a width of 3.
		int iStrokeLevel = node.Size() / 10;
		int iViewerCenterX;
		int iViewerCenterY;
		BasicStroke stroke;
		BasicStroke dashedStroke;
		int iOffSet = 0;
		
		stroke = new BasicStroke((float)(1+iStrokeLevel));
		dashedStroke = new BasicStroke((float)(1+iStrokeLevel), 
				BasicStroke.CAP_BUTT, 
				BasicStroke.JOIN_MITER, 
				2.5F,
				dash,
				0.0F);
		
		iX2 = node.getX();
		iY2 = node.getY();
		iViewerCenterX = viewer.display.globalCanvas.getWidth()/2;
		iViewerCenterY = viewer.display.globalCanvas.getHeight()/2;
		
		call = this;
		
		int iCallNum = srvnode.getCallNum();
		
		if (call != null) {
			BasicStroke theStroke;
			// Calls with a repository name are drawn with the dashed stroke.
			boolean bFromOthers = (call.repositoryname != null);
			
			if (bFromOthers == true) {
				theStroke = dashedStroke;
			} else {
				theStroke = stroke;
			}
			
			int iStartX = srvnode.getX();
			int iStartY = srvnode.getY();
			iXend = iStartX + 15;
			iYend = iStartY + 15 + iOffSet;
			diItems[0] = new DisplayItem(
					new Line2D.Double(iX2 + 20, iY2 + 20, 
							iViewerCenterX - 55, iViewerCenterY),
							elColor,
							theStroke,
							0.35F);    //	call out line to Bridge
			diItems[0].setUPAction(DisplayItem.DOWN);
			diItems[1] = new DisplayItem(
					new Line2D.Double(iX2 + 20, iY2 + 20, 
							iXend, iYend),
						elColor,
						theStroke,
						pctAlpha);
			diItems[1].setStep(0.25F, DisplayItem.UP);
			diItems[1].setStep(0.2F, DisplayItem.DOWN); //	call out line to booth
			diItems[2] = new DisplayItem("<" + callname + ">",
							new Color(255,0,0),pctAlpha2);
			// The label sits 30% of the way from the server toward the client point, centred on
			// its text: with server x 100 and client point x 220, this gives 100 + 36 = 136, less
			// half the text width.
			diItems[2].setXY((int)(iStartX - (iStartX - (iX2 + 20)) * 0.3
								- fMetrics.stringWidth("<" + callname + "> ")/2 ),
							(int)(iStartY - (iStartY - (iY2 + 20)) * 0.3
								- fMetrics.getHeight()/2 ));
			diItems[2].setStep(0.25F, DisplayItem.UP);
			diItems[2].setStep(0.2F, DisplayItem.DOWN); // 	call out label
			
			if (bFromOthers == true) {
				int iEndX = repositoryNode.getX();
				int iEndY = repositoryNode.getY();
					
				if( call.getInit() == true ) {
					curve = new QuadCurve2D.Double();
					curves = new QuadCurve2D.Double[16];
					ptStart = new Point2D.Double();
					ptEnd = new Point2D.Double();
					ptCtrl = new Point2D.Double();
					
					// The control point lies left of the midpoint by a quarter of the vertical
					// span plus 2*iCallNum, and both ends drop by 2*iCallNum, so calls with
					// different counts on one server bend apart. For ends at x 50 and y 100 and
					// 300 with iCallNum 1, the control point is (-2, 200) and the start is (65,
					// 117).
					iXmid = (iStartX + iEndX)/2;
					iYmid = (iStartY + iEndY)/2;
					iBigY = (iStartY > iEndY) 
							? (iStartY - iEndY)
							: (iEndY - iStartY) ;
					ptStart.setLocation(iStartX + 15 , iStartY + 15 + iOffSet + iCallNum*2);
					ptEnd.setLocation(iEndX + 15, iEndY + 15 + iOffSet + iCallNum*2);
					ptCtrl.setLocation((iXmid - (iBigY * pctAlpha + iCallNum*2)), iYmid);
					curve.setCurve(ptStart, ptCtrl, ptEnd);
					
					diItems[3] = new DisplayItem("<"+call.getActionName()+">"
							,new Color(255,0,0));
					diItems[3].setXY((int)(ptCtrl.x - (fMetrics.stringWidth("<"+call.getActionName()+">  ")
							- ptCtrl.x * 0.125  )), (int)ptCtrl.y );
					
					diItems[4] = new DisplayItem(
							curve,elColor,theStroke); //	call out line to other server
					
					curves[0] = curve;
					
					// halve the curve repeatedly, keeping the pieces at the even indices
    				for (int iii = 0 ; iii < curves.length - 2 ; iii = iii * 2 + 2) {
    					// Each pass walks the pieces from the highest index down, so a split never
    					// overwrites a piece not yet split: pass 0 gives 0,2; pass 2 gives 0..6;
    					// pass 6 gives eight pieces at 0..14 in curve order, and iii then becomes
    					// 14 and the loop stops.
    					for (int ii = iii ; ii >= 0 ; ii = ii - 2) {
    						curveLeft = new QuadCurve2D.Double();
    						curveRight = new QuadCurve2D.Double();
        					curves[ii].subdivide(curveLeft, curveRight);
    						curves[ii * 2 ] = curveLeft;
    						curves[ii * 2 + 2] = curveRight;
    					}
    				}
    				
    				// split each piece once more into the animated segments 5..20
    				for (int ii = 0 ; ii < curves.length - 1 ; ii = ii + 2) {
    					curveLeft = new QuadCurve2D.Double();
						curveRight = new QuadCurve2D.Double();
						curves[ii].subdivide(curveLeft, curveRight);
						// The piece at index ii yields items 5+ii and 6+ii, so items 5..20 are the
						// sixteen sixteenths in order from the server end (5) to the repository
						// end (20).
						diItems[5 + ii] = new DisplayItem(curveLeft, elColor, theStroke);
						diItems[5 + ii].setUPAction(DisplayItem.DOWN);
						diItems[6 + ii] = new DisplayItem(curveRight, elColor, theStroke);
						diItems[6 + ii].setUPAction(DisplayItem.DOWN);
    				}
				} // end of if initated from other server
			} // end of if
		}
	}
	
	/**
	 * Not a pure query: on reaching VIS_NONE it zeroes both repaint counters and clears
	 * bRedrawing. A fully faded, stopped label (item 2) with all counted repaints finished gives
	 * VIS_NONE, a fully opaque, stopped server line (item 1) gives VIS_MAX, and anything else
	 * gives VIS_FADING.
	 */
	public int getStatus() {
		if ((diItems[2].getAlphaStatus() == 0.0f) && 
			(diItems[2].getAlphaDirection() == DisplayItem.STOP)) {
			if(iFinishedRepaint == iRepainting) {
				iFinishedRepaint = 0;
				iRepainting = 0;
				bRedrawing = false;
				return VIS_NONE;
			} else {
				return VIS_FADING;
			}
		} else {
			if ((diItems[1].getAlphaStatus() == 1.0f) &&
				(diItems[1].getAlphaDirection() == DisplayItem.STOP)) {
				return VIS_MAX;
			} else {
				return VIS_FADING;
			}
		}
	}
	
	public boolean getVisible() {
		return bVisible;
	}
	
	public void setRedrawing(boolean bRedrawing){
		this.bRedrawing = bRedrawing;
	}
	
	/**
	 * Only false starts a fade-out: items that are visible and stopped are hidden, and each new
	 * paint is counted in iRepainting. For repository calls, both action flags are cleared
	 * whatever the argument.
	 */
	public void setVisible( boolean visible) {
		if (visible == false) {
			// Checked before hiding items, so srvnode.setCallNum(false) runs only once the call
			// has already fully faded.
			if (getStatus() == VIS_NONE) {
				srvnode.setCallNum(false);
			}
			for (int ii = 0 ; ii < diItems.length ; ii++) {
				if ((diItems[ii].getAlphaDirection() == DisplayItem.STOP) &&
					(diItems[ii].getVisible() == true)) {
					
					if (diItems[ii].getPainting() == false) {
						viewer.display.globalCanvas.requestRepaint();
						diItems[ii].setPainting(true);
						iRepainting++;
					}
					diItems[ii].setVisible(visible);
				}
			}
		}
		if (repositoryNode != null) {
			bsentAction = false;
			action = false;
		}
	}
	
	/**
	 * Marks the call as acted on. With client false, item 3 is relabelled "sent ..." and
	 * bsentAction is set, so the call must have been built with a repository node, the only case
	 * in which item 3 exists.
	 */
	public void setInit(boolean client) {
		action = true;
		if (client == true) {
			bsentAction = false;
			iServer_Init_Direction = 2;
		} else {
			bsentAction = true;
			diItems[3].setObject("<"+call.getActionName()+">");
			iServer_Init_Direction = 0;
		}
	}
	
	/**
	 * Repeats makeDisplayItem's geometry, but passes new shapes and positions to the existing
	 * items through setObject and setXY instead of creating new items.
	 */
	public void resetXY() {
		
		QuadCurve2D.Double curve;
		QuadCurve2D.Double curveLeft, curveRight;
		QuadCurve2D.Double[] curves;
		Point2D.Double ptStart;
		Point2D.Double ptEnd;
		Point2D.Double ptCtrl;
		float pctAlpha = 0.25F;
		int iX2, iY2, iXend, iYend,
				iXmid, iYmid, iBigY;
		int iViewerCenterX;
		int iViewerCenterY;
		int iOffSet = 0;
		
		iX2 = node.getX();
		iY2 = node.getY();
		iViewerCenterX = viewer.display.globalCanvas.getWidth()/2;
		iViewerCenterY = viewer.display.globalCanvas.getHeight()/2;
		
		call = this;
		
		int iCallNum = srvnode.getCallNum();
		
		if (call != null) {
			boolean bFromOthers = (call.repositoryname != null);
			
			int iStartX = srvnode.getX();
			int iStartY = srvnode.getY();
			iXend = iStartX + 15;
			iYend = iStartY + 15 + iOffSet;
			
			diItems[0].setObject(new Line2D.Double(iX2 + 20, iY2 + 20, 
				iViewerCenterX - 55, iViewerCenterY));
			diItems[1].setObject(new Line2D.Double(iX2 + 20, iY2 + 20, 
				iXend, iYend));
			
			diItems[2].setXY((int)(iStartX - (iStartX - (iX2 + 20)) * 0.3
								- fMetrics.stringWidth("<" + callname + "> ")/2 ),
							(int)(iStartY - (iStartY - (iY2 + 20)) * 0.3
								- fMetrics.getHeight()/2 ));
			
			if (bFromOthers == true) {
				int iEndX = repositoryNode.getX();
				int iEndY = repositoryNode.getY();
				
				if( call.getInit() == true ) {
					curve = new QuadCurve2D.Double();
					curves = new QuadCurve2D.Double[16];
					ptStart = new Point2D.Double();
					ptEnd = new Point2D.Double();
					ptCtrl = new Point2D.Double();
					
					iXmid = (iStartX + iEndX)/2;
					iYmid = (iStartY + iEndY)/2;
					iBigY = (iStartY > iEndY) 
							? (iStartY - iEndY)
							: (iEndY - iStartY) ;
					ptStart.setLocation(iStartX + 15 , iStartY + 15 + iOffSet + iCallNum*2);
					ptEnd.setLocation(iEndX + 15, iEndY + 15 + iOffSet + iCallNum*2);
					ptCtrl.setLocation((iXmid - (iBigY * pctAlpha + iCallNum*2)), iYmid);
					curve.setCurve(ptStart, ptCtrl, ptEnd);
					
					diItems[3].setXY((int)(ptCtrl.x - (fMetrics.stringWidth("<"+call.getActionName()+">  ")
							- ptCtrl.x * 0.125  )), (int)ptCtrl.y );
					
					diItems[4].setObject(curve);
					
					curves[0] = curve;
					
					// halve the curve repeatedly, keeping the pieces at the even indices
    				for (int iii = 0 ; iii < curves.length - 2 ; iii = iii * 2 + 2) {
    					for (int ii = iii ; ii >= 0 ; ii = ii - 2) {
    						curveLeft = new QuadCurve2D.Double();
    						curveRight = new QuadCurve2D.Double();
        					curves[ii].subdivide(curveLeft, curveRight);
    						curves[ii * 2 ] = curveLeft;
    						curves[ii * 2 + 2] = curveRight;
    					}
    				}
    				
    				// split each piece once more into the animated segments 5..20
    				for (int ii = 0 ; ii < curves.length - 1 ; ii = ii + 2) {
    					curveLeft = new QuadCurve2D.Double();
						curveRight = new QuadCurve2D.Double();
						curves[ii].subdivide(curveLeft, curveRight);
						// Uses the same index mapping as makeDisplayItem, so segment 5+ii keeps
						// its place in any running sweep.
						diItems[5 + ii].setObject(curveLeft);
						diItems[6 + ii].setObject(curveRight);
    				}
				} // end of if initated from other server
			} // end of if
		}
	}
}
