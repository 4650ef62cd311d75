/*
 * Tests that check the exact SAX2 event sequences of SAX2Parser and SAX2DocumentEntityParser. Each
 * test attaches an Events recorder to every handler of a reader, parses a string or a test
 * document, and compares the recorded strings. Several tests reuse one parser across parses: after
 * a failed parse, after element-only content, or with grammar caching on. This shows that state
 * from one parse reaches the next only where caching allows it. parseWithSubset makes every entity
 * resolution return one given external subset, so DTD tests need no files.
 */
package sax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static test.Programs.doc;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

import test.Events;

class SAX2ParserTest {

    /**
     * Default namespace d, prefix p bound to pu, a prefixed and an unprefixed attribute, a comment
     * and a CDATA section inside a prefixed element. With namespace-prefixes on, its root has four
     * attributes in this order: xmlns, xmlns:p, p:a, b.
     */
    private static final String NS_DOC =
        "<r xmlns='d' xmlns:p='pu' p:a='1' b='2'><!--c--><p:x><![CDATA[t]]></p:x></r>";

    private static final String FEATURES = "http://xml.org/sax/features/";

    /**
     * Attaches a fresh recorder before each parse, so the returned events hold only this parse;
     * parse exceptions propagate to the caller.
     */
    private static Events parse(XMLReader parser, String xml) throws Exception {
        Events events = new Events().attach(parser);
        parser.parse(new InputSource(new StringReader(xml)));
        return events;
    }

    /** Both SAX2 parsers over the document scanner. */
    private static XMLReader[] parsers() {
        // Each test loops over this array and expects the same events from both readers.
        return new XMLReader[] { new SAX2Parser(), new SAX2DocumentEntityParser() };
    }

    @Test
    void reportsNamespacesAndLexicalEventsAgainOnASecondParse() throws Exception {
        // The default prefix is reported as the empty string, which gives "=d" and the trailing
        // space in "endPrefixMapping ". The end mappings follow "end r". The unprefixed b gets the
        // empty URI, and no xmlns attributes appear because namespace-prefixes is left at its SAX
        // default of false.
        List<String> expected = Arrays.asList(
            "startPrefixMapping =d", "startPrefixMapping p=pu",
            "start {d}r r {pu}a p:a CDATA='1' {}b b CDATA='2'", "comment c",
            "start {pu}x p:x", "startCDATA", "chars t", "endCDATA", "end p:x", "end r",
            "endPrefixMapping ", "endPrefixMapping p");
        for (XMLReader parser : parsers()) {
            assertEquals(expected, parse(parser, NS_DOC).events);
            // The mismatched end tag fails between two good parses. The third parse must equal the
            // first, so nothing from the failed parse, such as its open x, may carry over.
            assertThrows(SAXParseException.class, () -> parse(parser, "<r><x></r>"));
            assertEquals(expected, parse(parser, NS_DOC).events);
        }
    }

    @Test
    void attributesAreFoundByIndexQualifiedNameAndNamespace() throws Exception {
        for (XMLReader parser : parsers()) {
            // Trace over r's four attributes: index 0 is xmlns with value d; xmlns:p is at 1; p:a
            // is at 2 both by qname and as {pu}a, with value 1; b is CDATA with value 2. "a" has
            // no qname match and is not in the empty namespace, so both lookups give -1. Index 4
            // is past the length of 4, so its value is null.
            assertEquals(Arrays.<Object>asList("xmlns", "d", 1, 2, 2, "1", "CDATA", "2",
                                               -1, -1, null, 4), attributeLookups(parser));
        }
    }

    private static List<Object> attributeLookups(XMLReader parser) throws Exception {
        List<Object> seen = new ArrayList<Object>();
        // Only startElement is overridden, and only root r is inspected, so p:x adds nothing to
        // seen.
        Events events = new Events() {
            public void startElement(String uri, String local, String qname, Attributes a) {
                if (local.equals("r")) {
                    seen.addAll(Arrays.asList(a.getQName(0), a.getValue(0),
                        a.getIndex("xmlns:p"), a.getIndex("p:a"), a.getIndex("pu", "a"),
                        a.getValue("pu", "a"), a.getType("b"), a.getValue("b"),
                        a.getIndex("a"), a.getIndex("", "a"), a.getValue(4), a.getLength()));
                }
            }
        };
        events.attach(parser);
        // Set after attach and before parse; it is what puts the xmlns attributes into the
        // Attributes object.
        parser.setFeature(FEATURES + "namespace-prefixes", true);
        parser.parse(new InputSource(new StringReader(NS_DOC)));
        return seen;
    }

    @ParameterizedTest
    @ValueSource(strings = { "<r><a></b></r>", "<r>", "<p:r/>", "<r a='1' a='2'/>",
                             "<r>&x;</r>", "<r/><r/>", "<r a='<'/>",
                             "<!DOCTYPE r [<!ENTITY e '&e;'>]><r>&e;</r>",
                             "<!DOCTYPE r [<!ENTITY e SYSTEM 'x'>]><r a='&e;'/>",
                             "<!DOCTYPE r [<!ENTITY % c 'a CDATA #IMPLIED'><!ATTLIST r %c;>]><r/>",
                             "<!DOCTYPE r [<![INCLUDE[<!ATTLIST r a CDATA 'a'>]]>]><r/>" })
    void malformedDocumentReachesTheFatalErrorHandler(String xml) throws Exception {
        for (XMLReader parser : parsers()) {
            Events events = new Events().attach(parser);
            assertThrows(SAXParseException.class,
                         () -> parser.parse(new InputSource(new StringReader(xml))));
            // A recorded message shows the error went through the ErrorHandler's fatalError, which
            // Events rethrows, rather than being thrown past it.
            assertNotNull(events.fatalError);
        }
    }

    /** After a parameter entity reference, an undeclared entity may be declared unread. */
    @Test
    void undeclaredEntityAfterAParameterEntityReferenceIsSkipped() throws Exception {
        // Because the unread %foo; may have declared bar, &bar; is reported as skipped instead of
        // failing. No event is expected for %foo itself, and startDTD shows a null system id
        // because there is no external id.
        assertEquals(Arrays.asList("startDTD a null", "endDTD", "start {}a a", "skipped bar",
                                   "end a"),
                     parse(new SAX2Parser(), "<!DOCTYPE a [%foo;]><a>&bar;</a>").events);
    }

    @Test
    void elementOnlyContentEndsWithItsParse() throws Exception {
        SAX2Parser parser = new SAX2Parser();
        // The document ends inside a, whose content is element-only, so the parse throws while
        // that state is active.
        assertThrows(SAXParseException.class,
                     () -> parse(parser, "<!DOCTYPE a [<!ELEMENT a (b)*>]><a> <b/>"));
        // The next document has no DTD, so its whitespace must come as characters, not as
        // ignorable whitespace left over from the failed parse.
        assertEquals(Arrays.asList("start {}x x", "chars  t ", "end x"),
                     parse(parser, "<x> t </x>").events);
    }

    @Test
    void reportsTheDTDDeclarationsEntitiesAndAttributeTypes() throws Exception {
        SAX2Parser parser = new SAX2Parser();
        Events events = new Events().attach(parser);
        parser.parse(doc("dtd.xml"));
        // The internal subset's declarations come first. The external subset follows between
        // startEntity and endEntity "[dtd]", and it includes a parameter entity whose replacement
        // text declares viape. "ignorable 3" appears because doc's model is element-only.
        assertEquals(Arrays.asList(
            "startDTD doc ext.dtd",
            "internalEntityDecl internal an &amp; internal <b>entity</b>",
            "externalEntityDecl chap", "attributeDecl note type CDATA null plain",
            "attributeDecl item extra CDATA null x y", "comment  comment in DTD ",
            "pi dtdpi data", "notationDecl gif", "unparsedEntityDecl pic gif",
            "startEntity [dtd]", "elementDecl doc (title,item*,note?)",
            "elementDecl title (#PCDATA)", "elementDecl item (#PCDATA|b)*",
            "elementDecl b (#PCDATA)", "elementDecl note EMPTY",
            "attributeDecl item id ID #REQUIRED null",
            "attributeDecl item kind (red|green|blue) null green",
            "attributeDecl item tokens NMTOKENS #IMPLIED null",
            "attributeDecl item lang CDATA #FIXED en",
            "internalEntityDecl extdecl from the external subset",
            "internalEntityDecl %pe <!ENTITY viape 'declared through a PE'>",
            "internalEntityDecl viape declared through a PE", "endEntity [dtd]", "endDTD",
            "start {}doc doc", "ignorable 3", "start {}title title", "chars Title ",
            "startEntity internal", "chars an ", "startEntity amp", "chars &",
            "endEntity amp"), events.events.subList(0, 33));
        // Declared types and defaults reach Attributes. The enumerated kind is reported as
        // NMTOKEN, and the defaults for extra, kind and lang are added after the given attributes.
        assertTrue(events.events.contains("start {}item item {}id id ID='i1' "
            + "{}tokens tokens NMTOKENS='a b' {}extra extra CDATA='x y' "
            + "{}kind kind NMTOKEN='green' {}lang lang CDATA='en'"));
        int chap = events.events.indexOf("startEntity chap");
        assertEquals(Arrays.asList("chars External ", "start {}b b", "chars entity", "end b",
                                   "chars  text\n", "endEntity chap"),
                     events.events.subList(chap + 1, chap + 7));
        // Each entity is resolved once, in reading order; Events keeps only the last path segment
        // of each system id.
        assertEquals(Arrays.asList("ext.dtd", "chap.ent"), events.resolved);
    }

    @Test
    void externalEntityFeaturesSkipTheEntityAndTheSubset() throws Exception {
        SAX2Parser parser = new SAX2Parser();
        Events events = new Events().attach(parser);
        parser.setFeature(FEATURES + "external-general-entities", false);
        parser.parse(doc("dtd.xml"));
        // chap is skipped instead of read, while the external subset is still resolved.
        assertTrue(events.events.contains("skipped chap"));
        assertEquals(Arrays.asList("ext.dtd"), events.resolved);

        // Features persist on the parser, so external general entities stay off for this second
        // parse.
        parser.setFeature(FEATURES + "external-parameter-entities", false);
        events = new Events().attach(parser);
        parser.parse(doc("dtd.xml"));
        // The nine events before this come from the internal subset; the external subset is
        // skipped as a whole.
        assertEquals(Arrays.asList("skipped [dtd]", "endDTD", "start {}doc doc"),
                     events.events.subList(9, 12));
        // Without the external ATTLIST, id and tokens stay CDATA and keep their spaces, and the
        // kind and lang defaults are absent. Since doc's element declaration is missing too, no
        // ignorable whitespace is reported.
        assertTrue(events.events.contains(
            "start {}item item {}id id CDATA='  i1 ' {}tokens tokens CDATA='  a   b  ' "
            + "{}extra extra CDATA='x y'"));
        assertFalse(events.events.contains("ignorable 3"));
        // Nothing is resolved at all.
        assertEquals(Arrays.asList(), events.resolved);
    }

    @Test
    void grammarCachingReadsTheExternalSubsetOnce() throws Exception {
        for (boolean caching : new boolean[] { false, true }) {
            SAX2Parser parser = new SAX2Parser();
            Events events = new Events().attach(parser);
            parser.setFeature(FEATURES + "validation/grammar-caching-enabled", caching);
            parser.parse(doc("dtd.xml"));
            List<String> first = new ArrayList<String>(events.events);
            events.events.clear();
            parser.parse(doc("dtd.xml"));
            // With caching on, the second parse resolves only chap.ent because the external subset
            // is not read again.
            assertEquals(caching ? Arrays.asList("ext.dtd", "chap.ent", "chap.ent")
                                 : Arrays.asList("ext.dtd", "chap.ent", "ext.dtd", "chap.ent"),
                         events.resolved);
            // Declarations and "[dtd]" events are removed from both lists, so only the document
            // content must match across the two parses.
            first.removeIf(event -> event.contains("Decl ") || event.contains("[dtd]"));
            events.events.removeIf(event -> event.contains("Decl ") || event.contains("[dtd]"));
            assertEquals(first, events.events);
        }
    }

    /** Parses a document whose external subset, resolved from any system id, is subset. */
    private static Events parseWithSubset(SAX2Parser parser, String subset, String xml)
        throws Exception {
        // The resolver ignores both ids and adds nothing to resolved.
        Events events = new Events() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(subset));
            }
        };
        events.attach(parser);
        parser.parse(new InputSource(new StringReader(xml)));
        return events;
    }

    /** The declarations, start tags and text of the events. */
    private static List<String> declarations(Events events) {
        // Mutates the recorder's own list and returns it, dropping all events except declarations,
        // start tags and text.
        events.events.removeIf(event -> !event.contains("Decl ") && !event.startsWith("start {")
                                        && !event.startsWith("chars "));
        return events.events;
    }

    @Test
    void referencesInsideDeclarationsOfTheExternalSubsetAreReplaced() throws Exception {
        // In the external subset, parameter entity references inside declarations are allowed. The
        // internal subset rejects them, as the malformed inputs show.
        String subset = "<!ENTITY % common \"id ID #IMPLIED lang CDATA 'en'\">"
                        + "<!ENTITY % inline '#PCDATA|b'><!ELEMENT i (%inline;)*>"
                        + "<!ATTLIST i %common;>";
        Events events = parseWithSubset(new SAX2Parser(), subset,
                                        "<!DOCTYPE i SYSTEM 'e.dtd'><i>x<b/></i>");
        // The element model and attribute list are reported after replacement. The parameter
        // entities are named with a leading '%', lang's default is added and the implied id is
        // not.
        assertEquals(Arrays.asList(
            "startDTD i e.dtd", "startEntity [dtd]",
            "internalEntityDecl %common id ID #IMPLIED lang CDATA 'en'",
            "internalEntityDecl %inline #PCDATA|b", "elementDecl i (#PCDATA|b)*",
            "attributeDecl i id ID #IMPLIED null", "attributeDecl i lang CDATA null en",
            "endEntity [dtd]", "endDTD", "start {}i i {}lang lang CDATA='en'", "chars x",
            "start {}b b", "end b", "end i"), events.events);
    }

    @Test
    void conditionalSectionsAreReadOrPassedOverAsTheirKeywordSays() throws Exception {
        // Trace: a is included. The IGNORE section, with spaces around its keyword, drops b
        // together with the section nested in it, because its inner "]]>" closes only the nested
        // one. c is ignored, and %draft; expands to INCLUDE, so d is read.
        String subset = "<!ENTITY % draft 'INCLUDE'><![INCLUDE[<!ATTLIST r a CDATA 'a'>"
                        + "<![ IGNORE [<!ATTLIST r b CDATA 'b'><![INCLUDE[]]>]]>]]>"
                        + "<![IGNORE[<!ATTLIST r c CDATA 'c'>]]>"
                        + "<![%draft;[<!ATTLIST r d CDATA 'd'>]]>";
        assertEquals(Arrays.asList("internalEntityDecl %draft INCLUDE",
                                   "attributeDecl r a CDATA null a",
                                   "attributeDecl r d CDATA null d",
                                   "start {}r r {}a a CDATA='a' {}d d CDATA='d'"),
                     declarations(parseWithSubset(new SAX2Parser(), subset,
                                                  "<!DOCTYPE r SYSTEM 'e.dtd'><r/>")));
    }

    /** The internal subset binds first; a cached external subset keeps its own declarations. */
    @Test
    void onlyTheFirstDeclarationOfAnEntityOrAttributeIsReported() throws Exception {
        String subset = "<!ENTITY e 'first'><!ENTITY e 'second'><!ATTLIST r a CDATA 'one'>"
                        + "<!ATTLIST r a CDATA 'two' b CDATA 'ext'><!ENTITY i 'ext'>";
        SAX2Parser parser = new SAX2Parser();
        parser.setFeature(FEATURES + "validation/grammar-caching-enabled", true);
        Events events = parseWithSubset(parser, subset, "<!DOCTYPE r SYSTEM 'e.dtd' "
            + "[<!ENTITY i 'int'><!ATTLIST r b CDATA 'int'>]><r>&e;&i;</r>");
        // The internal subset's i and b bind first, then only the first e and the first a from the
        // external subset are reported. The second a and the external b and i are not.
        assertEquals(Arrays.asList("internalEntityDecl i int",
                                   "attributeDecl r b CDATA null int",
                                   "internalEntityDecl e first",
                                   "attributeDecl r a CDATA null one",
                                   "start {}r r {}b b CDATA='int' {}a a CDATA='one'",
                                   "chars first", "chars int"),
                     declarations(events));
        // The cached external subset is reused without reporting declarations. It holds its own b
        // and i, not the internal ones from the first parse, so b is ext and &i; gives ext.
        events = parseWithSubset(parser, subset, "<!DOCTYPE r SYSTEM 'e.dtd'><r>&i;</r>");
        assertEquals(Arrays.asList("start {}r r {}a a CDATA='one' {}b b CDATA='ext'",
                                   "chars ext"), declarations(events));
    }

} // class SAX2ParserTest
