/*
 * Compares the document-entity parser with the default parser run with -noge. Through recorded
 * events, it also checks that the parser reports the external subset and external entities as
 * skipped, resolves none, and refuses to turn external general entities on.
 */
package sax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static test.Programs.doc;
import static test.Programs.run;

import count.sax.SAX2Counter;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXNotSupportedException;

import test.Events;

class SAX2DocumentEntityParserTest {

    /** The default parser's counts, with the white space in element content counted as text. */
    @Test
    void countsAsTheDefaultParserWithoutExternalEntities() throws Exception {
        // The colon fields split into indexes 0 to 6: label, file, bytes, elements, attributes,
        // chars and spaces.
        String[] xerces = run(SAX2Counter::main, "-c", "-l", "x", "-noge",
                              doc("internal.xml"))[0].trim().split(":");
        String[] ours = run(SAX2Counter::main, "-c", "-l", "x", "-p",
                            "sax.SAX2DocumentEntityParser", doc("internal.xml"))[0]
                            .trim().split(":");
        // The first five fields, label through attributes, must agree.
        assertEquals(Arrays.asList(xerces).subList(0, 5), Arrays.asList(ours).subList(0, 5));
        // This parser reports no ignorable white space; its chars must equal the default parser's
        // chars plus spaces. For example, 90 chars and 9 spaces would need 99.
        assertEquals(Integer.parseInt(xerces[5]) + Integer.parseInt(xerces[6]),
                     Integer.parseInt(ours[5]));
        assertEquals("0", ours[6]);
    }

    @Test
    void reportsExternalEntitiesSkippedWithoutReadingThem() throws Exception {
        SAX2DocumentEntityParser parser = new SAX2DocumentEntityParser();
        Events events = new Events().attach(parser);
        parser.parse(doc("dtd.xml"));
        // The external subset shows as skipped under the name [dtd], after the internal subset's
        // comment and processing instruction and before endDTD.
        assertEquals(Arrays.asList("startDTD doc ext.dtd", "comment  comment in DTD ",
                                   "pi dtdpi data", "skipped [dtd]", "endDTD", "start {}doc doc"),
                     events.events.subList(0, 6));
        assertTrue(events.events.contains("skipped chap"));
        assertTrue(events.events.contains("start {}item item {}id id CDATA='i2' "
                                          + "{}kind kind CDATA='red' {}extra extra CDATA='x y'"));
        // No entity was handed to a resolver.
        assertEquals(Arrays.asList(), events.resolved);
        String feature = "http://xml.org/sax/features/external-general-entities";
        assertFalse(parser.getFeature(feature));
        // The feature reads false and cannot be set to true.
        assertThrows(SAXNotSupportedException.class, () -> parser.setFeature(feature, true));
    }

} // class SAX2DocumentEntityParserTest
