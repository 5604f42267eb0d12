/*
 * Wraps one drawable item (a line, curve, string, rounded rectangle, image or a node that draws
 * itself) with a fade-in and fade-out alpha animation that moves one step on each drawMe call. An
 * image is rebuilt at construction as an animated MemoryImageSource, so setBrightness and
 * setSaturation can rewrite its pixels in place through newPixels. alpha_direction drives the
 * fade: UP raises alpha by upStep to maxAlpha and then switches to defaultUpAction, DOWN lowers it
 * by downStep to zero and then switches to defaultDownAction, and STOP counts calls before
 * reporting the fade finished. The boolean from drawMe tells the caller whether another repaint is
 * wanted.
 */
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.geom.Line2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class DisplayItem {
    //<editor-fold defaultstate="collapsed" desc="Fields, Constants">
    public static final int STOP = 0,
                DOWN = 1,
                UP = 2,
                BOTH = 4;
    /**
     * Direction taken once a fade-up reaches maxAlpha; STOP keeps the item shown.
     */
    private int defaultUpAction = STOP;
    /**
     * Direction taken once a fade-down reaches zero; STOP leaves the item hidden.
     */
    private int defaultDownAction = STOP;
    /**
     * Counts fadeMe calls made while stopped; the second call reports the fade finished.
     */
    private int iFinished = 0;
    private float step;
    private float upStep;
    private float downStep;
    private int alpha_direction;
    private boolean bIsVisible;
    private boolean bPainting;
    private boolean bFinished;
    private float hue;
    private float saturation;
    private float brightness;
    /**
     * Brightness before the last setBrightness call, swapped back in by setBrightness(-1).
     */
    private float oldBrightness;
    private BasicStroke bsType;
    private float alpha;
    private float maxAlpha = 1f;
    private MemoryImageSource source;
    private double x;
    private double y;
    private int width;
    private int height;
    private DirectColorModel cm;
    private Object oItem;
    private Color elColor;
    private boolean newImage;
    private boolean bUseStatic = false;
    /**
     * Pixels grabbed at construction; setSaturation always starts from a clone of these.
     */
    private int[] basePixels;
//</editor-fold>
    
    public DisplayItem(Object item) {
        // 1e-12 is a marker value that makes the full constructor pick step sizes from the item
        // type.
        this(item, Color.blue, null, (float)1e-12);
    }

    public DisplayItem(Object item, Color color) {
        this(item, color, null, (float)1e-12);
    }

    public DisplayItem(Object item, float uStep) {
        this(item, Color.blue, null, uStep);
    }

    public DisplayItem(Object item, Color color, BasicStroke stroke) {
        this(item, color, stroke, (float)1e-12);
    }

    public DisplayItem(Object item, Color color, float uStep) {
        this(item, color, null, uStep);
    }

    public DisplayItem(Object item, Color color, BasicStroke stroke, float uStep) {
        this(item, color, stroke, uStep, false);
    }

    public DisplayItem(Object item, Color color, BasicStroke stroke, float uStep, boolean k) {
        oItem = item;
        elColor = color;
        // hue and saturation come from the color, so a rebuilt color keeps them
        float hsb[] = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        hue = hsb[0];
        saturation = hsb[1];
        if (stroke == null)
            stroke = new BasicStroke(0.5f);
        bsType = stroke;
        // Default steps by type: lines, curves and strings use 0.15 up and 0.1 down, other shapes
        // 0.2 and 0.1, images 0.2 and 0.075. For example, a Line2D reaches full alpha on the
        // seventh call, since 0.15 times 7 is 1.05, past 0.99.
        if (uStep == (float)1e-12) {
            if (!(oItem instanceof ImageIcon) && !(oItem instanceof Image)) {
            if ((oItem instanceof Line2D) || oItem instanceof QuadCurve2D) {
                upStep = 0.15f;
                downStep = 0.1f;
            }  
                else if (oItem instanceof String) {
                    upStep = .15f;
                    downStep = 0.1f;
                }
                else {
                    upStep = 0.2f;
                    downStep = 0.1f;
                }
            }    
            else {
                upStep = 0.2f;
                downStep = 0.075f;
            
            }
        }    
        else {
            // An explicit step is used for both fading up and fading down.
            upStep = uStep;
            downStep = uStep;
        }
        alpha_direction = UP;
        brightness = 1;
        bIsVisible = false;
        bPainting = false;
        Image img = null;
        if (oItem instanceof ImageIcon || oItem instanceof Image) {
            if (oItem instanceof ImageIcon)
                img = ((ImageIcon)oItem).getImage();
            else if (oItem instanceof Image)
                img = (Image)oItem;
            width = img.getWidth(null);
            height = img.getHeight(null);
            int pixels[] = new int[width * height];
            // The grabber fills pixels in packed ARGB order, one row of width ints after another.
            PixelGrabber pg = new PixelGrabber(img, 0, 0, width, height, pixels, 0, width);
            try {
                pg.grabPixels();
            }
            catch (InterruptedException ie) { }
            // The masks match that ARGB packing, so rewritten pixel arrays can be handed back with
            // this model.
            cm = new DirectColorModel(32, 0xff0000, 0xff00, 0xff, 0xff000000);
            basePixels = pixels;
            source = new MemoryImageSource(width, height, pixels, 0, width);
            // Animated mode lets later newPixels calls update the image created from this source.
            source.setAnimated(true);
            // The item becomes the image made from the source, so drawing shows every pixel
            // rewrite.
            oItem = Toolkit.getDefaultToolkit().createImage(source);
        }
    }

    public boolean drawMe(JPanel panel, Graphics2D g) {
        // Alpha is advanced before the composite is built, so this paint already uses the new
        // value.
        boolean returnValue = fadeMe();
        AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
        // Stroke and color are saved here and restored after drawing, along with an opaque
        // composite.
        Stroke stroke = g.getStroke();
        Color color = g.getColor();
        g.setComposite(ac);
        // Nodes draw themselves; their drawMe runs first and its result is ORed in, so a repaint
        // is wanted while either side asks for one.
        if (oItem instanceof ClientNode)
            returnValue = ((ClientNode)oItem).drawMe(g) || returnValue;
        else
        if (oItem instanceof ServerNode) 
                returnValue = ((ServerNode)oItem).drawMe(g) || returnValue;
        else 
            if (oItem instanceof ImageIcon || oItem instanceof Image) {
                // Images and strings are placed at the setXY position; shapes carry their own
                // coordinates.
                g.drawImage((Image)oItem, (int)x, (int)y, panel);
                newImage = false;
            }
            else 
                if ((oItem instanceof Line2D) || oItem instanceof QuadCurve2D) {
                    g.setStroke(bsType);
                    g.setColor(elColor);
                    if (oItem instanceof Line2D)
                        g.draw((Line2D)oItem);
                    else
                        g.draw((QuadCurve2D)oItem);
                }
                else if (oItem instanceof String) {
                    String letters = (String)oItem;
                    g.setColor(elColor);
                    g.drawString(letters, (int)x, (int)y);
                }
                else if (oItem instanceof RoundRectangle2D.Double) {
                    // Rounded rectangles are filled white whatever elColor is.
                    g.setPaint(Color.white);
                    g.fill((RoundRectangle2D.Double)oItem);
                }
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0F));
        g.setStroke(stroke);
        g.setColor(color);
        return returnValue;
    }

    /**
     * Returns false only on the call that marks a stopped fade finished; bFinished is cleared at
     * the start, so it stays true only until the next call.
     */
    private boolean fadeMe() {
        bFinished = false;
        if (alpha_direction == UP) {
            alpha += upStep;
            // The 0.01 margin absorbs float error from repeated adding; alpha is then clamped to
            // maxAlpha exactly.
            if (alpha > maxAlpha - 0.01F) {
                alpha_direction = defaultUpAction;
                alpha = maxAlpha;
            }
        }
        else if (alpha_direction == DOWN) {
            alpha -= downStep;
            if (alpha < 0.01D) {
                alpha_direction = defaultDownAction;
                // bIsVisible is cleared only when the fade-down ends stopped, not when it bounces
                // back up.
                if (alpha_direction == STOP)
                    bIsVisible = false;
                alpha = 0.0F;
            }
        } else if (alpha_direction == STOP) { 
            // While stopped, the first call returns true and the second sets bFinished, returns
            // false and resets the counter.
            iFinished++;
            if (iFinished == 2) {
                bFinished = true;
                iFinished = 0;
            }
        }
        return !bFinished;
    }

    public int getAlphaDirection() {
        return alpha_direction;
    }

    public float getAlphaStatus() {
        return alpha;
    }

    public Object getItem() {
        return oItem;
    }

    public boolean getPainting() {
        return bPainting;
    }

    public boolean getPaintingFinished() {
        // Reading a finished paint clears both flags and reports it, once for each paint.
        if (bFinished && bPainting) {
            bFinished = false;
            bPainting = false;
            return true;
        }
        return false;
    }

    public boolean getVisible() {
        // Hidden means zero alpha with the fade stopped, or with the direction equal to
        // defaultDownAction and the fade just finished.
        if (alpha == 0.0F && (alpha_direction == STOP || (alpha_direction == defaultDownAction && bFinished)))
            return false;
        return true;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setAlpha(float value) {
        alpha = value;
    }

    public void setAlphaDirection(int dir) {
        if (dir >= STOP && dir <= UP) {
            alpha_direction = dir;
            if (alpha_direction == UP)
                bIsVisible = true;
        }
    }

    public void setBrightness(int value) {
        int pixels[] = null;
        int original[] = null;
        int ipix = 0;
        float hues[] = null;
        float sat[] = null;
        float bri[] = null;
        Color color = null;
        float scale = 0.0F;
        // The value is a percent: 50 sets brightness 0.5 and scales every pixel by 0.5. With -1
        // the two brightness values swap and the scale is their ratio, so after 50 from 1 the call
        // scales by 2 and restores brightness 1.
        if (value > -1) {
            oldBrightness = brightness;
            scale = brightness = (float)value / 100F;
        } else
        if (value == -1) {
            float tempB = brightness;
            scale = oldBrightness / brightness;
            brightness = oldBrightness;
            oldBrightness = tempB;
        }
        if (oItem instanceof ImageIcon || oItem instanceof Image) {
            pixels = new int[width * height];
            original = new int[width * height];
            // The current, already adjusted image is grabbed, so scale works relative to it, which
            // is why -1 uses a ratio.
            PixelGrabber pg = new PixelGrabber((Image)oItem, 0, 0, width, height, pixels, 0, width);
            try {
                pg.grabPixels();
            }
            catch (InterruptedException ie) { }
            hues = new float[width * height];
            sat = new float[width * height];
            bri = new float[width * height];
            float hsb[] = new float[3];
            for (int i = 0; i < height * width; i++) {
                int pix = pixels[i];
                // The shift is signed and can give a negative number; it is masked with 255 when
                // the pixel is rebuilt.
                original[i] = (0xff000000 & pix) >> 24;
                int r = (0xff0000 & pix) >> 16;
                int g = (0xff00 & pix) >> 8;
                int b = 0xff & pix;
                hsb = Color.RGBtoHSB(r, g, b, hsb);
                hues[i] = hsb[0];
                sat[i] = hsb[1];
                bri[i] = hsb[2];
            }
            for (ipix = 0; ipix < height * width; ipix++) {
                // Scaled brightness is capped at 1 so bright pixels do not overflow.
                color = new Color(Color.HSBtoRGB(hues[ipix], sat[ipix], Math.min(1.0F, bri[ipix] * scale)));
                // Keeps the pixel's own alpha byte and takes only the RGB bytes from the recolored
                // value.
                pixels[ipix] = 0xff000000 & (original[ipix] & 255) << 24 | 0xffffff & color.getRGB();
            }
            newImage = true;
            if (source != null)
                source.newPixels(pixels, cm, 0, width);
        } else {
            // Non-image items rebuild their color from the stored hue and saturation with the new
            // brightness.
            elColor = new Color(Color.HSBtoRGB(hue, saturation, brightness));
        }
    }

    public void setUPAction(int action) {
        if (action == DOWN || action == STOP) {
            defaultUpAction = action;
        }
    }

    /**
     * The argument is ignored; alpha is zeroed and the direction ends as defaultDownAction, which
     * together with bFinished makes getVisible return false until the next fadeMe.
     */
    public void setDisabled(boolean bDisabled) {
        bFinished = true;
        alpha = 0;
        alpha_direction = STOP;
        alpha_direction = defaultDownAction;
    }

    public void setDOWNAction(int action) {
        if (action == UP || action == STOP)
            defaultDownAction = action;
    }

    public void setMaxAlpha(float value) {
        // Below the new maximum the item fades up; at or above it the fade stops and alpha is
        // clamped, so alpha 1 with value 0.5 becomes 0.5, stopped.
        alpha_direction = alpha < value ? UP : STOP;
        alpha = alpha > value ? value : alpha;
        maxAlpha = value;
    }

    public void setObject(Object item) {
        // an icon is kept as its image, which is what drawMe and setBrightness draw and grab
        oItem = (item instanceof ImageIcon) ? ((ImageIcon)item).getImage() : item;
    }

    public void setPainting(boolean pt) {
        // Clearing takes effect only while the fade is stopped; during a fade the flag stays set.
        if (pt)
            bPainting = true;
        else
        if (!pt && alpha_direction == STOP)
            bPainting = false;
    }

    public void setSaturation(double value) {
        int pixels[] = null;
        int original[] = null;
        int ipix = 0;
        float hues[] = null;
        float sat[] = null;
        float bri[] = null;
        Color color;
        // Input is clamped to 0..1000 and scaled to a factor, so 500 halves each pixel's
        // saturation.
        if (value > 1000D)
            value = 1000D;
        else 
        if (value < 0D)
            value = 0D;
        saturation = (float)value / 1000F;
        if (oItem instanceof ImageIcon || oItem instanceof Image) {
            // The saturation is applied to the pixels the item was built from, not to the last
            // result.
            pixels = basePixels.clone();
            original = new int[width * height];
            hues = new float[width * height];
            sat = new float[width * height];
            bri = new float[width * height];
            float hsb[] = new float[3];
                for (int i = 0; i < height * width; i++) {
                    int pix = pixels[i];
                    original[i] = (0xff000000 & pix) >> 24;
                    int r = (0xff0000 & pix) >> 16;
                    int g = (0xff00 & pix) >> 8;
                    int b = 0xff & pix;
                    hsb = Color.RGBtoHSB(r, g, b, hsb);
                    hues[i] = hsb[0];
                    sat[i] = hsb[1];
                    bri[i] = hsb[2];
                }
            for (ipix = 0; ipix < height * width; ipix++) {
                // Brightness is applied again here because the base pixels do not carry earlier
                // brightness changes.
                color = new Color(Color.HSBtoRGB(hues[ipix], Math.min(1.0F, sat[ipix] * saturation), Math.min(1.0F, bri[ipix] * brightness)));
                pixels[ipix] = 0xff000000 & (original[ipix] & 255) << 24 | 0xffffff & color.getRGB();
            }
            newImage = true;
            if (source != null)
                source.newPixels(pixels, cm, 0, width);
        } else {
            elColor = new Color(Color.HSBtoRGB(hue, saturation, brightness));
        }
    }

    public void setStep(float value) {
        setStep(value, BOTH);
    }

    public void setStep(float value, int dir) {
        // Values outside 0..1 are ignored; DOWN sets only downStep, UP only upStep, and any other
        // selector sets both.
        if (value >= 0.0F && value <= 1.0F) {
            if (dir != DOWN)
                upStep = value;
            if (dir != UP)
                downStep = value;
        }
    }

    public void setVisible(boolean newValue) {
        // Hiding an item that is fading up from zero stops it at once; hiding one that is fading
        // up with some alpha lets it reach the top and then fade down; showing it during a fade-up
        // changes nothing; otherwise the direction becomes UP or DOWN.
        if (alpha_direction == UP && !newValue && alpha == 0.0F)
            alpha_direction = newValue ? UP : STOP;
        else 
            if (alpha_direction == UP)
                defaultUpAction = newValue ? defaultUpAction : DOWN;
        else
            alpha_direction = newValue ? UP : DOWN;
        // Only showing sets the flag here; fadeMe clears it when a fade-down ends stopped.
        if (newValue)
            bIsVisible = true;
    }

    /**
     * Stored as doubles but truncated back to ints when drawn.
     */
    public void setXY(int pX, int pY) {
        x = pX;
        y = pY;
    }
}
