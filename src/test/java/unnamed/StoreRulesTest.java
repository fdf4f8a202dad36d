/*
 * Checks the store and channel rules of the RSS reader by calling its classes directly. The first
 * three tests build RssChannel and RssStore objects with null arguments and no emulator. The last
 * two start the MIDlet through Phone and wait for screen 17 before reaching into its live store.
 * The channel and entry helpers at the bottom build the fixtures: channel sets fields by number
 * and entry fills a catalogue record, so each test starts from known titles, links, categories and
 * folders.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules the jobs rest on: the channel save format, dates, text clean-up, grouping and
 * picking channels for an update, and the relay's URL encoding.
 */
public class StoreRulesTest {

	@Test
	public void channelSavesAndLoadsTheFieldsOfRssStoreMasks() throws Exception {
		RssChannel ch = channel("World", "http://w.example/rss", "en", "News");
		RssChannel.Entry e = ch.newItem();
		e.setField("Storm", 1);
		e.setField("w.example/storm", 2);
		e.setField("Ferries wait", 3);
		// Field number 9 of an entry comes back as pubDate, as the assertion on b shows.
		e.setLong(1000L, 9);
		e.seen = 1;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ch.writeTo(523, 1287, new DataOutputStream(bytes));

		// None of the fields is set on back before reading, so every value in the assertions must
		// have come through the written bytes.
		RssChannel back = new RssChannel(null);
		back.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals("World|http://w.example/rss|en|News", back.title + "|" + back.link + "|" + back.category + "|" + back.displayName);
		RssChannel.Entry b = (RssChannel.Entry) back.items.elementAt(0);
		assertEquals("Storm|http://w.example/storm|Ferries wait|1000|1", b.title + "|" + b.link + "|" + b.description + "|" + b.pubDate + "|" + b.seen);

		// 4 + title 5, link 20, category 2, name 4, 8 for the item flag and count; title 5,
		// link 22, description 12, date 8, seen 4; 2 more a string; a character past 127 counts 2
		assertEquals(108, ch.computeSize(523, 1287));
		// Swapping o for ö keeps five characters but raises the size by one, so computeSize counts
		// encoded bytes, not characters.
		ch.title = "Wörld";
		assertEquals(109, ch.computeSize(523, 1287));
		// With arguments 1 and 0 the result is 20, the fixed 4 plus the two 8s of the breakdown
		// above and no string bytes, so the arguments and not only the channel's contents decide
		// the size.
		assertEquals(4 + 8 + 8, ch.computeSize(1, 0));
	}

	@Test
	public void datesAreReadAtFixedPositionsInLocalTimeAndShownOnA24HourClock() {
		RssChannel ch = new RssChannel(null);
		Calendar c = Calendar.getInstance();
		// The Calendar uses the JVM's default zone and its fields must equal the digits of the
		// text, so the trailing GMT does not shift the time; Calendar.MONTH is zero-based, hence 6
		// for Jul.
		c.setTimeInMillis(ch.parseDate("Wed, 01 Jul 2026 22:05:09 GMT"));
		assertEquals("2026-6-1 22:5:9", c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH)
				+ " " + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":" + c.get(Calendar.SECOND));
		// The month and day print unpadded and one-based, while minutes are padded to two digits:
		// July 1 at 22:05 gives 2026.7.1 22:05.
		assertEquals("2026.7.1 22:05", RssStore.formatDateTime(c.getTimeInMillis()));
		// An unknown month name still parses and falls back to January.
		c.setTimeInMillis(ch.parseDate("Wed, 01 Xyz 2026 22:05:09"));
		assertEquals(Calendar.JANUARY, c.get(Calendar.MONTH));
		try {
			// A string shorter than the fixed positions need throws instead of returning a value.
			ch.parseDate("1 Jul 2026");
			fail("short date");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void unescapeDropsShortTagsQuotesAndDecodesBrackets() {
		RssChannel ch = new RssChannel(null);
		// Short tags vanish, &ndash; becomes a hyphen, the apostrophe is dropped and &lt; and &gt;
		// turn back into brackets.
		assertEquals("a bold move - its <b>", ch.unescape("a <b>bold</b> move &ndash; it's &lt;b&gt;"));
		String longTag = "<a href=\"http://example.com/a/very/long/path/that/keeps/going/and/going/on\">";
		// A long tag such as this link is kept with its text instead of being removed.
		assertEquals(longTag + "x", ch.unescape(longTag + "x"));
		assertEquals("a<", ch.unescape("a<"));
		// NUL characters are removed wherever they appear.
		assertEquals("a b", ch.unescape("a\0 b\0"));
		assertNull(ch.unescape(null));
	}

	@Test
	public void storeGroupsChannelsByFolderUnderTheLanguageFilter() {
		RssStore store = new RssStore(null);
		store.items.addElement(channel("World", "http://w", "en", "News"));
		store.items.addElement(channel("Sport", "http://s", "en", "News"));
		store.items.addElement(channel("Žinios", "http://z", "lt", "Naujienos"));
		// Folders are listed in the order they first appear among the items, and the two en
		// channels share News.
		store.regroup();
		assertEquals("[News, Naujienos]", FirstRunTest.folders(store));
		// The filter is matched against each channel's category; setting it to allChannelsLabel
		// below lifts it again.
		store.channelFilter = "lt";
		store.regroup();
		assertEquals("[Naujienos]", FirstRunTest.folders(store));
		store.channelFilter = store.allChannelsLabel;
		store.regroup();

		Vector catalogue = new Vector();
		catalogue.addElement(entry("http://w", "en", "News", "World"));
		catalogue.addElement(entry("http://t", "en", "Tech", "Tech"));
		store.mergeItems(catalogue);
		assertEquals("[Tech]", FirstRunTest.folders(store));
		store.regroup();

		// Renaming a folder also rewrites displayName on its channels, as the check on Sport
		// shows.
		store.renameGroup("News", "Headlines");
		assertEquals("[Headlines, Naujienos]", FirstRunTest.folders(store));
		assertEquals("Headlines", ((RssChannel) store.items.elementAt(1)).displayName);
		// Deleting the second channel of the first folder takes the stored channels from three to
		// two and leaves one in that folder, so the Tech entry merged above is not among
		// store.items.
		store.deleteItem(0, 1);
		assertEquals(2, store.items.size());
		assertEquals(1, ((FeedSource) store.groups.elementAt(0)).items.size());
	}

	@Test
	public void selectLinksPicksAllAFolderOrOneChannelWithHttpLinks() throws Exception {
		// selectLinks writes to the running controller's currentTitle, so the MIDlet is started
		// and screen 17 awaited before the store's items are replaced.
		ChannelController app = Phone.start();
		Phone.waitFor(17);
		RssStore store = app.store;
		store.items.removeAllElements();
		store.items.addElement(channel("World", "http://w", "en", "News"));
		store.items.addElement(channel("Local", "file:///local", "en", "News"));
		store.items.addElement(channel("Tech", "HTTP://t", "en", "Tech"));
		store.regroup();
		assertEquals(2, store.selectLinks(-1, -1));
		assertEquals("World", app.currentTitle);
		// Folder 0 holds World and Local, and only World has an http link; channel 1 of that
		// folder is Local, which gives 0.
		assertEquals(1, store.selectLinks(0, -1));
		assertEquals(0, store.selectLinks(0, 1));
		assertEquals(1, store.selectLinks(1, 0));
		assertEquals("Tech", app.currentTitle);
		// The pick lands in store.results as a FeedReader.Selection marked selected.
		FeedReader.Selection picked = (FeedReader.Selection) store.results.elementAt(0);
		assertEquals(true, picked.selected);
	}

	@Test
	public void relayLinkIsFormEncodedAsUtf8() throws Exception {
		ChannelController app = Phone.start();
		Phone.waitFor(17);
		app.store.results.removeAllElements();
		app.store.startReader();
		// urlEncode is private, so it is reached by reflection and invoked on store.reader after
		// startReader.
		Method encode = FeedReader.class.getDeclaredMethod("urlEncode", String.class);
		encode.setAccessible(true);
		// Space becomes +, reserved characters become %-escapes in lowercase hex, é becomes its
		// two UTF-8 bytes, and . - * _ pass through.
		assertEquals("a+b%2f%c3%a9.-*_%3a%3f%3d%26", encode.invoke(app.store.reader, "a b/é.-*_:?=&"));
		StringBuffer tooLong = new StringBuffer();
		for (int i = 0; i < 70000; i++) tooLong.append('a');
		// An input of 70000 characters encodes to an empty string instead of throwing.
		assertEquals("", encode.invoke(app.store.reader, tooLong.toString()));
	}

	/**
	 * Field numbers 1, 2, 4 and 10 map to title, link, category and displayName, as the first
	 * assertion of the round-trip test shows.
	 */
	static RssChannel channel(String title, String link, String category, String folder) {
		RssChannel ch = new RssChannel(null);
		ch.setField(title, 1);
		ch.setField(link, 2);
		ch.setField(category, 4);
		ch.setField(folder, 10);
		return ch;
	}

	/**
	 * The folder argument goes into displayName, the same field the channel helper fills as its
	 * folder.
	 */
	static RssListLoader.Entry entry(String link, String category, String folder, String title) {
		RssListLoader.Entry e = new RssListLoader.Entry();
		e.link = link;
		e.category = category;
		e.displayName = folder;
		e.title = title;
		return e;
	}
}
