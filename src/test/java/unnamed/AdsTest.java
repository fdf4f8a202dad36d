/*
 * Drives the ad row through the running MIDlet and also calls AdManager, Ad and AdFetchThread
 * directly. The tests cover fetched ads being shown, rotated and counted once per show, and counts
 * being stored as "id-count" pairs and sent in the click URL. They also cover placeholders
 * standing in while no ads have come, and a picture ad being dismissed when its picture never
 * arrives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import stubs.StandIn;

public class AdsTest {

	@Test
	public void adRowShowsFetchedAdsCountsThemAndOpensTheClick() throws Exception {
		Phone.startWithFiles();
		Phone.waitFor(17);
		Phone.press("No");
		Phone.waitFor(1);
		// A fetched ad has a positive id, so reaching this line means the placeholders (0 while
		// loading, -1 when none) have been replaced.
		assertEquals(101, shownAd().id);
		// One show of ad 101 is stored as "101-1" in the ad record store.
		assertEquals("101-1", impressions());

		Phone.press("Finish");
		Phone.startWithFiles();
		Phone.waitFor(1);
		assertEquals(101, shownAd().id);
		assertEquals(Integer.valueOf(1), StandIn.IMPRESSIONS.get(101));

		Phone.press("Open ad");
		// A click carries the pending counts in the imps parameter, and once they are sent the
		// stored record reads as "".
		assertEquals("http://ad.adserver.example/click/?userID=u1&version=1.2&clickID=101&imps=101-1", Phone.deviceUrl());
		assertEquals("", impressions());
	}

	@Test
	public void placeholdersWhileLoadingAndWhenNoAdsCome() throws Exception {
		Phone.startOnFolders(false);
		String port = System.getProperty("http.proxyPort");
		// Proxy port 1 makes every HTTP fetch below get no answer, which keeps the -1 and 0
		// placeholders in play.
		System.setProperty("http.proxyPort", "1");
		AdManager ads = new AdManager(Phone.midlet, 1, 1, 60);
		Ad loading = ads.nextAd();
		// Before any fetch has finished, nextAd returns a placeholder with id 0, and clickAd
		// returns false for it.
		assertEquals(0, loading.id);
		assertFalse(ads.clickAd(loading));
		AdManager shown = new AdManager(Phone.midlet, 4, 4, 60);
		shown.addAd(new Ad(7, "", "Seven"));
		shown.nextAd();
		Thread.sleep(1500);
		// a fetch that gets no answer keeps the impressions for the next one
		new AdFetchThread(4, 4, "ua", "", shown).run();
		System.setProperty("http.proxyPort", port);
		assertEquals(-1, ads.nextAd().id);
		// The fetch got no answer, so the count from the nextAd call above is still pending
		// instead of being cleared.
		assertEquals("7-1", shown.encodeImpressions());
		// parseIntSafe turns an empty string into 0 instead of throwing.
		assertEquals(0, AdFetchThread.parseIntSafe(""));
	}

	@Test
	public void adsRotateAndEachShowIsCounted() throws Exception {
		Phone.startOnFolders(false);
		// The last argument is 1 here, and the 1100 ms sleeps below are long enough for the row to
		// rotate.
		AdManager ads = new AdManager(Phone.midlet, 2, 2, 1);
		Ad ad = ads.nextAd();
		// Polls up to 40 times at 50 ms until the fetched ad replaces placeholder 0.
		for (int i = 0; i < 40 && ad.id == 0; i++) {
			Thread.sleep(50);
			ad = ads.nextAd();
		}
		assertEquals(101, ad.id);
		// A second call within the interval returns the same ad and does not count it again.
		assertSame(ad, ads.nextAd());
		Thread.sleep(1100);
		assertEquals(102, ads.nextAd().id);
		Thread.sleep(1100);
		assertEquals(101, ads.nextAd().id);
		// The counts trace the calls: 101 is counted at the first show and at the third rotation,
		// 102 at the second, and the repeat call adds nothing.
		assertEquals("101-2,102-1", ads.encodeImpressions());
	}

	@Test
	public void pictureAdWhosePictureDoesNotComeIsDismissed() throws Exception {
		Phone.startOnFolders(false);
		AdManager ads = new AdManager(Phone.midlet, 3, 3, 60);
		Ad ad = new Ad(7, "http://ad.adserver.example/ads/missing.png", "Gone");
		ads.addAd(ad);
		assertSame(ad, ads.nextAd());
		assertEquals("7-1", ads.encodeImpressions());
		// wrapText splits lines by width, so the width is set before the first draw.
		ad.width = 100;
		// The first draw of a picture ad starts the loading thread and schedules the expire task.
		ad.draw(Phone.app().listCanvas, Image.createImage(100, 40).getGraphics(), 0, 0, false);
		Thread.sleep(Ad.EXPIRE_DELAY + 500);
		// Once EXPIRE_DELAY has passed without a picture, the ad is dismissed: nextAd returns -1
		// and its pending count is dropped.
		assertEquals(-1, ads.nextAd().id);
		assertEquals("", ads.encodeImpressions());
	}

	@Test
	public void heldKeyRepeatsWhileTheAdRowIsCurrent() throws Exception {
		Phone.startOnFolders(true);
		NewsListCanvas canvas = Phone.app().listCanvas;
		assertEquals(0, canvas.currentItem);
		Thread.sleep(300);
		canvas.keyPressed(-2);
		Thread.sleep(1500);
		canvas.keyReleased(-2);
		// Holding the key for 1.5 s repeats it, moving the selection from row 0 to row 4.
		assertEquals(4, canvas.currentItem);
	}

	/** Waits until the ad row shows a fetched ad, moving the selection as a user would. */
	static Ad shownAd() throws Exception {
		// Tries up to 40 times at 100 ms intervals, then fails the test.
		for (int i = 0; i < 40; i++) {
			Ad ad = Phone.app().listCanvas.ad;
			if (ad != null && ad.id > 0) return ad;
			Phone.key(-2);
			Phone.key(-1);
			Thread.sleep(100);
		}
		throw new AssertionError("no ad shown");
	}

	static String impressions() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("MAD_10599_13712", false);
		// Record 2 holds the encoded impression counts, and a null record is read as "".
		byte[] b = rs.getRecord(2);
		return b == null ? "" : new String(b);
	}
}
