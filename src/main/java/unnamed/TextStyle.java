package unnamed;

/**
 * A plain holder of text formatting attributes, with only Java's default values.
 */
public final class TextStyle {
    public String fontName;
    public int fontSize;
    public boolean bold;
    public boolean italic;
    public boolean underlined;
    public String colorHex;
    public boolean centered;
    public int marginLeft;
    public int marginTop;
    public int paddingLeft;
    public int paddingTop;
    public int lineHeight;
    public int borderWidth;
    public int borderStyle;
    public int opacity;
    public int zIndex;
    public int tabIndex;
}
