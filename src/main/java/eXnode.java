import java.awt.BasicStroke;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.ImageIcon;

public class eXnode extends Node {

    private boolean bDisplayXnode;
    private boolean[] bDisplaySNname;
    private String sAction;
    private int callNum;

    private Hashtable snPapas;

    //*****************************************************************
eXnode(Viewer local_viewer, FontMetrics local_fMetrics){

    super(local_viewer, local_fMetrics, "eXnode", Viewer.getImageIcon(Viewer.EXSVRNODE_IMG_ID), 0, 0, false);
    bDisplaySNname  = new boolean[128];
    bDisplayXnode   = false;
    sAction         = "";

    setIcon();
    resetXY(figureX(), figureY());
    this.hCallTable = new Hashtable(128);
    this.snPapas    = new Hashtable(128);
    initDIs(2);
}

//*****************************************************************
// Adds a call to the hashtable of calls for display without parent
//*****************************************************************
public void addCall(){}

//*****************************************************************
// Adds a call to the hashtable of calls for display
//*****************************************************************
public void addCall(ServerNode snPapa, String sAction) {

    Integer IKey = getFreeKey();
    bDisplayXnode = true;
    this.sAction = sAction;
    snPapas.put(IKey, snPapa);

    makeDisplayItem(IKey);
                                 // XN - SN
    hCallTable.put(IKey, new DisplayItem[] {diItems[2], diItems[3]});

    // Start the growth process.
    for ( int i = 2; i < 2 + iReadyDItems; i++) {
        if (!diItems[i].getPainting()){
            diItems[i].setPainting(true);
            viewer.display.globalCanvas.requestRepaint();
        }
    }
}

//*****************************************************************
// Clears all the Calls fading the display items
//*****************************************************************
public void clearAllCalls() {

    Enumeration eKeys;
    Integer IKey;
    DisplayItem[] diArray;

    for( eKeys = hCallTable.keys(); eKeys.hasMoreElements(); ) {
        IKey = (Integer)eKeys.nextElement();
        diArray = (DisplayItem[])hCallTable.get(IKey);
        // For all the display items of the call
        for (int i = 0; i < 2; i++)
            diArray[i].setAlphaDirection(DisplayItem.DOWN);
    }
}

//*****************************************************************
// Fades the first display item of the call stored under IKey
//*****************************************************************
public boolean clearCall(Integer IKey) {

    int i;
    DisplayItem[] diArray = (DisplayItem[])hCallTable.get(IKey);

    for (i = 0; i < 2; i++) {
        diArray[i].setAlphaDirection(DisplayItem.DOWN);
        break;
    }
    return true;
}

//*****************************************************************
// Ends the call of the given server node, or adds a new call
//*****************************************************************
public void doCall(ServerNode snPapa, String call ) {

    if (call.indexOf("END") != -1){
        Enumeration eKeys;
        Integer IKey;
        ServerNode snItem;

        for( eKeys = hCallTable.keys(); eKeys.hasMoreElements(); )  {

            IKey = (Integer)eKeys.nextElement();
            snItem = (ServerNode)snPapas.get(IKey);
            if (snItem.getName().equals(snPapa.getName())){
                if(clearCall(IKey))
                    return;
            }
        }
    }
    else
        addCall(snPapa, call);

}//doCall

//*****************************************************************
protected void doDeleteCall(Integer IKey){}

//*****************************************************************
// Draws node and its calls
//*****************************************************************
public boolean drawMe(Graphics2D g2d)
{
    super.drawMe(g2d);
    boolean bRepaintNeeded = false;
    int i;
    boolean bDisplayOne;

    bDisplayXnode = false;

    bDisplayOne = false;

    Enumeration eKeys;
    Integer IKey, snKey;
    DisplayItem[] diArray;

    // Draw all the XN-SN-calls in the table
    for( eKeys = hCallTable.keys(); eKeys.hasMoreElements(); ) {

        IKey = (Integer)eKeys.nextElement();
        diArray = (DisplayItem[]) hCallTable.get(IKey);
        // each call is kept while any of its own items is visible
        bDisplayOne = false;

        for (i = 0; i < 2; i++) {
            bRepaintNeeded = (diArray[i].drawMe(viewer.display.globalCanvas, g2d) || bRepaintNeeded);
            bDisplayOne = diArray[i].getVisible() || bDisplayOne;
            bDisplayXnode = bDisplayOne || bDisplayXnode;

            if(diArray[i].getPaintingFinished()){
                diArray[i].setPainting(false);
                viewer.display.globalCanvas.finishRepaint();

                if(iReadyDItems > 0 && !diArray[i].getVisible())
                    iReadyDItems--;
            }

            if (i == 1 && !bDisplayOne) {
                // delete the call
                hCallTable.remove(IKey);
                snKey = IKey.intValue();
                if(iReadyDItems == 0 &&
                   !bDisplayXnode &&
                   bDisplaySNname[snKey.intValue()]){

                    bDisplaySNname[snKey.intValue()] = false;
                    snPapas.remove(IKey);
                }
                eKeys = hCallTable.keys();
            }
        }
    }
    return bRepaintNeeded;
}

//*****************************************************************
// Method to determine the X coordinate for node
//*****************************************************************
private int figureX(){return (GlobalCanvas.center_x)*2 - myIcon.getIconWidth() - 5;}

//*****************************************************************
// Method to determine the Y coordinate for node
//*****************************************************************
private int figureY(){return (GlobalCanvas.center_y)*2-(int)(myIcon.getIconHeight()*1.5)-5;}


    public boolean getVisible() {
        if (bDisplayXnode == true || bDisplayIcon == true)
            return true;
        else
            return false;
    }


    private void makeDisplayItem(Integer Ikey) {
        ServerNode snItem = (ServerNode)snPapas.get(Ikey);
        int snKey = Ikey.intValue();
        // For the curves and rectangles
        int centroX = viewer.display.globalCanvas.getWidth()/2;
        int centroY = viewer.display.globalCanvas.getHeight()/2;
        QuadCurve2D.Double ShapeItem = new QuadCurve2D.Double();
        BasicStroke strmItem = new BasicStroke(1.5f);

        Point2D.Double pspItemSPR = new Point2D.Double();
        Point2D.Double pspItemEPR = new Point2D.Double();
        Point2D.Double pspItemCPR = new Point2D.Double();
        int i, cpr, cen;
        int xspr = 0,
                yspr = 0,
                xepr = 0,
                yepr = 0;
        cpr = centroX;
        cen = centroY;

        // Display items
        // Pos virtual de la calle donde nace el flujo
        xspr = snItem.getX();
        yspr = snItem.getY();
        // Pos virtual de la calle donde se  termina el flujo
        xepr = this.x;
        yepr = this.y;
        if(!bDisplaySNname[snKey])
            bDisplaySNname[snKey] = true;

        // Punto de control para la curva
        int incx = 0;
        float stx = 1f;

        if (xspr > xepr) incx = xspr - xepr;
        else             incx = xepr - xspr;

        if (xspr > xepr)    stx = (float)(xepr/xspr);
        else                stx = (float)(xspr/xepr);

        int xcont = cpr*2;

        int ycont = cen + (yspr-30-cen);

        // Actual asignment of coordinates to the display Shape
        pspItemSPR.setLocation(xspr + 15, yspr + 15);
        pspItemEPR.setLocation(xepr + myIcon.getIconWidth()/2, yepr + myIcon.getIconHeight()/2);

        pspItemCPR.setLocation(xcont, ycont);

        // Display shape
        ShapeItem.setCurve(pspItemSPR, pspItemCPR, pspItemEPR);
        diItems[2] = new DisplayItem(ShapeItem, colorTable[49], strmItem);

        // Label showing the action of the call
        diItems[3] = new DisplayItem("<"+sAction+">", colorTable[49]);
        diItems[3].setXY(xspr+incx/2, yspr + 2*viewer.display.globalCanvas.fMetrics.getHeight());
        for (i=2;i<diItems.length;i++)
            if (i != 1){
                diItems[i].setStep(0.2f, DisplayItem.UP);
                diItems[i].setStep(0.05f, DisplayItem.DOWN);
                diItems[i].setAlpha(0f);
                diItems[i].setVisible(true);
                diItems[i].setUPAction(DisplayItem.DOWN);
            }
        iReadyDItems = diItems.length-2;
}

    //*****************************************************************
public void resetXY() {

    Enumeration eKeys;

    resetXY(figureX(), figureY());

    for(eKeys = snPapas.keys(); eKeys.hasMoreElements();)
        resetXY((Integer) eKeys.nextElement());
}

//*****************************************************************
// Method to reset the X-Y coordinates for this Node for this Key
//*****************************************************************
public void resetXY(Integer IKey) {

    ServerNode snItem = (ServerNode)snPapas.get(IKey);
    int snKey = IKey.intValue();

    if (snItem != null) {

        DisplayItem[] diArray = (DisplayItem[])hCallTable.get(IKey);
        if(diArray != null) {
            if(diArray[0] != null){

                QuadCurve2D.Double lineaItem = (QuadCurve2D.Double)diArray[0].getItem();

                // For the curves and rectangles
                int centroX = GlobalCanvas.center_x;
                int centroY = GlobalCanvas.center_y;
                Point2D.Double pspItemSPR = new Point2D.Double();
                Point2D.Double pspItemEPR = new Point2D.Double();
                Point2D.Double pspItemCPR = new Point2D.Double();
                int xspr = 0,
                        yspr = 0,
                        xepr = 0,
                        yepr = 0;

                // Pos virtual de la calle donde nace el flujo
                xspr = snItem.getX();
                yspr = snItem.getY();
                // Pos virtual de la calle donde se  termina el flujo
                xepr = this.x;
                yepr = this.y;
                bDisplaySNname[snKey] = true;

                // Punto de control para la curva
                int incx = 0;
                float stx = 1f;

                if (xspr > xepr) incx = xspr - xepr;
                else             incx = xepr - xspr;

                if (xspr > xepr)    stx = (float)(xepr/xspr);
                else                stx = (float)(xspr/xepr);

                int xcont = (centroX)*2;

                int ycont = (centroY) + (yspr-30-centroY);

                // Actual asignment of coordinates to the display Shape
                pspItemSPR.setLocation(xspr + 15, yspr + 15);
                pspItemEPR.setLocation(xepr + myIcon.getIconWidth()/2, yepr + myIcon.getIconHeight()/2);
                pspItemCPR.setLocation(xcont, ycont);

                // Display shape
                lineaItem.setCurve(pspItemSPR, pspItemCPR, pspItemEPR);

                // Label showing the action of the call
                if(diArray[1] != null){

                    diArray[1].setXY(xspr+incx/2, yspr);
                }
            }
        }
    }
}

//*****************************************************************
// Sets the Icon for this Node
//*****************************************************************
public void setIcon() { myIcon = new ImageIcon(viewer.getImage(Viewer.EXSVRNODE_IMG_ID));}

}
