package unnamed;

import java.util.Vector;

/**
 * A folder of the lists: its name, whether it is shown expanded, and its channels.
 */
public final class FeedSource {
    public String name = null;
    public boolean expanded = false;
    public Vector items = new Vector();
}
