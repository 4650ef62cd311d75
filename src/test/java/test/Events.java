/*
 * Each SAX callback appends one formatted string to events, and text is merged into a preceding
 * chars entry. Tests read the public lists directly after parsing. A fatal error records its
 * message and rethrows, so the parse ends with the same exception.
 */
package test;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Records the events a SAX2 XMLReader reports, one string each, with adjacent text merged.
 * The resolver is counted and answers null.
 */
public class Events extends DefaultHandler2 {

    /**
     * One entry per reported event, in order.
     */
    public final List<String> events = new ArrayList<String>();
    /**
     * Last path segment of each system id passed to resolveEntity.
     */
    public final List<String> resolved = new ArrayList<String>();
    /**
     * Null until a fatal error is reported.
     */
    public String fatalError;

    /** Sets this as every handler of the reader. */
    public Events attach(XMLReader reader) throws SAXException {
        reader.setContentHandler(this);
        reader.setErrorHandler(this);
        reader.setEntityResolver(this);
        reader.setDTDHandler(this);
        // DefaultHandler2 implements both the lexical and the declaration handler; a reader that
        // does not recognize these properties makes attach throw.
        reader.setProperty("http://xml.org/sax/properties/lexical-handler", this);
        reader.setProperty("http://xml.org/sax/properties/declaration-handler", this);
        return this;
    }

    private void add(String event) {
        events.add(event);
    }

    public void startPrefixMapping(String prefix, String uri) {
        add("startPrefixMapping " + prefix + "=" + uri);
    }

    public void endPrefixMapping(String prefix) {
        add("endPrefixMapping " + prefix);
    }

    public void startElement(String uri, String local, String qname, Attributes attributes) {
        // Format "start {uri}local qname", then per attribute " {uri}local qname type='value'"; an
        // empty URI and local name give "{} qname".
        StringBuilder event = new StringBuilder("start {" + uri + "}" + local + " " + qname);
        for (int i = 0; i < attributes.getLength(); i++) {
            event.append(" {").append(attributes.getURI(i)).append('}')
                 .append(attributes.getLocalName(i)).append(' ').append(attributes.getQName(i))
                 .append(' ').append(attributes.getType(i)).append("='")
                 .append(attributes.getValue(i)).append('\'');
        }
        add(event.toString());
    }

    public void endElement(String uri, String local, String qname) {
        add("end " + qname);
    }

    public void characters(char[] ch, int start, int length) {
        String text = new String(ch, start, length);
        int last = events.size() - 1;
        // Merges only with the immediately preceding event, so "a" then "b" becomes "chars ab".
        // Any other event in between starts a new entry.
        if (last >= 0 && events.get(last).startsWith("chars ")) {
            events.set(last, events.get(last) + text);
        }
        else {
            add("chars " + text);
        }
    }

    public void ignorableWhitespace(char[] ch, int start, int length) {
        // Only the length is kept, not the whitespace itself.
        add("ignorable " + length);
    }

    public void processingInstruction(String target, String data) {
        add("pi " + target + " " + data);
    }

    public void skippedEntity(String name) {
        add("skipped " + name);
    }

    public void comment(char[] ch, int start, int length) {
        add("comment " + new String(ch, start, length));
    }

    public void startCDATA() {
        add("startCDATA");
    }

    public void endCDATA() {
        add("endCDATA");
    }

    public void startDTD(String name, String publicId, String systemId) {
        // The public id is omitted; a missing system id prints as "null".
        add("startDTD " + name + " " + systemId);
    }

    public void endDTD() {
        add("endDTD");
    }

    public void startEntity(String name) {
        add("startEntity " + name);
    }

    public void endEntity(String name) {
        add("endEntity " + name);
    }

    public void elementDecl(String name, String model) {
        add("elementDecl " + name + " " + model);
    }

    public void attributeDecl(String element, String name, String type, String mode,
                              String value) {
        // A null mode or default value prints as "null", as in "CDATA null plain".
        add("attributeDecl " + element + " " + name + " " + type + " " + mode + " " + value);
    }

    public void internalEntityDecl(String name, String value) {
        add("internalEntityDecl " + name + " " + value);
    }

    public void externalEntityDecl(String name, String publicId, String systemId) {
        add("externalEntityDecl " + name);
    }

    public void notationDecl(String name, String publicId, String systemId) {
        add("notationDecl " + name);
    }

    public void unparsedEntityDecl(String name, String publicId, String systemId,
                                   String notation) {
        add("unparsedEntityDecl " + name + " " + notation);
    }

    public InputSource resolveEntity(String publicId, String systemId) {
        // "file:/x/ext.dtd" is recorded as "ext.dtd"; an id without '/' gives lastIndexOf -1 and
        // is kept whole.
        resolved.add(systemId.substring(systemId.lastIndexOf('/') + 1));
        // Returning null lets the reader open the system id itself.
        return null;
    }

    public void fatalError(SAXParseException e) throws SAXException {
        fatalError = e.getMessage();
        // Rethrowing ends the parse with this exception, which is what assertThrows sees.
        throw e;
    }

} // class Events
