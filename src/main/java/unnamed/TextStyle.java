package unnamed;

/**
 * One row of a NewsListCanvas: its text and right-hand label, the row type, the folder or entry
 * and channel ids it stands for, its colours, place and side-scroll state.
 */
public final class TextStyle {
    public String text;
    public int textColor;
    public boolean selectable;
    public boolean expanded;
    public boolean boldText;
    public String label;
    public boolean boldLabel;
    public int x;
    public int top;
    public int textWidth;
    public int height;
    public int backgroundColor;
    public int type;
    public int itemId;
    public int channelId;
    public int scrollOffset;
    public int shownLength;
}
