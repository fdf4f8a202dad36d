/*
 * A chain of key/value bindings. lookup checks this scope, then each parent toward the root, and
 * returns the first matching value, or null when no scope matches.
 */
package unnamed;

public final class Scope {
    public String key;
    public String value;
    public Scope parent;

    public static final Scope ROOT = new Scope(null, "", "");

    public final String lookup(String k) {
        Scope scope = this;
        while (true) {
            if (k.equals(scope.key)) {
                return scope.value;
            }
            scope = scope.parent;
            if (scope == null) {
                return null;
            }
        }
    }


    public Scope(Scope parent, String k, String v) {
        this.parent = parent;
        this.key = k;
        this.value = v;
    }
}
