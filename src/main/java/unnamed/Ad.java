package unnamed;

import java.io.InputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One ad of the ad row. An empty picture makes a text ad (type 1). A picture URL makes a picture
 * ad (type 2): its first draw loads the picture on its own thread and shows the text until the
 * picture has come; a picture that has not come within EXPIRE_DELAY ms is dismissed.
 */
public final class Ad implements Runnable {
	public static final long EXPIRE_DELAY = 10000;

	public int id;
	public int width;
	public AdManager manager;
	private String picture;
	private String text;
	private int backgroundColor;
	private int textColor;
	private Image image;
	private Timer timer;
	private Canvas canvas;
	private Vector lines = new Vector();
	private Font font = Font.getFont(0, 1, 8);

	public Ad(int id, String picture, String text) {
		this.id = id;
		this.picture = picture;
		this.text = text;
	}

	public final int getType() {
		return picture.length() == 0 ? 1 : 2;
	}

	public final void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public final void setTextColor(int color) {
		textColor = color;
	}

	/**
	 * The picture's height once it has come, else the height of the text lines of the last draw.
	 */
	public final int getHeight() {
		if (image != null) return image.getHeight() + 4;
		return Math.max(1, lines.size()) * font.getHeight() + 4;
	}

	public final void draw(Canvas canvas, Graphics g, int x, int y, boolean selected) {
		this.canvas = canvas;
		if (getType() == 2 && timer == null && image == null) {
			timer = new Timer();
			timer.schedule(new RepaintTask(RepaintTask.AD_EXPIRE_TASK, this), EXPIRE_DELAY);
			new Thread(this).start();
		}
		if (image == null) wrapText();
		g.setColor(backgroundColor);
		g.fillRect(x, y, width, getHeight());
		g.setColor(textColor);
		if (selected) g.drawRect(x, y, width - 1, getHeight() - 1);
		if (image != null) {
			g.drawImage(image, x + width / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		g.setFont(font);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), x + width / 2, y + 2 + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Splits the text at spaces into lines no wider than the ad; a longer word stands alone.
	 */
	private void wrapText() {
		lines.removeAllElements();
		String line = "";
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf(' ', start);
			if (end < 0) end = text.length();
			String word = text.substring(start, end);
			if (line.length() > 0 && font.stringWidth(line + " " + word) > width - 4) {
				lines.addElement(line);
				line = word;
			} else {
				line = line.length() > 0 ? line + " " + word : word;
			}
			start = end + 1;
		}
		lines.addElement(line);
	}

	/**
	 * Loads the picture, then has the canvas repainted on the ad's timer.
	 */
	public final void run() {
		HttpConnection connection = null;
		InputStream input = null;
		try {
			connection = (HttpConnection) Connector.open(picture);
			input = connection.openInputStream();
			image = Image.createImage(input);
			Timer t = timer;
			if (t != null) t.schedule(new RepaintTask(RepaintTask.CANVAS_REPAINT_TASK, canvas), 0);
		} catch (Exception e) {
		} finally {
			try { if (input != null) input.close(); } catch (Exception e) { }
			try { if (connection != null) connection.close(); } catch (Exception e) { }
		}
	}

	/**
	 * Called by the expire task: a picture that has not come by now is dismissed.
	 */
	public final void expire() {
		deactivate();
		if (image == null && manager != null) manager.dismissAd(canvas);
	}

	/**
	 * Stops the ad's timer when AdManager rotates it away.
	 */
	public final void deactivate() {
		if (timer != null) timer.cancel();
	}
}
