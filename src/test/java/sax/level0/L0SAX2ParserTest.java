/*
 * Tests L0SAX2Parser, which reads UTF-8 bytes and reports only content events to the single
 * ContentHandler that is set. The "{} doc" form shows an empty URI and empty local names beside
 * the qualified name. This parser does no namespace processing.
 */
package sax.level0;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static test.Programs.doc;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import test.Events;

class L0SAX2ParserTest {

    private static Events parse(String xml) throws Exception {
        L0SAX2Parser parser = new L0SAX2Parser();
        Events events = new Events();
        parser.setContentHandler(events);
        parser.parse(new InputSource(
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
        return events;
    }

    @Test
    void callerGetsElementsAttributesAndText() throws Exception {
        L0SAX2Parser parser = new L0SAX2Parser();
        Events events = new Events();
        parser.setContentHandler(events);
        parser.parse(doc("latin1.xml"));
        // latin1.xml is decoded from its own declared encoding, so accented characters arrive as
        // chars.
        assertEquals(Arrays.asList("start {} doc {} attr CDATA='\u00e9t\u00e9'",
                                   "chars Gr\u00fc\u00dfe & caf\u00e9",
                                   "start {} x", "end x", "end doc"),
                     events.events);
    }

    /** Level 0: the xmlns attribute is a plain one, the DOCTYPE and comment are passed over. */
    @Test
    void referencesLineEndsAndMarkup() throws Exception {
        // Trace of the attribute: tab and newline each become a space, &#xe9; gives é, \r\n
        // becomes one space, and &#10; stays a line feed. In content, a lone \r becomes \n,
        // &#128512; gives a surrogate pair and CDATA text merges with the following b.
        assertEquals(Arrays.asList(
            "pi p data", "start {} r {} xmlns CDATA='u' {} a CDATA='\"x  y\u00e9 \n'",
            "chars \n<\uD83D\uDE00 [c]\nb", "pi t ", "end r"),
            parse("<?xml version='1.0'?><!DOCTYPE r [<!-- it's [ --><!ELEMENT r ANY>]>"
                  + "<?p data?><!-- c -->"
                  + "<r xmlns='u' a='&quot;x\t\ny&#xe9;\r\n&#10;'>\r&lt;&#128512;"
                  + "<![CDATA[ [c]\r\n]]>b<?t?></r>").events);
    }

    @ParameterizedTest
    @ValueSource(strings = { "<r><a></b></r>", "<r><a></r>", "<r>", "<r a=1/>", "<r>&x;</r>",
                             "<r a='<'/>", "<r/>text", "<r/><r/>", "", "<r a='1'b='2'/>" })
    void malformedDocumentEndsTheParseWithAnError(String xml) {
        // The empty string fails too, since a document needs a root element.
        assertThrows(SAXException.class, () -> parse(xml));
    }

} // class L0SAX2ParserTest
