package unnamed;

import java.io.IOException;

/**
 * Comments, doctypes, processing instructions and whitespace are ignorable. The loop consumes them until peek returns any
 * other type.
 */
public abstract class TokenReader {
	public boolean strictMode = true;

	/**
	* Reads and returns the next event.
	*/
	public abstract ParseEvent next() throws IOException;

	/**
	* Returns the event that would be returned by next without actually consuming it
	*/
	public abstract ParseEvent peek() throws IOException;

	/**
	* Read the next event, raising a parse exception if it does not
	* match the given constraints.
	* 
	* @param type the event type
	* @param prefix either null or the namespace prefix
	* @param name either null or the name
	*/
	public final ParseEvent expect(int type, String prefix, String name) throws IOException {
		// A null prefix or name matches anything, so only the type is always checked.
		if (matches(type, prefix, name)) {
			return next();
		}
		// The failing event is left unconsumed, so the caller can still peek at it after catching
		// the exception.
		throw new ParseIOException("unexpected: " + peek(), null, peek().index, -1);
	}

	/**
	* Returns whether the next event matches the given type, prefix and name.
	*/
	public final boolean matches(int type, String prefix, String name) throws IOException {
		ParseEvent e = peek();
		if (e.type == type) {
			if (!((prefix == null) || (prefix.equals(e.getPrefix())))) return false;
			if (!((name == null) || (name.equals(e.getName())))) return false;
			return true;
		} else {
			return false;
		}
	}

	/**
	* Consumes events while the next one is of an ignorable type.
	*/
	public final void skipIgnorable() throws IOException {
		int type;
		for (;;) {
			type = peek().type;
			if (type != ParseEvent.COMMENT && type != ParseEvent.DOCTYPE && type != ParseEvent.PROCESSING_INSTRUCTION
					&& type != ParseEvent.WHITESPACE) {
				break;
			}
			next();
		}
	}

}
