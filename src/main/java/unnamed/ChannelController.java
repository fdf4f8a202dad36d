/*
 * Drives the screens of an RSS reader built on MIDP. An integer screen code picks which Form, List
 * or NewsListCanvas is built and made current, and key presses and commands are handled by
 * switching on that same code. The fields selectedFolder, selectedChannel, selectedNews,
 * currentTitle, currentUrl, listCanvas and form carry choices from one screen to the next, so a
 * builder relies on whatever the handler that led to it has set. When a screen is shown again with
 * the same code, its builder refills the existing canvas or form instead of making a new one.
 * setDownloadedBytes, onFetchFinished and onFetchFailed redraw the progress screen or move on,
 * depending on currentScreen.
 */
package unnamed;

import fenlavel.rssMIDlet;
import unnamed.RssChannel.Entry;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Every form and list built here registers this object as its listener, so all commands arrive at
 * commandAction. NewsListCanvas instances are also built with this controller.
 */
public final class ChannelController implements CommandListener {
	/**
	 * The store is created before the constructor body runs, then loaded and regrouped in the
	 * constructor.
	 */
	public RssStore store = new RssStore(this);
	public Display display;
	public rssMIDlet midlet;
	public NewsListCanvas listCanvas;
	/**
	 * Holds the loader for a channel-list download. onFetchFinished reads its entries, and it is
	 * null when no list download has been started.
	 */
	public RssListLoader fetcher = null;
	public AdManager adManager = null;
	private Form form;
	private TextField titleField;
	private TextField urlField;
	private List languageList;
	/**
	 * The value -1 means nothing is selected. selectedFolder indexes store.groups, selectedChannel
	 * indexes that folder's items, and selectedNews indexes that channel's entries.
	 */
	public int selectedFolder = -1;
	public int selectedChannel = -1;
	public int selectedNews = -1;
	/**
	 * Set by openChannelNews just before the article view opens. restoreChannelView puts these
	 * back onto the rebuilt news list and then resets them to -1.
	 */
	private int savedItem = -1;
	private int savedWindowStart = -1;
	private int savedWindowEnd = -1;
	/**
	 * The number of channels chosen for an update, as returned by selectLinks or selectItem. A
	 * value of 1 removes the "(n/m)" part from the progress text.
	 */
	private int updatedCount;
	/**
	 * Shown in the progress messages. showScreen resets it to 0 only on first entry to screens 12,
	 * 13 and 15.
	 */
	public int downloadedBytes = 0;
	/**
	 * The second constructor argument is the MIDP command type: 2 is BACK, 3 is CANCEL and 4 is
	 * OK. The third argument is the priority.
	 */
	private Command cancelCommand = new Command("Cancel", 3, 1);
	private Command createCommand = new Command("Create", 4, 2);
	private Command changeCommand = new Command("Change", 4, 3);
	private Command introduceCommand = new Command("Introduce", 4, 4);
	private Command yesCommand = new Command("Yes", 4, 5);
	private Command noCommand = new Command("No", 3, 6);
	private Command backCommand = new Command("Back", 2, 7);
	private Command selectCommand = new Command("Select", 4, 8);
	/**
	 * showScreen compares the requested code against this value to choose between rebuild and
	 * reuse. It therefore updates this value only after the builder has run.
	 */
	public int currentScreen;
	public String currentTitle;
	private String currentUrl;

	/**
	 * Display is obtained before anything is shown. The store must be loaded before regroup runs,
	 * and showInitialScreen later reads flags set by the load.
	 */
	public ChannelController(rssMIDlet midlet, AdManager adManager) {
		new Command("OK", 4, 7);
		this.currentScreen = 0;
		this.currentTitle = "";
		this.currentUrl = "";
		this.midlet = midlet;
		this.adManager = adManager;
		this.display = Display.getDisplay(this.midlet);
		this.store.load();
		this.store.regroup();
	}

	/**
	 * A fresh store goes to screen 16, which downloads the channel list. A store already updated
	 * today goes straight to the folder list. Any other store goes to screen 17, which asks
	 * whether to update all channels.
	 */
	public final void showInitialScreen() {
		if (this.store.freshStore) {
			showScreen(16);
		} else if (this.store.updatedToday) {
			showScreen(1);
		} else {
			showScreen(17);
		}
	}

	/**
	 * Setting the count redraws the current screen. On screens 12, 13, 15 and 16 this goes through
	 * the reuse path and only updates the message text.
	 */
	public final void setDownloadedBytes(int downloadedBytes) {
		this.downloadedBytes = downloadedBytes;
		refreshScreen();
	}

	/**
	 * Each builder that takes reuse receives currentScreen == next, so a repeat call refills the
	 * current display instead of building a new one. A null displayable means nothing new needs to
	 * be made current, which is what the reuse path of the message form returns.
	 */
	public final void showScreen(int next) {
		Displayable d = null;
		switch (next) {
		case 16:
			// The list download starts only on first entry. Redraws triggered by
			// setDownloadedBytes go through refreshScreen with the same code and must not start a
			// second loader.
			if ((d = buildDownloadForm(this.currentScreen == next)) != null) {
				this.display.setCurrent(d);
			}
			if (this.currentScreen != next) {
				this.fetcher = new RssListLoader(this);
				this.fetcher.loadList("?first_time=1");
			}
			this.currentScreen = next;
			// This case returns early, so it sets currentScreen itself.
			return;
		case 17:
			d = buildUpdatePrompt();
			break;
		case 10:
			d = buildDeleteChannelForm();
			break;
		case 9:
			d = buildDeleteFolderForm();
			break;
		case 8:
			d = buildChannelInfo();
			break;
		case 13:
			if (this.currentScreen != next) {
				// The byte counter is cleared only on entry, so redraws during the download keep
				// the running total.
				this.downloadedBytes = 0;
			}
			// For example, with updatedCount 5 and selectedFolder 2 the text reads Channel "X"
			// (2/5) update in progress (0 b). A selectedFolder of zero or less shows as 0.
			d = buildMessageForm("Channel \"" + this.currentTitle + "\" "
					+ (this.updatedCount == 1 ? ""
							: new StringBuffer()
							.append("(").append(
									this.selectedFolder > 0 ? this.selectedFolder
											: 0).append("/").append(
									this.updatedCount).append(")").toString()) + " update in progress (" + this.downloadedBytes + " b)",
					this.currentScreen == next);
			break;
		case 15:
			if (this.currentScreen != next) {
				this.downloadedBytes = 0;
			}
			// This builds the same text as screen 13. Screen 15 is entered from the news list and
			// screen 13 from the folder list or the update prompt, and onFetchFailed returns each
			// to a different screen.
			d = buildMessageForm("Channel \"" + this.currentTitle + "\" "
					+ (this.updatedCount == 1 ? "" : new StringBuffer().append("(")
							.append(this.selectedFolder > 0 ? this.selectedFolder : 0).append("/")
							.append(this.updatedCount).append(")").toString())
					+ " update in progress (" + this.downloadedBytes + " b)", this.currentScreen == next);
			break;
		case 11:
			d = buildChannelList(this.currentScreen == next);
			break;
		case 7:
			d = buildNewsList(this.currentScreen == next);
			break;
		case 6:
			d = buildChangeChannelForm();
			break;
		case 5:
			d = buildSelectFolderForm();
			break;
		case 4:
			d = buildCreateChannelForm(this.currentTitle, this.currentUrl);
			break;
		case 3:
			d = buildChangeFolderForm();
			break;
		case 2:
			d = buildCreateFolderForm();
			break;
		case 1:
			d = buildAllFoldersList(this.currentScreen == next);
			break;
		case 14:
			d = buildLanguageList();
			break;
		case 12:
			if (this.currentScreen != next) {
				this.downloadedBytes = 0;
			}
			d = buildMessageForm("Data download in progress (" + this.downloadedBytes
					+ " b)", this.currentScreen == next);
			break;
		case 18:
			d = buildOutOfMemoryForm();
		}
		if (d != null) {
			this.display.setCurrent(d);
		}
		this.currentScreen = next;
	}

	/**
	 * The only command on this form is type 7, which is EXIT. Screen 18 in commandAction ends the
	 * MIDlet on any command.
	 */
	private Displayable buildOutOfMemoryForm() {
		this.form = new Form("Error");
		this.form.append("No memory left for the program. Closing.");
		this.form.addCommand(new Command("Baigti", 7, 10));
		this.form.setCommandListener(this);
		return this.form;
	}

	/**
	 * Answered by case 17 of commandAction.
	 */
	private Displayable buildUpdatePrompt() {
		this.form = new Form("News");
		this.form.append("Do You want to update all channels?");
		this.form.addCommand(this.yesCommand);
		this.form.addCommand(this.noCommand);
		this.form.setCommandListener(this);
		return this.form;
	}

	/**
	 * On reuse, item 0 is cast to StringItem. This holds because Form.append(String) added the
	 * text as a StringItem when the form was first built. Both paths return the form, and no
	 * Cancel command is attached.
	 */
	private Displayable buildDownloadForm(boolean reuse) {
		String text = "Data download in progress, please wait. (" + this.downloadedBytes + " b)";
		if (reuse) {
			((StringItem) this.form.get(0)).setText(text);
			return this.form;
		}
		this.form = new Form("Please wait");
		this.form.append(text);
		this.form.setCommandListener(this);
		return this.form;
	}

	/**
	 * This is an IMPLICIT list, so picking an entry fires List.SELECT_COMMAND. Case 14 of
	 * commandAction treats any command other than backCommand as a selection.
	 */
	private Displayable buildLanguageList() {
		this.languageList = new List("Language list", List.IMPLICIT);
		this.store.fillList(this.languageList);
		this.languageList.addCommand(this.backCommand);
		this.languageList.addCommand(this.selectCommand);
		this.languageList.setCommandListener(this);
		return this.languageList;
	}

	/**
	 * Lists the folders of downloaded list entries (RssListLoader.Entry) under a "Create new
	 * channel" heading. The import screen uses this list.
	 */
	private Displayable buildChannelList(boolean reuse) {
		if (!reuse) {
			this.listCanvas = new NewsListCanvas(this);
		} else {
			this.listCanvas.clearItems();
		}
		this.listCanvas.addSeparator();
		Font f2 = Font.getFont(0, 0, 8);

		this.listCanvas.addWrappedText("Create new channel", true, 1, 8, 0, 16777215);
		if (this.store.groups.size() == 0) {
			this.listCanvas.addWrappedText("All channels from the list already loaded into Your phone.", false, 1,
					8, 0, 16777215);
		}

		// Reserves the width of "(00)" for the per-folder count column.
		int childW = NewsListCanvas.measureWidth("(00)", f2);
		for (int i = 0; i < this.store.groups.size(); i++) {
			FeedSource cs = (FeedSource) this.store.groups.elementAt(i);
			TextStyle t;
			// Rows carry the folder index in itemId and the channel index in channelId, with -1
			// marking a folder row. A null from addItem stops the loop, so later folders are left
			// out.
			if ((t = this.listCanvas.addItem(cs.name, "(" + cs.items.size() + ")", childW, false, false)) == null)
				break;
			t.itemId = i;
			t.textColor = 2448265;
			t.selectable = true;
			t.type = 2;
			t.x = 1;
			// The padding fills the row up to the count column and the plus image. For example,
			// width 176, childW 20, x 1 and an 11-pixel image give 176 - 8 - 20 - 1 - 11
			// = 136.
			t.textWidth = this.listCanvas.getWidth() - 8 - childW - t.x
					- this.listCanvas.plusImage.getWidth();

			// Children are listed only for an expanded folder. The expand keys set
			// the flag and the collapse keys clear it.
			if (cs.expanded) {
				t.channelId = -1;
				t.expanded = true;
				for (int k = 0; k < cs.items.size(); k++) {
					RssListLoader.Entry raw = (RssListLoader.Entry) cs.items.elementAt(k);
					TextStyle t2;
					// An entry with an empty title is shown by its link instead.
					if (raw.title.length() > 0)
						t2 = this.listCanvas.addItem(raw.title, "", 0, false, false);
					else {
						t2 = this.listCanvas.addItem(raw.link, "", 0, false, false);
					}
					if (t2 == null)
						break;
					t2.itemId = i;
					t2.channelId = k;
					t2.textColor = 0;
					t2.selectable = true;

					t2.type = 1;
					// Channel rows are indented by the width of the plus image, so they sit under
					// their folder's toggle.
					t2.x = (2 + this.listCanvas.plusImage.getWidth());
					t2.textWidth = (this.listCanvas.getWidth() - 8 - t2.x - this.listCanvas.plusImage.getWidth());
				}

			} else {
				t.expanded = false;
				t.channelId = -1;
			}
		}

		this.listCanvas.updateVisibleRange();

		// On a rebuild, the command set and the selection are left alone. Only a first build
		// clears the commands and, when folders exist, selects item 1.
		if (!reuse) {
			this.listCanvas.removeAllCommands();
			if (this.store.groups.size() > 0) {
				this.listCanvas.currentItem = 1;
			}
		}
		this.listCanvas.showImportCommands();
		return this.listCanvas;
	}

	/**
	 * The first call builds the form with a Cancel command. A reuse call only replaces the text of
	 * item 0 and returns null, so showScreen does not call setCurrent again. Reuse assumes
	 * this.form is still the message form built earlier.
	 */
	private Displayable buildMessageForm(String message, boolean reuse) {
		if (!reuse) {
			this.form = new Form("Please wait");
			this.form.addCommand(this.cancelCommand);
			this.form.append(new StringItem("", message));
			this.form.setCommandListener(this);
			return this.form;
		}

		StringItem si = (StringItem) this.form.get(0);
		si.setText(message);
		return null;
	}

	/**
	 * Relies on selectedFolder and selectedChannel having been set by the delete-channel command.
	 */
	private Displayable buildDeleteChannelForm() {
		this.form = new Form("Delete channel");
		this.form.addCommand(this.yesCommand);
		this.form.addCommand(this.noCommand);
		this.form.append("Are You sure You want to delete channel \""
				+ this.store.getItemTitle(this.selectedFolder, this.selectedChannel) + "\"");
		this.form.setCommandListener(this);
		return this.form;
	}

	/**
	 * Relies on currentTitle holding the folder name. Case 9 of commandAction later deletes the
	 * folder by that name.
	 */
	private Displayable buildDeleteFolderForm() {
		this.form = new Form("Delete folder");
		this.form.addCommand(this.yesCommand);
		this.form.addCommand(this.noCommand);
		this.form.append("Are You sure You want to delete folder \"" + this.currentTitle + "\" with all channels?");
		this.form.setCommandListener(this);
		return this.form;
	}

	/**
	 * Always builds a new canvas for the entry at selectedFolder, selectedChannel and
	 * selectedNews. The date and description rows are added only when the store returns them as
	 * non-null.
	 */
	private Displayable buildChannelInfo() {
		this.listCanvas = new NewsListCanvas(this);

		this.listCanvas.addSeparator();
		this.listCanvas.addWrappedText(this.store.getEntryTitle(this.selectedFolder, this.selectedChannel,
				this.selectedNews), true, 1, 8, 0, 16777215);
		String date;
		if ((date = this.store.getEntryDate(this.selectedFolder, this.selectedChannel, this.selectedNews)) != null) {
			this.listCanvas.addWrappedText(date, false, 1, 8, 0, 16777215);
		}
		String descr;
		if ((descr = this.store.getEntryDescription(this.selectedFolder, this.selectedChannel,
				this.selectedNews)) != null) {
			this.listCanvas.addWrappedText(descr, false, 1, 8, 0, 16777215);
		}
		boolean hasLink;
		if (hasLink = this.store.hasLink(this.selectedFolder, this.selectedChannel, this.selectedNews)) {
			String url = this.store.getEntryLink(this.selectedFolder, this.selectedChannel, this.selectedNews);
			String newURL = url.substring(url.indexOf("://") + 3);
			int idx = newURL.indexOf("/");
			if (idx > 0) {
				newURL = newURL.substring(0, idx);
			}
			this.listCanvas.addWrappedText(newURL, false, 1, 8, 0, 16777215);
			this.listCanvas.addWrappedText("Open page >>", false, 1, 8, 255, 15395583);
		}
		this.listCanvas.updateVisibleRange();
		// The open-page command is offered only when the entry has a link.
		this.listCanvas.showArticleCommands(hasLink);
		return this.listCanvas;
	}

	/**
	 * Reads groups[selectedFolder].items[selectedChannel], so both indices must be valid before
	 * screen 7 is shown. The header row is not selectable and shows unread/total, for example
	 * "(3/10)".
	 */
	private Displayable buildNewsList(boolean reuse) {
		Font f2 = Font.getFont(0, 0, 8);
		RssChannel cs = (RssChannel) ((FeedSource) this.store.groups
				.elementAt(this.selectedFolder)).items.elementAt(this.selectedChannel);
		if (!reuse) {
			this.listCanvas = new NewsListCanvas(this);
		} else {
			this.listCanvas.clearItems();
		}

		this.listCanvas.addSeparator();

		// Reserves the width of "00.00" for the date column that formatDate fills.
		int childW = NewsListCanvas.measureWidth("00.00", f2);

		String title = "(" + countUnread(cs) + "/" + cs.items.size() + ")";
		TextStyle t;
		if ((t = this.listCanvas.addItem(cs.title, title, NewsListCanvas.measureWidth(title, f2), true, false)) != null) {
			t.itemId = -1;
			t.channelId = -1;
			t.textColor = 0;
			t.selectable = false;
			t.type = 1;
			t.x = 1;
			t.textWidth = (this.listCanvas.getWidth() - 8 - NewsListCanvas.measureWidth(title, f2) - t.x);
		}

		if (cs.items.size() > 0) {
			Entry e = (Entry) cs.items.elementAt(0);
			// Under the header, the date of the first entry is shown only when its timestamp is
			// positive.
			if (e.pubDate > 0L) {
				this.listCanvas.addWrappedText(RssStore.formatDateTime(e.pubDate), false, 1, 8, 0, 16777215);
			}
		}
		for (int i = 0; i < cs.items.size(); i++) {
			Font f = Font.getFont(0, 0, 8);
			Entry e = (Entry) cs.items.elementAt(i);

			if ((t = this.listCanvas.addItem(e.title, formatDate(e.pubDate), childW, false, false)) == null) {
				break;
			}
			t.itemId = i;
			t.channelId = -1;
			// An entry not yet seen counts as unread, as in countUnread, and unread rows get the
			// other textColor value.
			if (e.seen == 0)
				t.textColor = 2448265;
			else {
				t.textColor = 0;
			}
			t.selectable = true;

			t.type = 1;
			t.x = 1;
			t.textWidth = (this.listCanvas.getWidth() - 8 - childW - t.x);
		}

		// On a first build, the selection moves to index 2 when there are at least three rows, or
		// to index 1 when there are exactly two. A rebuild keeps the selection.
		if (!reuse) {
			this.listCanvas.removeAllCommands();
			this.listCanvas.updateVisibleRange();
			if (this.listCanvas.items.size() > 1) {
				this.listCanvas.currentItem = 1;
			}
			if (this.listCanvas.items.size() > 2) {
				this.listCanvas.currentItem = 2;
			}
		}
		this.listCanvas.showNewsCommands();
		return this.listCanvas;
	}

	private Displayable buildChangeChannelForm() {
		this.form = new Form("Change channel");
		this.form.addCommand(this.changeCommand);
		this.form.addCommand(this.cancelCommand);

		this.titleField = new TextField("Title:", this.currentTitle != null ? this.currentTitle : "", 128, 0);
		this.form.append(this.titleField);
		this.urlField = new TextField("URL of RSS channel:", this.currentUrl != null ? this.currentUrl : "http://",
				128, 0);
		this.form.append(this.urlField);

		this.form.append("Save channel changes");
		this.form.setCommandListener(this);
		return this.form;
	}

	/**
	 * Shown after the create-channel form to pick the target folder. currentTitle and currentUrl
	 * still hold the new channel's values.
	 */
	private Displayable buildSelectFolderForm() {
		Font f2 = Font.getFont(0, 0, 8);
		this.listCanvas = new NewsListCanvas(this);

		int childW = NewsListCanvas.measureWidth("(00)", f2);

		this.listCanvas.addWrappedText("Select folder", true, 1, 8, 0, 16777215);
		this.listCanvas.addWrappedText("Please select folder where to add new channel", false, 1, 8, 0, 16777215);
		for (int i = 0; i < this.store.groups.size(); i++) {
			FeedSource cs = (FeedSource) this.store.groups.elementAt(i);

			TextStyle t;
			if ((t = this.listCanvas.addItem(cs.name, "(" + cs.items.size() + ")", childW, false, false)) == null) {
				break;
			}
			t.itemId = i;
			t.channelId = -1;
			t.textColor = 2448265;
			t.selectable = true;

			t.type = 1;
			t.x = 1;
			t.textWidth = (this.listCanvas.getWidth() - 8 - childW - t.x
					- this.listCanvas.plusImage.getWidth());
		}

		// Subtracting the folder count from the row count lands on the first folder row, because
		// only the heading rows precede the folders. This holds when every folder was added
		// without the loop breaking.
		this.listCanvas.currentItem = (this.listCanvas.items.size() - this.store.groups.size());
		this.listCanvas.showAssignCommands();
		this.listCanvas.updateVisibleRange();
		return this.listCanvas;
	}

	/**
	 * Case 4 of commandAction reads titleField and urlField back from this form.
	 */
	private Displayable buildCreateChannelForm(String title, String url) {
		this.form = new Form("Create channel");
		this.form.addCommand(this.introduceCommand);
		this.form.addCommand(this.cancelCommand);

		this.titleField = new TextField("Title:", title != null ? title : "", 30, 0);
		this.form.append(this.titleField);
		this.urlField = new TextField("URL of RSS channel:", url != null ? url : "", 128, 0);
		this.form.append(this.urlField);
		this.form.append("Enter title and URL of the new channel");
		this.form.setCommandListener(this);
		return this.form;
	}

	/**
	 * Reads the selected row from listCanvas, so the folder list canvas must still exist. This is
	 * why commandAction calls showScreen(3) before it stops and clears the canvas.
	 */
	private Displayable buildChangeFolderForm() {
		this.form = new Form("Change folder");
		this.form.addCommand(this.changeCommand);
		this.form.addCommand(this.cancelCommand);

		// Keeps the old name in currentTitle, which case 3 of commandAction passes to renameGroup
		// with the new one.
		this.currentTitle = this.store.getGroupName(this.listCanvas.getCurrentItemId());
		this.titleField = new TextField("New title:", this.currentTitle, 30, 0);
		this.form.append(this.titleField);

		this.form.append("Enter new title for the folder");
		this.form.setCommandListener(this);
		return this.form;
	}

	private Displayable buildCreateFolderForm() {
		this.form = new Form("Sukurti katalogą");
		this.form.addCommand(this.createCommand);
		this.form.addCommand(this.cancelCommand);

		this.titleField = new TextField("Pavadinimas:", "", 30, 0);
		this.form.append(this.titleField);

		this.form.append("Enter title of the new folder");
		this.form.setCommandListener(this);
		return this.form;
	}

	/**
	 * Sums countUnread over every channel in the folder.
	 */
	private int countUnreadInFolder(FeedSource cs) {
		int counter = 0;
		for (int k = 0; k < cs.items.size(); k++) {
			counter += countUnread((RssChannel) cs.items.elementAt(k));
		}
		return counter;
	}

	/**
	 * The top row shows the channel filter and the unread total across all folders. Folder rows
	 * follow with their own unread counts, and channel rows appear under expanded folders. The
	 * count column has a fixed width of 10.
	 */
	private Displayable buildAllFoldersList(boolean reuse) {
		Font f = Font.getFont(0, 0, 8);
		if (!reuse) {
			this.listCanvas = new NewsListCanvas(this);
		} else {
			this.listCanvas.clearItems();
		}

		int unread = 0;
		for (int i = 0; i < this.store.groups.size(); i++) {
			unread += countUnreadInFolder((FeedSource) this.store.groups.elementAt(i));
		}
		this.listCanvas.addSeparator();
		TextStyle t;
		if ((t = this.listCanvas.addItem("All folders (" + this.store.channelFilter + ")", "(" + unread + ")", 10,
				true, true)) != null) {
			t.textColor = 0;
			t.selectable = true;
			t.expanded = false;
			t.type = 1;
			t.x = 1;
			t.itemId = -1;
			t.channelId = -1;
			t.textWidth = (this.listCanvas.getWidth() - 8 - 10 - t.x);

			for (int i = 0; i < this.store.groups.size(); i++) {
				if (i <= this.store.groups.size() - 1) {
					FeedSource cs = (FeedSource) this.store.groups.elementAt(i);
					TextStyle t2;
					if ((t2 = this.listCanvas.addItem(cs.name, "(" + countUnreadInFolder(cs) + ")", 10, false, false)) == null)
						break;
					t2.itemId = i;
					t2.textColor = 2448265;
					t2.selectable = true;
					t2.type = 2;
					t2.x = 1;
					t2.textWidth = (this.listCanvas.getWidth() - 8 - 10 - t2.x - this.listCanvas.plusImage
							.getWidth());
					if (cs.expanded) {
						t2.channelId = -1;
						t2.expanded = true;
						for (int k = 0; k < cs.items.size(); k++) {
							RssChannel ch = (RssChannel) cs.items.elementAt(k);
							TextStyle t3;
							if ((t3 = this.listCanvas.addItem(ch.title, "(" + countUnread(ch) + ")", 10, false,
									false)) == null)
								break;
							t3.itemId = i;
							t3.channelId = k;
							t3.textColor = 0;
							t3.selectable = true;

							t3.type = 1;
							t3.x = (2 + this.listCanvas.plusImage.getWidth());
							t3.textWidth = (this.listCanvas.getWidth() - 8 - 10 - t3.x);
						}
					} else {
						t2.expanded = false;
						t2.channelId = -1;
					}
				}
			}
		}
		// Only a first build clears the commands. The folder commands are set again on every build
		// to match the current row.
		if (!reuse) {
			this.listCanvas.removeAllCommands();
		}
		this.listCanvas.showFolderCommands();
		this.listCanvas.updateVisibleRange();
		this.listCanvas.repaint();
		return this.listCanvas;
	}

	/**
	 * On screen 16, the first download is added to the store, saved and regrouped before the
	 * update prompt appears. From any other screen, the loader's entries are merged into the
	 * store, when a loader exists, and the import list is shown.
	 */
	public final void onFetchFinished() {
		switch (this.currentScreen) {
		case 16:
			this.store.addItems(this.fetcher.entries);
			this.store.save();
			this.store.regroup();
			showScreen(17);
			break;
		default:
			if (this.fetcher != null) {
				this.store.mergeItems(this.fetcher.entries);
			}
			showScreen(11);
		}
	}

	/**
	 * Showing the same code again takes each builder's reuse path.
	 */
	public final void refreshScreen() {
		showScreen(this.currentScreen);
	}

	/**
	 * From screen 12, a warning is shown for one second on the calling thread before the folder
	 * list appears. Screen 13 returns to the folder list and screen 15 to the news list. On any
	 * other screen nothing changes.
	 */
	public final void onFetchFailed() {
		switch (this.currentScreen) {
		case 12:
			Alert alert = new Alert("Warning", "No connection!", null, AlertType.WARNING);
			this.display.setCurrent(alert);
			try {
				Thread.sleep(1000L);
			} catch (Exception localException) {
			}
			showScreen(1);
			break;
		case 13:
			showScreen(1);
			break;
		case 15:
			showScreen(7);
		}
	}

	// Negative codes are device navigation keys, 1..8 are game actions, 50..56 are the digit keys '2'..'8'.
	public final void onKeyPressed(int key) {
		// Keys are handled only on screens 1, 11, 5, 8 and 7. Other screens ignore them.
		switch (this.currentScreen) {
		case 1:
			switch (key) {
			case -3:
			case 2:
			case 52:
				// A left key collapses the folder of the current row when that row allows it. The
				// list is redrawn either way.
				if (this.listCanvas.isCurrentActionable()) {
					((FeedSource) this.store.groups.elementAt(this.listCanvas.getCurrentItemId())).expanded = false;
					this.listCanvas.syncSelection();
				}
				refreshScreen();
				break;
			case -1:
			case 1:
			case 50:
				this.listCanvas.moveUp();
				break;
			case -2:
			case 6:
			case 56:
				this.listCanvas.moveDown();
				break;
			case -4:
			case 5:
			case 54:
				// A right key expands a collapsed folder, or opens the news list of the selected
				// channel row.
				if (this.listCanvas.isCurrentToggle()) {
					((FeedSource) this.store.groups.elementAt(this.listCanvas.getCurrentItemId())).expanded = true;
					refreshScreen();
					return;
				}

				if (this.listCanvas.isChannelItemSelected()) {
					this.selectedFolder = this.listCanvas.getCurrentItemId();
					this.selectedChannel = this.listCanvas.getCurrentChannelId();
					if (this.listCanvas != null) {
						this.listCanvas.stopTimer();
						this.listCanvas = null;
					}
					showScreen(7);
				}
				// The return skips showFolderCommands at the end of this case, which would
				// otherwise act on the news canvas that showScreen(7) has just built.
				return;
			case -5:
			case 53:
				// When lastItemType is 3, the fire key hands off to the ad manager and nothing
				// else in this handler runs.
				if (this.listCanvas.lastItemType == 3) {
					this.listCanvas.adManager.clickAd(this.listCanvas.ad);
					return;
				}
				if (this.listCanvas.isCurrentToggle()) {
					((FeedSource) this.store.groups.elementAt(this.listCanvas.getCurrentItemId())).expanded = true;
					refreshScreen();
					return;
				} else if (this.listCanvas.isChannelItemSelected()) {
					this.selectedFolder = this.listCanvas.getCurrentItemId();
					this.selectedChannel = this.listCanvas.getCurrentChannelId();
					if (this.listCanvas != null) {
						this.listCanvas.stopTimer();
						this.listCanvas = null;
					}
					showScreen(7);
					// refreshScreen runs buildNewsList again in reuse mode, refilling the canvas
					// that showScreen(7) created.
					refreshScreen();
					return;
				} else if (this.listCanvas.isCurrentActionable()) {
					((FeedSource) this.store.groups.elementAt(this.listCanvas.getCurrentItemId())).expanded = false;
					this.listCanvas.syncSelection();
					refreshScreen();
				}
			}
			// Reached after any key that did not return, so the command set follows the row now
			// selected.
			this.listCanvas.showFolderCommands();
			break;
		// The import list only moves the selection and expands or collapses folders. Importing is
		// done by the import command in commandAction.
		case 11:
			switch (key) {
			case -3:
			case 2:
			case 52:
				if (this.listCanvas.isCurrentActionable()) {
					((FeedSource) this.store.groups.elementAt(this.listCanvas.getCurrentItemId())).expanded = false;
					this.listCanvas.syncSelection();
					refreshScreen();

					this.listCanvas.repaint();
				}
				break;
			case -1:
			case 1:
			case 50:
				this.listCanvas.moveUp();
				break;
			case -2:
			case 6:
			case 56:
				this.listCanvas.moveDown();
				break;
			case -4:
			case 5:
			case 8:
			case 54:
				if (this.listCanvas.isCurrentToggle()) {
					((FeedSource) this.store.groups.elementAt(this.listCanvas.getCurrentItemId())).expanded = true;
					refreshScreen();
					this.listCanvas.repaint();
				}
				break;
			case -5:
			case 53:
				if (this.listCanvas.isCurrentToggle()) {
					((FeedSource) this.store.groups.elementAt(this.listCanvas.getCurrentItemId())).expanded = true;
					refreshScreen();
					this.listCanvas.repaint();
				}
			}
			this.listCanvas.showImportCommands();
			break;
		case 5:
			switch (key) {
			case -1:
			case 1:
			case 50:
				this.listCanvas.moveUp();
				break;
			case -2:
			case 6:
			case 56:
				this.listCanvas.moveDown();
			}
			this.listCanvas.showAssignCommands();
			break;
		// The article view: fire opens the link, left goes back to the news list, and up and down
		// call the canvas's own selection methods.
		case 8:
			switch (key) {
			case -5:
			case 8:
			case 53:
				if (this.listCanvas.lastItemType == 3) {
					this.listCanvas.adManager.clickAd(this.listCanvas.ad);
					return;
				}
				openNewsLink();
				break;
			case -3:
			case 2:
			case 52:
				restoreChannelView();
				break;
			case -1:
			case 1:
			case 50:
				this.listCanvas.selectTopItem();
				break;
			case -2:
			case 6:
			case 56:
				this.listCanvas.selectFirstItem();
			}

			break;
		case 7:
			switch (key) {
			case -3:
			case 2:
			case 52:
				resetToMainMenu();
				return;
			case -5:
			case -4:
			case 5:
			case 8:
			case 53:
			case 54:
				if (this.listCanvas.lastItemType == 3) {
					this.listCanvas.adManager.clickAd(this.listCanvas.ad);
					return;
				}
				// Fire or right in the news list takes the same path as the read soft key.
				commandAction(this.listCanvas.readCommand, this.listCanvas);
				return;
			case -1:
			case 1:
			case 50:
				this.listCanvas.moveUp();
				break;
			case -2:
			case 6:
			case 56:
				this.listCanvas.moveDown();
			}
			this.listCanvas.showNewsCommands();
		}
	}

	/**
	 * Dispatch goes by currentScreen, not by the displayable that was passed in. Commands are
	 * compared against fields of listCanvas, so on canvas screens listCanvas must not be null.
	 */
	public final void commandAction(Command command, Displayable d) {
		Alert alert;
		switch (this.currentScreen) {
		case 1:
			if (command == this.listCanvas.readCommand) {
				// Game action 5 sends the read command through the right-key path of onKeyPressed.
				onKeyPressed(5);
				return;
			} else if (command == this.listCanvas.finishCommand) {
				// If the save after deleteStore fails, exitApp shows the out-of-memory screen
				// instead of ending at once.
				this.store.deleteStore();
				if (this.store.save()) {
					this.midlet.notifyDestroyed();
				} else {
					exitApp();
				}
				return;
			} else if (command == this.listCanvas.newFolderCommand) {
				showScreen(2);
				if (this.listCanvas != null) {
					this.listCanvas.stopTimer();
					this.listCanvas = null;
				}
				return;
			} else if (command == this.listCanvas.changeFolderCommand) {
				// The "All folders" row carries itemId -1, so only folder and channel rows pass
				// this check.
				if (this.listCanvas.getCurrentItemId() >= 0) {
					showScreen(3);
					if (this.listCanvas != null) {
						this.listCanvas.stopTimer();
						this.listCanvas = null;
					}
				} else {
					alert = new Alert("Warning", "This isn't folder. Cannot change it's name", null,
							AlertType.WARNING);
					this.display.setCurrent(alert);
				}
				return;
			} else if (command == this.listCanvas.enterChannelCommand) {
				if (this.store.groups.size() > 0) {
					// The create form starts empty, whatever an earlier screen left in these.
					this.currentTitle = null;
					this.currentUrl = null;
					showScreen(4);
					if (this.listCanvas != null) {
						this.listCanvas.stopTimer();
						this.listCanvas = null;
					}
				} else {
					alert = new Alert("Warning", "Folder not created", null, AlertType.WARNING);
					this.display.setCurrent(alert);
				}
				return;
			} else if (command == this.listCanvas.changeChannelCommand) {
				// Only channel rows carry a channelId of 0 or more.
				if (this.listCanvas.getCurrentChannelId() >= 0) {
					this.selectedFolder = this.listCanvas.getCurrentItemId();
					this.selectedChannel = this.listCanvas.getCurrentChannelId();
					this.currentTitle = this.store.getItemTitle(this.selectedFolder, this.selectedChannel);
					this.currentUrl = this.store.getItemLink(this.selectedFolder, this.selectedChannel);
					if (this.listCanvas != null) {
						this.listCanvas.stopTimer();
						this.listCanvas = null;
					}
					showScreen(6);
				} else {
					alert = new Alert("Warning", "Select the channel You want to edit", null, AlertType.WARNING);
					this.display.setCurrent(alert);
				}
				return;
			} else if (command == this.listCanvas.renewCommand) {
				// The current row's ids are passed as they are. The top row passes -1, -1, the
				// same arguments that the update-all prompt uses.
				this.updatedCount = this.store.selectLinks(this.listCanvas.getCurrentItemId(),
						this.listCanvas.getCurrentChannelId());
				if (this.store.results.size() > 0) {
					// The progress screen is made current, with its byte counter reset, before
					// startReader runs. A setDownloadedBytes call during the run then redraws
					// screen 13 in place.
					showScreen(13);
					this.store.startReader();
				}
				return;
			} else if (command == this.listCanvas.deleteFolderCommand) {
				this.selectedFolder = this.listCanvas.getCurrentItemId();
				if (this.selectedFolder > -1) {
					this.currentTitle = this.store.getGroupName(this.selectedFolder);
					showScreen(9);
				} else {
					alert = new Alert("Warning", "This isnt folder. It cannot be deleted", null, AlertType.WARNING);
					this.display.setCurrent(alert);
				}
				return;
			} else if (command == this.listCanvas.deleteChannelCommand) {
				this.selectedFolder = this.listCanvas.getCurrentItemId();
				this.selectedChannel = this.listCanvas.getCurrentChannelId();
				if (this.selectedChannel > -1) {
					showScreen(10);
				} else {
					alert = new Alert("Warning", "This isn't channel", null, AlertType.WARNING);
					this.display.setCurrent(alert);
				}
				return;
			} else if (command == this.listCanvas.importChannelCommand) {
				// Starts a list download with an empty query, unlike the "?first_time=1" query
				// used on screen 16. The progress screen is shown after the load has been started.
				this.fetcher = null;
				this.fetcher = new RssListLoader(this);
				this.fetcher.loadList("");
				showScreen(12);
				return;
			} else if (command == this.listCanvas.languageCommand) {
				showScreen(14);
			}
			// Reached only by commands not handled above. The ad command is the only one of those
			// that acts.
			if (command != this.listCanvas.openAdCommand)
				break;
			this.listCanvas.adManager.clickAd(this.listCanvas.ad);

			break;
		case 2:
			if (command == this.createCommand) {
				// An empty title keeps the form open and shows a warning.
				if (this.titleField.getString().length() > 0) {
					this.store.addGroup(this.titleField.getString());
					this.form = null;
					this.titleField = null;
					showScreen(1);
				} else {
					alert = new Alert("Warning", "Enter folder title", null, AlertType.WARNING);
					this.display.setCurrent(alert);
				}
			}
			if (command != this.cancelCommand)
				break;
			this.form = null;
			this.titleField = null;
			showScreen(1);

			break;
		case 3:
			if (command == this.changeCommand) {
				if (this.titleField.getString().length() > 0) {
					// Renames by the old name that buildChangeFolderForm kept in currentTitle.
					this.store.renameGroup(this.currentTitle, this.titleField.getString());
					this.form = null;
					this.titleField = null;
					this.currentTitle = null;
					showScreen(1);
				} else {
					alert = new Alert("Warning", "Enter folder title", null, AlertType.WARNING);
					this.display.setCurrent(alert);
				}
			}
			if (command != this.cancelCommand)
				break;
			this.form = null;
			this.titleField = null;
			showScreen(1);

			break;
		case 4:
			if (command == this.introduceCommand) {
				// Both fields are required. The values move to currentTitle and currentUrl for the
				// folder picker, which passes them to addItem.
				if ((this.titleField.getString().length() > 0) && (this.urlField.getString().length() > 0)) {
					this.currentTitle = this.titleField.getString();
					this.currentUrl = this.urlField.getString();
					this.form = null;
					this.titleField = null;
					this.urlField = null;
					showScreen(5);
				} else {
					alert = new Alert("Warning", "Channel title and URL fields must be filled", null,
							AlertType.WARNING);
					this.display.setCurrent(alert);
				}
			}
			if (command != this.cancelCommand)
				break;
			this.form = null;
			this.titleField = null;
			showScreen(1);

			break;
		case 5:
			if (command == this.listCanvas.backCommand) {
				// Going back rebuilds the create form from currentTitle and currentUrl, so the
				// entered values reappear.
				showScreen(4);
				if (this.listCanvas != null) {
					this.listCanvas.stopTimer();
					this.listCanvas = null;
				}
			} else if (command == this.listCanvas.assignCommand) {
				if (this.listCanvas.getCurrentItemId() >= 0) {
					// The channel is added under the picked folder's name, and regroup runs before
					// the folder list is shown.
					this.store.addItem(this.currentTitle, this.currentUrl,
							this.store.getGroupName(this.listCanvas.getCurrentItemId()), null);
					this.currentTitle = null;
					this.currentUrl = null;
					if (this.listCanvas != null) {
						this.listCanvas.stopTimer();
						this.listCanvas = null;
					}
					this.store.regroup();
					showScreen(1);
				} else {
					alert = new Alert("Warning", "Pick folder where You want to place the channel", null,
							AlertType.WARNING);
					this.display.setCurrent(alert);
				}
			}
			break;
		case 6:
			// Only the change command with a valid selection writes the edits. Every command,
			// Cancel included, then clears the state and returns to the folder list.
			if ((command == this.changeCommand) && (this.selectedFolder >= 0) && (this.selectedChannel >= 0)) {
				this.store.setItemTitle(this.selectedFolder, this.selectedChannel, this.titleField.getString());
				this.store.setItemLink(this.selectedFolder, this.selectedChannel, this.urlField.getString());
			}
			this.currentTitle = null;
			this.currentUrl = null;
			this.titleField = null;
			this.urlField = null;
			this.selectedFolder = -1;
			this.selectedChannel = -1;
			showScreen(1);

			break;
		case 7:
			if (command == this.listCanvas.backCommand) {
				resetToMainMenu();
				return;
			} else if (command == this.listCanvas.renewCommand) {
				// Updates only the open channel and shows screen 15, whose failure path returns to
				// this news list.
				this.updatedCount = this.store.selectItem(this.selectedFolder, this.selectedChannel);
				if (this.updatedCount > 0) {
					showScreen(15);
					this.store.startReader();
				}
				return;
			} else if (command == this.listCanvas.readCommand) {
				openChannelNews();
				return;
			} else if (command == this.listCanvas.deleteNewsCommand) {
				if (this.listCanvas.getCurrentItemId() > -1) {
					this.store.removeEntry(this.selectedFolder, this.selectedChannel, this.listCanvas.getCurrentItemId());
					this.listCanvas.removeCurrentItem();
					// The index is taken after removeCurrentItem and restored after refreshScreen
					// refills the rows, so the selection stays at the same position.
					int savedIdx = this.listCanvas.currentItem;
					refreshScreen();
					this.listCanvas.currentItem = savedIdx;
					this.listCanvas.repaint();
				} else {
					alert = new Alert("Warning", "News must be selected", null, AlertType.WARNING);
					this.display.setCurrent(alert);
				}
				return;
			}
			if (command != this.listCanvas.openAdCommand)
				break;
			this.listCanvas.adManager.clickAd(this.listCanvas.ad);

			break;
		case 8:
			if (command == this.listCanvas.backCommand) {
				restoreChannelView();
				return;
			} else if (command == this.listCanvas.openPageCommand) {
				openNewsLink();
			}
			if (command != this.listCanvas.openAdCommand)
				break;
			this.listCanvas.adManager.clickAd(this.listCanvas.ad);

			break;
		case 9:
			if (command == this.yesCommand) {
				// Deletes by the name stored in currentTitle when the confirmation was built.
				this.store.deleteGroup(this.currentTitle);
				showScreen(1);
			}
			if (command != this.noCommand)
				break;
			showScreen(1);

			break;
		case 10:
			if (command == this.yesCommand) {
				this.store.deleteItem(this.selectedFolder, this.selectedChannel);
				showScreen(1);
			}
			if (command != this.noCommand)
				break;
			showScreen(1);

			break;
		case 11:
			if (command == this.listCanvas.importCommand) {
				// Only channel rows can be imported. An entry with an empty title is added with
				// its link as the title.
				if ((this.listCanvas.getCurrentItemId() > -1) && (this.listCanvas.getCurrentChannelId() > -1)) {
					this.listCanvas.pendingText = null;
					FeedSource cs = (FeedSource) this.store.groups.elementAt(this.listCanvas.getCurrentItemId());
					RssListLoader.Entry rawItem = (RssListLoader.Entry) cs.items.elementAt(this.listCanvas.getCurrentChannelId());
					if (rawItem.title.length() == 0)
						this.store.addItem(rawItem.link, rawItem.link, rawItem.displayName, rawItem.category);
					else {
						this.store.addItem(rawItem.title, rawItem.link, rawItem.displayName, rawItem.category);
					}
					// The value removeItem returns is subtracted from currentItem before the list
					// is rebuilt.
					this.listCanvas.currentItem -= this.store.removeItem(this.listCanvas.getCurrentItemId(),
							this.listCanvas.getCurrentChannelId());
					refreshScreen();
					this.listCanvas.repaint();
				} else {
					alert = new Alert("Warning", "This isn't RSS channel", null, AlertType.WARNING);
					this.display.setCurrent(alert);
				}
			}
			if (command != this.listCanvas.backCommand)
				break;
			// Leaving the import list drops the loader and regroups before the folder list is
			// shown.
			if (this.fetcher != null) {
				this.fetcher = null;
			}
			this.store.regroup();
			showScreen(1);

			break;
		case 12:
			if ((command != this.cancelCommand) || (this.fetcher == null))
				break;
			// Only the flag is set here. The screen does not change in this handler.
			this.fetcher.cancelled = true;

			break;
		case 13:
			if (command != this.cancelCommand)
				break;
			if (this.store.reader == null)
				break;
			this.store.reader.aborted = true;

			break;
		case 14:
			if (command == this.backCommand) {
				this.languageList = null;
				showScreen(1);
				return;
			}
			// Any command other than Back, including the implicit select, takes the selected
			// string as the filter. The filter then appears in the "All folders" header after
			// regroup.
			this.store.channelFilter = this.languageList.getString(this.languageList.getSelectedIndex());
			this.languageList = null;
			this.store.regroup();
			showScreen(1);

			break;
		case 15:
			if (command != this.cancelCommand)
				break;
			if (this.store.reader == null)
				break;
			this.store.reader.aborted = true;

			break;
		case 17:
			if (command == this.yesCommand) {
				// Passing -1, -1 asks for every channel. When nothing is selected, the folder list
				// is shown instead of the progress screen.
				this.updatedCount = this.store.selectLinks(-1, -1);
				if (this.store.results.size() > 0) {
					showScreen(13);
					this.store.startReader();
				} else {
					showScreen(1);
				}
			}
			if (command != this.noCommand)
				break;
			showScreen(1);

			break;
		case 18:
			// Any command on the out-of-memory screen ends the MIDlet.
			this.midlet.notifyDestroyed();
		}
	}

	/**
	 * The row's itemId is the entry index, so the header row, which has -1, is ignored. With no
	 * description, no screen changes and only store.selectLinks is called for the channel.
	 */
	private void openChannelNews() {
		if ((this.listCanvas == null) || (this.listCanvas.getCurrentItemId() <= -1))
			return;
		this.selectedNews = this.listCanvas.getCurrentItemId();
		if (this.store.hasDescription(this.selectedFolder, this.selectedChannel, this.selectedNews)) {
			// The position is saved so restoreChannelView can return to the same row.
			this.savedItem = this.listCanvas.currentItem;
			this.savedWindowEnd = this.listCanvas.windowEnd;
			this.savedWindowStart = this.listCanvas.windowStart;
			if (this.listCanvas != null) {
				this.listCanvas.stopTimer();
				this.listCanvas = null;
			}
			showScreen(8);
			// The entry is marked seen after the article view has been built.
			this.store.markSeen(this.selectedFolder, this.selectedChannel, this.selectedNews);
		} else {
			this.store.selectLinks(this.selectedFolder, this.selectedChannel);
		}
	}

	/**
	 * The store is saved before platformRequest. A true result means the MIDlet must exit before
	 * the platform handles the request, so the MIDlet is destroyed. An exception is shown in a
	 * warning alert.
	 */
	private void openNewsLink() {
		if (this.store.hasLink(this.selectedFolder, this.selectedChannel, this.selectedNews)) {
			try {
				this.store.save();
				if (this.midlet.platformRequest(this.store.getEntryLink(this.selectedFolder, this.selectedChannel,
						this.selectedNews)))
					this.midlet.notifyDestroyed();
			} catch (Exception e) {
				String msg = "can not to open url: " + e.toString();
				this.display.setCurrent(new Alert("Warning", msg, null, AlertType.WARNING));
				return;
			}
		}
	}

	/**
	 * Empties the article canvas's items. Because currentScreen is 8, showScreen(7) then builds a
	 * new news canvas, onto which the saved selection and visible window are copied.
	 */
	private void restoreChannelView() {
		this.listCanvas.items.removeAllElements();
		this.listCanvas.items = null;
		if (this.listCanvas != null) {
			this.listCanvas.stopTimer();
			this.listCanvas = null;
		}
		showScreen(7);
		this.listCanvas.currentItem = this.savedItem;
		this.listCanvas.windowStart = this.savedWindowStart;
		this.listCanvas.windowEnd = this.savedWindowEnd;
		this.savedItem = -1;
		this.savedWindowStart = -1;
		this.savedWindowEnd = -1;
	}

	/**
	 * Calendar.MONTH is zero-based, hence the +1. For example, 5 March gives "3.5" with no zero
	 * padding. A timestamp of zero or less gives "".
	 */
	private static String formatDate(long timestamp) {
		String s = "";
		if (timestamp > 0L) {
			Date d = new Date(timestamp);
			Calendar cal = Calendar.getInstance();
			cal.setTime(d);
			s = cal.get(Calendar.MONTH) + 1 + "." + cal.get(Calendar.DAY_OF_MONTH);
		}
		return s;
	}

	/**
	 * Counts the entries not yet seen.
	 */
	private static int countUnread(RssChannel ch) {
		int n = 0;
		for (int k = 0; k < ch.items.size(); k++) {
			Entry item = (Entry) ch.items.elementAt(k);
			if (item.seen == 0) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Clears the selection and the form values before returning to the folder list.
	 */
	private void resetToMainMenu() {
		this.currentUrl = null;
		this.currentTitle = null;
		this.selectedChannel = -1;
		this.selectedFolder = -1;
		if (this.listCanvas != null) {
			this.listCanvas.stopTimer();
			this.listCanvas = null;
		}
		showScreen(1);
	}

	/**
	 * Shows screen 18, where any command ends the MIDlet.
	 */
	public final void exitApp() {
		showScreen(18);
	}
}
