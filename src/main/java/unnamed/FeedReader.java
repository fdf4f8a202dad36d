/*
 * Downloads RSS feeds on a background thread and parses them into the store's channels. The
 * constructor starts that thread. run walks the store's results and, for each selection still
 * marked selected, empties the channel and builds a request URL with urlEncode. It then calls
 * fetchFeed, which opens the HTTP connection and hands the stream to parseStream. parseStream
 * drives an XmlParser and uses readTagText to copy channel header fields, then item fields, into
 * currentChannel; parseMode, tagIndex and outsideImage carry parse state between those calls.
 * After each fetch, run restores seen flags, and at the end it restores the controller's
 * selection.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class FeedReader implements Runnable
{
    /**
     * Position in this array is the field number passed to Entry.setField, so reordering it
     * changes which entry field each element fills.
     */
    public String[] itemTags;
    /**
     * Position is the field number passed to RssChannel.setField; readTagText searches from
     * position 1, so "channel" itself is never stored as a field.
     */
    public String[] channelTags;
    public boolean aborted;
    /**
     * Index in channelTags of the field readTagText last returned, -1 when none, and -111 once the
     * end of the feed or an abort was met.
     */
    private int tagIndex;
    /**
     * False between the start and end of an image element, so the title and link inside an image
     * do not overwrite the channel's own fields.
     */
    private boolean outsideImage;
    private int parseMode; //1-channel header, 2-items
    private String url;
    private ChannelController parent;
    private RssStore channelList;
    /**
     * Running sum of the available() counts passed to reportProgress, not an exact count of bytes
     * consumed.
     */
    private int bytesRead;
    /**
     * Threshold bytesRead must pass before the controller is told again.
     */
    private int nextReport;
    public Thread worker;
    /**
     * Static, so every reader shares one open connection. fetchFeed closes it once the feed is read,
     * and any previous one before opening another.
     */
    private static HttpConnection connection;
    private InputStream stream;

    /**
     * Copies the store and the controller's current folder and channel, so run can restore that
     * selection when it finishes, and starts the worker last, once every field is set.
     */
    public FeedReader(ChannelController parent)
    {
        itemTags = new String[] {"item","title","link","description","author","category","comments","enclosure","guid","pubDate","source"};
        channelTags = new String[] {"channel", "title","link","description","language","copyright","managingeditor","webmaster","pubDate","lastbuilddate","category","generator","docs","cloud","ttl","image","rating","textinput","skiphours","skipdays"};
        aborted = false;
        tagIndex = -1;
        outsideImage = true;
        parseMode = 1;
        url = null;
        this.parent = null;
        channelList = null;
        bytesRead = 0;
        nextReport = 0;
        worker = new Thread(this);
        stream = null;
        failed = false;
        this.parent = parent;
        channelList = this.parent.store;
        savedFolder = this.parent.selectedFolder;
        savedChannel = this.parent.selectedChannel;
        memoryBefore = runtime.freeMemory();
        currentChannel = null;
        parseMode = 1;
        outsideImage = true;
        aborted = false;
        tagIndex = -1;
        url = "";
        bytesRead = 0;
        nextReport = 0;
        worker.start();
    }

    private void abort()
    {
        aborted = true;
    }

    /**
     * Channels whose category starts with "en" are read with the platform's default charset; all
     * others use UTF-8, falling back to the default if UTF-8 is unsupported.
     */
    private synchronized void parseStream(InputStream stream) throws IOException
    {
        InputStreamReader isr;

        if (currentChannel.category.startsWith("en"))
            isr = new InputStreamReader(stream);
        else {
            try {
                isr = new InputStreamReader(stream, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                isr = new InputStreamReader(stream);
            }
        }

        XmlParser parser = new XmlParser(isr, 1);
        ParseEvent previous = null;
        boolean needGoon = true;
        parser.skipIgnorable();
        ParseEvent pe = parser.expect(ParseEvent.START_ELEMENT, null, "rss");
        while (needGoon) {
            reportProgress(stream.available());
            pe = parser.next();
            if (pe.type == ParseEvent.START_ELEMENT) {
                int i;
                String name = pe.getName();
                // In header mode each start element gets up to channelTags.length readTagText
                // calls; each call reads forward to the next header field. For example,
                // <title>News</title> returns "News" with tagIndex 1, giving setField("News", 1).
                if (parseMode == 1) {
                    for (i = 0; i < channelTags.length; i++) {
                        reportProgress(stream.available());
                        String tag = readTagText(pe, parser, true, "channel");

                        // -111: end of document reached or parsing aborted
                        if (tagIndex == -111) {
                            abort();
                            if (stream != null) {
                                stream.close();
                                stream = null;
                            }
                            needGoon = false;
                            break;
                        }

                        // Once readTagText meets an item element, it switches parseMode to 2, and
                        // later header text is no longer stored.
                        if ((parseMode != 2) && (tag != null))
                            currentChannel.setField(tag, tagIndex);
                    }
                } else {
                    reportProgress(stream.available());
                    if (parseMode != 2) {
                        while ((pe.type != ParseEvent.END_ELEMENT) ||
                                (!pe.getName().equals(name))) {
                            pe = parser.next();
                        }
                    } else if ((pe.type == ParseEvent.START_ELEMENT) &&
                            (pe.getName().equals("item"))) {
                        // Reads the fields of this item up to its end tag, then the outer loop
                        // stops.
                        readTagText(pe, parser, false, "item");
                        needGoon = false;
                    }
                }
            }
            // Stops at the closing rss tag, when next hands back the same event object as the last
            // pass, or after an abort.
            if (((pe.type == ParseEvent.END_ELEMENT) && (pe.getName().equals("rss"))) || (pe == null) || (pe == previous) || (aborted == true)) {
                       break;
            }

            previous = pe;
        }

        // memoryAfter, paired with memoryBefore from run, brackets the free memory across one
        // parse before a collection is requested.
        memoryAfter = runtime.freeMemory();
        System.gc();
    }

    /**
     * Reads events until the end tag named by endTag. In channel mode it returns the text after
     * the first start element matching a channelTags entry and sets tagIndex. An item element
     * switches it to item mode for the rest of the call, creating a first entry only if the
     * channel has none. In item mode, each item start creates an Entry, and text after a matching
     * itemTags element fills that entry. Otherwise it returns null.
     */
    private String readTagText(ParseEvent pe, XmlParser parser, boolean isChannel, String endTag)
    {
        tagIndex = -1;

        RssChannel.Entry item = null;

        while (true)
        {
            if ((pe.type == ParseEvent.END_ELEMENT) && (pe.getName().equals(endTag))) {
                break;
            }

            reportProgress(parser.available);

            // The closing rss tag, the document end or an abort all end the feed; tagIndex -111
            // tells parseStream to close the stream and stop.
            if (((pe.type == ParseEvent.END_ELEMENT) && (pe.getName().equals("rss"))) || (pe.type == ParseEvent.END_DOCUMENT) || (aborted == true))
                {
                    tagIndex = -111;
                    break;
                }  
             
            try
            {
                pe = parser.next();
 
                if (isChannel == false)  { 
                   // Example: inside an item, <link>u</link> matches at j=2; the parser advances
                   // to the text event and setField("u", 2) is called.
                   for (int j = 0; j < itemTags.length; j++) {
                       if ((pe.type == ParseEvent.START_ELEMENT) && (pe.getName().equals("item"))) {
                            item = currentChannel.newItem();
                        }
                       
                        if ((pe.type == ParseEvent.START_ELEMENT) && (pe.getName().equals(itemTags[j]))) {
                            pe = parser.next();
                            String str = pe.text;

                            if ((str != null) && (item != null)) {
                                item.setField(str, j);
                            }
                        }
                    } //for
                } else {
                    for (int j = 1; j < channelTags.length; j++) {

                        if (pe.getName().equals("item")) {
                            parseMode = 2;
                            isChannel = false;
                            if (currentChannel.items.size() == 0) {
                                item = currentChannel.newItem();
                            }
                            break;
                        }
                        // Image tracking runs on every pass, so outsideImage stays correct even
                        // for events that match no field.
                        if ((pe.type == ParseEvent.START_ELEMENT) && (pe.getName().equals("image")))
                            outsideImage = false;
                        if ((pe.type == ParseEvent.END_ELEMENT) && (pe.getName().equals("image"))) {
                            outsideImage = true;
                        }

                        if ((outsideImage == true) && (pe.type == ParseEvent.START_ELEMENT) && (pe.getName().equals(channelTags[j]))) {
                            pe = parser.next();
                            tagIndex = j;
                            return pe.text;
                        }

                        // Inside an image, each pass of this loop consumes one more event, so
                        // image contents are skipped without being matched.
                        if (!outsideImage) {
                            pe = parser.next();
                        }
                    } // for
                }
            }//try
            catch (Exception ex) {
                        // A read or parse error ends this feed as an abort does; fields read so
                        // far are kept.
                        if (ex instanceof IOException)
                            abort();
                        if (aborted)
                            return null;
                        
                    } finally {
                        // Whenever aborted is set, this returns null, even when the try block was
                        // returning field text.
                        if (aborted)
                            return null;
                    }
        } //while 

        return null;
    }

   /**
    * If aborted is already set, the call only clears it. Otherwise it opens url and parses the
    * stream. An IOException sets both aborted and failed, and any other exception sets only
    * failed; run stops its loop on failed. The finally block closes and nulls the stream and the
    * shared connection, so no connection stays open between fetches.
    */
   private synchronized void fetchFeed()
    {
        if (aborted)
        {
            aborted = false;
        }
        else
        {
                try {
                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                    connection = (HttpConnection) Connector.open(url);

                    stream = connection.openInputStream();
                    parseStream(stream);
                } catch (IOException ioe) {
                    "error: tcpIP => run: ".concat(ioe.toString());
                    aborted = true;
                    failed = true;
                } catch(Exception ex1) {
                    "ERROR 1:".concat(ex1.toString());
                    failed = true;
                } finally {
                    // Clean up
                    try {
                        if (stream != null) {
                            stream.close();
                            stream = null;
                        }
                        if (connection != null) {
                            connection.close();
                            connection = null;
                        }
                    } catch (Exception eg) {
                    }
                }
                           
                           
            try
            {
                if (stream != null)
                {
                    stream.close();
                    stream = null;
                }
            }
            catch (Exception ex) {
                ex.toString();
            }
        }
    }

    /**
     * writeUTF produces modified UTF-8 after a two-byte length. ASCII letters, digits and the
     * characters . - * _ are copied as they are, a space becomes '+', and other ASCII bytes become
     * %xx. A lead byte below 224 brings one continuation byte and one below 240 brings two.
     * Example: "a b/" gives "a+b%2f". Any exception, such as writeUTF rejecting input that encodes
     * to more than 65535 bytes, gives an empty result.
     */
    private String urlEncode(String str)
    {
        try
        {
            StringBuffer temp = new StringBuffer();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeUTF(str);
            ByteArrayInputStream in = new ByteArrayInputStream(b.toByteArray());

            // skip the two length bytes written by writeUTF
            in.read();
            in.read();
            for (int ch = in.read(); ch >= 0; ch = in.read())
            {
                if (((ch >= 97) && (ch <= 122)) || ((ch >= 65) && (ch <= 90)) || ((ch >= 48) && (ch <= 57)) || ((ch == 46) || (ch == 45) || (ch == 42) || (ch == 95)))
                {
                    temp.append((char)ch); 
                } else if (ch == 32) {
                    temp.append('+');
                } else if (ch < 128) {
                    appendPercentEncoded(ch, temp);
                } else if (ch < 224) {
                    appendPercentEncoded(ch, temp);
                    appendPercentEncoded(in.read(), temp);
                } else if (ch < 240) {
                    appendPercentEncoded(ch, temp);
                    appendPercentEncoded(in.read(), temp);
                    appendPercentEncoded(in.read(), temp);
                }
            }
            return temp.toString();
        } catch (Exception exc) {
        }
        return ""; 
        
    }

    /**
     * Integer.toHexString gives lowercase digits with no leading zero, so values below 16 are
     * padded: 10 becomes "%0a".
     */
    private static void appendPercentEncoded(int value, StringBuffer sb)
    {
        sb.append('%');
        if (value < 16)
            sb.append('0');
        sb.append(Integer.toHexString(value)); 
    }

    /**
     * Tells the controller only when bytesRead passes nextReport, which then moves 128 beyond the
     * total. Example: a call with 300 reports 300 and sets the threshold to 428; a following call
     * with 100 reaches 400 and reports nothing. Does nothing when parent is null.
     */
    private void reportProgress(int available)
    {
       if (parent != null) {
           bytesRead += available;
           if (bytesRead > nextReport) {
               nextReport = (bytesRead + 128);
               parent.setDownloadedBytes(bytesRead);
           }
       }
    }
    private int savedFolder;  //from channel controller
    private int savedChannel;  // from channel controller
    /**
     * Set by fetchFeed on an error; run then stops before any further channel.
     */
    public boolean failed;
    public Runtime runtime = Runtime.getRuntime();
    public long memoryBefore, memoryAfter;
    public RssChannel currentChannel;

    /**
     * Waits one second before starting. Every channel whose selection is set is cleared and
     * refetched in list order, unless a failure or low memory ends the loop early.
     */
    public final synchronized void run()
    {

        try {
            Thread.sleep(1000L);
        } catch (Exception ex) {
        }

        for (int i = 0; i < channelList.results.size(); i++)
        {
            Selection fi = (Selection)channelList.results.elementAt(i);
            // Stops the whole run as soon as a fetch has failed or memory is low.
            if (failed || LicenseCheck.isMemoryLow())
                break;
            if (fi.selected)
            {
                fi.selected = false;
                channelList.selectedItem = fi.channel;
                // Links of entries already marked seen are saved before the items are cleared, so
                // the refetched entries with the same links can be marked seen again.
                for (int j = 0; j < channelList.selectedItem.items.size(); j++) 
                    {
                    RssChannel.Entry entry = 
                            (RssChannel.Entry)channelList.selectedItem.items.elementAt(j);
                    if (entry.seen == 1)
                        channelList.cachedItems.addElement(entry.link);
                    }
                channelList.selectedItem.items.removeAllElements();
                channelList.selectedUrl = channelList.selectedItem.link;
                channelList.selectedTitle = channelList.selectedItem.title;
                channelList.selectedFolderName = channelList.selectedItem.displayName;
                parent.currentTitle = channelList.selectedTitle;
                // The folder index shown to the controller is one-based.
                parent.selectedFolder = (i + 1);
                parent.refreshScreen();

                new StringBuffer().append("next channal: ").append(channelList.selectedUrl).toString();
                
                memoryBefore = runtime.freeMemory();
                currentChannel = channelList.selectedItem;
                parseMode = 1;
                outsideImage = true;
                aborted = false;
                tagIndex = -1;
                // The channel's link is URL-encoded and passed as the query parameter of a fixed
                // server script.
                url = "http://203.0.113.12/rss/get_rss_bylink.php?url=".concat(urlEncode(channelList.selectedUrl));
                bytesRead = 0;
                parent.downloadedBytes = 0;
                nextReport = 0;
                fetchFeed();
                channelList.selectedItem.link = channelList.selectedUrl;
                channelList.selectedItem.displayName = channelList.selectedFolderName;
                if (!channelList.selectedTitle.toLowerCase().startsWith("http://")) {
                    channelList.selectedItem.title = channelList.selectedTitle;
                }
                // For each cached link, every entry is checked; entries with a missing or blank
                // link are nulled and later removed. When no links were cached, this loop does not
                // run, so such entries stay.
                for (int j = 0; j < channelList.cachedItems.size(); j++)
                    for (int k = 0; k < channelList.selectedItem.items.size(); k++)
                    {
                        RssChannel.Entry entry =
                                (RssChannel.Entry)channelList.selectedItem.items.elementAt(k);
                        if (entry == null)
                            continue;
                        if ((entry.link == null) || (entry.link.trim().length() <= 0)) {
                            channelList.selectedItem.items.setElementAt(null, k);
                            continue;
                        }
                        if (entry.link.equals((String) channelList.cachedItems.elementAt(j))) {
                            entry.seen = 1;
                        }
                    }
                // Removal runs backwards, so deleting an element does not shift entries that are
                // still to be checked.
                for (int j = channelList.selectedItem.items.size() - 1; j >= 0; j--) {
                    if (channelList.selectedItem.items.elementAt(j) == null)
                        channelList.selectedItem.items.removeElementAt(j);
                }
                channelList.cachedItems.removeAllElements();
            }
        }

        // After the loop, the store's selection is cleared and regroup is called, and the folder
        // and channel saved by the constructor are put back.
        channelList.selectedItem = null;
        channelList.selectedUrl = null;
        channelList.selectedTitle = null;
        channelList.regroup();
        parent.selectedFolder = savedFolder;
        parent.selectedChannel = savedChannel;
       
        // Ends the app when memory is low, and otherwise reports failure.
        if (LicenseCheck.isMemoryLow()) {
            parent.exitApp();
        } else {
            parent.onFetchFailed();
        }
    }

    /**
     * A channel picked for an update; selected until run has fetched it.
     */
    public static final class Selection
    {
        public RssChannel channel;
        public boolean selected;
    }
}
