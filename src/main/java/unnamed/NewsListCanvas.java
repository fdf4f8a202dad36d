/*
 * Draws a paged list of rows and keeps which row is selected, which rows are visible and which
 * soft-key commands are offered. Each row is a TextStyle held in items. paint walks the visible
 * window [windowStart, windowEnd) and draws each row by its type. The move methods shift
 * currentItem and the window together and recompute thumbY for the scrollbar. Key presses and
 * commands go to owner. A Timer ticks every 100 ms on its own thread to repeat a held key and to
 * side-scroll long text in the selected row. updateVisibleRange must run after rows are added,
 * because itemsPerPage and the window bounds start at -1.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NewsListCanvas extends Canvas implements CommandListener {
    /**
     * MIDP command type 7 is EXIT and type 8 is ITEM, and a lower priority number is shown as more
     * important. Back and Finish are EXIT commands and the rest are ITEM commands.
     */
    public Command backCommand = new Command("Back",7,1);
    public Command finishCommand= new Command("Finish",7,10);
    public Command newFolderCommand= new Command("New folder",8,12);
    public Command deleteFolderCommand= new Command("Delete folder",8,12);
    public Command changeFolderCommand= new Command("Change folder",8,11);
    public Command importChannelCommand= new Command("Import new channel",8,6);
    public Command enterChannelCommand= new Command("Enter new channel",8,7);
    public Command changeChannelCommand= new Command("Change channel",8,8);
    public Command deleteChannelCommand= new Command("Delete channel",8,12);
    public Command readCommand= new Command("Read",8,1);
    public Command deleteNewsCommand= new Command("Delete news",8,12);
    public Command openPageCommand= new Command("Open page",8,13);
    public Command importCommand= new Command("Import",8,14);
    public Command languageCommand= new Command("Language",8,15);
    public Command openAdCommand= new Command("Open ad",8,16);
    public Command renewCommand= new Command("Renew",8,2);
    public Command assignCommand= new Command("Assign",8,2);
    /**
     * The value -1 means not yet computed. updateVisibleRange replaces all three: itemsPerPage is
     * the row count that fits the screen, and windowStart and windowEnd bound the drawn rows, with
     * windowEnd exclusive.
     */
    public int itemsPerPage = -1;
    public int windowStart = -1;
    public int windowEnd = -1;
    /**
     * Holds only TextStyle rows, and every read casts to that type.
     */
    public Vector items = new Vector();
    public int currentItem = 0;

    /**
     * This is the y of the scrollbar thumb image, and 18 is the top of the track. computeThumbY or
     * computeThumbYFromWindow recompute it after each move.
     */
    public int thumbY = 18;
    /**
     * paint sets this to true and tickScroll clears it when it fires a key repeat. So at most one
     * repeat runs per paint.
     */
    public boolean scrolling = true;

    // Time after which the selected item's text may scroll again
    public long nextScrollCheckTime = 0;
    // Runs every 100 ms for key repeat and scrolling of long item texts
    public TimerTask scrollTask = new TimerTask() {
        // Bound in the instance initializer to the enclosing canvas, so each tick calls
        // runScrollTick on that canvas.
        private final NewsListCanvas list;

        {
            list = NewsListCanvas.this;
        }

        public final void run() {
            NewsListCanvas.runScrollTick(list);
        }
    };
    /**
     * Created and started in the constructor. After stopTimer it is null and no further key repeat
     * or text scrolling happens.
     */
    private Timer timer;
    /**
     * Loaded from resources in the constructor, and paint draws them. If loading throws, the
     * images from the failing one onward stay null.
     */
    public Image leftTopImage = null;
    public Image rightTopImage = null;
    public Image barImage = null;
    public Image lowMemoryImage = null;
    public Image plusImage = null;
    public Image minusImage = null;
    /**
     * Gets every command and key press, and supplies adManager.
     */
    public ChannelController owner;
    /**
     * A value of 0 means no key is held. holdCounter counts the ticks left before the held key
     * repeats.
     */
    public int heldKeyCode = 0;
    public int holdCounter = 0;
    /**
     * Text to write back into the current row's text before the selection leaves that row.
     */
    public String pendingText = null;
    public AdManager adManager = null;
    /**
     * Type of the selected row as recorded during the last paint.
     */
    public int lastItemType = 0;
    /**
     * The ad most recently drawn by a separator row.
     */
    public Ad ad = null;

    /**
     * owner must be non-null and already hold its adManager. The task is scheduled with no delay,
     * so ticks can start before the images below are loaded.
     */
    public NewsListCanvas(ChannelController owner) {
        this.owner = owner;
        adManager = this.owner.adManager;
        this.timer = new Timer();
        timer.schedule(scrollTask, 0, 100);
        try {
            leftTopImage = Image.createImage("/left_top.png");
            rightTopImage = Image.createImage("/right_top.png");
            plusImage = Image.createImage("/pluss.png");
            minusImage = Image.createImage("/minus.png");
            barImage = Image.createImage("/bar.png");
            lowMemoryImage = Image.createImage("/low_memory.png");
        } catch (Exception ex) {
            new StringBuffer().append("Error trying to create images: ").append(ex.toString()).toString();
        }
    }
    /**
     * Timer.cancel discards future runs of scrollTask. Key repeat and auto-scroll stop for good on
     * this canvas.
     */
    public final void stopTimer() {
        timer.cancel();
        timer = null;
    }
    /**
     * Only the rows are removed. currentItem, windowStart and windowEnd keep their old values
     * until the caller resets them.
     */
    public final void clearItems() {
        items.removeAllElements();
    }
    /**
     * MIDP ignores adding a command that is already present and removing one that is absent. So
     * the show methods can call this freely without tracking what is on screen. With addListener
     * true, this canvas is registered again as its own listener.
     */
    private void setCommand(Command command, boolean addCommand, boolean addListener) {
        if (addCommand) {
            addCommand(command);
        } else {
            removeCommand(command);
        }
        if (addListener) {
            setCommandListener(this);
        }
    }
    /**
     * Every command goes to owner, which decides what it means from the command object.
     */
    public final void commandAction(Command command, Displayable displayable) {
        owner.commandAction(command, displayable);
    }
    /**
     * holdCounter is set to 5 ticks, about 500 ms at the 100 ms period, before the first repeat.
     * The key is then handled once by owner straight away.
     */
    public final void keyPressed(int i) {
        heldKeyCode = i;
        holdCounter = 5;
        owner.onKeyPressed(i);
    }
    /**
     * Any release stops repeating, whichever key was held.
     */
    public final void keyReleased(int i) {
        heldKeyCode = 0;
    }
    /**
     * Removes 15 commands. languageCommand and openAdCommand are not in this list, so they stay
     * once added.
     */
    public final void removeAllCommands() {
        setCommand(backCommand, false, false);
        setCommand(finishCommand, false, false);
        setCommand(newFolderCommand, false, false);
        setCommand(deleteFolderCommand, false, false);
        setCommand(changeFolderCommand, false, false);
        setCommand(importChannelCommand, false, false);
        setCommand(enterChannelCommand, false, false);
        setCommand(changeChannelCommand, false, false);
        setCommand(deleteChannelCommand, false, false);
        setCommand(readCommand, false, false);
        setCommand(deleteNewsCommand, false, false);
        setCommand(openPageCommand, false, false);
        setCommand(importCommand, false, false);
        setCommand(renewCommand, false, false);
        setCommand(assignCommand, false, false);
    }
    /**
     * Import is offered only when the selected row has both an item id and a channel id of 0 or
     * more. Other commands already present are left in place.
     */
    public final void showImportCommands() {
        setCommand(backCommand, true, false);
        if (getCurrentItemId() <= -1 || getCurrentChannelId() <= -1) {
            setCommand(importCommand, false, false);
        } else {
            setCommand(importCommand, true, false);
        }
        setCommandListener(this);
    }
    /**
     * Starts from an empty command set, then adds Back and Open ad. Open page is added only when
     * hasPageLink is true.
     */
    public final void showArticleCommands(boolean hasPageLink) {
        removeAllCommands();
        setCommand(backCommand, true, true);
        setCommand(openAdCommand, true, false);
        if (hasPageLink) {
            setCommand(openPageCommand, true, true);
        }
    }
    /**
     * Renew depends on LicenseCheck.hasEnoughMemory. Read and Delete news need a selected row with
     * an item id above -1, and are removed otherwise so a stale entry cannot remain.
     */
    public final void showNewsCommands() {
        setCommand(openAdCommand, true, false);
        setCommand(backCommand, true, false);
        if (LicenseCheck.hasEnoughMemory()) {
            setCommand(renewCommand, true, false);
        }
        if (getCurrentItemId() > -1) {
            setCommand(readCommand, true, false);
        } else {
            setCommand(readCommand, false, false);
        }
        if (getCurrentItemId() > -1) {
            setCommand(deleteNewsCommand, true, false);
        } else {
            setCommand(deleteNewsCommand, false, false);
        }
        setCommandListener(this);
    }
    /**
     * Offers Read, Change channel and Delete channel only when the current row has a channel id
     * (channelId). Delete folder and Change folder need an item id (itemId).
     */
    public final void showFolderCommands() {
        setCommand(openAdCommand, true, false);
        if (getCurrentChannelId() >= 0) {
            setCommand(readCommand, true, false);
        }
        setCommand(finishCommand, true, false);
        setCommand(newFolderCommand, true, false);
        setCommand(languageCommand, true, false);
        if (getCurrentItemId() > -1) {
            setCommand(deleteFolderCommand, true, false);
        } else {
            setCommand(deleteFolderCommand, false, false);
        }
        if (getCurrentItemId() >= 0) {
            setCommand(changeFolderCommand, true, false);
        } else {
            setCommand(changeFolderCommand, false, false);
        }
        if (LicenseCheck.hasEnoughMemory()) {
            // Added without a matching removal branch, so this stays on screen even after memory
            // runs low, until removeAllCommands runs.
            addCommand(importChannelCommand);
        }
        addCommand(enterChannelCommand);
        if (getCurrentChannelId() >= 0) {
            setCommand(changeChannelCommand, true, false);
        } else {
            setCommand(changeChannelCommand, false, false);
        }
        if (getCurrentChannelId() > -1) {
            setCommand(deleteChannelCommand, true, false);
        } else {
            setCommand(deleteChannelCommand, false, false);
        }
        if (LicenseCheck.hasEnoughMemory()) {
            addCommand(renewCommand);
        }
        setCommandListener(this);
    }
    /**
     * Back is always added. Assign is present only while the selected row has an item id of 0 or
     * more.
     */
    public final void showAssignCommands() {
        addCommand(backCommand);
        if (getCurrentItemId() >= 0) {
            setCommand(assignCommand, true, false);
        } else {
            setCommand(assignCommand, false, false);
        }
        setCommandListener(this);
    }
    public final void paint(Graphics graphics) {
        // Marks that a repaint happened, so the next held-key repeat in tickScroll may fire.
        scrolling = true;
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, getWidth(), getHeight());

        // Draws a 16 px header band with an image at each end. Rows are drawn below the line at y
        // = 16.
        graphics.setColor(181, 207, 232);
        graphics.fillRect(0, 0, getWidth(), 16);
        graphics.drawImage(leftTopImage, 1, 3, Graphics.TOP|Graphics.LEFT);
        graphics.drawImage(rightTopImage, getWidth() - rightTopImage.getWidth() - 1, 1, Graphics.TOP|Graphics.LEFT);
        // When memory is short, only the header and a low-memory icon are drawn, owner is asked to
        // exit, and no rows are drawn.
        if (!LicenseCheck.hasEnoughMemory()) {
            graphics.drawImage(lowMemoryImage, 1 + leftTopImage.getWidth(), 3, Graphics.TOP|Graphics.LEFT);
            owner.exitApp();
        } else {
            graphics.setColor(12, 90, 152); // Darkest blue
            graphics.drawLine(0, 16, getWidth(), 16);

            // The scrollbar appears only when the rows outnumber one page. A two-line track runs
            // from y 18 to height - 2 near the right edge, and the thumb image sits at thumbY.
            if (items.size() > itemsPerPage) {
                graphics.setColor(12, 90, 152); // Darkest blue
                graphics.drawLine(getWidth() - 4, 18, getWidth() - 4, getHeight() - 2);

                graphics.setColor(128, 174, 210); // Light blue
                graphics.drawLine(getWidth() - 3, 18, getWidth() - 3, getHeight() - 2);
				
	    	    graphics.drawImage(barImage, getWidth() - 7, thumbY, Graphics.TOP|Graphics.LEFT);
            }

            // Rows start at y = 21, under the 16 px header, and each row advances y by its
            // height.
            int y = 21;
            // The i <= items.size() - 1 check skips window indices past the end. This happens when
            // rows were removed after the window was last computed.
            for (int i = windowStart; i < windowEnd; i++) {
                if (i <= items.size() - 1) {
                    TextStyle style = (TextStyle) items.elementAt(i);
                    // Only selectable rows get the selection fill. Separators (type 3) draw
                    // their own selected state.
                    if (i == currentItem && style.selectable) {
                        // lastItemType is written only here and in the "Open page >>" case, so it
                        // keeps the type of the last selected row drawn.
                        lastItemType = style.type;
                        graphics.setColor(247, 195, 158); // Orange
                        // Width getWidth() - x - 8 keeps the fill clear of the scrollbar at the
                        // right edge.
                        if (lastItemType != 3) {
                            graphics.fillRect(style.x - 1, y, getWidth() - style.x -8, style.height);
                        }
                    }
                    graphics.setColor(style.textColor);
                    // type is the row type: 0 is a wrapped text line, 1 is a row with a
                    // right-aligned label, 2 is an expandable row with a plus or minus
                    // icon, and 3 is an ad separator.
                    switch (style.type) {
                        default: break;
                        case 0:
                            // The type 0 background fill paints over the orange selection fill
                            // drawn just above. A selected type 0 row therefore shows its own
                            // background colour.
                            graphics.setColor(style.backgroundColor);
                            graphics.fillRect(style.x - 1, y, getWidth() - style.x -8, style.height);
                            graphics.setColor(style.textColor);

                            Font font1 = getFont(style.boldText);
                            graphics.setFont(font1);

                            // This re-applies the orange fill to any type 0 row whose text is
                            // exactly "Open page >>", but only while the selection is at index 1.
                            if (currentItem == 1 && style.text.equals("Open page >>")) {
                                lastItemType = style.type;
                                graphics.setColor(247, 195, 158); // Orange
                                graphics.fillRect(style.x - 1, y, getWidth() - style.x -8, style.height);
                                graphics.setColor(style.textColor);
                            }

                            // Text starts one pixel right of x and is cut to textWidth with "..".
                            graphics.drawString(truncateText(style.text, style.textWidth, font1), style.x + 1, y, Graphics.TOP|Graphics.LEFT);
                            break;
                        case 1:
                            Font font2 = getFont(style.boldLabel);
                            graphics.setFont(font2);
                            // The label is right-aligned so it ends 11 px from the right edge, and
                            // the text gets what is left of it. For example, width 176 and a label
                            // 30 px wide give textX = 135. With x = 5, the text is cut to 130 px.
                            int textX = getWidth() - font2.stringWidth(style.label) - 11;

                            graphics.drawString(style.label, textX, y, Graphics.TOP | Graphics.LEFT);
                            Font font3 = getFont(style.boldText);
                            graphics.setFont(font3);

                            // While the selected row is side-scrolling (shownLength > 0), its text is
                            // drawn from offset scrollOffset.
                            if (i == currentItem && style.shownLength > 0) {
                                // shownLength serves only as the flag that scrolling is active.
                                // The drawn text is everything from scrollOffset, cut to the space
                                // before the label.
                                graphics.drawString(truncateText(style.text.substring(style.scrollOffset), textX  - style.x, font3),
                                        style.x, y, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawString(truncateText(style.text, textX  - style.x, font3),
                                        style.x, y, Graphics.TOP | Graphics.LEFT);
                            }
                            break;
                        case 2:
                            // Both icons are centred vertically using plusImage's height. The text
                            // then starts plusImage's width plus 2 px to the right of x.
                            if (style.expanded) {
                                graphics.drawImage(minusImage,
                                        style.x, y + (style.height - plusImage.getHeight()) / 2, Graphics.TOP|Graphics.LEFT);
                            } else {
                                graphics.drawImage(plusImage,
                                        style.x, y + (style.height - plusImage.getHeight()) / 2, Graphics.TOP|Graphics.LEFT);
                            }
                            Font font2a = getFont(style.boldLabel);
                            graphics.setFont(font2a);
                            int toggleTextX = getWidth() - font2a.stringWidth(style.label) - 11;
                            graphics.drawString(style.label, toggleTextX, y, Graphics.TOP | Graphics.LEFT);
                            Font font3a = getFont(style.boldText);
                            graphics.setFont(font3a);

                            if (i == currentItem && style.shownLength > 0) {
                                graphics.drawString(truncateText(style.text.substring(style.scrollOffset), toggleTextX - style.x
                                        - plusImage.getWidth() - 2, font3a),
                                        style.x + plusImage.getWidth() + 2, y, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawString(truncateText(style.text, toggleTextX  - style.x
                                        - plusImage.getWidth() - 2, font3a),
                                        style.x + plusImage.getWidth() + 2, y, Graphics.TOP | Graphics.LEFT);
                            }
                            break;
                        case 3:
                            // Example: a 240 px clip gives a 120 px column, so x = (240 - 120) / 2
                            // = 60.
                            int columnWidth = getColumnWidth(graphics);
                            // x is recomputed on every paint to centre the ad column.
                            style.x = (graphics.getClipWidth() - columnWidth) / 2;
                            graphics.setFont(getFont(style.boldText));
                            boolean selected = (i == currentItem);
                            // A new ad is requested on every paint of this row. Its background
                            // takes the current graphics colour, which is the row's textColor set
                            // above.
                            ad = adManager.nextAd();
                            ad.width = columnWidth;
                            ad.setBackgroundColor(graphics.getColor());
                            ad.setTextColor(16237470);
                            ad.draw(this, graphics, style.x, y, selected);
                            // The row's height is taken from the ad, so the rows below move down
                            // by the ad's real height.
                            style.height = ad.getHeight();
                            break;
                    }
                    // Rows are laid out by height, not by a fixed pitch. A separator row can
                    // therefore be taller than a text row.
                    y += style.height;
                }
            }
        }
    }
    /**
     * Places the thumb from windowStart instead of from the selection. Example: height 200, 30
     * rows, 10 per page and windowStart 4 give (182 * 5) / 20 - 4 = 41. The result is clamped to
     * the range 18 to height - 4, and it is 18 when all rows fit.
     */
    private int computeThumbYFromWindow() {
        int thumbDy;
        if (items.size() - itemsPerPage > 0) {
            thumbDy = (((getHeight() - 18)*(windowStart + 1))/(items.size() - itemsPerPage)) - 4;
            if (thumbDy < 18) {
                thumbDy = 18;
            }
            if (thumbDy > getHeight() - 4) {
                thumbDy = getHeight() - 4;
            }
        } else {
            thumbDy = 18;
        }
        return thumbDy;
    }
    /**
     * Places the thumb in proportion to currentItem over the rows, with the first row pinned at
     * 18. Example: height 200, 11 rows and currentItem 5 give 182 * 5 / 10 + 14 = 105. The last
     * row gives 182 + 14 = 196, which is height - 4. A list with no rows returns 18.
     */
    private int computeThumbY() {
        int availableHeight = getHeight() - 18;
        int currentIndex = currentItem;
        if (items.size() > 0) {
            int thumbDy;
            if (items.size() > 1) {
                if (currentIndex == 0) {
                    thumbDy = (availableHeight*currentIndex)/(items.size() - 1) + 18;
                } else {
                    thumbDy = (availableHeight*currentIndex)/(items.size() - 1) + 14;
                }
            } else {
                thumbDy = (availableHeight*currentIndex)/items.size() + 18;
            }
            return thumbDy;
        }

        return 18;
    }
    /**
     * Shortens s to fit maxWidth by ending it with "..". Null text or font gives "". The cut drops
     * one more character than the first prefix that overflows. If ".." alone is wider than
     * maxWidth, ".." is returned. If no shorter prefix plus ".." overflows, s is returned whole.
     */
    private static String truncateText(String s, int maxWidth, Font font) {
        String result = "";
        if (s == null || font == null) {
            result = "";
        } else {
            String s1 = "..";
            if (font.stringWidth(s) > maxWidth) {
                int cutIndex = -1;

                int index = 0;
                while (index < s.length()) {
                    // Each prefix is tested with ".." appended, starting from the empty prefix. So
                    // index 0 already overflows when ".." alone is too wide.
                    if (font.stringWidth(new StringBuffer().append(s.substring(0, index)).append(s1).toString()) > maxWidth) {
                        cutIndex = index;
                        break;
                    }
                    index++;
                }
                if (cutIndex != -1) {
                    // Example: if "ab.." fits but "abc.." does not, cutIndex is 3 and the result
                    // is "ab..". When cutIndex is 0, Math.max keeps the substring end at 0, giving
                    // "..".
                    result = new StringBuffer().append(s.substring(0, Math.max(cutIndex - 1, 0))).append(s1).toString();
                } else {
                    result = s;
                }
            } else {
                result = s;
            }
        }
        return result;
    }

    /**
     * Example widths: a 240 px clip gives 120, a 150 px clip gives 100, and a 96 px clip gives 86.
     */
    private static int getColumnWidth(Graphics graphics) {
        int clipWidth = graphics.getClipWidth();
        if (clipWidth > 200) {
            clipWidth /= 2;
        } else if (clipWidth > 100) {
            clipWidth = 100;
        } else {
            clipWidth -= 10;
        }
        return clipWidth;
    }
    /**
     * Word-wraps text into type 0 rows no wider than getWidth() - containerWidth -
     * additionalWidth. Words keep their trailing space or newline. A newline always ends the
     * current row. A word wider than the row is placed alone and not split. Empty text adds
     * nothing. The textColor argument becomes the text colour, and background
     * becomes the fill colour (backgroundColor field).
     */
    public final void addWrappedText(String strToAdd, boolean fontBold, int containerWidth, int additionalWidth, int textColor, int background) {
        String sub = "";
        String word = "";
        int strToAddLength = strToAdd.length();
        // Rows are measured against this width. The rows' x is containerWidth, so additionalWidth
        // is extra margin taken from the right.
        int availableWidth = getWidth() - containerWidth - additionalWidth;
        Font font = getFont(fontBold);
        boolean hasMore = (strToAddLength != 0);

        while (hasMore) {
            // Each pass looks at the first space and the first newline in the text still to place,
            // and handles whichever comes first.
            int newlineIndex = strToAdd.indexOf("\n");
            int indexAfterWord = strToAdd.indexOf(" ");
            // A space with no newline after it takes one word, with its trailing space, and leaves
            // the fit check below to place it.
            if (indexAfterWord > -1 && newlineIndex == -1) {
                word = strToAdd.substring(0, indexAfterWord + 1);
                strToAdd = strToAdd.substring(indexAfterWord + 1, strToAdd.length());
            } else if (indexAfterWord == -1 && newlineIndex > -1) {
                String word2 = strToAdd.substring(0, newlineIndex + 1);
                strToAdd = strToAdd.substring(newlineIndex + 1, strToAdd.length());
                if (measureWidth(new StringBuffer().append(sub).append(word2).toString(), font) > availableWidth) {
                    addTextItem(sub, fontBold, availableWidth, containerWidth, textColor, background);
                    addTextItem(word2, fontBold, availableWidth, containerWidth, textColor, background);
                    sub = "";
                    word = "";
                } else {
                    addTextItem(new StringBuffer().append(sub).append(word2).toString(), fontBold, availableWidth, containerWidth, textColor, background);
                    sub = "";
                    word = "";
                }
            } else if (indexAfterWord > -1 && newlineIndex > -1 && indexAfterWord < newlineIndex) {
                word = strToAdd.substring(0, indexAfterWord + 1);
                strToAdd = strToAdd.substring(indexAfterWord + 1, strToAdd.length());
            } else if (indexAfterWord > -1 && newlineIndex > -1 && newlineIndex < indexAfterWord) {
                String word2 = strToAdd.substring(0, newlineIndex + 1);
                strToAdd = strToAdd.substring(newlineIndex + 1, strToAdd.length());
                if (measureWidth(sub + word2, font) > availableWidth) {
                    addTextItem(sub, fontBold, availableWidth, containerWidth, textColor, background);
                    addTextItem(word2, fontBold, availableWidth, containerWidth, textColor, background);
                    sub = "";
                    word = "";
                } else {
                    addTextItem(new StringBuffer().append(sub).append(word2).toString(), fontBold, availableWidth, containerWidth, textColor, background);
                    sub = "";
                    word = "";
                }
            } else if (indexAfterWord == -1 && newlineIndex == -1) {
                word = strToAdd;
                hasMore = false;
            }
            // If adding the word would overflow, the current row is written and the word starts
            // the next row. Otherwise the word is appended to the row.
            if (measureWidth(sub + word, font) > availableWidth) {
                addTextItem(sub, fontBold, availableWidth, containerWidth, textColor, background);
                sub = word;
                word = "";
            } else {
                sub = sub + word;
                word = "";
            }
        }

        // Writes the last partial row that the loop left in sub.
        if (sub.length() > 0) {
            addTextItem(sub, fontBold, availableWidth, containerWidth, textColor, background);
        }
    }
    /**
     * Item and channel ids are -1, so text rows never enable the id-based
     * commands.
     */
    private void addTextItem(String text, boolean boldText, int textWidth, int x, int textColor, int background) {
        TextStyle item = new TextStyle();
        item.text = text;
        item.label = null;
        item.boldText = boldText;
        item.boldLabel = false;
        item.backgroundColor = background;
        item.textColor = textColor;
        item.selectable = true;
        item.expanded = false;
        item.type = 0;
        item.x = x;
        item.itemId = -1;
        item.channelId = -1;
        item.textWidth = textWidth;
        // Uses the bold font for the height when the text is bold, since boldText is passed for
        // both flags.
        item.height = getLineHeight(boldText, boldText);
        // top accumulates: 17 for the first row, then the previous row's top plus its
        // height.
        if (items.size() > 0) {
            item.top = ((TextStyle) items.elementAt(items.size() - 1)).top
                    + ((TextStyle) items.elementAt(items.size() - 1)).height;
        } else {
            item.top = 17;
        }
        items.addElement(item);
    }
    /**
     * Only text, label, bold flags, background, top and height are set here. Type, x, ids,
     * selectability and widths stay at TextStyle's defaults until the caller sets them on the
     * returned row.
     */
    public final TextStyle addItem(String text, String label, int extra, boolean boldText, boolean boldLabel) {
        TextStyle item = new TextStyle();
        item.text = text;
        item.label = label;
        item.boldText = boldText;
        item.boldLabel = boldLabel;
        item.backgroundColor = 16777215;
        // top follows the same chain as in addTextItem: 17 for the first row, otherwise the
        // previous row's top plus its height.
        if (items.size() > 0) {
            item.top = ((TextStyle) items.elementAt(items.size() - 1)).top
                    + ((TextStyle) items.elementAt(items.size() - 1)).height;
        } else {
            item.top = 17;
        }
        item.height = getLineHeight(boldText, boldLabel);
        items.addElement(item);
        return item;
    }
    /**
     * height and top are not set here. paint fills in height from the ad height.
     */
    public final void addSeparator() {
        TextStyle item = new TextStyle();
        item.type = 3;
        item.text = "";
        item.itemId = -1;
        item.channelId = -1;
        item.boldText = true;
        item.selectable = true;
        item.textColor = 2448265;
        items.addElement(item);
    }

    /**
     * A row is as tall as the small system font, in bold if either flag is set.
     */
    private static int getLineHeight(boolean boldText, boolean boldLabel) {
        Font font;
        if (!boldText && !boldLabel) {
            font = Font.getFont(0, 0, 8);
        } else {
            font = Font.getFont(0, 1, 8);
        }

        return font.getHeight();
    }

    /**
     * Font.getFont(0, style, 8) is the system face, small size, and plain (0) or bold (1) style.
     */
    private static Font getFont(boolean bold) {
        if (bold) {
            return Font.getFont(0, 1, 8);
        }
        return Font.getFont(0, 0, 8);
    }
    /**
     * Assumes currentItem is a valid index. Vector.elementAt throws otherwise.
     */
    public final boolean isCurrentToggle() {
        TextStyle style = (TextStyle) items.elementAt(currentItem);
        if (style.type == 2 && !style.expanded) {
            return true;
        }
        return false;
    }
    /**
     * Both ids must be 0 or more, which text rows never have because both are -1.
     */
    public final boolean isChannelItemSelected() {
        if (getCurrentItemId() > -1 && getCurrentChannelId() > -1) {
            return true;
        }
        return false;
    }
    /**
     * An expanded type 2 row counts as actionable, and so does a type 1 row with an item id of 0
     * or more. Collapsed type 2 rows and all other types do not. Also assumes a valid currentItem.
     */
    public final boolean isCurrentActionable() {
        boolean actionable = false;
        TextStyle style = (TextStyle) items.elementAt(currentItem);
        if (style.type == 2 && style.expanded) {
            actionable = true;
        } else if (style.type == 1 && style.itemId >= 0) {
            actionable = true;
        }

        return actionable;
    }
    /**
     * -1 means no item id, or the selection is out of range.
     */
    public final int getCurrentItemId() {
        int result = -1;

        if (currentItem >= 0 && currentItem < items.size()) {
            result = ((TextStyle) items.elementAt(currentItem)).itemId;
        }
        return result;
    }
    /**
     * Works like getCurrentItemId, but for channelId, and returns -1 when the selection is out of
     * range.
     */
    public final int getCurrentChannelId() {
        int result = -1;
        if (currentItem >= 0 && currentItem < items.size()) {
            result = ((TextStyle) items.elementAt(currentItem)).channelId;
        }
        return result;
    }
    /**
     * The pending text is stored into the current row first. The method then moves the selection
     * to the first row whose itemId equals the current row's itemId, so a row with id -1 sends the
     * selection to the earliest -1 row. The window scrolls up only when that row lies above
     * windowStart, and is never moved down here.
     */
    public final void syncSelection() {
        if (pendingText != null) {
            ((TextStyle) items.elementAt(currentItem)).text = pendingText;
            pendingText = null;
        }
        int i = 0;
        while (true) {
            if (i < items.size()) {
                TextStyle style = (TextStyle) items.elementAt(i);
                if (style.itemId == getCurrentItemId()) {
                    currentItem = i;
                    if (currentItem < windowStart) {
                        windowStart = currentItem;
                    }
                    break;
                }
                i++;
            } else {
                break;
            }
        }
    }
    public static int measureWidth(String text, Font font) {
        return font.stringWidth(text);
    }

    /**
     * Example: height 200 and a bold line height of 15 give (200 - 17) / 15 = 12 rows per page.
     * The first call sets windowEnd to the smaller of 12 and the row count. Later calls set it to
     * windowStart + 12, capped at the row count.
     */
    public final void updateVisibleRange() {
        itemsPerPage = (getHeight() - (18 - 1)) / getLineHeight(true, true);
        if (windowStart == -1) {
            windowStart = 0;
        }
        if (windowEnd == -1) {
            if (items.size() > itemsPerPage) {
                windowEnd = itemsPerPage;
            } else {
                windowEnd = items.size();
            }
        } else if (windowStart + itemsPerPage < items.size()) {
            windowEnd = windowStart + itemsPerPage;
        } else {
            windowEnd = items.size();
        }
    }

    /**
     * Moves the selection from row 0 to row 1 only, and otherwise leaves it. The thumb follows the
     * window, not the selection.
     */
    public final void selectFirstItem() {
        if (currentItem == 0) {
            currentItem = 1;
        }
        thumbY = computeThumbYFromWindow();
        repaint();
    }

    /**
     * Any selection above 0 goes back to row 0. The window is not changed here.
     */
    public final void selectTopItem() {
        if (currentItem > 0) {
            currentItem = 0;
        }

        thumbY = computeThumbYFromWindow();
        repaint();
    }

    /**
     * The 800 ms delay stops the new row from side-scrolling at once. The window is adjusted
     * before currentItem changes, so its checks see the row being left. The pending text goes to
     * that row before the index moves.
     */
    public final void moveDown() {
        nextScrollCheckTime = System.currentTimeMillis() + 800;
        resetScrollOffsets();
        adjustWindowDown();
        if (currentItem < items.size() - 1) {
            if (pendingText != null) {
                ((TextStyle) items.elementAt(currentItem)).text = pendingText;
                pendingText = null;
            }
            currentItem++;
        }
        thumbY = computeThumbY();
        repaint();
    }
    /**
     * Mirrors moveDown. The window is adjusted against the row being left, then the index drops by
     * one unless it is already 0.
     */
    public final void moveUp() {

        nextScrollCheckTime = System.currentTimeMillis() + 800;
        resetScrollOffsets();
        adjustWindowUp();
        if (currentItem > 0) {
            if (pendingText != null) {
                ((TextStyle) items.elementAt(currentItem)).text = pendingText;
                pendingText = null;
            }
            currentItem--;
        }
        thumbY = computeThumbY();
        repaint();
    }
    /**
     * On row 0 the window resets to the first page. When the selection sits on the last visible
     * row and another row follows, the window slides by one. Example: with 10 per page, window 0
     * to 10 and currentItem 9, the window becomes 1 to 11 and the selection moves to 10.
     */
    private void adjustWindowDown() {
        if (currentItem == 0) {
            windowStart = 0;
            if (items.size() > itemsPerPage) {
                windowEnd = itemsPerPage;
            } else {
                windowEnd = items.size();
            }
        } else if (currentItem + 1 == windowEnd && windowEnd + 1 <= items.size()) {
            windowStart++;
            windowEnd++;
        }
    }

    private void adjustWindowUp() {
        if (currentItem == 0) {
            return;
        }
        // With the window at the top but the selection beyond the first page, the window jumps to
        // the last page, ending at the last row.
        if (windowStart == 0 && currentItem > itemsPerPage) {
            if (items.size() > itemsPerPage) {
                windowStart = items.size() - itemsPerPage;
            } else {
                windowStart = 0;
            }
            windowEnd = items.size();
            return;
        } else if (currentItem == windowStart) {
            windowStart--;
            if (windowEnd - windowStart > itemsPerPage) {
                windowEnd--;
            }
        }
        // Handles a selection one row above the window. Example: with 10 per page, window 5 to 15
        // and currentItem 4, 15 - 11 = 4, so the window becomes 4 to 14.
        if (currentItem == windowEnd - (itemsPerPage + 1)) {
            windowStart--;
            windowEnd--;
        }
    }
    /**
     * The selection is clamped to the new last index. Example: with 5 rows and index 4 removed,
     * currentItem goes from 4 to 3. Removing the only row leaves currentItem at -1 when it was 0.
     */
    public final void removeCurrentItem() {
        items.removeElementAt(currentItem);
        updateVisibleRange();
        if (currentItem > items.size() - 1) {
            currentItem--;
        }
    }
    /**
     * True when the selected non-text row is wider than textWidth, has text left beyond its
     * shown part, and 100 ms have passed. The time slot is used up even when nothing is truncated.
     */
    private boolean shouldAutoScroll() {
        boolean truncated = false;
        boolean due = false;
        if (items.size() > 0) {
            Font font = getFont(((TextStyle)items.elementAt(currentItem)).boldText);
            if (items.size() > 0
                    && ((TextStyle)items.elementAt(currentItem)).type != 0
                    && font.stringWidth(((TextStyle)items.elementAt(currentItem)).text) > ((TextStyle)items.elementAt(currentItem)).textWidth
                    && ((TextStyle)items.elementAt(currentItem)).scrollOffset
                    + ((TextStyle)items.elementAt(currentItem)).shownLength
                    < ((TextStyle)items.elementAt(currentItem)).text.length()) {
                truncated = true;
            }
            // The slot moves 100 ms ahead on every due check, so the text advances at most once
            // per tick. moveUp and moveDown push it 800 ms ahead instead.
            if (System.currentTimeMillis() >= nextScrollCheckTime) {
                nextScrollCheckTime = System.currentTimeMillis() + 100;
                due = true;
            }
        }
        if (due && truncated) {
            return true;
        }
        return false;
    }
    /**
     * Moves the start offset (scrollOffset) one character right. It then grows the shown length
     * (shownLength) while the piece stays within textWidth - 30.
     */
    private void advanceTruncatedText() {
        ((TextStyle) items.elementAt(currentItem)).scrollOffset++;
        String truncatedText = null;
        Font font = getFont(((TextStyle) items.elementAt(currentItem)).boldText);
        // The loop continues from where the shown piece ended last time and grows it one character
        // per step. The last character is dropped once the piece exceeds textWidth - 30.
        for (int i = ((TextStyle) items.elementAt(currentItem)).scrollOffset
                + ((TextStyle) items.elementAt(currentItem)).shownLength;
             i < ((TextStyle) items.elementAt(currentItem)).text.length(); i++) {
            ((TextStyle) items.elementAt(currentItem)).shownLength++;
            truncatedText = ((TextStyle) items.elementAt(currentItem)).text.substring(((TextStyle) items.elementAt(currentItem)).scrollOffset, ((TextStyle) items.elementAt(currentItem)).shownLength + ((TextStyle) items.elementAt(currentItem)).scrollOffset);
            if (font.stringWidth(truncatedText) > ((TextStyle) items.elementAt(currentItem)).textWidth - 30) {
                ((TextStyle) items.elementAt(currentItem)).shownLength--;
                break;
            }
        }
    }
    /**
     * The selected row keeps its offsets so its scrolling can go on from the last position. Every
     * other row returns to its unscrolled start.
     */
    private void resetScrollOffsets() {
        for (int i = 0; i < items.size(); i++) {
            if (i != currentItem) {
                ((TextStyle) items.elementAt(i)).shownLength = 0;
                ((TextStyle) items.elementAt(i)).scrollOffset = 0;
            }
        }
    }
    /**
     * Runs on the Timer's background thread, so repeated key presses reach owner from that thread,
     * not the UI thread. After the first five ticks, holdCounter stays at 0 or below, so the key
     * repeats on every tick that follows a paint.
     */
    private void tickScroll() {
        // Repeat a held key once the previous repaint has happened
        if (heldKeyCode != 0) {
            holdCounter--;
            if (holdCounter <= 0 && scrolling) {
                scrolling = false;
                owner.onKeyPressed(heldKeyCode);
            }
        }
        // Other rows are reset before the selected row's text moves one character, then a repaint
        // shows the new offset.
        if (shouldAutoScroll()) {
            resetScrollOffsets();
            advanceTruncatedText();
            repaint();
        }
    }
    /**
     * Static entry point called by scrollTask on each 100 ms tick.
     */
    public static void runScrollTick(NewsListCanvas newsListCanvas) {
        newsListCanvas.tickScroll();
    }
}
