package unnamed;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches the ad feed from the ad server on a separate thread
 */
public final class AdFetchThread extends Thread {

	private AdManager feed;
	
	private int publisherId;
	private int channelId;
	private String userId;
	private String userAgent;
	
	public AdFetchThread(int publisherId, int channelId, String userAgent, String userId, AdManager feed) {
		this.publisherId = publisherId;
		this.channelId = channelId;
		this.userAgent = userAgent;
		this.userId = userId;
		this.feed = feed;
	}
	
	public final void run() {
		HttpConnection connection = null;
		DataInputStream input = null;
		OutputStream output = null;
		String data = null;
		
		String content = "";
		
		try {
			connection = (HttpConnection) Connector.open("http://ad.adserver.example/export/");
			data = "version=1.2&" +
	        	   "publisherID=" + this.publisherId + "&" +
	        	   "channelID=" + this.channelId + "&" +
	        	   "userAgent=" + this.userAgent + "&" +
	        	   "userID=" + this.userId + "&" +
	        	   "impressions=" + this.feed.encodeImpressions();

			//POST stuff
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length", Integer.toString(data.length()));
			
		    // Getting the output stream may flush the headers
			output = connection.openOutputStream();
		    output.write(data.getBytes());
			
		    // Getting response from the server
			input = new DataInputStream(connection.openInputStream());
			int b;
			
			while( (b = input.read()) != -1) {
				content = content + ((char) b);
			}
			// Reset the impressions counter once the server has answered, so a failed request
			// keeps them for the next one
			this.feed.clearImpressions();
		} catch (Exception e) {
			feed.setReferer("Connection error");
		} finally {
			try { if (connection != null) { connection.close(); }} catch (Exception e) { }
			try { if (null != input) { input.close(); }} catch (Exception e) { }
			try { if (null != output) { output.close(); }} catch (Exception e) { }
		}
		
		parseResponse(content);
	}

	/**
	 * Process the response and populate ad channel data from the AdServer
	 * 
	 * @param info info response is to process
	 */
	private void parseResponse(String info) {
		String[] splitted;
		String tmp[] = AdFetchThread.split(info, "\n", 0);

		//check for errors
		for(int i = 0 ; i < tmp.length; i ++) {
			if( tmp[i].equals("no publisher")) {
				feed.setReferer( "Developer id " + this.publisherId + " is not registered" );
				return;
			} else { //no errors
				splitted = AdFetchThread.split(tmp[i], "=", 2);

				if(splitted[0].equals("userID")) {
					feed.storeInfo(splitted[1]);
				} else if( splitted[0].equals("link") ) {
					feed.baseUrl = splitted[1];
				} else if(splitted[0].equals("") && splitted.length > 1) {
					String info2[] = AdFetchThread.split(splitted[1], "__", 4);
					try {
						// The fourth field is parsed but not used
						parseIntSafe(info2[3]);
						feed.addAd( new Ad(
							   parseIntSafe(info2[0]), 
							   info2[1], info2[2]
						));
					} catch(Exception e) { }
				}
			}
		}
	}

	/**
	 * Splits a source String into several strings based on a delimiter
	 * 
	 * @param source   String to be split
	 * @param line     String delimiter
	 * @param max      Max number of results, 0 for no limit
	 * @return String[] Strings that were split
	 */
	public static String[] split(String source, String line, int max) {
		// max == 0 means no limit
		if( max == 0 ) {
			max = Integer.MAX_VALUE - 1;
		}
		Vector ret  = new Vector();
		int    pos1 = source.indexOf(line);
		int index = 0;

		while(pos1 >= 0 && index < max-1) {
			index ++;
			ret.addElement(source.substring(0, pos1));
			source = source.substring(pos1 + line.length());
			pos1   = source.indexOf(line);
		}
		// Last line
		ret.addElement(source);

		String result[] = new String[ret.size()];
		if( ret.size() > 0 ) {
			for(index = 0; index < ret.size(); index ++) {
				result[index] = (String) ret.elementAt(index);
			}
		}

		return result;
	}
	
	public static int parseIntSafe(String i) {
		int ret = 0;
		try {
			ret = Integer.parseInt(i);	
		} catch (NumberFormatException e) { }
		return ret;
	}
}
