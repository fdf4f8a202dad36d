package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.sun.net.httpserver.HttpServer;

import fenlavel.rssMIDlet;
import stubs.StandIn;

/**
 * Test helper: runs the stand-in and the MIDlet in MicroEmulator in this JVM, and presses its keys
 * and soft keys as a user would.
 */
final class Phone {
	static HttpServer server;
	static rssMIDlet midlet;
	/** What the emulator has told the user, such as the URLs handed to the device. */
	static final Vector messages = new Vector();

	/** Starts the MIDlet on an empty record store kept in memory. */
	static ChannelController start() throws Exception {
		return launch("memory");
	}

	/** Starts the MIDlet with its record stores in files under a home folder of its own. */
	static ChannelController startWithFiles() throws Exception {
		if (!System.getProperty("user.home").contains("phone-home")) {
			System.setProperty("user.home", Files.createTempDirectory("phone-home").toString());
		}
		return launch("file");
	}

	private static ChannelController launch(final String rms) throws Exception {
		if (server == null) {
			server = StandIn.start(0, new File("stubs"));
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
			Message.addListener(new MessageListener() {
				public void showMessage(int level, String title, String text, Throwable t) {
					messages.addElement(text);
				}
			});
		}
		messages.removeAllElements();
		final Object before = MIDletBridge.getCurrentMIDlet();
		new Thread() {
			public void run() {
				Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "fenlavel.rssMIDlet" });
			}
		}.start();
		for (int i = 0; i < 200; i++) {
			Object m = MIDletBridge.getCurrentMIDlet();
			if (m != before && m instanceof rssMIDlet && ((rssMIDlet) m).controller != null) {
				midlet = (rssMIDlet) m;
				return midlet.controller;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the MIDlet did not start");
	}

	/** Starts on an empty store, answers No on the update prompt and waits for the folder list. */
	static ChannelController startOnFolders(boolean update) throws Exception {
		ChannelController app = start();
		waitFor(17);
		press(update ? "Yes" : "No");
		waitFor(1);
		return app;
	}

	/** Waits for the URL that the MIDlet hands to the device. */
	static String deviceUrl() throws InterruptedException {
		String prefix = "MIDlet requests that the device handle the following URL: ";
		for (int i = 0; i < 100; i++) {
			for (int k = messages.size() - 1; k >= 0; k--) {
				String m = (String) messages.elementAt(k);
				if (m.startsWith(prefix)) return m.substring(prefix.length());
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no URL handed to the device");
	}

	static ChannelController app() {
		return midlet.controller;
	}

	static Displayable shown() {
		return app().display.getCurrent();
	}

	/** Waits until the controller shows the given screen number. */
	static void waitFor(int screen) throws InterruptedException {
		for (int i = 0; i < 400 && app().currentScreen != screen; i++) {
			Thread.sleep(50);
		}
		assertEquals("screen", screen, app().currentScreen);
		settle();
	}

	/** Waits until the display has shown what the MIDlet set current so far. */
	static void settle() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		app().display.callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		done.await(5, TimeUnit.SECONDS);
	}

	/** Presses the soft key with this label on the current screen. */
	static void press(String label) throws Exception {
		settle();
		Displayable d = shown();
		Vector commands = (Vector) call(d, "getCommands");
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
				return;
			}
		}
		fail("no soft key \"" + label + "\" on " + d);
	}

	private static Object call(Displayable d, String name) throws Exception {
		Method m = Displayable.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(d);
	}

	/** Closes the alert shown with its soft key, as a user does. */
	static void dismiss() throws Exception {
		press(Alert.DISMISS_COMMAND.getLabel());
		settle();
	}

	/** Presses and releases a key on the list canvas. */
	static void key(int code) {
		NewsListCanvas canvas = app().listCanvas;
		canvas.keyPressed(code);
		canvas.keyReleased(code);
	}

	/** Moves the selection to the top, then down to the row whose text starts with the given text. */
	static void select(String text) {
		NewsListCanvas canvas = app().listCanvas;
		for (int i = 0; i < canvas.items.size() && canvas.currentItem > 0; i++) {
			key(-1);
		}
		for (int i = 0; i < canvas.items.size() && !row(canvas.currentItem).startsWith(text); i++) {
			key(-2);
		}
		if (!row(canvas.currentItem).startsWith(text)) fail("no row " + text + " in\n" + canvas.items.size());
	}

	/** A canvas row: its text, then its right-hand label if any. */
	static String row(int i) {
		TextStyle s = (TextStyle) app().listCanvas.items.elementAt(i);
		return s.text + (s.label == null || s.label.length() == 0 ? "" : " " + s.label);
	}

	/** All text on the current screen, one line a row, item or alert. */
	static String text() throws InterruptedException {
		settle();
		Displayable d = shown();
		StringBuffer sb = new StringBuffer();
		if (d instanceof NewsListCanvas) {
			for (int i = 1; i < ((NewsListCanvas) d).items.size(); i++) sb.append(row(i)).append('\n');
		} else if (d instanceof Alert) {
			sb.append(((Alert) d).getString());
		} else if (d instanceof Form) {
			Form f = (Form) d;
			for (int i = 0; i < f.size(); i++) {
				Item it = f.get(i);
				sb.append(it instanceof StringItem ? ((StringItem) it).getText() : ((TextField) it).getString()).append('\n');
			}
		}
		return sb.toString();
	}

	/** Types into the text fields of the current form, in order. */
	static void type(String... values) {
		Form f = (Form) shown();
		int k = 0;
		for (int i = 0; i < f.size() && k < values.length; i++) {
			if (f.get(i) instanceof TextField) ((TextField) f.get(i)).setString(values[k++]);
		}
	}
}
