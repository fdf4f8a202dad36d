/*
 * Checks what the first start on an empty phone does. The catalogue is downloaded into four
 * channels in three folders, and a catalogue entry without a title takes its link as its title.
 * Each start sends one report: the first one carries firstRun=1, and the second matches a devID
 * and checksum form.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import stubs.StandIn;

public class FirstRunTest {

	@Test
	public void firstRunDownloadsCatalogueAndReportsTheRun() throws Exception {
		ChannelController app = Phone.start();
		Phone.waitFor(17);
		assertTrue(Phone.text().contains("Do You want to update all channels?"));

		assertEquals(4, app.store.items.size());
		assertEquals("[News, Technology, Naujienos]", folders(app.store));
		FeedSource news = (FeedSource) app.store.groups.elementAt(0);
		assertEquals(2, news.items.size());
		RssChannel world = (RssChannel) news.items.elementAt(0);
		assertEquals("World News", world.title);
		assertEquals("en", world.category);
		assertTrue(world.link.endsWith("/feeds/world.xml"));
		// the untitled catalogue entry is named by its link
		assertEquals(((RssChannel) news.items.elementAt(1)).link, ((RssChannel) news.items.elementAt(1)).title);

		assertEquals(1, StandIn.REPORTS.size());
		assertTrue(StandIn.REPORTS.get(0), StandIn.REPORTS.get(0).contains("firstRun=1&runTimes=1"));
		assertTrue(StandIn.REPORTS.get(0), StandIn.REPORTS.get(0).endsWith("200"));
		RecordStore stats = RecordStore.openRecordStore("GJ_STATS", false);
		assertEquals("0", new String(stats.getRecord(3)));

		Phone.start();
		Phone.waitFor(17);
		assertEquals(2, StandIn.REPORTS.size());
		// The second start sends its own report, so the list grows to two.
		assertTrue(StandIn.REPORTS.get(1), StandIn.REPORTS.get(1).matches("devID=[^?]*&checksum=\\d+ -> 200"));
	}

	/**
	 * Joins folder names in store order as "[a, b]", and an empty store gives "[]".
	 */
	static String folders(RssStore store) {
		String s = "";
		for (int i = 0; i < store.groups.size(); i++) {
			s += (i > 0 ? ", " : "") + ((FeedSource) store.groups.elementAt(i)).name;
		}
		return "[" + s + "]";
	}
}
