/*
 * Feeds small XML strings to XmlParser through a one-character buffer and checks the events it
 * gives. events() pulls events until END_DOCUMENT and renders each as a compact string, so most
 * tests compare one expected string covering event types, resolved namespaces, attributes and
 * text. The other tests call peek, skipIgnorable and expect directly, check the start line kept in
 * index, or check the @line:column ending of ParseIOException messages.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Test;

public class XmlParserTest {

    /** A parser reading through a one-character buffer, as FeedReader uses it. */
    private static XmlParser parser(String xml) {
        // With a one-character buffer every character needs a fresh read, so each token is built
        // across many reads.
        return new XmlParser(new StringReader(xml), 1);
    }

    /** Renders the remaining events: tags as <{uri}name attrs>, others as type[text]. */
    private static String events(XmlParser p) throws IOException {
        StringBuffer sb = new StringBuffer();
        for (;;) {
            ParseEvent e = p.next();
            if (e.type == ParseEvent.START_ELEMENT || e.type == ParseEvent.END_ELEMENT) {
                sb.append(e.type == ParseEvent.START_ELEMENT ? "<" : "</");
                // getPrefix yields the resolved namespace URI, not the prefix written in the
                // source, and an empty string means no namespace.
                sb.append(e.getPrefix().equals("") ? "" : "{" + e.getPrefix() + "}").append(e.getName());
                for (int i = 0; e instanceof Element && i < ((Element) e).attributes.size(); i++) {
                    sb.append(' ').append(((Element) e).attributes.elementAt(i));
                }
                sb.append('>');
            } else {
                // Other events print their numeric type constant and then their text, so the
                // expected strings list those raw values.
                sb.append(e.type).append('[').append(e.text).append(']');
            }
            // END_DOCUMENT is appended before the loop returns, which is why every expected string
            // ends with its null text.
            if (e.type == ParseEvent.END_DOCUMENT) {
                return sb.toString();
            }
        }
    }

    @Test
    public void rssDocumentWithProlog() throws IOException {
        String xml = "<?xml version=\"1.0\"?>\n<!-- c -->\n<!DOCTYPE rss SYSTEM \"a>b\" [<!ENTITY x \"y\">]>\n"
                + "<rss version=\"2.0\"><channel><title>T</title>\n</channel></rss>\n";
        // Whitespace between markup is a type of its own, apart from the T text, and the doctype
        // keeps its internal subset, quoted > included, as one event.
        assertEquals("32[xml version=\"1.0\"]256[\n]1[ c ]256[\n]2[rss SYSTEM \"a>b\" [<!ENTITY x \"y\">]]256[\n]"
                + "<rss version=\"2.0\"><channel><title>128[T]</title>256[\n]</channel></rss>256[\n]8[null]",
                events(parser(xml)));

        XmlParser p = parser(xml);
        ParseEvent first = p.peek();
        // peek hands back the same object that the following next returns; after END_DOCUMENT,
        // both keep returning that one event, as the end of this test checks.
        assertSame(first, p.peek());
        assertSame(first, p.next());
        // skipIgnorable passes the prolog events and whitespace so that expect meets the rss start
        // tag, and expect returns the matched event.
        p.skipIgnorable();
        assertEquals("rss", p.expect(ParseEvent.START_ELEMENT, null, "rss").getName());
        assertEquals("<channel><title>128[T]</title>256[\n]</channel></rss>256[\n]8[null]", events(p));
        ParseEvent end = p.next();
        assertEquals(ParseEvent.END_DOCUMENT, end.type);
        assertSame(end, p.peek());
        assertSame(end, p.next());
    }

    @Test
    public void referencesAndCdataMergeIntoOneTextEvent() throws IOException {
        // Entity and numeric references and CDATA merge with the text around them into one event,
        // and &#x1F600; becomes a surrogate pair. A whitespace run holding CDATA counts as text,
        // while plain whitespace stays ignorable and its \r\n turns into \n.
        assertEquals("<r><a>128[x & <b> y<>'\"\u00e9\u00e9\ud83d\ude00]</a>"
                + "<a>128[ \n ]</a><a>256[\n\t ]</a></r>8[null]",
                events(parser("<r><a>x &amp; <![CDATA[<b>]]> y&lt;&gt;&apos;&quot;&#233;&#xE9;&#x1F600;</a>"
                        + "<a> <![CDATA[\n]]> </a><a>\r\n\t </a></r>")));
    }

    @Test
    public void namespacesResolveForElementsEndTagsAndAttributes() throws IOException {
        // Unprefixed attributes get no namespace even under a default one, xmlns attributes are
        // not reported, the inner xmlns:dc overrides the outer one for its element, and xmlns=""
        // clears the default for item.
        assertEquals("<{urn:d}rss a=\"1 \"q\"\" {urn:dc}b=\"x'y\">"
                + "<{urn:dc2}creator {urn:dc2}c=\"3\">128[me]</{urn:dc2}creator>"
                + "<{urn:dc}date></{urn:dc}date><item></item></{urn:d}rss>8[null]",
                events(parser("<rss xmlns=\"urn:d\" xmlns:dc='urn:dc' a='1 &quot;q&quot;' dc:b=\"x'y\">"
                        + "<dc:creator xmlns:dc=\"urn:dc2\" dc:c=\"3\">me</dc:creator>"
                        + "<dc:date/><item xmlns=\"\"></item></rss>")));
    }

    @Test
    public void emptyElementTagGivesStartAndEnd() throws IOException {
        // An empty-element tag, with or without a space before />, gives a start event and an end
        // event.
        assertEquals("<a><b x=\"1\"></b>128[t]<c></c></a>8[null]", events(parser("<a><b x=\"1\"/>t<c /></a>")));

        XmlParser p = parser("<a/>");
        ParseEvent start = p.next();
        EndTag end = (EndTag) p.next();
        // The end event keeps its start event in owner.
        assertSame(start, end.owner);
        assertEquals(ParseEvent.END_DOCUMENT, p.next().type);
    }

    @Test
    public void eventsCarryTheirStartLine() throws IOException {
        String xml = "<?xml version='1.0'?>\r\n<rss>\r\n<t>a\r\nb</t>\n<!--\n-->\r<e/>\n</rss>";
        XmlParser p = parser(xml);
        StringBuffer lines = new StringBuffer();
        for (ParseEvent e = p.next(); e.type != ParseEvent.END_DOCUMENT; e = p.next()) {
            lines.append(e.index).append(' ');
            if (e.type == ParseEvent.TEXT) {
                assertEquals("a\nb", e.text);
            }
        }
        // index is the input line on which an event starts, with \r\n, \r and \n each counting as
        // one break: the comment opens on the fifth input line, the \r after it is on the sixth,
        // and <e/> gives start and end on the seventh.
        assertEquals("1 1 2 2 3 3 4 4 5 6 7 7 7 8 ", lines.toString());

        p = parser(xml);
        p.skipIgnorable();
        p.expect(ParseEvent.START_ELEMENT, null, "rss");
        p.skipIgnorable();
        try {
            // A mismatch in expect reports the line with column -1 and leaves the event in place,
            // so the next call still yields t.
            p.expect(ParseEvent.START_ELEMENT, null, "title");
            fail();
        } catch (ParseIOException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().endsWith("@3:-1"));
        }
        assertEquals("t", p.next().getName());
    }

    @Test
    public void malformedInputRaisesWithPosition() throws IOException {
        // Each message ends with the line and column of the last character read before the fault
        // showed, such as the closing > of </b> at 2:4, or the end of input when a construct is
        // left open.
        String[] cases = {
            "<a>\n</b>", "@2:4",
            "<p:a xmlns:p='u' xmlns:q='u2'></q:a>", "@1:36",
            "<a>\n x&nbsp;</a>", "@2:8",
            "<a><p:b/></a>", "@1:9",
            "<a><b x='1", "@1:10",
            "<a><!-- x", "@1:9",
            "<a><![CDATA[x", "@1:13",
            "<?xml version", "@1:13",
            "<a>\n<b></b>", "@2:7",
        };
        for (int i = 0; i < cases.length; i += 2) {
            XmlParser p = parser(cases[i]);
            try {
                while (p.next().type != ParseEvent.END_DOCUMENT) {
                }
                fail(cases[i]);
            } catch (ParseIOException ex) {
                assertTrue(cases[i] + ": " + ex.getMessage(), ex.getMessage().endsWith(cases[i + 1]));
            }
        }
    }
}
