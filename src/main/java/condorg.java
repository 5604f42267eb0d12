import java.awt.BasicStroke;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.ImageIcon;

public class condorg extends Node {

    private boolean bDisplayCGnode  = false;
    private boolean bDisplaySNname;
    private Hashtable snPapas;

    //*****************************************************************
    condorg(Viewer local_viewer, FontMetrics local_fMetrics) {

        super(local_viewer, local_fMetrics, "Condor G", Viewer.getImageIcon(Viewer.CONDOR_IMG_ID), 0, 0, false);
        resetXY(figureX(), figureY());
        this.hCallTable = new Hashtable(128);
        this.snPapas    = new Hashtable(128);
        initDIs(1);
    }

    //*****************************************************************
    // Adds a call to the hashtable of calls for display
    //*****************************************************************
    public void addCall(){}               // Not used

    //*****************************************************************
    // Adds a call to the hashtable of calls for display
    //*****************************************************************
    public void addCall(ServerNode snPapa){
        Integer IKey = getFreeKey();

        bDisplayCGnode = true;
        snPapas.put(IKey, snPapa);

        makeDisplayItem(IKey);
                                     // CG - SN
        hCallTable.put(IKey, new DisplayItem[] {diItems[2]});

        // Start the growth process.
        for ( int i = 2; i < 2 + iReadyDItems; i++) {
            if (!diItems[i].getPainting()){
                diItems[i].setPainting(true);
                viewer.display.globalCanvas.requestRepaint();
            }
        }
    }

    //*****************************************************************
    //*****************************************************************
    public void clearAllCalls(){} // nothing... not applied here

    //*****************************************************************
    // Not applied here; always returns false
    //*****************************************************************
    public boolean clearCall(Integer IKey){return false;}

    //*****************************************************************
    // Hides the calls of the server node with the given name
    //*****************************************************************
    public boolean clearCall(String snName){

        int i;

        Enumeration eKeys;
        Integer IKey;
        ServerNode snItem;
        DisplayItem[] diArray;

        for(eKeys = hCallTable.keys(); eKeys.hasMoreElements();) {
            IKey = (Integer)eKeys.nextElement();
            snItem = (ServerNode)snPapas.get(IKey);
            if (snItem.getName().equals(snName)) {
                diArray = (DisplayItem[])hCallTable.get(IKey);
                for (i = 0; i < 1; i++) {
                    diArray[i].setVisible(false);
                    if (!diArray[i].getPainting()) {
                        diArray[i].setPainting(true);
                        viewer.display.globalCanvas.requestRepaint();
                    }
                }
            }
        }
        return true;
    }

    //*****************************************************************
    protected void doDeleteCall(Integer IKey){} // nothing... not applied here

    //*****************************************************************
    // Draws node and its calls
    //*****************************************************************
    public boolean drawMe(Graphics2D g2d){
        super.drawMe(g2d);
        boolean bRepaintNeeded = false;
        int i;
        boolean bDisplayOne;

        bDisplayCGnode = false;

        bDisplayOne = false;

        Enumeration eKeys;
        Integer IKey;
        DisplayItem[] diArray;

        // Draw all the CG-SN-calls in the table
        for( eKeys = hCallTable.keys(); eKeys.hasMoreElements(); ) {

            IKey = (Integer)eKeys.nextElement();
            diArray = (DisplayItem[]) hCallTable.get(IKey);
            // each call is kept while its own item is visible
            bDisplayOne = false;

            for (i = 0; i < 1; i++) {
                bRepaintNeeded = (diArray[i].drawMe(viewer.display.globalCanvas, g2d) || bRepaintNeeded);
                bDisplayOne = diArray[i].getVisible() || bDisplayOne;
                bDisplayCGnode = diArray[i].getVisible() || bDisplayCGnode;

                if(diArray[i].getPaintingFinished()){
                    diArray[i].setPainting(false);
                    viewer.display.globalCanvas.finishRepaint();
                    if(iReadyDItems > 0 && !diArray[i].getVisible())
                        iReadyDItems--;
                }

                if (!bDisplayOne) {
                    // delete the call
                    hCallTable.remove(IKey);
                    if(iReadyDItems == 0 &&
                       !bDisplayCGnode &&
                       bDisplaySNname){

                        bDisplaySNname = false;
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
    private int figureX(){return GlobalCanvas.center_x * 2 - myIcon.getIconWidth()*2 - 5;}

    //*****************************************************************
    // Method to determine the Y coordinate for node
    //*****************************************************************
    private int figureY(){return GlobalCanvas.center_y * 2 - myIcon.getIconHeight() - 5;}


    public boolean getVisible() {
        if (bDisplayCGnode || super.getVisible())
            return true;
        else
            return false;
    }

    //*****************************************************************
    // Create the display item for this IKey
    //*****************************************************************
    private void makeDisplayItem(Integer Ikey) {
        ServerNode snItem = (ServerNode)snPapas.get(Ikey);
        // For the curves and rectangles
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

        cpr = GlobalCanvas.center_x;
        cen = GlobalCanvas.center_y;


        // Pos virtual de la calle donde nace el flujo
        xspr = snItem.getX();
        yspr = snItem.getY();
        // Pos virtual de la calle donde se  termina el flujo
        xepr = this.x;
        yepr = this.y;

        // Punto de control para la curva
        int xcont = cpr*2;

        int ycont = cen + (yspr-45-cen);

        // Actual asignment of coordinates to the display Shape
        pspItemSPR.setLocation(xspr + 15, yspr + 15);
        pspItemEPR.setLocation(xepr + myIcon.getIconWidth()/2, yepr + myIcon.getIconHeight()/2);
        pspItemCPR.setLocation(xcont, ycont);

        // Display shape
        ShapeItem.setCurve(pspItemSPR, pspItemCPR, pspItemEPR);
        diItems[2] = new DisplayItem(ShapeItem, colorTable[45], strmItem);

        for (i=2;i<diItems.length;i++)
            if (i != 1){
                diItems[i].setStep(0.15f, DisplayItem.UP);
                diItems[i].setStep(0.105f, DisplayItem.DOWN);
                diItems[i].setAlpha(0f);
                diItems[i].setVisible(true);
            }
        iReadyDItems = diItems.length-2;
    }

    //*****************************************************************
    // Method to reset the X-Y coordinates for this Node
    //*****************************************************************
    public void resetXY() {

        resetXY(figureX(), figureY());

        Enumeration eKeys;

        for( eKeys = snPapas.keys(); eKeys.hasMoreElements(); )
            resetXY((Integer) eKeys.nextElement());
    }

    //*****************************************************************
    // Method to reset the X-Y coordinates for this Node for this Key
    //*****************************************************************
    public void resetXY(Integer IKey) {

        ServerNode snItem = (ServerNode)snPapas.get(IKey);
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

                    // Punto de control para la curva
                    int xcont = centroX*2;

                    int ycont = centroY + (yspr-45-centroY);

                    // Actual asignment of coordinates to the display Shape
                    pspItemSPR.setLocation(xspr + 15, yspr + 15);
                    pspItemEPR.setLocation(xepr + myIcon.getIconWidth()/2, yepr + myIcon.getIconHeight()/2);

                    pspItemCPR.setLocation(xcont, ycont);

                    // Display shape
                    lineaItem.setCurve(pspItemSPR, pspItemCPR, pspItemEPR);
                }
            }

        }
    }

    //*****************************************************************
    // Sets the Icon for this Node
    //*****************************************************************
    public void setIcon() {myIcon = (new ImageIcon(viewer.getImage(Viewer.EXSVRNODE_IMG_ID)));}
}
