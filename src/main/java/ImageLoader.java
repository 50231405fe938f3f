/*
 * A background thread decodes an image from a stream, shrinks it to the screen width when wider,
 * and puts it in the page form reached through holder, replacing the item at position-1. On
 * failure it appends a message to that form instead; the stream is closed on both paths.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

public final class ImageLoader extends Thread {
    
    public InputStream is;
    public ItemHolder holder;
    public int position;
    public String label = "";
    
    public ImageLoader(InputStream is, ItemHolder holder, int position, String label) {
	
	this.is = is;
	this.holder = holder;
	this.position = position;
	this.label = label;
	
    }
    
    public final void run() {
	
	// Load image
	try {
	    
	    Image image = Image.createImage(is);
	    holder.loader.pageForm.set(position-1, new ImageItem(label, scaleImage(image), ImageItem.LAYOUT_DEFAULT, ""));
	    try { is.close(); } catch (Exception E) { }
        
	} catch (Exception e) {
	    
		e.printStackTrace();
                holder.loader.pageForm.append("Couldn't get image");
                try { is.close(); } catch (Exception E) { }
                
	}
	
    }
	
    private Image scaleImage(Image image) {

	int rwidth = image.getWidth();
	int ewidth = image.getWidth();
	int rheight = image.getHeight();
	int eheight = image.getHeight();

	Image image2 = image;
	Graphics g2 = null;

	int k = 0;
	int m = 0;
	int t = 0;

	// Shrink to the screen width, keeping the aspect ratio
	if (rwidth > Display.getDisplay(holder.loader.midlet).getCurrent().getWidth()) {
	    k = Display.getDisplay(holder.loader.midlet).getCurrent().getWidth();
	    // t is the scale as a whole percent: 480 by 320 on a 240-wide screen gives t=50 and a 240
	    // by 160 target.
	    t = k*100/rwidth;
	    eheight = t*rheight/100;
	    ewidth = k;
	}

	{
	    image2 = Image.createImage(ewidth, eheight);
	    g2 = image2.getGraphics();
            int dx;
            int dy;

	    for (k = 0; k < eheight; k++) {

		for (m = 0; m < ewidth; m++) {

		    g2.setClip(m, k, 1, 1);
		    // The 1x1 clip at (m,k) plus this offset draws only source pixel (m*rwidth/ewidth,
		    // k*rheight/eheight) there; at half scale, m=10 shows source column 20.
		    dx = m - m*rwidth/ewidth;
		    dy = k - k*rheight/eheight;
		    g2.drawImage(image, dx, dy, Graphics.LEFT | Graphics.TOP);
		}

	    }

		}
		return image2;

		}

	}
