/*
 * Holds one attribute's optional prefix, name and value, and renders them as text.
 */
package unnamed;

public final class Attribute {
    public String prefix;

    public String name;

    public String value;

    public Attribute(String prefix, String name, String value) {
        this.prefix = prefix == null ? "" : prefix;
        this.name = name;
        this.value = value;
    }

     /**
      * The constructor turns a null prefix into "", so equals can be called on it here. Prefix
      * "p", name "n" and value "v" give {p}n="v", and an empty prefix drops the braces.
      */
     public final String toString() {
         return (prefix.equals("") ? "" : "{" + prefix + "}")+name+"=\""+value+"\"";
     }
}
