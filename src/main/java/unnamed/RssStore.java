/*
 * Keeps the in-memory list of RSS channels, arranges them into groups for display, and persists
 * them as one record in the "rss" record store. load reads each record's header (a byte, the
 * channel filter, a last-download time and a short count) and then hands the stream to
 * RssChannel.readFrom once per channel. save first measures free space, which also deletes the
 * store, then picks a format variant whose computed size fits and serializes the header and
 * channels. Finally it reopens the store and adds a single record. Most accessors take (groupID,
 * itemID, entryID) indices into groups, then a group's items, then a channel's entries, so they
 * follow whatever grouping regroup or mergeItems built last.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * RSS store keeps all the necessary info about RSS channels. 
 */
public final class RssStore {
	// data structures inititalized during RMS reading
	private RecordStore store = null;
	/**
	 * Set by openStore when the store has no records or cannot be opened; never cleared here.
	 */
	public boolean freshStore = false;
	/**
	 * Set during load by comparing the saved download time with today's calendar date.
	 */
	public boolean updatedToday = false;
	// selected & to be retrieves url
	public String selectedUrl = null;
	public String selectedTitle = null;
	public String selectedFolderName = null;
	/**
	 * Category used by regroup; an empty value or one equal to allChannelsLabel shows every
	 * channel. load replaces it with the saved value, and opening an empty store resets it to
	 * allChannelsLabel.
	 */
	public String channelFilter = "";
	public String allChannelsLabel = "All languages";
	// keeps currently selected item for reading
	public RssChannel selectedItem = null;
	// runtime storage for channels. Save/restored from/to RMS
	public java.util.Vector items = new java.util.Vector();
	private ChannelController app;
	/**
	 * FeedSource elements. regroup fills their items with RssChannel objects, while mergeItems
	 * fills them with RssListLoader.Entry objects.
	 */
	public java.util.Vector groups = new java.util.Vector();
	/**
	 * FeedReader.Selection objects built by selectItem and selectLinks; the first one becomes
	 * selectedItem.
	 */
	public java.util.Vector results = new java.util.Vector();
	public java.util.Vector cachedItems = new java.util.Vector();
	// reads the picked channels' feeds
	public FeedReader reader = null;

	/**
	 * The controller is kept for startReader and for the selection methods, which set its
	 * currentTitle.
	 */
	public RssStore(final ChannelController controller) {
		app = controller;
	}

	/**
	 * Each call builds a new FeedReader and replaces any earlier one.
	 */
	public final void startReader() {
		reader = new FeedReader(app);
	}

	/**
	 * Keeps groups in ascending name order by compareTo. A name already present is ignored.
	 */
	public final void addGroup(final String name) {
		int cmp;
		FeedSource group;
		// Example: with groups "B" and "D", adding "C" compares above "B" and below "D", so it is
		// inserted at index 1.
		for (int i = 0; i < groups.size(); i++) {
			cmp = name.compareTo(((FeedSource) groups.elementAt(i)).name);
			if (cmp == 0) {
				return;
			} else if (cmp < 0) {
				group = new FeedSource();
				group.name = name;
				group.expanded = false;
				groups.insertElementAt(group, i);
				return;
			}
		}
		// Reached when groups is empty or the name sorts after every existing name.
		group = new FeedSource();
		group.name = name;
		group.expanded = false;
		groups.addElement(group);
	}

	/**
	 * Appends to the list as it already stands: first allChannelsLabel, then each distinct
	 * non-empty category in first-seen order. A category equal to any string already in the list,
	 * including the label, is not added again.
	 */
	public final void fillList(javax.microedition.lcdui.List list) {
		boolean append;
		RssChannel rss;
		list.append(allChannelsLabel, null);
		for (int i = 0; i < items.size(); i++) {
			append = true;
			rss = (RssChannel) items.elementAt(i);
			if (rss.category != null && rss.category.length() > 0) {
				for (int c = 0; c < list.size(); c++) {
					if (rss.category.equals(list.getString(c))) {
						append = false;
						break;
					}
				}
				if (append) {
					list.append(rss.category, null);
				}
				append = true;
			}
		}
	}

	/** Currently shown channels vs groups */
	public final void regroup() {
		groups.removeAllElements();
		RssChannel item;
		// Groups are keyed by displayName and appear in first-seen order, unlike the sorted order
		// that addGroup keeps.
		for (int i = 0; i < items.size(); i++) {
			item = (RssChannel) items.elementAt(i);
			if (item.category.equals(channelFilter) || channelFilter.equals(allChannelsLabel) || channelFilter.length() == 0) {
				addItemToGroup(item.displayName, item);
			}
		}
	}

	/**
	 * Creates one RssChannel per loader entry and appends it to items without any duplicate check.
	 */
	public final void addItems(final Vector accumulator) {
		RssChannel rss;
		RssListLoader.Entry item;
		for (int i = 0; i < accumulator.size(); i++) {
			rss = new RssChannel(this);
			items.addElement(rss);
			item = (RssListLoader.Entry) accumulator.elementAt(i);
			rss.link = item.link;
			rss.category = item.category;
			rss.displayName = item.displayName;
			rss.title = item.title;
			// An empty title falls back to the link, so the channel still has text to show.
			if (rss.title.length() == 0) {
				rss.title = rss.link;
			}
		}
	}

	public final void mergeItems(final Vector accumulator) {
		// Groups are cleared first, so they hold only loader entries whose link matches no channel
		// already in items, grouped by displayName.
		groups.removeAllElements();
		boolean added;
		String link;
		for (int i = 0; i < accumulator.size(); i++) {
			added = true;
			link = ((RssListLoader.Entry) accumulator.elementAt(i)).link;
			for (int x = 0; x < items.size(); x++) {
				if (((RssChannel) items.elementAt(x)).link.equals(link)) {
					added = false;
					break;
				}
			}
			if (added) {
				addRawItemToGroup(((RssListLoader.Entry) accumulator.elementAt(i)).displayName, (RssListLoader.Entry) accumulator.elementAt(i));
			}
		}
	}

	/** Groups items into feed groups */
	private void addRawItemToGroup(final String groupID, final RssListLoader.Entry item) {
		boolean newItem = false;
		FeedSource group;
		// An entry joins the first group with an equal name; otherwise a new collapsed group is
		// appended at the end.
		if (groups.size() > 0) {
			for (int i = 0; i < groups.size(); i++) {
				if (((FeedSource) groups.elementAt(i)).name.equals(groupID)) {
					((FeedSource) groups.elementAt(i)).items.addElement(item);
					return;
				}
				newItem = true;
			}
		} else {
			newItem = true;
		}
		if (newItem) {
			group = new FeedSource();
			group.name = groupID;
			group.items.addElement(item);
			group.expanded = false;
			groups.addElement(group);
		}
	}

	/**
	 * Loads RSS store from RMS.
	 */
	public final void load() {
		// If the store cannot be opened, nothing is read.
		if (openStore() == -1) {
			return;
		}
		// Any exception ends reading. Channels parsed before it stay in items, and the store is
		// still closed afterwards.
		try {
			byte buffer[];
			ByteArrayInputStream bais;
			DataInputStream dis;
			int count;
			RssChannel item;
			// Record IDs are read as 1 through the record count, and each record is parsed with
			// the layout that writeRecords produces.
			for (int i = 1; i <= store.getNumRecords(); i++) {
				buffer = new byte[store.getRecordSize(i)];
				bais = new ByteArrayInputStream(buffer, 0, store.getRecord(i, buffer, 0));
				dis = new DataInputStream(bais);
				// The leading byte is skipped; writeRecords always writes 1 there.
				dis.readByte();
				channelFilter = dis.readUTF();
				markUpdatedToday(dis.readLong());
				count = dis.readShort();
				for (int c = 0; c < count; c++) {
					item = new RssChannel(this);
					// Channels are appended to items, which is not cleared first.
					items.addElement(item);
					item.readFrom(dis);
				}
			}
		} catch (Exception ex) {
			new StringBuffer().append("Error: RSSMngr => loadFromRMS: ").append(ex.toString()).toString();
		}
		closeStore();
	}

	/**
	 * Compares the year, month and day of the saved time with the current ones, both taken from
	 * Calendar.getInstance(). A download at any time earlier today gives true, while one from late
	 * yesterday gives false.
	 */
	private void markUpdatedToday(final long lastDownload) {
		java.util.Calendar date = java.util.Calendar.getInstance();
		int thisYear = date.get(java.util.Calendar.YEAR);
		int thisMonth = date.get(java.util.Calendar.MONTH) + 1;
		int thisDate = date.get(java.util.Calendar.DAY_OF_MONTH);
		date.setTime(new java.util.Date(lastDownload));
		int downloadYear = date.get(java.util.Calendar.YEAR);
		int downloadMonth = date.get(java.util.Calendar.MONTH) + 1;
		int downloadDate = date.get(java.util.Calendar.DAY_OF_MONTH);
		updatedToday = thisYear == downloadYear && thisMonth == downloadMonth && thisDate == downloadDate;
	}

	private static int getFormatCode() {
		return 523;
	}

	/**
	 * save asks for index 0 and then index 1; any other index also yields 0.
	 */
	private static int getFormatVariant(final int seqNo) {
		switch (seqNo) {
			case 0:
				return 1287;
			case 1:
				return 0;
		}
		return 0;
	}

	/**
	 * Saves the data into RMS. If the channels do not fit with the first format variant,
	 * the reduced variant is tried; if that does not fit either, only the channels that
	 * fit are written. Returns false if LicenseCheck.hasEnoughMemory() fails or the record
	 * cannot be added.
	 */
	public final boolean save() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		int recordSize = 0;
		boolean append = true;
		// getAvailableSize deletes the whole "rss" store after measuring it. Every save therefore
		// rewrites the data from scratch, and the filter that reopening it empty resets is put back.
		final String filter = channelFilter;
		int sizeRemaining = getAvailableSize();
		channelFilter = filter;
		int format = 0;
		int variant = 0;
		if (!LicenseCheck.hasEnoughMemory()) {
			return false;
		}
		// Example: if the channels sum to 6000 bytes under the first variant and 5000 are
		// available, the second variant is tried. If it sums to 4800, the loop stops with append
		// true. If both exceed the space, append becomes false and the second variant's values
		// remain.
		search: for (int i = 0; i < 2; i++) {
			format = getFormatCode();
			variant = getFormatVariant(i);
			recordSize = 0;
			for (int c = 0; c < items.size(); c++) {
				recordSize += ((RssChannel) items.elementAt(c)).computeSize(format, variant);
			}
			new StringBuffer().append("total size: ").append(recordSize).append(", availabel: ").append(sizeRemaining).toString();
			if (recordSize > sizeRemaining) {
				// try the next variant
			} else {
				append = true;
				break search;
			}
			if (i >= 1) {
				append = false;
			}
		}
		new StringBuffer().append("Format: ").append(format).append(" => ").append(variant).toString();
		// writeRecords measures the space again, which deletes the store once more. openStore
		// below therefore reopens an empty store and resets channelFilter, which is why the filter
		// is restored afterwards.
		writeRecords(format, variant, dos, append);
		openStore();
		// The store is empty at this point, so the serialized header and channels become its only
		// record.
		boolean written = writeRecord(baos.toByteArray());
		closeStore();
		channelFilter = filter;
		return written;
	}

	private void writeRecords(final int format, final int variant, final DataOutputStream dos, final boolean append) {
		// The space is measured first, so that the header counts only the channels written below.
		// Reopening the now-empty store resets channelFilter to allChannelsLabel and sets
		// freshStore, so the filter is put back before it is written.
		final String filter = channelFilter;
		int availabel = getAvailableSize();
		channelFilter = filter;
		// Without append, only the leading channels that fit are counted and written.
		int count = 0;
		// Example: channel sizes 2000, 3000 and 1500 with 4000 available and append false give a
		// running total of 5000 at the second channel. The loop breaks with count 1, so only the
		// first channel is written. With append true, count ends at items.size().
		for (int size = 0; count < items.size(); count++) {
			size += ((RssChannel) items.elementAt(count)).computeSize(format, variant);
			if (!append && size > availabel) break;
		}
		try {
			// The header order must match load: byte, UTF filter, long timestamp, short count.
			dos.writeByte(1);
			dos.writeUTF(channelFilter);
			dos.writeLong(now());
			dos.writeShort(count);
		} catch (Exception ex) {
			new StringBuffer().append("Error: RSSMngr => saveToDataStream <> ").append(ex.toString()).toString();
		}
		for (int i = 0; i < count; i++) {
			((RssChannel) items.elementAt(i)).writeTo(format, variant, dos);
		}
	}

	/**
	 * Milliseconds since the epoch, as written into the header and later compared by
	 * markUpdatedToday.
	 */
	private static long now() {
		return java.util.Calendar.getInstance().getTime().getTime();
	}

	/**
	 * Opens the store (creating it if needed) and reads getSizeAvailable, adding an empty record
	 * first when there are none. It then closes and deletes the store, so every caller leaves no
	 * "rss" store behind.
	 */
	private int getAvailableSize() {
		int remaining = 0;
		openStore();
		try {
			int records = store.getNumRecords();
			if (records > 0) {
				for (int i = 1; i <= records; i++) {
					remaining = store.getSizeAvailable();
				}
			} else {
				final byte emptyData[] = new byte[0];
				store.addRecord(emptyData, 0, 0);
				remaining = store.getSizeAvailable();
			}
		} catch (Exception ex) {
			new StringBuffer().append("Error: RSSMngr => RMSInfo ").append(ex.toString()).toString();
		}
		closeStore();
		deleteStore();
		return remaining;
	}

	/**
	 * Returns the record count, or -1 if opening throws. Passing true creates the store when it is
	 * absent.
	 */
	private int openStore() {
		long startTime = now();
		try {
			store = RecordStore.openRecordStore("rss", true);
			if (store.getNumRecords() == 0) {
				// An empty store means no saved filter, so the filter falls back to the label that
				// shows all channels.
				channelFilter = allChannelsLabel;
				freshStore = true;
			}
			return store.getNumRecords();
		} catch (Exception e) {
			freshStore = true;
			new StringBuffer().append("Error: RSSMngr => openRecStore: ").append(e.toString()).toString();
		}
		return -1;
	}

	/**
	 * Returns false when addRecord throws, for example when the store is full or not open.
	 */
	private boolean writeRecord(final byte[] byteArray) {
		try {
			store.addRecord(byteArray, 0, byteArray.length);
			return true;
		} catch (Exception e) {
			new StringBuffer().append("Error: RSSMngr => writeRecord").append(e.toString()).toString();
		}
		return false;
	}

	/**
	 * Any exception from closing is caught here, including one caused by a store that was never
	 * opened.
	 */
	private void closeStore() {
		try {
			store.closeRecordStore();
		} catch (Exception ex) {
			new StringBuffer().append("Error: RSSMngr => closeRecStore").append(ex.toString()).toString();
		}
	}

	/**
	 * Same grouping rule as addRawItemToGroup, but for RssChannel objects: the first group with an
	 * equal name, or a new collapsed group at the end.
	 */
	private void addItemToGroup(final String groupID, final RssChannel item) {
		FeedSource group;
		for (int i = 0; i < groups.size(); i++) {
			if (((FeedSource) groups.elementAt(i)).name.equals(groupID)) {
				((FeedSource) groups.elementAt(i)).items.addElement(item);
				return;
			}
		}
		group = new FeedSource();
		group.name = groupID;
		group.items.addElement(item);
		group.expanded = false;
		groups.addElement(group);
	}

	public final int selectItem(final int groupID, final int subID) {

		// Indices out of range return -1 and leave results and the selection fields unchanged.
		if (groupID < 0 || subID < 0 || groupID >= groups.size() || subID >= ((FeedSource) groups.elementAt(groupID)).items.size()) {
			return -1;
		}
		// On success, results holds exactly one selection, the selection fields come from it, and
		// the method returns 1.
		results.removeAllElements();
		FeedReader.Selection sel = new FeedReader.Selection();
		sel.selected = true;
		sel.channel = (RssChannel) ((FeedSource) groups.elementAt(groupID)).items.elementAt(subID);
		results.addElement(sel);

		if (results.size() > 0) {
			selectedItem = ((FeedReader.Selection) results.elementAt(0)).channel;
			app.currentTitle = selectedItem.title;
			selectedUrl = selectedItem.link;
			selectedTitle = selectedItem.title;
		}
		return results.size();

	}

	public final int selectLinks(final int groupID, final int subID) {

		results.removeAllElements();
		FeedReader.Selection sel;
		FeedSource group;
		RssChannel channel;
		if (groupID == -1 && subID == -1) {

			for (int i = 0; i < groups.size(); i++) {
				group = (FeedSource) groups.elementAt(i);
				for (int c = 0; c < group.items.size(); c++) {
					channel = (RssChannel) group.items.elementAt(c);
					if (channel.link.toLowerCase().startsWith("http://")) {
						sel = new FeedReader.Selection();
						sel.selected = true;
						sel.channel = (RssChannel) group.items.elementAt(c);
						results.addElement(sel);
					}
				}
			}

		} else if (groupID >= 0 && subID == -1) {

			group = (FeedSource) groups.elementAt(groupID);
			if (group.items.size() > 0) {
				for (int i = 0; i < group.items.size(); i++) {
					channel = (RssChannel) group.items.elementAt(i);
					if (channel.link.toLowerCase().startsWith("http://")) {
						sel = new FeedReader.Selection();
						sel.selected = true;
						sel.channel = (RssChannel) group.items.elementAt(i);
						results.addElement(sel);
					}
				}
			}

		} else {

			group = (FeedSource) groups.elementAt(groupID);
			channel = (RssChannel) group.items.elementAt(subID);
			if (channel.link.toLowerCase().startsWith("http://")) {
				sel = new FeedReader.Selection();
				sel.selected = true;
				sel.channel = (RssChannel) group.items.elementAt(subID);
				results.addElement(sel);
			}

		}

		if (results.size() > 0) {
			selectedItem = ((FeedReader.Selection) results.elementAt(0)).channel;
			app.currentTitle = selectedItem.title;
		}
		return results.size();

	}

	/**
	 * Removes the channel from the group view only; items is unchanged. Empty groups are then
	 * dropped, scanning backwards so the remaining indices stay valid. The result is 1 plus the
	 * number of groups dropped, so removing a group's last channel returns 2.
	 */
	public final int removeItem(final int groupID, final int subID) {
		int removed = 1;
		((FeedSource) groups.elementAt(groupID)).items.removeElementAt(subID);
		for (int i = groups.size() - 1; i >= 0; i--) {
			if (((FeedSource) groups.elementAt(i)).items.size() == 0) {
				groups.removeElementAt(i);
				removed++;
			}
		}
		return removed;
	}

	public final String getGroupName(final int groupID) {
		return ((FeedSource) groups.elementAt(groupID)).name;
	}

	public final String getItemTitle(final int groupID, final int itemID) {
		return ((RssChannel) ((FeedSource) groups.elementAt(groupID)).items.elementAt(itemID)).title;
	}

	public final void setItemTitle(final int groupID, final int itemID, final String value) {
		((RssChannel) ((FeedSource) groups.elementAt(groupID)).items.elementAt(itemID)).title = value;
	}

	public final void setItemLink(final int groupID, final int itemID, final String value) {
		((RssChannel) ((FeedSource) groups.elementAt(groupID)).items.elementAt(itemID)).link = value;
	}

	public final String getItemLink(final int groupID, final int itemID) {
		return ((RssChannel) ((FeedSource) groups.elementAt(groupID)).items.elementAt(itemID)).link;
	}

	/**
	 * True only for a non-empty description; the description must not be null.
	 */
	public final boolean hasDescription(final int groupID, final int itemID, final int entryID) {
		String desc;
		desc = getEntry(groupID, itemID, entryID).description;
		if (desc.length() > 0) {
			return true;
		}
		return false;
	}

	public final void markSeen(final int groupID, final int itemID, final int entryID) {
		getEntry(groupID, itemID, entryID).seen = 1;
	}

	public final String getEntryTitle(final int groupID, final int itemID, final int entryID) {
		String title;
		title = getEntry(groupID, itemID, entryID).title;
		return title;
	}

	/**
	 * Gives null for a non-positive publication time, as formatDate does.
	 */
	public final String getEntryDate(final int groupID, final int itemID, final int entryID) {
		return formatDate(getEntry(groupID, itemID, entryID).pubDate);
	}

	public final String getEntryDescription(final int groupID, final int itemID, final int entryID) {
		String desc;
		desc = getEntry(groupID, itemID, entryID).description;
		return desc;
	}

	public final boolean hasLink(final int groupID, final int itemID, final int entryID) {
		String link;
		link = getEntry(groupID, itemID, entryID).link;
		if (link != null && (link.toLowerCase().startsWith("http://") || link.toLowerCase().startsWith("https://"))) {
			return true;
		}
		return false;
	}

	public final String getEntryLink(final int groupID, final int itemID, final int entryID) {
		String link;
		link = getEntry(groupID, itemID, entryID).link;
		return link;
	}

	/**
	 * Removes from items every channel whose displayName equals the group's name and whose title
	 * equals this one, so duplicates with that title all go. regroup then rebuilds groups, which
	 * can shift indices.
	 */
	public final void deleteItem(final int groupID, final int itemID) {
		String name = getItemTitle(groupID, itemID);
		String source = getGroupName(groupID);
		for (int i = items.size() - 1; i >= 0; i--) {
			if (((RssChannel) items.elementAt(i)).displayName.equals(source) && ((RssChannel) items.elementAt(i)).title.equals(name)) {
				items.removeElementAt(i);
			}
		}
		regroup();
	}

	/**
	 * Removes every channel whose displayName equals source, then rebuilds groups from the
	 * remaining channels.
	 */
	public final void deleteGroup(final String source) {
		for (int i = items.size() - 1; i >= 0; i--) {
			if (((RssChannel) items.elementAt(i)).displayName.equals(source)) {
				items.removeElementAt(i);
			}
		}
		regroup();
	}

	/**
	 * Entry indices after entryID shift down by one.
	 */
	public final void removeEntry(final int groupID, final int itemID, final int entryID) {
		final int g = groupID;
		final int i = itemID;
		final int c = entryID;
		((RssChannel) ((FeedSource) groups.elementAt(g)).items.elementAt(i)).items.removeElementAt(c);
	}

	private RssChannel.Entry getEntry(final int groupID, final int itemID, final int entryID) {
		final int g = groupID;
		final int i = itemID;
		final int c = entryID;
		FeedSource group = (FeedSource) groups.elementAt(g);
		RssChannel channel = ((RssChannel) group.items.elementAt(i));
		RssChannel.Entry entry = ((RssChannel.Entry) channel.items.elementAt(c));
		return entry;
	}

	public static String formatDateTime(final long date) {
		if (date > 0) {
			java.util.Date d = new java.util.Date(date);
			java.util.Calendar cal = java.util.Calendar.getInstance();
			cal.setTime(d);
			// The hour runs 0 to 23 and the minutes take two digits, so 14:07 prints as "14:07".
			// A non-positive time gives "".
			int minute = cal.get(java.util.Calendar.MINUTE);
			return new StringBuffer().append(cal.get(java.util.Calendar.YEAR)).append(".").append(cal.get(java.util.Calendar.MONTH) + 1).append(".").append(cal.get(java.util.Calendar.DAY_OF_MONTH)).append(" ").append(cal.get(java.util.Calendar.HOUR_OF_DAY)).append(minute < 10 ? ":0" : ":").append(minute).toString();
		} else {
			return "";
		}
	}

	/**
	 * Produces year, 1-based month and day separated by spaces, without zero padding; a
	 * non-positive time gives null.
	 */
	private static String formatDate(final long date) {
		if (date > 0) {
			java.util.Date d = new java.util.Date(date);
			java.util.Calendar cal = java.util.Calendar.getInstance();
			cal.setTime(d);
			return new StringBuffer().append(cal.get(java.util.Calendar.YEAR)).append(" ").append(cal.get(java.util.Calendar.MONTH) + 1).append(" ").append(cal.get(java.util.Calendar.DAY_OF_MONTH)).toString();
		} else {
			return null;
		}
	}

	public final void renameGroup(final String oldTitle, final String newTitle) {
		for (int i = 0; i < items.size(); i++) {
			// Channels with an empty displayName are also moved to the new name, while only the
			// first group whose name matches is renamed.
			if (((RssChannel) items.elementAt(i)).displayName.equals(oldTitle) || ((RssChannel) items.elementAt(i)).displayName.length() == 0) {
				((RssChannel) items.elementAt(i)).displayName = newTitle;
			}
		}
		for (int i = 0; i < groups.size(); i++) {
			if (((FeedSource) groups.elementAt(i)).name.equals(oldTitle)) {
				((FeedSource) groups.elementAt(i)).name = newTitle;
				break;
			}
		}
	}

	/**
	 * A null category falls back to the current channelFilter. The channel is only added to items,
	 * so it appears in groups after the next regroup.
	 */
	public final void addItem(final String title, final String link, final String folder, final String category) {
		RssChannel channel = new RssChannel(this);
		channel.setField(title, 1);
		channel.setField(link, 2);
		channel.setField(folder, 10);
		if (category == null) {
			channel.setField(channelFilter, 4);
		} else {
			channel.setField(category, 4);
		}
		items.addElement(channel);
	}

	/**
	 * Exceptions are caught here, such as the one RecordStore.deleteRecordStore throws when the
	 * store does not exist or is still open.
	 */
	public final void deleteStore() {
		try {
			RecordStore.deleteRecordStore("rss");
		} catch (Exception ex) {
			new StringBuffer().append("Error: RSSMngr => deleteAllFromRMS: ").append(ex.toString()).toString();
		}
	}
}
