package unnamed;

import java.util.Vector;

/**
 * Plain holder for a feed URL, a pending flag and its items.
 */
public final class FeedSource {
    public String url = null;
    public boolean pending = false;
    public Vector items = new Vector();
}
