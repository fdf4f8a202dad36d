package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * A small XML pull parser. Each event's index is the line it starts on. Character data,
 * CDATA sections and references between two pieces of markup form one text event, of type
 * WHITESPACE when it holds only whitespace and no CDATA. Malformed input raises
 * ParseIOException with line and column.
 */
public class XmlParser extends TokenReader {
	/** The predefined entities, in the order of their characters in "<>&'\"". */
	private static final String[] ENTITIES = {"lt", "gt", "amp", "apos", "quot"};

	/** The number of characters in the buffer not yet consumed. */
	public int available;

	private Reader reader;
	private char[] buf;
	private int pos;
	private int line = 1;
	private int column;
	/** Open elements, innermost last. */
	private Vector open = new Vector();
	/** The bindings outside all elements: ROOT plus the predefined xml prefix. */
	private Scope base = new Scope(Scope.ROOT, "xml", "http://www.w3.org/XML/1998/namespace");
	/** The event peek returned and next has not yet consumed. */
	private ParseEvent peeked;
	/** Markup already read while ending a text run, returned after the text. */
	private ParseEvent pending;
	/** Whether the innermost open element was an empty-element tag still to be closed. */
	private boolean emptyOpen;

	/**
	 * Reads from reader through a buffer of bufferSize characters (at least one).
	 */
	public XmlParser(Reader reader, int bufferSize) {
		this.reader = reader;
		this.buf = new char[Math.max(1, bufferSize)];
	}

	public ParseEvent next() throws IOException {
		ParseEvent e = peek();
		// The end of the document is never consumed, so it is returned again and again.
		if (e.type != ParseEvent.END_DOCUMENT) {
			peeked = null;
		}
		return e;
	}

	public ParseEvent peek() throws IOException {
		if (peeked == null) {
			peeked = parse();
		}
		return peeked;
	}

	/** Reads the next event. */
	private ParseEvent parse() throws IOException {
		ParseEvent e = pending;
		if (e != null) {
			pending = null;
			return e;
		}
		if (emptyOpen) {
			emptyOpen = false;
			EndTag end = close();
			end.index = end.owner.index;
			return end;
		}
		StringBuffer text = new StringBuffer();
		int textLine = -1;
		boolean cdata = false;
		for (;;) {
			int at = line;
			int c = peekChar();
			if (c != '<' && c != -1) {
				if (textLine < 0) {
					textLine = at;
				}
				char ch = read();
				if (ch == '&') {
					entity(text);
				} else {
					text.append(ch);
				}
				continue;
			}
			if (c == -1) {
				if (!open.isEmpty()) {
					throw error("unexpected end of input, <" + ((Element) open.lastElement()).name + "> not closed");
				}
				e = new ParseEvent(ParseEvent.END_DOCUMENT, null);
			} else {
				read();
				c = peekChar();
				if (c == '!') {
					read();
					c = peekChar();
					if (c == '[') {
						if (textLine < 0) {
							textLine = at;
						}
						expectChars("[CDATA[");
						text.append(readUntil("]]>"));
						cdata = true;
						continue;
					} else if (c == '-') {
						expectChars("--");
						e = new ParseEvent(ParseEvent.COMMENT, readUntil("-->"));
					} else {
						expectChars("DOCTYPE");
						e = new ParseEvent(ParseEvent.DOCTYPE, doctype());
					}
				} else if (c == '?') {
					read();
					e = new ParseEvent(ParseEvent.PROCESSING_INSTRUCTION, readUntil("?>"));
				} else if (c == '/') {
					read();
					e = endTag();
				} else {
					e = startTag();
				}
			}
			e.index = at;
			if (textLine < 0) {
				return e;
			}
			// The markup that ended the run is returned by the following call.
			pending = e;
			String s = text.toString();
			int type = cdata ? ParseEvent.TEXT : ParseEvent.WHITESPACE;
			for (int i = 0; i < s.length() && type == ParseEvent.WHITESPACE; i++) {
				if (!isSpace(s.charAt(i))) {
					type = ParseEvent.TEXT;
				}
			}
			e = new ParseEvent(type, s);
			e.index = textLine;
			return e;
		}
	}

	/** Reads a start tag after its '<', binding its xmlns attributes in a new scope. */
	private ParseEvent startTag() throws IOException {
		String qname = readName();
		Vector raw = new Vector();
		int c;
		for (;;) {
			skipSpace();
			c = peekChar();
			if (c == '>' || c == '/') {
				break;
			}
			raw.addElement(readName());
			skipSpace();
			if (read() != '=') {
				throw error("'=' expected");
			}
			skipSpace();
			char quote = read();
			if (quote != '"' && quote != '\'') {
				throw error("quote expected");
			}
			StringBuffer value = new StringBuffer();
			for (char ch = read(); ch != quote; ch = read()) {
				if (ch == '&') {
					entity(value);
				} else {
					value.append(ch);
				}
			}
			raw.addElement(value.toString());
		}
		read();
		if (c == '/' && read() != '>') {
			throw error("'>' expected");
		}
		Scope scope = current();
		for (int i = 0; i < raw.size(); i += 2) {
			String name = (String) raw.elementAt(i);
			if (name.equals("xmlns") || name.startsWith("xmlns:")) {
				scope = new Scope(scope, name.length() == 5 ? "" : name.substring(6), (String) raw.elementAt(i + 1));
				raw.setElementAt(null, i);
			}
		}
		Vector attributes = new Vector();
		for (int i = 0; i < raw.size(); i += 2) {
			String name = (String) raw.elementAt(i);
			if (name != null) {
				int k = name.indexOf(':');
				String uri = k < 0 ? "" : resolve(scope, name.substring(0, k));
				attributes.addElement(new Attribute(uri, name.substring(k + 1), (String) raw.elementAt(i + 1)));
			}
		}
		int k = qname.indexOf(':');
		Element e = new Element(resolve(scope, k < 0 ? "" : qname.substring(0, k)), qname.substring(k + 1), attributes, scope);
		open.addElement(e);
		emptyOpen = c == '/';
		return e;
	}

	/** Reads an end tag after its "</" and closes the innermost element, which it must match. */
	private ParseEvent endTag() throws IOException {
		String qname = readName();
		skipSpace();
		if (read() != '>') {
			throw error("'>' expected");
		}
		if (open.isEmpty()) {
			throw error("</" + qname + "> without start tag");
		}
		Element top = (Element) open.lastElement();
		int k = qname.indexOf(':');
		String uri = resolve(top.scope, k < 0 ? "" : qname.substring(0, k));
		if (!uri.equals(top.prefix) || !qname.substring(k + 1).equals(top.name)) {
			throw error("</" + qname + "> does not match <" + top.name + ">");
		}
		return close();
	}

	/** Removes the innermost open element and returns its end tag event. */
	private EndTag close() {
		Element top = (Element) open.lastElement();
		open.removeElementAt(open.size() - 1);
		EndTag e = new EndTag(ParseEvent.END_ELEMENT, top, top.prefix, top.name);
		return e;
	}

	/** Returns the bindings in effect at the current position. */
	private Scope current() {
		return open.isEmpty() ? base : ((Element) open.lastElement()).scope;
	}

	/** Returns the namespace URI bound to prefix in scope. */
	private String resolve(Scope scope, String prefix) throws IOException {
		String uri = scope.lookup(prefix);
		if (uri == null) {
			throw error("unbound prefix " + prefix);
		}
		return uri;
	}

	/** Reads the rest of a DOCTYPE up to its closing '>', skipping an internal subset in [...]. */
	private String doctype() throws IOException {
		StringBuffer sb = new StringBuffer();
		int depth = 0;
		char quote = 0;
		for (;;) {
			char c = read();
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (depth == 0 && (c == '"' || c == '\'')) {
				quote = c;
			} else if (c == '[') {
				depth++;
			} else if (c == ']') {
				depth--;
			} else if (c == '>' && depth == 0) {
				return sb.toString().trim();
			}
			sb.append(c);
		}
	}

	/** Reads an entity or character reference after its '&' and appends its character. */
	private void entity(StringBuffer sb) throws IOException {
		StringBuffer ref = new StringBuffer();
		for (char c = read(); c != ';'; c = read()) {
			if (ref.length() > 16 || isSpace(c) || c == '<' || c == '&') {
				throw error("unknown entity &" + ref);
			}
			ref.append(c);
		}
		String s = ref.toString();
		if (s.startsWith("#")) {
			int cp;
			try {
				cp = s.startsWith("#x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s.substring(1));
				if (cp < 0 || cp > 0x10FFFF) {
					throw new NumberFormatException();
				}
			} catch (NumberFormatException ex) {
				throw error("bad character reference &" + s + ";");
			}
			if (cp >= 0x10000) {
				cp -= 0x10000;
				sb.append((char) (0xD800 + (cp >> 10)));
				cp = 0xDC00 + (cp & 0x3FF);
			}
			sb.append((char) cp);
		} else {
			int i = 0;
			while (i < ENTITIES.length && !ENTITIES[i].equals(s)) {
				i++;
			}
			if (i == ENTITIES.length) {
				throw error("unknown entity &" + s + ";");
			}
			sb.append("<>&'\"".charAt(i));
		}
	}

	/** Reads characters up to end and returns them without end. */
	private String readUntil(String end) throws IOException {
		StringBuffer sb = new StringBuffer();
		int n = end.length();
		for (;;) {
			sb.append(read());
			int len = sb.length();
			int i = 0;
			while (i < n && len >= n && sb.charAt(len - n + i) == end.charAt(i)) {
				i++;
			}
			if (i == n) {
				sb.setLength(len - n);
				return sb.toString();
			}
		}
	}

	/** Reads a name, which ends at whitespace, '=', '/', '<' or '>'. */
	private String readName() throws IOException {
		StringBuffer sb = new StringBuffer();
		for (int c = peekChar(); c != -1 && !isSpace(c) && c != '=' && c != '/' && c != '<' && c != '>'; c = peekChar()) {
			sb.append(read());
		}
		if (sb.length() == 0) {
			throw error(peekChar() == -1 ? "unexpected end of input" : "name expected");
		}
		return sb.toString();
	}

	/** Reads the characters of s, which must come next. */
	private void expectChars(String s) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			if (read() != s.charAt(i)) {
				throw error(s + " expected");
			}
		}
	}

	private void skipSpace() throws IOException {
		while (isSpace(peekChar())) {
			read();
		}
	}

	private static boolean isSpace(int c) {
		return c == ' ' || c == '\t' || c == '\n' || c == '\r';
	}

	/** Returns the next character without consuming it, or -1 at the end of input. */
	private int peekChar() throws IOException {
		if (available == 0) {
			int n = reader.read(buf, 0, buf.length);
			if (n <= 0) {
				return -1;
			}
			pos = 0;
			available = n;
		}
		return buf[pos];
	}

	/**
	 * Consumes and returns the next character, counting lines and columns. "\r\n" and a lone
	 * '\r' are read as '\n'. The end of input is an error here.
	 */
	private char read() throws IOException {
		int c = peekChar();
		if (c == -1) {
			throw error("unexpected end of input");
		}
		pos++;
		available--;
		if (c == '\r') {
			if (peekChar() == '\n') {
				pos++;
				available--;
			}
			c = '\n';
		}
		if (c == '\n') {
			line++;
			column = 0;
		} else {
			column++;
		}
		return (char) c;
	}

	private ParseIOException error(String message) {
		return new ParseIOException(message, null, line, column);
	}
}
