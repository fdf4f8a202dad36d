/*
 * Base event produced by XmlParser, holding a type code, its text and an index that starts at -1;
 * the type constants are distinct powers of two. Here getName and getPrefix return null and
 * getChildren throws, so itemCount also throws unless a subclass overrides getChildren.
 */
package unnamed;

import java.util.Vector;

public class ParseEvent
{
    public static final int START_ELEMENT = 64;
    public static final int END_ELEMENT = 16;
    public static final int COMMENT = 1;
    public static final int DOCTYPE = 2;
    public static final int END_DOCUMENT = 8;
    public static final int PROCESSING_INSTRUCTION = 32;
    public static final int TEXT = 128;
    public static final int WHITESPACE = 256;
    public int type;
    public int index;
    public String text;

    public ParseEvent(int type, String text)
    {
        this.index = -1;
        this.type = type;
        this.text = text;
    }

    public Vector getChildren()
    {
        throw new RuntimeException("Method not supported for the given event type!");
    }    

    public String getName() {
        return null;
    }    

    /**
     * A subclass whose getChildren returns null counts as zero items.
     */
    public final int itemCount() {
        Vector v = getChildren();
        if (v == null)
            return 0;
        return v.size();
    }

    public String getPrefix() {
        return null;
    }

    public String toString()
    {
        return "ParseEvent type=" + this.type + " text='" + this.text + "'";
    }
}
