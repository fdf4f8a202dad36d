package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class FeedUpdateTest {

	@Test
	public void yesOnTheUpdatePromptReadsEveryFeed() throws Exception {
		ChannelController app = Phone.startOnFolders(true);

		RssChannel world = channel(app, "World News");
		assertEquals(3, world.items.size());
		RssChannel.Entry first = (RssChannel.Entry) world.items.elementAt(0);
		assertEquals("Leaders meet for climate & trade talks", first.title);
		assertTrue(first.link, first.link.equals("http://news.example.com/world/talks.html"));
		assertEquals("Heads of state gathered to discuss emissions & tariffs.", first.description);
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(first.pubDate));
		assertEquals("2026-12-15 10:30", c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-"
				+ c.get(Calendar.DAY_OF_MONTH) + " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE));
		// the untitled catalogue entry takes its feed's title
		assertEquals(3, channel(app, "Sport Results").items.size());
		assertEquals("Lietuvos žinios", channel(app, "Lietuvos žinios").title);

		assertEquals("All folders (All languages) (12)\nNews (6)\nTechnology (3)\nNaujienos (3)\n", Phone.text());
	}

	static RssChannel channel(ChannelController app, String title) {
		for (int i = 0; i < app.store.items.size(); i++) {
			RssChannel ch = (RssChannel) app.store.items.elementAt(i);
			if (ch.title.equals(title)) return ch;
		}
		throw new AssertionError("no channel " + title);
	}
}
