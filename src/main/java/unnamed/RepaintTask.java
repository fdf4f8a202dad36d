package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/**
 * Timer task that either repaints a canvas or expires an ad
 */
public final class RepaintTask extends TimerTask {

	public static final int CANVAS_REPAINT_TASK = 1;
	public static final int AD_EXPIRE_TASK = 2;
	
	// Task to perform when run is called
	public int kind = 0;
	
	// Canvas to invoke the repaint on
	public Canvas canvas;

	// Ad to expire
	public Ad ad;
	
	public RepaintTask(int kind, Canvas canvas) {
		this.kind = kind;
		this.canvas = canvas;
	}

	public RepaintTask(int kind, Ad ad) {
		this.kind = kind;
		this.ad = ad;
	}
		
	public final void run() {
		switch (kind) {
			case CANVAS_REPAINT_TASK:
				this.canvas.repaint();
			  break;
			   
			case AD_EXPIRE_TASK:
			  ad.expire();
			  break;
		}
	}
}
