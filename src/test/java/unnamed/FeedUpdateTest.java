/*
 * Checks how feeds are read through the running MIDlet. Accepting the update prompt fills each
 * catalogue channel with parsed items, whose titles, links, descriptions and publication times are
 * checked. A local HttpServer on a free port serves a feed that stops mid-document, and the items
 * parsed before the break are kept.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class FeedUpdateTest {

	@Test
	public void yesOnTheUpdatePromptReadsEveryFeed() throws Exception {
		ChannelController app = Phone.startOnFolders(true);

		RssChannel world = channel(app, "World News");
		assertEquals(3, world.items.size());
		RssChannel.Entry first = (RssChannel.Entry) world.items.elementAt(0);
		// The title holds a single ampersand character, showing the feed's reference was decoded.
		assertEquals("Leaders meet for climate & trade talks", first.title);
		assertTrue(first.link, first.link.equals("http://news.example.com/world/talks.html"));
		assertEquals("Heads of state gathered to discuss emissions & tariffs.", first.description);
		Calendar c = Calendar.getInstance();
		// pubDate is milliseconds since the epoch and is read back in local time.
		c.setTime(new Date(first.pubDate));
		assertEquals("2026-12-15 10:30", c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-"
				+ c.get(Calendar.DAY_OF_MONTH) + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE));
		// the untitled catalogue entry takes its feed's title
		assertEquals(3, channel(app, "Sport Results").items.size());
		// The non-ASCII title has to come through decoding unchanged.
		assertEquals("Lietuvos žinios", channel(app, "Lietuvos žinios").title);

		// Folder counts add up: 12 = 6 + 3 + 3.
		assertEquals("All folders (All languages) (12)\nNews (6)\nTechnology (3)\nNaujienos (3)\n", Phone.text());
	}

	@Test
	public void aFeedThatEndsEarlyKeepsTheItemsReadBeforeItsEnd() throws Exception {
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// The body stops inside "<it" after one complete item, so parsing fails part way
				// through the document.
				byte[] b = "<rss><channel><title>Cut</title>\n<item><title>Whole</title></item>\n<it".getBytes("UTF-8");
				ex.sendResponseHeaders(200, b.length);
				ex.getResponseBody().write(b);
				ex.close();
			}
		});
		site.start();
		ChannelController app = Phone.startOnFolders(false);
		// The channel points at the local server's port, and regroup makes it show up under News.
		app.store.addItem("Cut", "http://127.0.0.1:" + site.getAddress().getPort() + "/cut.xml", "News", "en");
		app.store.regroup();
		JobsTest.showChannel("News", "Cut");
		Phone.press("Renew");
		Phone.waitFor(15);
		Phone.waitFor(7);
		// The one item read before the break is kept, and the header shows it as 1 of 1.
		assertEquals("Cut (1/1)\nWhole\n", Phone.text());
		site.stop(0);
	}

	/**
	 * Searches every channel in the store by exact title and throws AssertionError when none
	 * matches.
	 */
	static RssChannel channel(ChannelController app, String title) {
		for (int i = 0; i < app.store.items.size(); i++) {
			RssChannel ch = (RssChannel) app.store.items.elementAt(i);
			if (ch.title.equals(title)) return ch;
		}
		throw new AssertionError("no channel " + title);
	}
}
