/*
 * Holds an end tag's owning element, prefix and name, and passes the line value and a null second
 * argument to ParseEvent.
 */
package unnamed;

public class EndTag extends ParseEvent
{

    public Element owner;

    public String prefix;

    public String name;

    public EndTag(int line, Element owner, String prefix, String name)
    {
        super(line, null);
        this.owner = owner;
        // A null prefix is stored as "", so getPrefix gives "" rather than null for a tag built
        // without a prefix.
        this.prefix = prefix == null ? "" : prefix;
        this.name = name;
    }

    public final String getName()
    {
        return name;
    }

    public final String getPrefix()
    {
        return prefix;
    }

    public String toString()
    {
        // Only the name is shown here; any prefix is left out.
        return "EndTag </" + name + ">";
    }
}
