/*
 * Holds one feed channel's header fields and its list of Entry items, and turns them to and from a
 * compact binary form. setField maps numeric field codes to fields, unescaping some text and
 * parsing date strings. writeTo and readFrom begin each section with an int mask in which bit
 * 2^(n-1) selects field code n, written in code order. Items follow as their own mask, a count and
 * the selected fields of each item. computeSize estimates the byte count of writeTo's output for
 * the same masks.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

public final class RssChannel {

	/**
	 * The argument is ignored.
	 */
	public RssChannel(RssStore ml){

	}

	/**
	 * Header text fields are null until set; writeTo writes "" in place of null.
	 */
	public String title=null;
	public String link=null;
	public String description=null;
	public String category=null;
	public String language=null;
	public String generator=null;
	public String managingEditor=null;
	/**
	 * Milliseconds, from parseDate or read back as a stored long.
	 */
	public long buildDate=0;
	public long pubDate=0;
	public String displayName="unnamed";
	public String subtitle=null;
	public String imageTitle=null;
	public String imageLink=null;
	public String imageUrl=null;
	public String imageWidth=null;
	public String imageHeight=null;
	public String textInput=null;
	public String skipHours = null;
	public String skipDays = null;

	/**
	 * Entry objects in the order newItem was called.
	 */
	public Vector items = new Vector();

	/**
	 * Returns null for null. Tags shorter than 70 characters are cut before &lt; and &gt; are
	 * decoded, so escaped brackets in the feed survive as literal text instead of being taken for
	 * markup.
	 */
	public final String unescape(String t){
		if(t == null) return t;
		// Backticks and apostrophes are dropped entirely, not replaced.
		t = replace(t,"`","");
		t = replace(t,"'","");
		t = replace(t,"\uFFFD","-");
		t = replace(t,"\uFFFD","\"");
		t = replace(t,"\uFFFD","\"");
		// NUL characters are removed; characters 11 and 8 are removed below.
		t = replace(t,(char)0+"","");
		// Replace &..&..&..&;
		t = replace(t,"&bdquo;","\"");
		t = replace(t,"&ldquo;","\"");
		t = replace(t,"&scaron;","\uFFFD");
		t = replace(t,"&ndash;","-");
		// Remove &#13;
		t = replace(t,"&#13;","");
		t = replace(t,(char)11+"","");
		t = replace(t,(char)8+"","");
		// Remove HTML Tags
		int p1=0,p2=0;
		// After a cut p1 stays where it is, so a tag that follows at once is also removed:
		// "x<p><br>y" becomes "xy". A "<" with no ">" after it ends the loop, and a span of 70 or
		// more characters is passed over with p1 set to its ">".
		while((p1=t.indexOf("<",p1)) >= 0){
			if((p2=t.indexOf(">",p1)) < 0) break;
			if((p2-p1) < 70){
				t = t.substring(0, p1) + t.substring(p2+1);
				// Continue from the same position
			}else p1 = p2;
		}
		// <, >
		t = replace(t,"&lt;","<");
		t = replace(t,"&gt;",">");
		return t;
	}

	/**
	 * One feed item. Its fields start as "" rather than null, and its field codes differ from the
	 * channel's: 8 is displayName, 9 pubDate and 10 subtitle.
	 */
	public final class Entry {
		public String title="";
		public String link="";
		public String description="";
		public String category="";
		public String language="";
		public String generator="";
		public String managingEditor="";
		public String displayName="";
		public long pubDate=0;
		public String subtitle="";
		public int seen=0;

		public final void setField(String val,int f){
			// trace message, not printed
			(f +" => "+ val).toString();
			switch(f){
				case 1: title = unescape(val);break;
				case 2: link = val;
					if(link.length() > 0 && !link.toLowerCase().startsWith("http://") && !link.toLowerCase().startsWith("https://"))
						link = "http://"+ link;
					break;
				case 3: description = unescape(val);break;
				case 4: category = val;break;
				case 5: language = val;break;
				case 6: generator = val;break;
				case 7: managingEditor = val;break;
				case 8: displayName = val;break;
				case 9: pubDate = parseDate(val);break;
				case 10: subtitle = val;break;
			}
		}
		/**
		 * Only code 9 is used, to restore a stored pubDate without parsing it again.
		 */
		public final void setLong(long val,int f){
			switch(f){
				case 9: pubDate = val;break;
			}
		}
	}

	/**
	 * Returns null, and adds nothing, when LicenseCheck.hasEnoughMemory() is false. Callers must allow for
	 * that.
	 */
	public final Entry newItem(){

        if(!LicenseCheck.hasEnoughMemory()) return null;

		Entry i = new Entry();

		// Items
		items.addElement(i);

		return i;
	}

	/**
	 * Nothing shows, because debugPrint builds a string and drops it.
	 */
	public final void debugDump(){

		debugPrint(title);
		debugPrint(link);
		debugPrint(description);
		debugPrint(category);
		debugPrint(language);
		debugPrint(generator);
		debugPrint(managingEditor);
		debugPrint(displayName);
		debugPrint(subtitle);
		debugPrint(imageTitle);
		debugPrint(imageLink);
		debugPrint(imageUrl);
		debugPrint(imageWidth);
		debugPrint(imageHeight);
		debugPrint(textInput);
		debugPrint(skipHours);
		debugPrint(skipDays);

	}

	private void debugPrint(String v){
		// trace message, not printed
		if(v != null) (v.toUpperCase() +": "+ v).toString();
	}

	/**
	 * Used by readFrom, which gets both dates as stored longs rather than strings.
	 */
	private void setLong(long val,int f){
		switch(f){
			case 8: buildDate = val;break;
			case 9: pubDate = val;break;
		}
	}
	/**
	 * Title and link are stored as given, description and display name are unescaped, and codes 8
	 * and 9 are parsed as date strings.
	 */
	public final void setField(String val,int f){
		// trace message, not printed
		(f +" => "+ val).toString();
		switch(f){
			case 1: title = val;break;
			case 2: link = val;break;
			case 3: description = unescape(val);break;
			case 4: category = val;break;
			case 5: language = val;break;
			case 6: generator = val;break;
			case 7: managingEditor = val;break;
			case 8: buildDate = parseDate(val);break;
			case 9: pubDate = parseDate(val);break;
			case 10: displayName = unescape(val);break;
			case 11: subtitle = val;break;
			case 12: imageTitle = val;break;
			case 13: imageLink = val;break;
			case 14: imageUrl = val;break;
			case 15: imageWidth = val;break;
			case 16: imageHeight = val;break;
			case 17: textInput = val;break;
			case 18: skipHours = val;break;
			case 19: skipDays = val;break;
		}
	}

	public final void readFrom(DataInputStream ds){

		// Channel
		try{
			// Bit 128 selects buildDate and bit 256 pubDate as 8-byte longs; every other set bit
			// selects a UTF string.
			int m = ds.readInt();
			if((m & 1) > 0) setField(ds.readUTF(),1);
			if((m & 2) > 0) setField(ds.readUTF(),2);
			if((m & 4) > 0) setField(ds.readUTF(),3);
			if((m & 8) > 0) setField(ds.readUTF(),4);
			if((m & 16) > 0) setField(ds.readUTF(),5);

			if((m & 32) > 0) setField(ds.readUTF(),6);
			if((m & 64) > 0) setField(ds.readUTF(),7);
			if((m & 128) > 0) setLong(ds.readLong(), 8);
			if((m & 256) > 0) setLong(ds.readLong(), 9);	
			if((m & 512) > 0) setField(ds.readUTF(),10);	
			if((m & 1024) > 0) setField(ds.readUTF(),11);
			if((m & 2048) > 0) setField(ds.readUTF(),12);
			if((m & 4096) > 0) setField(ds.readUTF(),13);
			if((m & 8192) > 0) setField(ds.readUTF(),14);
			if((m & 16384) > 0) setField(ds.readUTF(),15);
			if((m & 32768) > 0) setField(ds.readUTF(),16);
			if((m & 65536) > 0) setField(ds.readUTF(),17);
			if((m & 131072) > 0) setField(ds.readUTF(),18);
			if((m & 262144) > 0) setField(ds.readUTF(),19);

			// Puts the default name back if the display name is ever null.
			if(displayName == null) displayName = "unnamed";

			// Items
			m = ds.readInt();
			// The count is read as a short, matching writeTo.
			short itemsC = ds.readShort();
			for(short i=0; i<itemsC; i++){
				// When newItem returns null, the next field read throws NullPointerException, and
				// the catch below ends reading with the items already added kept.
				Entry item = this.newItem();
				// The title and description were unescaped when read from the feed.
				if((m & 1) > 0) item.title = ds.readUTF();
				if((m & 2) > 0) item.setField(ds.readUTF(),2);
				// Item bit 128 selects displayName, bit 256 the long pubDate and bit 1024 the seen
				// count as a short.
				if((m & 4) > 0) item.description = ds.readUTF();
				if((m & 8) > 0) item.setField(ds.readUTF(),4);
				if((m & 16) > 0) item.setField(ds.readUTF(),5);
				if((m & 32) > 0) item.setField(ds.readUTF(),6);
				if((m & 64) > 0) item.setField(ds.readUTF(),7);
				if((m & 128) > 0) item.setField(ds.readUTF(),8);
				if((m & 256) > 0) item.setLong(ds.readLong(), 9);
				if((m & 512) > 0) item.setField(ds.readUTF(),10);
				if((m & 1024) > 0) item.seen = ds.readShort();
			}

		}catch(Exception e){
			// error message, not printed
			("Error: RSSChanal => loadFromDataStream: "+ e.toString()).toString();
		}
	}

	/**
	 * Counts the 2-byte length that writeUTF puts first, then 1 byte for characters up to 127 and 2
	 * for any other. For example, "aé" gives 5, and null, written as "", gives 2.
	 */
	private static int utf8Length(String v){
		if(v == null) return 2;
		int l = 2;
		for(int x=0;x<v.length();x++){
			if(v.charAt(x) > 127) l += 2;
			else l++;
		}
		return l;
	}

	/**
	 * Walks the same bit tests as writeTo. For example, channelEvent 1 with title "News",
	 * itemEvent 0 and no items gives 4 + (2 + 4) + 4 + 4 = 18.
	 */
	public final int computeSize(int channelEvent, int itemEvent){
		int size = 0;	
		// Channel

		// Channel Flag
		size += 4;

		if((channelEvent & 1) > 0) size = 4 + utf8Length(title);
		if((channelEvent & 2) > 0) size += utf8Length(link);
		if((channelEvent & 4) > 0) size += utf8Length(description);
		if((channelEvent & 8) > 0) size += utf8Length(category);

		if((channelEvent & 16) > 0) size += utf8Length(language);
		if((channelEvent & 32) > 0) size += utf8Length(generator);
		if((channelEvent & 64) > 0) size += utf8Length(managingEditor);
		// Each date counts as 8 bytes.
		if((channelEvent & 128) > 0) size += 8;
		if((channelEvent & 256) > 0) size += 8;

		if((channelEvent & 512) > 0) size += utf8Length(displayName);
		if((channelEvent & 1024) > 0) size += utf8Length(subtitle);
		if((channelEvent & 2048) > 0) size += utf8Length(imageTitle);
		if((channelEvent & 4096) > 0) size += utf8Length(imageLink);
		if((channelEvent & 8192) > 0) size += utf8Length(imageUrl);
		if((channelEvent & 16384) > 0) size += utf8Length(imageWidth);
		if((channelEvent & 32768) > 0) size += utf8Length(imageHeight);
		if((channelEvent & 65536) > 0) size += utf8Length(textInput);
		if((channelEvent & 131072) > 0) size += utf8Length(skipHours);
		if((channelEvent & 262144) > 0) size += utf8Length(skipDays);

		// Items flag
		size += 4;
		// Items count
		size += 4;

		for(int i=0;i<items.size();i++){
			Entry item = (Entry)items.elementAt(i);
			if((itemEvent & 1) > 0) size += utf8Length(item.title);
			if((itemEvent & 2) > 0) size += utf8Length(item.link);
			if((itemEvent & 4) > 0) size += utf8Length(item.description);
			if((itemEvent & 8) > 0) size += utf8Length(item.category);
			if((itemEvent & 16) > 0) size += utf8Length(item.language);
			if((itemEvent & 32) > 0) size += utf8Length(item.generator);
			if((itemEvent & 64) > 0) size += utf8Length(item.managingEditor);
			if((itemEvent & 128) > 0) size += utf8Length(item.displayName);
			if((itemEvent & 256) > 0) size += 8;
			if((itemEvent & 512) > 0) size += utf8Length(item.subtitle);
			if((itemEvent & 1024) > 0) size += 4;
		}

		return size;

	}

	/**
	 * Writes the channel mask and its selected fields in code order, then the item mask, the item
	 * count and each item's selected fields. Any exception is swallowed, which can leave part of
	 * the data written.
	 */
	public final void writeTo(int channelEvent, int itemEvent,DataOutputStream ds){
	
		try{
			ds.writeInt(channelEvent);
			if((channelEvent & 1) > 0) ds.writeUTF((title != null)? title: "");
			if((channelEvent & 2) > 0) ds.writeUTF((link != null)? link: "");
			if((channelEvent & 4) > 0) ds.writeUTF((description != null)? description: "");
			if((channelEvent & 8) > 0) ds.writeUTF((category != null)? category: "");
			if((channelEvent & 16) > 0) ds.writeUTF((language != null)? language: "");
			if((channelEvent & 32) > 0) ds.writeUTF((generator != null)? generator: "");
			if((channelEvent & 64) > 0) ds.writeUTF((managingEditor != null)? managingEditor: "");
			if((channelEvent & 128) > 0) ds.writeLong(buildDate);
			if((channelEvent & 256) > 0) ds.writeLong(pubDate);
			if((channelEvent & 512) > 0) ds.writeUTF((displayName != null)? displayName: "");
			if((channelEvent & 1024) > 0) ds.writeUTF((subtitle != null)? subtitle: "");
			if((channelEvent & 2048) > 0) ds.writeUTF((imageTitle != null)? imageTitle: "");
			if((channelEvent & 4096) > 0) ds.writeUTF((imageLink != null)? imageLink: "");
			if((channelEvent & 8192) > 0) ds.writeUTF((imageUrl != null)? imageUrl: "");
			if((channelEvent & 16384) > 0) ds.writeUTF((imageWidth != null)? imageWidth: "");
			if((channelEvent & 32768) > 0) ds.writeUTF((imageHeight != null)? imageHeight: "");
			if((channelEvent & 65536) > 0) ds.writeUTF((textInput != null)? textInput: "");
			if((channelEvent & 131072) > 0) ds.writeUTF((skipHours != null)? skipHours: "");
			if((channelEvent & 262144) > 0) ds.writeUTF((skipDays != null)? skipDays: "");

			// Items flag
			ds.writeInt(itemEvent);
			// The count is written as a short, so readFrom reads it with readShort.
			ds.writeShort(items.size());

			for(int i=0;i<items.size();i++){
				Entry item = (Entry)items.elementAt(i);
				if((itemEvent & 1) > 0) ds.writeUTF((item.title != null)? item.title: "");
				if((itemEvent & 2) > 0) ds.writeUTF((item.link != null)? item.link: "");
				if((itemEvent & 4) > 0) ds.writeUTF((item.description != null)? item.description: "");
				if((itemEvent & 8) > 0) ds.writeUTF((item.category != null)? item.category: "");
				if((itemEvent & 16) > 0) ds.writeUTF((item.language != null)? item.language: "");
				if((itemEvent & 32) > 0) ds.writeUTF((item.generator != null)? item.generator: "");
				if((itemEvent & 64) > 0) ds.writeUTF((item.managingEditor != null)? item.managingEditor: "");
				if((itemEvent & 128) > 0) ds.writeUTF((item.displayName != null)? item.displayName: "");
				if((itemEvent & 256) > 0) ds.writeLong(item.pubDate);
				if((itemEvent & 512) > 0) ds.writeUTF((item.subtitle != null)? item.subtitle: "");
				if((itemEvent & 1024) > 0) ds.writeShort(item.seen);
			}
			ds.flush();

		}catch(Exception e){
			// error message, not printed
			("Error: RSSChanal => saveToDataStream <> "+ e.toString()).toString();
		}
	}

	/**
	 * Reads fixed positions in the form of a three-letter day name, a comma and a space, then a
	 * two-digit day, a month abbreviation, a four-digit year and hh:mm:ss. Any text after the
	 * time, such as the zone, is ignored, and the fields are set in the default time zone. Fields
	 * not set here, such as milliseconds, keep the current time's values, and a string too short
	 * or not numeric at those positions throws.
	 */
	public final long parseDate(String d){
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH,Integer.parseInt(d.substring(5,7)));
		cal.set(Calendar.MONTH,parseMonth(d));
		cal.set(Calendar.YEAR,Integer.parseInt(d.substring(12,16)));
		cal.set(Calendar.HOUR,Integer.parseInt(d.substring(17,19)));
		cal.set(Calendar.MINUTE,Integer.parseInt(d.substring(20,22)));
		cal.set(Calendar.SECOND,Integer.parseInt(d.substring(23,25)));
		cal.set(Calendar.AM_PM, Calendar.AM);
		return cal.getTime().getTime();
	}

	/**
	 * Reads the three letters at positions 8 to 10; any abbreviation not listed gives 0, January.
	 */
	private static int parseMonth(String d){
		String Month = d.substring(8,11);
		if(Month.equals("Jan")){
			return 0;
		}else if(Month.equals("Feb")){
			return 1;
		}else if(Month.equals("Mar")){
			return 2;
		}else if(Month.equals("Apr")){
			return 3;
		}else if(Month.equals("May")){
			return 4;
		}else if(Month.equals("Jun")){
			return 5;
		}else if(Month.equals("Jul")){
			return 6;
		}else if(Month.equals("Aug")){
			return 7;
		}else if(Month.equals("Sep")){
			return 8;
		}else if(Month.equals("Oct")){
			return 9;
		}else if(Month.equals("Nov")){
			return 10;
		}else if(Month.equals("Dec")){
			return 11;
		}else{
			return 0;
		}
	}

	/**
	 * Each pass searches again from the start, so a replacement that contains its target would
	 * never stop. For example, replacing "&lt;" in "a&lt;b&lt;" gives "a<b<".
	 */
	private static String replace(String s, String target, String replacement)
	{ 
		int start;
		while((start=s.indexOf(target)) >= 0)
			s = s.substring(0,start) + replacement + s.substring(start+target.length());

		return s; 
	}


}
