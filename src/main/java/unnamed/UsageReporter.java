/*
 * Keeps a run counter in the record store and reports it to a statistics server over HTTP.
 * startReporting stores the MIDlet and adds one to the count, so it must be called before
 * sendReport. sendReport builds a query from the ids, first-run flag, run count, user id and
 * optional app properties, signs it with checksum and sends it. Only a 200 response resets the
 * count to 0, so runs keep adding up across failed sends. Each call opens the store through a new
 * instance and closes it at the end.
 */
package unnamed;

import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class UsageReporter extends Thread
{
    // ================= Instance Member variables ===========================
    private RecordStore recordStore;
    /**
     * Filled only by loadUserAgent. It goes into the checksum input and is sent as the DEVICE_UA
     * header, not as a query parameter.
     */
    private String userAgent = null;
    private String userId = "";
    /**
     * Static and set only by startReporting; sendReport reads it.
     */
    private static MIDlet midlet;
    private String reportUrl = "http://stats.example:8080/log/reportRun/";

    // =============== Private constructor ========================
    private UsageReporter() 
    {
        try
        {
            // In a new store, record IDs follow the order of adds: 1 is the first-run marker, 2
            // the user id and 3 the run count. The helpers read these fixed IDs.
            recordStore = RecordStore.openRecordStore("GJ_STATS", true);
        }
        catch (Exception e)
        {
            recordStore = null;
        }

        // If the store could not be opened, every later record call fails and is swallowed, so the
        // count reads as 0.
        loadUserId();
    }

    // ================= Public methods =========================================
    // Increments the stored run count
    public static void startReporting(final MIDlet midlet)
    {
        UsageReporter.midlet = midlet;
        UsageReporter reporter = new UsageReporter();

        // On the very first call getRunCount gives 0, and saveRunCount adds record 3 holding "1".
        final int runCount = reporter.getRunCount();
        reporter.saveRunCount(runCount + 1);
        try { reporter.recordStore.closeRecordStore(); } catch (Exception e) {};
    }

    // Sends the run report and resets the run count on success
    public static void sendReport(final int devId, final int softId, final String secret)
    {
        UsageReporter reporter = new UsageReporter();

        final int runTimes = reporter.getRunCount();
    	if (runTimes == 0) {
    	    // nothing to report
    	    try { reporter.recordStore.closeRecordStore(); } catch (Exception e) {};
    	    return;
    	}

        int firstRun = 0;
        if (reporter.isFirstRun())
        {
            firstRun = 1;
            // The first-run flag is deleted before the request is sent, whatever the outcome of
            // the request.
            reporter.clearFirstRun();
        }

        String sParams = "devID=" + devId + "&softID=" + softId + "&firstRun=" + firstRun + "&runTimes=" + runTimes + "&userID=" + reporter.userId;
        // Holds the same values as sParams in the same order, with no names or separators.
        String sHashString = "" + devId + "" + softId + "" + firstRun + "" + runTimes + "" + reporter.userId + "";

        String downloadSource = midlet.getAppProperty("DOWNLOAD_SOURCE");
        if (downloadSource != null) {
            sParams += "&downloadSource=" + downloadSource;
            sHashString += downloadSource;
        }

        String downloadID = midlet.getAppProperty("DOWNLOAD_UID");
        if (downloadID != null) {
            sParams += "&downloadID=" + downloadID;
            sHashString += downloadID;
        }

        reporter.loadUserAgent(midlet);
        sHashString += reporter.userAgent;

        String checksum = checksum(sHashString, secret);
        sParams += "&checksum=" + checksum;

        reporter.reportUrl = reporter.reportUrl + "?" + sParams;

        // Called directly rather than through start, so the request runs on the caller's thread
        // and sendReport blocks until it ends.
        reporter.run();
        try { reporter.recordStore.closeRecordStore(); } catch (Exception e) {};
    }

    // Sends the report request
    public final void run()
    {
        HttpConnection hc = null;

        try
        {
        	// create HTTP connection
        	hc = (HttpConnection)Connector.open(reportUrl);
        	hc.setRequestProperty("DEVICE_UA", userAgent);

        	// check response
        	if (hc.getResponseCode() == HttpConnection.HTTP_OK)
        	{
        	    onResponseOk();
        	}
        }
        catch (Exception e)
        {
            // do nothing :)
        }
        finally
        {
        	try { if (hc != null)  hc.close(); } catch (Exception e) {};
        }
    }

    /**
     * Folds params into four ints by position mod 4, with each char first XORed with secret's char
     * at position mod 32, then joins the ints in decimal. For params "ab" and a secret starting
     * "xy": 97^120 = 25 and 98^121 = 27, so the digest is {25,27,0,0} and the result is "252700".
     * secret needs at least min(32, params length) characters.
     */
    private static String checksum(final String params, final String secret)
    {
        int[] digest = new int[4];

        int length = params.length();
        for (int i = 0; i < length; ++i)
        {
        	digest[i%4] ^= (params.charAt(i) ^ secret.charAt(i%32));
    	}

        String cs = "";
        length = digest.length;
        for (int i = 0; i < length; ++i)
        {
            cs = cs + digest[i];
        }

        return cs;
    }

    // ==================== Actions =========================================
    private void onResponseOk()
    {
        resetRunCount();
    }

    // ==================== Helper functions ===================================
    private void loadUserAgent(final MIDlet midlet)
    {
        // try from JAD
        userAgent = midlet.getAppProperty("DOWNLOADED_WITH_USER_AGENT");
        if (userAgent != null) {
            return;
        }

        // try from JVM
        userAgent = System.getProperty("microedition.platform");
        if (userAgent != null) {
            return;
        }

        // try from JVM
        userAgent = System.getProperty("device.model");
        if (userAgent != null) {
            return;
        }

        // Without this, string concatenation would add the text "null" to the hash input.
        userAgent = "";
    }

    // User id is based on current time
    private void loadUserId()
    {
        try
        {
            byte[] id = recordStore.getRecord(2);
            userId = new String(id, 0, id.length);
        }
        catch (Exception e)
        {
            // A missing record 2 means a new store, so the first-run marker is added before the
            // id, which keeps IDs 1 and 2 in that order.
            markFirstRun();

            try
            {
                userId = generateUserId();
                byte[] save = userId.getBytes();
                recordStore.addRecord(save, 0, save.length);
            }
            catch (Exception ee)
            {
                // do nothing :)
            }
        }
    }

    private static String generateUserId()
    {
        long t = System.currentTimeMillis()/1000L;
        Random r = new Random(System.currentTimeMillis());
        // Seconds since the epoch followed by the absolute value of a random int; 1000000000 and
        // 42 give "100000000042".
        return String.valueOf(t) + String.valueOf(Math.abs(r.nextInt()));
    }

    private void markFirstRun()
    {
        try
        {
            byte[] save = "1".getBytes();
            recordStore.addRecord(save, 0, save.length);
        }
        catch (Exception e)
        {
            // do nothing :)
        }
    }

    private boolean isFirstRun()
    {
        boolean result = false;

        try
        {
            byte[] record = recordStore.getRecord(1);
            // Any non-empty record 1 counts. Once clearFirstRun deletes it, getRecord throws and
            // this returns false, because deleted IDs are not reused.
            if (record.length > 0) {
                result = true;
            }
        }
        catch (Exception e)
        {
            // do nothing :)
        }

        return result;
    }

    private void clearFirstRun()
    {
        try
        {
            recordStore.deleteRecord(1);
        }
        catch (Exception e)
        {
            // do nothing :)
        }
    }

    private void saveRunCount(final int count)
    {
        byte[] save = String.valueOf(count).getBytes();
        try
        {
            recordStore.setRecord(3, save, 0, save.length);
        }
        catch (Exception e)
        {
        	try
        	{
        	    // setRecord fails while record 3 does not exist yet, and this add creates it; it
        	    // gets ID 3 only when IDs 1 and 2 are already taken.
        	    recordStore.addRecord(save, 0, save.length);
        	}
        	catch (Exception ee)
        	{
                // do nothing :)
            }
        }
    }

    private int getRunCount()
    {
        int count = 0;
        try
        {
            byte[] data = recordStore.getRecord(3);
            try
            {
                // A missing or unparseable count reads as 0, which sendReport treats as nothing to
                // report.
                count = Integer.parseInt(new String(data, 0, data.length));
            }
            catch (Exception exc)
            {
                // do nothing :)
            }
        }
        catch (Exception e)
        {
            // do nothing :)
        }

        return count;
    }

    private void resetRunCount()
    {
        saveRunCount(0);
    }
}
