/*
 * Downloads a channel list over HTTP on a background thread, splits the text into Entry objects
 * and tells the ChannelController how it went. loadList stores the query and starts the thread.
 * run waits a second, calls loadFromWeb, and calls it once more if a failure set retry.
 * loadFromWeb streams the body into buffer while reporting byte progress, decodes and parses it in
 * its finally block, and calls onFetchFinished on success. run then picks the next step from the
 * shared flags: exit on low memory, screen 1 on cancel, nothing when finished, and otherwise a
 * warning alert followed by screen 1.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class RssListLoader implements Runnable 
{
	/**
	 * Static, so one connection is shared by all loaders; loadFromWeb closes any that is still
	 * open before it opens its own.
	 */
	private static HttpConnection connection = null;
	private InputStream input = null;
	private ByteArrayOutputStream buffer = null;
	/**
	 * Set by the first failed attempt so that run tries once more; failedTwoTimes stops a later
	 * failure from asking again.
	 */
	private boolean retry = false;
	private boolean failedTwoTimes = false;
    /**
     * Set only after entries were parsed and onFetchFinished ran, which tells run not to show
     * another screen.
     */
    private boolean finished = false;
	
	/**
	 * Cleared and refilled whenever a response body is parsed. Entries that fail to parse are
	 * removed, so each Entry left here has all four fields set.
	 */
	public Vector entries = new Vector();
	private ChannelController listener = null;
	
	/**
	 * Running byte count passed to setDownloadedBytes; loadList resets it to 0.
	 */
	private int bLoaded = 0;
	
	private String url;
    
    /**
     * Checked before connecting and again before onFetchFinished; when set, run shows screen 1
     * without the alert.
     */
    public boolean cancelled = false;
    
    public RssListLoader(final ChannelController listener) 
    {
        this.url = "http://203.0.113.12/rss/get_rss_list.php";
        this.listener = listener;        
    }
    
    private Thread controlThread = null;
    
    /**
     * Only the first call starts the worker, because controlThread is never cleared. Later calls
     * only reset query, bLoaded and cancelled and do not start another load.
     */
    public final void loadList(final String query)
    {
        // Appended unchanged to url in loadFromWeb, so any '?' and escaping must already be part
        // of it.
        this.query = query;
        bLoaded = 0;    
        cancelled = false;
        
        if (controlThread == null)
        {
            controlThread = new Thread(this);
            
            try 
            {
                controlThread.start();           
            }
            catch (Exception e)
            {
                //do nothing :)
            }
        }
    }
    
    /**
     * Makes sure the first load happens at most once per loader.
     */
    private boolean doLoad = true;
    private boolean isLoading = false;
    
    /**
     * The one-second pause comes before any network access. The flags read afterwards were all set
     * by loadFromWeb on this same thread.
     */
    public final synchronized void run() 
    {
        
        
        try 
        {
            Thread.sleep(1000);
        } 
        catch (Exception e) 
        {
            // do nothing :)
        }               
        
        if (doLoad) 
        {
            doLoad = false;
            loadFromWeb();
        }   
                     
        // Second attempt, made only when the first attempt's catch set retry; failedTwoTimes
        // prevents a third.
        if (retry)
        {
            retry = false;
            isLoading = true;
            loadFromWeb();
        }
        
        if (buffer != null) 
        {
          try
          { 
              buffer.close(); 
          } 
          catch (Exception e) 
          {};
          buffer = null;
        } 
            
        // Low memory exits the application before any screen is shown.
        if (LicenseCheck.isMemoryLow()) 
        {
            listener.exitApp(); 
        }
        else if (cancelled)
        {        
            // A cancelled load goes back to screen 1 with no warning.
            listener.showScreen(1);
        }
        else if (finished)
        {
            // onFetchFinished has already shown the next screen.
        }
        else 
        {
            // Reached when nothing was parsed and nothing was cancelled. The alert stays up for
            // about a second before screen 1 replaces it.
            Alert alert = new Alert("Warning", "No connection!", null, AlertType.WARNING);       
            listener.display.setCurrent(alert);
                        
            try 
            {
                Thread.sleep(1000);
            } 
            catch (Exception e) 
            {
                // do nothing :)
            }
                        
            listener.showScreen(1);            
        }    
    } 
    
    private String query = "";
    
    private void loadFromWeb()
    {
        // The catch sets i to 1. The finally block still runs after the catch's return, and this
        // value makes it return at once, so decoding and parsing are skipped.
        int i = 0;
        
        if (connection != null ) 
        {
            try 
            {
                connection.close();
            } 
            catch (Exception e) 
            {
                // do nothing :)
            }
            
            connection = null;
        }
        
        String data = null;
        
        // These early returns come before the try, so no cleanup or parsing runs, and run later
        // sees that nothing finished.
        if (cancelled) 
        {
            return;
        }
        
        // With low memory no request is made.
        if (LicenseCheck.isMemoryLow()) 
        {
            return;
        }
        
        try
        {
            connection = (HttpConnection)Connector.open(url + query);
            input = connection.openInputStream();

            // getLength is -1 when the server sends no length, which takes the else branch that
            // reads until end of stream.
            int fileLength = (int)connection.getLength();
                        
            if (fileLength > 0) 
            {
                // The first read takes at most 256 bytes. A length of 100 gives a 100-byte array;
                // a length of 5000 gives 256.
                byte[] fileContent = new byte[Math.min(fileLength, 256)];

                int read = input.read(fileContent);
                                
                if (read > -1) 
                {
                  
                    buffer = new ByteArrayOutputStream();
                    buffer.write(fileContent, 0, read);
                    // The first chunk counts toward bLoaded, but the listener learns of it only
                    // with the next chunk's call. The loop below reads until end of stream,
                    // whatever length was declared.
                    bLoaded += read;
                    
                    byte[] data2 = new byte[256];
                    int len = 0;
                   
                    while ((len = input.read(data2)) != -1) 
                    {
                        buffer.write(data2, 0, len);
                        // Progress grows by the bytes actually read.
                        bLoaded += len;                    
                        listener.setDownloadedBytes(bLoaded);
                    }
                }
                else
                {
                    // Reached only when the first read hits end of stream. The declared length is
                    // reported as progress and the array is decoded straight into data, bypassing
                    // buffer.
                    listener.setDownloadedBytes(fileLength);                                        
                    try 
                    {
                        data = new String(fileContent, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        data = new String(fileContent);
                    }
                }
                
            }
            else
            {
                // With no declared length, the whole body streams into buffer and progress is
                // reported after every chunk.
                byte[] data2 = new byte[256];
                int len = 0;
                
                buffer = new ByteArrayOutputStream();
                
                while ((len = input.read(data2)) != -1) 
                {
                    buffer.write(data2, 0, len);
                    bLoaded += len;                    
                    listener.setDownloadedBytes(bLoaded);
                }
            }
            
        }
        catch (Exception e)
        {
            // Only the first failure requests a retry, and url is set again before that attempt.
            if (!failedTwoTimes)
            {
                failedTwoTimes = true;
                retry = true;                                    
                url = "http://203.0.113.12/rss/get_rss_list.php";     
            }
            
            i = 1;
            
            // Partial data, the stream and the connection are released here, because the finally
            // block returns at once after a failure.
            if (buffer != null) 
            {
              try
              { 
                  buffer.close(); 
              } 
              catch (Exception exc) 
              {};
              buffer = null;
            } 
            
            if (input != null) 
            {
              try 
              {
                  input.close();
              } 
              catch (Exception exc) 
              {}
              
              input = null;
            }  
                   
            if(connection != null) 
            {
                try 
                {
                    connection.close();
                } 
                catch(Exception exc)
                {}
                
                connection = null;
            }
            
            return;
        }
        finally
        {
            if (i == 1) 
            {
                return;
            }
            
            if (buffer != null) 
            {
                
                buffer.size();
                                                
                // Decodes the collected bytes as UTF-8 and falls back to the platform default
                // encoding if UTF-8 is unsupported.
                byte[] fileContent = buffer.toByteArray();
                try 
                {
                    data = new String(fileContent, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    data = new String(fileContent);
                }
                
              try
              { 
                  buffer.close(); 
              } 
              catch (Exception e) 
              {};
              buffer = null;
            } 
            
            if (input != null) 
            {
              try 
              {
                  input.close();
              } 
              catch (Exception e) 
              {}
              
              input = null;
            }  
                   
            if(connection != null) 
            {
                try 
                {
                    connection.close();
                } 
                catch(Exception e)
                {}
            
                connection = null;
            }
            
            // data stays null when no bytes were collected; entries is then left as it was.
            if(data != null) 
            {
                entries.removeAllElements();
                String rss = null;
                int index;
                
                // entries are separated by "<>", fields by "|"
                while((index = data.indexOf("<>")) > -1)
                {
                    rss = data.substring(0, index);
                    
                    // Low memory stops parsing with the entries built so far and skips
                    // onFetchFinished. lowMemory is now latched, so run exits the app.
                    if (LicenseCheck.isMemoryLow()) 
                    {
                        retry = false;
                        return;                    
                    }
                    
                    Entry entry = new Entry();
                    // The entry is added before its fields are set, so the catch can remove it if
                    // any substring fails.
                    entries.addElement(entry);
                    
                    int j = rss.indexOf("|");
                    // The format is link|category|displayName|title, e.g. "a|bb|cc|d" gives "a", "bb",
                    // "cc", "d". The searches start two characters past each separator, so second
                    // and third must not be empty. An entry with fewer separators is dropped.
                    try
                    {
                        entry.link = rss.substring(0, j);
                        entry.category = rss.substring(j + 1, rss.indexOf("|", j + 2));
                        int k = rss.indexOf("|", j + 2);
                        entry.displayName = rss.substring(k + 1, rss.indexOf("|", k + 2));
                        entry.title = rss.substring(rss.indexOf("|", k + 2) + 1, rss.length());
                    }
                    catch (StringIndexOutOfBoundsException e)
                    {
                        entries.removeElement(entry);
                    }
                    
                    // Drops the parsed text and its "<>". Text after the last "<>" is never
                    // parsed: "a|bb|cc|d<>x" yields one entry and ignores "x".
                    data = data.substring(index + 2, data.length());
                }
            }
            
            // An empty result leaves finished false, so run shows the no-connection alert.
            if (entries.size() > 0) 
            {
                retry = false;
                // A cancel that arrives during the download still blocks onFetchFinished, and run
                // then shows screen 1.
                if (!cancelled) 
                {
                    finished = true;

                    listener.onFetchFinished();
                }
            }
        }        
    }
    
    public static class Entry
    {
        
        public String link = null;
        public String category = null;
        public String displayName = null;
        public String title = null;
        
        public Entry()
        {}
    }
}
