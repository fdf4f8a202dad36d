/*
 * Rotates ads fetched in the background and keeps per-ad impression counts in a record store named
 * from the publisher and app ids. The constructor opens that store and reloads saved counts; the
 * first nextAd call starts one AdFetchThread, which passes ads back through addAd and server info
 * through storeInfo. nextAd then shows a placeholder, the first ad, or the next ad once
 * refreshSeconds have passed, and each ad it shows adds one to that ad's count. clickAd sends the
 * pending counts with the click URL and clears them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class AdManager {

    private MIDlet midlet;
    private int publisherId;
    private int appId;

    /**
     * Zero turns rotation off, so the first ad shown stays.
     */
    private long refreshSeconds;

    private Vector ads = new Vector();

    /**
     * Index into ads of the ad on show; it wraps modulo the list size.
     */
    private int currentIndex = 0;

    /**
     * Only startLoad sets this and nothing in this class clears it, so nextAd starts at most one
     * fetch per manager.
     */
    private boolean loading;

    private long lastLoadTime;

    private Ad currentAd;

    /**
     * Id -1 marks the fallback ad, whose click opens a fixed page; id 0 marks the loading ad,
     * whose click clickAd ignores.
     */
    private Ad freeAd = new Ad(-1, "", "Free software");
    private Ad loadingAd = new Ad(0, "", "Please wait.. Loading..");

    public String baseUrl = "";

    /**
     * While true, saveImpressions writes nothing; clickAd resets it to false when the platform
     * request throws.
     */
    private boolean clicked = false;

    /**
     * Record 1 holds the text given to storeInfo and record 2 the encoded impression counts.
     */
    private RecordStore store;
    private Vector impressions = new Vector();

    /**
     * Keeps the first reason given, because setReferer only writes it while it is empty.
     */
    private String referer = "";

    public AdManager(MIDlet midlet, int publisherId, int appId, int refreshSeconds) {
        this.midlet = midlet;
        this.publisherId = publisherId;
        this.appId = appId;
        this.refreshSeconds = refreshSeconds;
        try {
            // If opening fails, store stays null and every later store call throws inside its own
            // try, so reads give empty results and writes are dropped.
            this.store = RecordStore.openRecordStore("MAD_" + publisherId + "_" + appId, true);
        } catch (Exception e) {
        }
        loadImpressions();
    }

    /**
     * Time the current ad was first shown; 0 means no ad has been shown yet.
     */
    private long shownAt;

    public final Ad nextAd() {
        if (!loading) startLoad();
        if (ads.size() == 0) {
            // The loading ad shows only while no reason is set and the fetch started under 30 s
            // ago: with the fetch at 0 s, a call at 29 s shows it, but one at 31 s records "No ads
            // found" and shows the fallback ad from then on.
            if (referer.equals("") && System.currentTimeMillis() - lastLoadTime < 30000) {
                currentAd = loadingAd;
            } else {
                setReferer("No ads found");
                currentAd = freeAd;
            }
        } else {
            if (shownAt == 0) {
                shownAt = System.currentTimeMillis();
                currentAd = (Ad) ads.elementAt(currentIndex);
                recordImpression(currentAd.id);
            } else if (refreshSeconds != 0 && shownAt +( refreshSeconds * 1000) < System.currentTimeMillis()) {
                // An ad of type 2 is deactivated before it is replaced.
                if (currentAd.getType() == 2) currentAd.deactivate();
                // The index is raised, then wrapped: with 3 ads, index 2 becomes 0.
                currentIndex = ++currentIndex % ads.size();
                shownAt = System.currentTimeMillis();
                currentAd = (Ad) ads.elementAt(currentIndex);
                recordImpression(currentAd.id);
            }
            // Ads of type 2 are given a reference back to this manager.
            if (currentAd.getType() == 2) currentAd.manager = this;
        }
        return currentAd;
    }

    public final boolean clickAd(Ad ad) {
        // The loading ad cannot be clicked and returns false.
        if (ad.id == 0) return false;
        String url = null;
        if (ad.id < 0) url = "http://wap.getjar.com";
        else {
            clicked = true;
            // clicked is set before the counts are encoded, so no save can interfere with the
            // request that carries them.
            url = baseUrl + "&version=" + VERSION + "&clickID=" + ad.id;
            String imps = encodeImpressions();
            // Pending counts travel with the click, for example "&imps=5-3,7-1".
            if (!imps.equals("")) url += "&imps=" + imps;
        }
        try {
            // platformRequest returning true means the MIDlet must exit before the request is
            // handled, so it is destroyed here.
            if (midlet.platformRequest(url)) midlet.notifyDestroyed();
            // Counts are cleared only for real ads and only when the request did not throw.
            if (ad.id > 0) clearImpressions();
        } catch (Exception e) {
            // On failure the method returns false and saving is allowed again.
            clicked = false;
        }
        return clicked;
    }

    private void startLoad() {
        lastLoadTime = System.currentTimeMillis();
        loading = true;
        // The fetch thread gets the platform string and the text stored in record 1.
        new AdFetchThread(publisherId, appId, detectPlatform(), readStoredInfo(), this).start();
    }

    private static final String VERSION = "1.2";


    private String platform;

    /**
     * Checks the app property first, then two system properties, and caches the first value that
     * is not null. "Unknown" is not cached, so a device with none of them repeats the lookups on
     * every call.
     */
    public final String detectPlatform() {
        if (platform != null) return platform;
        platform = midlet.getAppProperty("DOWNLOADED_WITH_USER_AGENT");
        if (platform != null) return platform;
        platform = System.getProperty("microedition.platform");
        if (platform != null) return platform;
        platform = System.getProperty("device.model");
        if (platform != null) return platform;
        return "Unknown";
    }

    /**
     * Returns "" when record 1 is missing or the store is unusable.
     */
    private String readStoredInfo() {
        String info = "";
        try {
            byte[] b = store.getRecord(1);
            info = new String(b, 0, b.length);
        } catch (Exception e) {
        }
        return info;
    }

    /**
     * Counts are kept per ad id in a list that is searched in order, and the whole list is saved
     * after each change.
     */
    private void recordImpression(int impid) {
        boolean newItem = true;
        for (int i = 0; i < impressions.size(); i++) {
            if (((ImpressionCount) impressions.elementAt(i)).adId == impid) {
                ((ImpressionCount) impressions.elementAt(i)).count++;
                newItem = false;
                break;
            }
        }
        if (newItem) {
            impressions.addElement(new ImpressionCount(impid, 1));
        }
        saveImpressions();
    }

    /**
     * Only the count in memory drops; the record store changes at the next save. An id with no
     * entry changes nothing, and a count that falls to 0 is left out by encodeImpressions.
     */
    private void undoImpression(int impid) {
        for (int i = 0; i < impressions.size(); i++) {
            if (((ImpressionCount) impressions.elementAt(i)).adId == impid) {
                ((ImpressionCount) impressions.elementAt(i)).count--;
                break;
            }
        }
    }

    /**
     * Writes nothing after a click. When record 2 does not exist yet, the counts are added as a
     * new record, and that record becomes record 2 only if it is the second record in the store.
     */
    private void saveImpressions() {
        if (clicked) return;
        String impstr = encodeImpressions();
        try {
            store.setRecord(2, impstr.getBytes(), 0, impstr.length());
        } catch (Exception e) {
            try {
                store.addRecord(impstr.getBytes(), 0, impstr.length());
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Lists every positive count as id-count pairs joined by commas: counts {5:3, 7:0, 9:1} give
     * "5-3,9-1", and no positive counts give "".
     */
    public final String encodeImpressions() {
        String retval = "";
        for (int i = 0; i < impressions.size(); i++) {
            ImpressionCount ic = (ImpressionCount) impressions.elementAt(i);
            if (ic.count > 0) retval += (!retval.equals("") ? "," : "") + ic.adId + "-" + ic.count;
        }
        return retval;
    }

    /**
     * Reads record 2 back into the list; a missing or empty record leaves the list empty.
     */
    private void loadImpressions() {
        byte[] b;
        try {
            b = store.getRecord(2);
            if (b.length == 0) return;
        } catch (Exception e) {
            return;
        }
        // Each comma-separated part is split at "-" into id and count, both parsed by
        // AdFetchThread.parseIntSafe.
        String[] imps = AdFetchThread.split(new String(b, 0, b.length), ",", 0);
        for (int i = 0; i < imps.length; i++) {
            String[] im = AdFetchThread.split(imps[i], "-", 2);
            impressions.addElement(new ImpressionCount(AdFetchThread.parseIntSafe(im[0]), AdFetchThread.parseIntSafe(im[1])));
        }
    }

    /**
     * Record 2 is overwritten with empty bytes, which loadImpressions treats as having no counts.
     */
    public final void clearImpressions() {
        try {
            String empty = "";
            store.setRecord(2, empty.getBytes(), 0, empty.length());
        } catch (Exception e2) {
        }
        impressions.removeAllElements();
    }

    /**
     * Called by the fetch thread; Vector methods are synchronized, so nextAd can read the list at
     * the same time.
     */
    public final void addAd(Ad a) {
        ads.addElement(a);
    }

    /**
     * When no info is stored yet it is added as a new record, which readStoredInfo reads back as
     * record 1 only if it is the store's first record.
     */
    public final void storeInfo(String newInfo) {
        String oldInfo = readStoredInfo();
        try {
            byte[] b = newInfo.getBytes();
            if (oldInfo.equals("")) {
                store.addRecord(b, 0, b.length);
            } else {
                store.setRecord(1, b, 0, b.length);
            }
        } catch (Exception e2) {
        }
    }

    /**
     * Only the first message is kept; later calls change nothing.
     */
    public final void setReferer(String msg) {
        if (referer.equals("")) referer = msg;
    }

    /**
     * Takes back the impression counted for the ad on show, shows the fallback ad and repaints.
     * nextAd must have run first, or currentAd is null.
     */
    public final void dismissAd(Canvas c) {
        undoImpression(currentAd.id);
        currentAd = freeAd;
        c.repaint();
    }

}
