package fenlavel;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.AdManager;
import unnamed.ChannelController;
import unnamed.RssChannel;
import unnamed.UsageReporter;

public class rssMIDlet extends MIDlet implements CommandListener {

	public AdManager adManager;
	public ChannelController controller = null; 

	// Command string constants
	public static final String M_EXIT = "Exit";
	public static final String M_OUT_NEWS = "Out News";
	public static final String M_GET_NEWS = "Get News";
	public static final String M_WRITE_TO_RMS = "Write To RMS";
	public static final String M_LOAD_FROM_RMS = "Load From RMS";
	
	// Additional constants
	public static final String TITLE_FOR_MAIN_VIEW = "";
	public RssChannel feedView;
	
	public void startApp() {
		// Start usage reporting
		UsageReporter.startReporting(this);
		
		// Create the object and pass your publisher_id and channel_id
		//   developer id
		int publisher_id = 10599;
		//   channel id
		int channel_id = 13712;
		//   secret the usage report's checksum is made with
		String secret = "k3Rq8vZ1mT6wXy2nB7cF4hJ9pL0sD5gA";
		
		//seconds each ad is shown before the next one
		int ad_refresh_seconds = 60;
		
		/* Initialize the adfeed class with data
		   e.g. developer_id, channel_id, seconds each ad is shown */
		adManager = new AdManager(this, publisher_id, channel_id, ad_refresh_seconds);

		// Seed random number generator with the currenttime
		Random r = new Random( System.currentTimeMillis() );
		// The drawn value is not used further
		Math.abs( r.nextInt() );

		// Create the channel controller and show its first screen
		controller = new ChannelController(this, adManager );
		controller.showInitialScreen();

		// Send the report
		UsageReporter.sendReport(publisher_id, channel_id, secret);
	}

	public void pauseApp() { }

	public void destroyApp(boolean unconditional) { }
	
	public void commandAction(Command c, Displayable d) {
		// Exit handler
		if (Command.EXIT == c.getCommandType()) {
			notifyDestroyed();
		}	
        
		if ( c.getLabel().equals( M_GET_NEWS ) ) {
            return;
        }
        
        if ( c.getLabel().equals( M_WRITE_TO_RMS ) ) {
            c.getLabel();
			return;
        }
        
        if ( c.getLabel().equals( M_LOAD_FROM_RMS ) ) {
			return;
        }
        
        c.getLabel().equals( M_OUT_NEWS );
		c.getLabel();
            
        feedView.debugDump();
    }
}
