package unnamed;

import java.util.Vector;

/**
 * A start tag event: local name, namespace URI of its prefix, attributes and the namespace
 * bindings in effect inside it.
 */
public class Element extends ParseEvent {
    /** The namespace URI the prefix is bound to, "" when none. */
    public String prefix;

    /** The local name, without prefix. */
    public String name;

    /** The Attribute objects in document order; xmlns declarations are not among them. */
    public Vector attributes;

    /** The bindings in effect inside this element, its own declarations included. */
    public Scope scope;

    public Element(String prefix, String name, Vector attributes, Scope scope) {
        super(START_ELEMENT, null);
        this.prefix = prefix;
        this.name = name;
        this.attributes = attributes;
        this.scope = scope;
    }

    public final String getName() {
        return name;
    }

    public final String getPrefix() {
        return prefix;
    }

    public String toString() {
        return "Element <" + name + ">";
    }
}
