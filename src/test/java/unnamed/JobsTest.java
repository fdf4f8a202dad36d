/*
 * Every test starts a fresh MIDlet through Phone, then drives it with presses, key codes and typed
 * text. It checks the shown text, the store and the record stores. A channel header reads as
 * "title (unread/total)", and folder rows show unread counts, with the first row adding up the
 * folders below it. openChannel and showChannel are the shared routes from the folder list into a
 * channel's news list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import fenlavel.rssMIDlet;

/**
 * The folder, channel and news jobs, each pressed through the running MIDlet as a user would.
 */
public class JobsTest {

	@Test
	public void browseFolders() throws Exception {
		ChannelController app = Phone.startOnFolders(true);
		Phone.select("News");
		// Key code -4 on a folder row expands it, listing its channels beneath it.
		Phone.key(-4);
		assertEquals("All folders (All languages) (12)\nNews (6)\nWorld News (3)\nSport Results (3)\nTechnology (3)\nNaujienos (3)\n",
				Phone.text());
		Phone.select("Sport Results");
		// Key code -3 on a channel row collapses its folder and puts the selection back on the
		// folder row.
		Phone.key(-3);
		assertEquals("All folders (All languages) (12)\nNews (6)\nTechnology (3)\nNaujienos (3)\n", Phone.text());
		assertEquals("News (6)", Phone.row(app.listCanvas.currentItem));
		Phone.key(-4);
		Phone.select("Sport Results");
		Phone.key(-4);
		Phone.waitFor(7);
		assertEquals(0, app.selectedFolder);
		// Sport Results is the second channel of the first folder, so the indexes are 0 and 1.
		assertEquals(1, app.selectedChannel);
	}

	@Test
	public void readAnArticleFromTheNewsList() throws Exception {
		ChannelController app = openChannel("World News");
		// All three items are unread, so the header reads 3/3.
		assertTrue(Phone.text(), Phone.text().startsWith("World News (3/3)\n2026.12.15 10:30\n"));
		assertTrue(Phone.text(), Phone.text().contains("Storm closes northern ports 12.14\n"));
		Phone.select("Storm closes");
		// The row is remembered so the test can check that Back returns to it.
		int row = app.listCanvas.currentItem;
		Phone.press("Read");
		Phone.waitFor(8);
		assertEquals("Storm closes northern ports\n2026 12 14\nFerries stay in harbour until the \nwinds ease.\nnews.example.com\nOpen page >>\n",
				Phone.text());
		Phone.press("Back");
		Phone.waitFor(7);
		assertEquals(row, app.listCanvas.currentItem);
		// Reading an item marks it seen, so the unread count falls to 2 while the total stays 3.
		assertTrue(Phone.text(), Phone.text().startsWith("World News (2/3)\n"));
	}

	@Test
	public void openAPageSavesTheStoreAndHandsTheLinkOn() throws Exception {
		ChannelController app = openChannel("World News");
		Phone.select("New rail link");
		Phone.press("Read");
		Phone.waitFor(8);
		Phone.press("Open page");
		assertEquals("https://news.example.com/world/rail.html", Phone.deviceUrl());
		// Opening a page saves the store to the "rss" record store as one record before handing
		// the link to the device.
		assertEquals(1, RecordStore.openRecordStore("rss", false).getNumRecords());
	}

	@Test
	public void deleteNews() throws Exception {
		ChannelController app = openChannel("World News");
		Phone.select("Storm closes");
		Phone.press("Delete news");
		assertFalse(Phone.text().contains("Storm"));
		// Deleting an item lowers both the unread count and the total.
		assertTrue(Phone.text(), Phone.text().startsWith("World News (2/2)\n"));
		assertEquals(2, FeedUpdateTest.channel(app, "World News").items.size());
	}

	@Test
	public void renewAChannelAndAFolder() throws Exception {
		ChannelController app = openChannel("World News");
		Phone.select("Storm closes");
		Phone.press("Delete news");
		Phone.press("Renew");
		Phone.waitFor(15);
		// While the update runs, the progress screen shows the bytes received, 0 before any data.
		assertEquals("Channel \"World News\"  update in progress (0 b)\n", Phone.text());
		Phone.waitFor(7);
		// Renewing fetches the feed again, which brings back the deleted item.
		assertTrue(Phone.text(), Phone.text().startsWith("World News (3/3)\n"));

		Phone.press("Back");
		Phone.waitFor(1);
		// The channel is emptied first, so refilling it to 3 shows the folder renew reached it.
		FeedUpdateTest.channel(app, "Tech Daily").items.removeAllElements();
		Phone.select("Technology");
		Phone.press("Renew");
		Phone.waitFor(13);
		Phone.waitFor(1);
		assertEquals(3, FeedUpdateTest.channel(app, "Tech Daily").items.size());
	}

	@Test
	public void createChangeAndDeleteAFolder() throws Exception {
		ChannelController app = Phone.startOnFolders(false);
		Phone.press("New folder");
		Phone.waitFor(2);
		Phone.press("Create");
		// An empty title is refused with this alert, which Phone.dismiss closes.
		assertEquals("Enter folder title", Phone.text());
		Phone.dismiss();
		Phone.type("Zoo");
		Phone.press("Create");
		Phone.waitFor(1);
		assertEquals("[News, Technology, Naujienos, Zoo]", FirstRunTest.folders(app.store));

		Phone.select("News");
		Phone.press("Change folder");
		Phone.waitFor(3);
		Phone.type("");
		Phone.press("Change");
		assertEquals("Enter folder title", Phone.text());
		Phone.dismiss();
		Phone.type("Headlines");
		Phone.press("Change");
		Phone.waitFor(1);
		// Renaming a folder changes the displayName of its channels.
		assertEquals("Headlines", FeedUpdateTest.channel(app, "World News").displayName);

		Phone.select("Headlines");
		Phone.press("Delete folder");
		Phone.waitFor(9);
		Phone.press("Yes");
		Phone.waitFor(1);
		// Deleting a folder also removes its two channels, leaving 2 of the 4.
		assertEquals("[Technology, Naujienos]", FirstRunTest.folders(app.store));
		assertEquals(2, app.store.items.size());
	}

	@Test
	public void enterChangeAndDeleteAChannel() throws Exception {
		ChannelController app = Phone.startOnFolders(false);
		Phone.press("Enter new channel");
		Phone.waitFor(4);
		Phone.type("Local", "");
		Phone.press("Introduce");
		// A channel needs both a title and a URL.
		assertEquals("Channel title and URL fields must be filled", Phone.text());
		Phone.dismiss();
		Phone.type("Local", "http://local.example/rss");
		Phone.press("Introduce");
		Phone.waitFor(5);
		Phone.select("Technology");
		Phone.press("Assign");
		Phone.waitFor(1);
		RssChannel local = FeedUpdateTest.channel(app, "Local");
		// Assign puts the new channel into the chosen folder through its displayName.
		assertEquals("Technology", local.displayName);
		assertEquals("http://local.example/rss", local.link);

		Phone.select("Technology");
		Phone.key(-4);
		Phone.select("Local");
		Phone.press("Change channel");
		Phone.waitFor(6);
		Phone.type("Local News", "http://local.example/news");
		Phone.press("Change");
		Phone.waitFor(1);
		assertEquals("http://local.example/news", FeedUpdateTest.channel(app, "Local News").link);

		Phone.select("Local News");
		Phone.press("Delete channel");
		Phone.waitFor(10);
		Phone.press("Yes");
		Phone.waitFor(1);
		// Deleting the channel entered earlier brings the store back to four channels.
		assertEquals(4, app.store.items.size());
	}

	@Test
	public void importChannels() throws Exception {
		ChannelController app = Phone.startOnFolders(false);
		Phone.select("Technology");
		Phone.key(-4);
		Phone.select("Tech Daily");
		Phone.press("Delete channel");
		Phone.press("Yes");
		Phone.waitFor(1);
		Phone.press("Import new channel");
		Phone.waitFor(12);
		Phone.waitFor(11);
		// The import list offers only what is missing, the deleted channel under its folder.
		assertEquals("Create new channel\nTechnology (1)\n", Phone.text());
		Phone.select("Technology");
		Phone.key(-4);
		Phone.select("Tech Daily");
		Phone.press("Import");
		// Once Tech Daily has been imported, the list has nothing left to add.
		assertTrue(Phone.text(), Phone.text().startsWith("Create new channel\nAll channels from the list already "));
		Phone.press("Back");
		Phone.waitFor(1);
		// The recreated folder is added after the existing ones.
		assertEquals("[News, Naujienos, Technology]", FirstRunTest.folders(app.store));
		// The imported channel keeps its catalogue language.
		assertEquals("en", FeedUpdateTest.channel(app, "Tech Daily").category);
	}

	@Test
	public void languageFilter() throws Exception {
		ChannelController app = Phone.startOnFolders(true);
		Phone.press("Language");
		Phone.waitFor(14);
		List list = (List) Phone.shown();
		assertEquals("All languages, en, lt", list.getString(0) + ", " + list.getString(1) + ", " + list.getString(2));
		list.setSelectedIndex(2, true);
		Phone.press("Select");
		Phone.waitFor(1);
		// With filter "lt", only the Naujienos folder is listed, and the header names the filter.
		assertEquals("All folders (lt) (3)\nNaujienos (3)\n", Phone.text());

		showChannel("Naujienos", "Lietuvos");
		Phone.select("Orai");
		Phone.press("Read");
		Phone.waitFor(8);
		Phone.press("Open page");
		Phone.press("Back");
		Phone.waitFor(7);
		Phone.press("Back");
		Phone.waitFor(1);
		assertEquals("lt", app.store.channelFilter);
		// After one "lt" item is read, the filter is still set and the counts fall from 3 to 2.
		assertTrue(Phone.text(), Phone.text().startsWith("All folders (lt) (2)\nNaujienos (2)\n"));
	}

	@Test
	public void cancelDuringDownloadsAndUpdates() throws Exception {
		ChannelController app = openChannel("World News");
		Phone.press("Renew");
		Phone.waitFor(15);
		Phone.press("Cancel");
		Phone.waitFor(7);
		Phone.press("Back");
		Phone.waitFor(1);
		Phone.press("Renew");
		Phone.waitFor(13);
		Phone.press("Cancel");
		Phone.waitFor(1);
		Phone.press("Import new channel");
		Phone.waitFor(12);
		Phone.press("Cancel");
		Phone.waitFor(1);
		// The pause lets the cancelled jobs finish before the screen is checked.
		Thread.sleep(1500);
		assertEquals(1, app.currentScreen);
	}

	@Test
	public void finishAndRestart() throws Exception {
		ChannelController app = Phone.startWithFiles();
		Phone.waitFor(17);
		Phone.press("Yes");
		Phone.waitFor(1);
		showChannel("News", "World News");
		Phone.select("Storm closes");
		Phone.press("Read");
		Phone.waitFor(8);
		Phone.press("Back");
		Phone.waitFor(7);
		Phone.press("Back");
		Phone.waitFor(1);
		Phone.press("Finish");

		app = Phone.startWithFiles();
		Phone.waitFor(1);
		assertEquals(4, app.store.items.size());
		// The read state survived the restart: 11 unread in all, 5 in News.
		assertEquals("All folders (All languages) (11)\nNews (5)\nTechnology (3)\nNaujienos (3)\n", Phone.text());
		RssChannel.Entry storm = (RssChannel.Entry) FeedUpdateTest.channel(app, "World News").items.elementAt(1);
		assertEquals("Storm closes northern ports", storm.title);
		// The item read before the restart is still marked seen.
		assertEquals(1, storm.seen);
		showChannel("News", "World News");
		Phone.select("Storm closes");
		Phone.press("Read");
		Phone.waitFor(8);
		Phone.press("Open page");
		assertEquals("http://news.example.com/world/storm.html", Phone.deviceUrl());
		Phone.press("Back");
		Phone.waitFor(7);
		Phone.press("Renew");
		Phone.waitFor(15);
		Phone.waitFor(7);
		// After a renew the seen mark is kept, so only two of the three items are unread.
		assertTrue(Phone.text(), Phone.text().startsWith("World News (2/3)\n"));
	}

	@Test
	public void lowMemoryShowsTheErrorAndEnds() throws Exception {
		ChannelController app = Phone.start();
		Phone.waitFor(17);
		// The lowMemory flag sends the next job down the out-of-memory path, and finally resets it
		// so later tests run normally.
		LicenseCheck.lowMemory = true;
		try {
			Phone.press("Yes");
			Phone.waitFor(18);
			assertEquals("No memory left for the program. Closing.\n", Phone.text());
			rssMIDlet midlet = Phone.midlet;
			Phone.press("Baigti");
			// The closing command ends this MIDlet, so it is no longer the current one.
			assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() == midlet);
		} finally {
			LicenseCheck.lowMemory = false;
		}
	}

	/** Starts, updates every channel and opens the given channel's news list. */
	static ChannelController openChannel(String title) throws Exception {
		ChannelController app = Phone.startOnFolders(true);
		showChannel("News", title);
		return app;
	}

	/** From the folder list, expands the folder and opens the channel's news list. */
	static void showChannel(String folder, String title) throws Exception {
		Phone.select(folder);
		Phone.key(-4);
		Phone.select(title);
		Phone.key(-4);
		Phone.waitFor(7);
	}
}
