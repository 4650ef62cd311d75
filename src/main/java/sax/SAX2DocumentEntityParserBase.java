/*
 * Adapts a document-entity scanner to the SAX2 XMLReader interface by turning the scanner's
 * callbacks for elements, text, processing instructions, comments, CDATA, skipped entities and
 * errors into calls on the registered SAX handlers. All handler slots start at one shared
 * ExtendedDefaultHandler. A handler's checked SAXException is wrapped in an unchecked
 * SAXExceptionWrapper so it can pass through scanner methods that do not declare it, and
 * parseEntity unwraps it again. The object passes itself to handlers as both the Attributes and
 * the Locator, and the attribute view is built lazily from the scanner state of the current
 * element. Both public parse methods go through parseEntity, which resets before every parse after
 * the first and can re-encode the input into a charset named by a system property.
 */
package sax;

import com.ibm.xml.b2b.scan.DocumentEntityState;
import com.ibm.xml.b2b.util.EncodingSupport;
import com.ibm.xml.b2b.util.ErrorReporter;
import com.ibm.xml.b2b.util.IANACharset;
import com.ibm.xml.b2b.util.IOExceptionWrapper;
import com.ibm.xml.b2b.util.MessageProviderRegistry;
import com.ibm.xml.b2b.util.QName;
import com.ibm.xml.b2b.util.SAXExceptionWrapper;
import com.ibm.xml.b2b.util.XMLName;
import com.ibm.xml.b2b.util.XMLString;
import com.ibm.xml.b2b.util.entity.EntityInputSource;
import com.ibm.xml.b2b.util.entity.ParsedEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;

import util.DocumentEntityParserBase;

/**
 * Definition of a SAX2 backend on a DocumentEntityParser.
 */
public abstract class SAX2DocumentEntityParserBase extends DocumentEntityParserBase
                                                   implements Attributes, Locator,
                                                              XMLReader, ErrorReporter {

    //
    // Constants
    //

    /** Passed to reset() before each further parse. */
    private static final boolean RETAIN_OBJECTS_ACROSS_RESET = true;
    /** SAX2 feature identifier prefix: "http://xml.org/sax/features/" */
    private static final String SAX2_FEATURES_PREFIX = "http://xml.org/sax/features/";
    /** SAX2 property identifier prefix: "http://xml.org/sax/properties/" */
    private static final String SAX2_PROPERTIES_PREFIX = "http://xml.org/sax/properties/";

    //
    // Data
    //

    // handlers

    /** Default SAX2 handler. */
    private ExtendedDefaultHandler fDefaultHandler;

    // global objects to ensure we aren't creating new objects
    // unnecessarily (performance)

    /** Input source obj. */
    private EntityInputSource fEntityInputSource = new EntityInputSource();

    /** Entity resolver. */
    private EntityResolver fResolver;

    /** Error handler. */
    private ErrorHandler fErrorHandler;

    /** Content handler. */
    private ContentHandler fContentHandler;

    /** DTD handler. */
    private DTDHandler fDTDHandler;

    /** Declaration handler. */
    private DeclHandler fDeclHandler;

    /** Lexical handler. */
    private LexicalHandler fLexicalHandler;

    // local buffers

    /** Character buffer. */
    private char[][] fCharBuffer;

    /** Character buffer fill count. */
    private int[] fCharBufferOffset;

    // features

    /** True if namespace declarations are reported as attributes. */
    private boolean fNamespacePrefixes;

    /** True once a parse has started, so the next one must reset first. */
    private boolean fNeedReset;

    // useful information stashed for other methods

    /** Attribute count. */
    private int fAttrCount;

    /** Attribute offset. */
    private int fAttrOffset;

    // other properties

    /** Target encoding. */
    private EncodingSupport fTargetEncoding;

    //
    // Constructors
    //

    /** Default constructor. */
    protected SAX2DocumentEntityParserBase() {
        // setup default handler
        fDefaultHandler = new ExtendedDefaultHandler();
        // Every handler slot points at the same default handler, so callbacks never reach a null
        // handler; the setters and setProperty put this default back when given null, while the
        // entity resolver alone may stay null.
        fDTDHandler = fDefaultHandler;
        fContentHandler = fDefaultHandler;
        fErrorHandler = fDefaultHandler;
        fDeclHandler = fDefaultHandler;
        fLexicalHandler = fDefaultHandler;

        // setup local buffers
        fCharBuffer = new char[1][256];
        // The buffer and its fill count are one-element arrays, so the called conversion code can
        // write into slot 0 and the caller reads the buffer and count back after the call.
        fCharBufferOffset = new int[1];

        // When this system property is set, parseEntity re-encodes every document into the named
        // charset before scanning; the name is upper-cased before the lookup.
        String targetEncodingName = System.getProperty("b2bxml.SAX2DocumentEntityParserBase.TargetCharset", null);
        if (targetEncodingName != null) {
            fTargetEncoding = IANACharset.getEncodingSupport(targetEncodingName.toUpperCase());
        }
    }

    //
    // Handlers
    //

    protected void startPrefixMapping(String prefix, String uri) {
        try {
            // The handler's SAXException is wrapped because this callback cannot throw checked
            // exceptions; parseEntity turns the wrapper back into the original exception.
            fContentHandler.startPrefixMapping(prefix, uri);
        } catch (SAXException sx) {
            throw new SAXExceptionWrapper(sx);
        }
    }

    protected void endPrefixMapping(String prefix) {
        try {
            fContentHandler.endPrefixMapping(prefix);
        } catch (SAXException sx) {
            throw new SAXExceptionWrapper(sx);
        }
    }

    protected void startElement(QName element,
                        boolean emptyElement) {
        try {
            // Setting the count to -1 marks the attribute view for this element as stale, so the
            // next getLength call recomputes the count and the offset; this object is then handed
            // over as the element's Attributes.
            fAttrCount = -1;
            // That next call is made here, so that lookups by name or index work before the
            // handler's own getLength().
            getLength();
            fContentHandler.startElement(element.namespaceURI, element.localPart,
                element.str, this);
        } catch (SAXException sx) {
            throw new SAXExceptionWrapper(sx);
        }
    }

    protected void startElementAction(boolean emptyElement) {
        try {
            QName element = ((DocumentEntityState)fDocumentScannerSupport).currentElement;
            // SAX needs prefix mappings announced before startElement, so this call comes first;
            // for an empty element one tag then yields startElement, endElement and the end of its
            // prefix mappings, in that order.
            super.startPrefixMappings(); // Make sure this one is called!
            startElement(element, emptyElement);
            if (emptyElement) {
                fContentHandler.endElement(element.namespaceURI, element.localPart, element.str);
                super.endPrefixMappings(); // Make sure this one is called!
            }
        } catch (SAXException sx) {
            throw new SAXExceptionWrapper(sx);
        }
    }

    protected void endElementAction() {
        try {
            QName element = ((DocumentEntityState)fDocumentScannerSupport).currentElement;
            fContentHandler.endElement(element.namespaceURI, element.localPart, element.str);
            // Prefix mappings end only after endElement, the mirror image of the order used in
            // startElementAction.
            super.endPrefixMappings(); // Make sure this one is called!
        } catch (SAXException sx) {
            throw new SAXExceptionWrapper(sx);
        }
    }

    // EntityHandler methods

    /** Character data was processed. */
    public void characters(XMLString data) {
        // The fill count is set back to zero so that getChars writes from the start of the shared
        // buffer; the handler then receives slot 0, which may have been replaced, with the count
        // that getChars reports.
        fCharBufferOffset[0] = 0;
        data.getChars(fCharBuffer, fCharBufferOffset);
        try {
            fContentHandler.characters(fCharBuffer[0], 0, fCharBufferOffset[0]);
        } catch (SAXException sx) {
            throw new SAXExceptionWrapper(sx);
        }
    }

    /** A single character was processed. */
    public void character(int c, boolean fromCharRef) {
        int offset = 0;
        // A code point below 0x10000 goes out as one char, and anything higher as a UTF-16
        // surrogate pair; for example, 0x1F600 becomes 0xF600 after the subtraction, giving a high
        // unit of 0xD800 + 0x3D = 0xD83D and a low unit of 0xDC00 + 0x200 = 0xDE00, which fits
        // easily in the 256-char buffer.
        if (c < 0x10000) {
            fCharBuffer[0][offset++] = (char)c;
        } else {
            c -= 0x10000;
            fCharBuffer[0][offset++] = (char)(0xD800 + (c >> 10));
            fCharBuffer[0][offset++] = (char)(0xDC00 + (c & 0x3FF));
        }
        try {
            fContentHandler.characters(fCharBuffer[0], 0, offset);
        } catch (SAXException sx) {
            throw new SAXExceptionWrapper(sx);
        }
    }

    public void processingInstruction(XMLName target, XMLString data) {
        // The target is added to the symbol table before its str field is read as the SAX target
        // name; the data reaches the handler as a String.
        fSymbolTable.addSymbol(target);
        try {
            fContentHandler.processingInstruction(target.str, data.toString());
        } catch (SAXException sx) {
            throw new SAXExceptionWrapper(sx);
        }
    }

    public void doctype(QName rootElementName, XMLString publicId, XMLString systemId,
                        boolean internalSubset) {
        // startDTD opens what scanExternalSubset closes with endDTD.
        super.doctype(rootElementName, publicId, systemId, internalSubset);
        try {
            fLexicalHandler.startDTD(rootElementName.toString(),
                                     publicId != null ? publicId.toString() : null,
                                     systemId != null ? systemId.toString() : null);
        } catch (SAXException sx) {
            throw new SAXExceptionWrapper(sx);
        }
    }

    public boolean scanExternalSubset() {
        // endDTD is reported after the superclass has scanned the external subset, whatever that
        // scan returned, and its result is then passed back unchanged.
        boolean b = super.scanExternalSubset();
        try {
            fLexicalHandler.endDTD();
        } catch (SAXException sx) {
            throw new SAXExceptionWrapper(sx);
        }
        return b;
    }

    public boolean skippedExternalSubsetEntity() {
        try {
            // "[dtd]" is the name SAX uses for a skipped external DTD subset; the method always
            // returns true.
            fContentHandler.skippedEntity("[dtd]");
        } catch (SAXException sx) {
            throw new SAXExceptionWrapper(sx);
        }
        return true;
    }

    public void startCDATA() {
        // The superclass updates its own CDATA state before the lexical handler hears of it;
        // endCDATA follows the same order.
        super.startCDATA();
        try {
            fLexicalHandler.startCDATA();
        } catch (SAXException sx) {
            throw new SAXExceptionWrapper(sx);
        }
    }

    public void endCDATA() {
        super.endCDATA();
        try {
            fLexicalHandler.endCDATA();
        } catch (SAXException sx) {
            throw new SAXExceptionWrapper(sx);
        }
    }

    /** A comment was processed. */
    public void comment(XMLString data) {
        // Unlike characters, each comment is copied into a newly allocated array sized exactly to
        // its text.
        char[] ch = data.toString().toCharArray();
        try {
            fLexicalHandler.comment(ch, 0, ch.length);
        } catch (SAXException sx) {
            throw new SAXExceptionWrapper(sx);
        }
    }

    public boolean skippedEntityInContent(int nameIndex) {
    try {
        // The entity name is looked up in the symbol table by its index before being reported as
        // skipped; the result is always true.
        fContentHandler.skippedEntity(fSymbolTable.toString(nameIndex));
    } catch (SAXException sx) {
        throw new SAXExceptionWrapper(sx);
    }
    return true;
    } // skippedEntityInContent(int):boolean

    // ErrorReporter methods

    /** Reports a warning. */
    public void reportWarning(String domain, int msgCode, Object[] args) {
    try {
        // The message text comes from the provider registered for the domain; because the
        // SAXParseException is built with this object as its Locator, it carries null ids and -1
        // for line and column.
        String msg = MessageProviderRegistry.getMessageProvider(domain).createMessage(null, msgCode, args);
        SAXParseException ex = new SAXParseException(msg, this);
        fErrorHandler.warning(ex);
    } catch (SAXException sx) {
        throw new SAXExceptionWrapper(sx);
    }
    }

    /** Reports an error. */
    public void reportRecoverableError(String domain, int msgCode, Object[] args) {
    try {
        String msg = MessageProviderRegistry.getMessageProvider(domain).createMessage(null, msgCode, args);
        SAXParseException ex = new SAXParseException(msg, this);
        fErrorHandler.error(ex);
    } catch (SAXException sx) {
        throw new SAXExceptionWrapper(sx);
    }
    }

    /** Reports a fatal error; always ends in a SAXExceptionWrapper. */
    public void reportFatalError(String domain, int msgCode, Object[] args) {
    try {
        String msg = MessageProviderRegistry.getMessageProvider(domain).createMessage(null, msgCode, args);
        SAXParseException ex = new SAXParseException(msg, this);
        // If the error handler returns normally, the exception is thrown anyway, so a fatal error
        // always stops the parse; the catch wraps it just as it would wrap an exception thrown by
        // the handler.
        fErrorHandler.fatalError(ex);
        throw ex;
    } catch (SAXException sx) {
        throw new SAXExceptionWrapper(sx);
    }
    }

    //
    // Attributes methods
    //

    /** Return the number of attributes. */
    public int getLength() {
        // The cached count is reused until startElement marks it stale. With namespace-prefixes
        // on, the namespace declarations of this element take indexes 0 to offset-1 and the
        // regular attributes follow; for example, two xmlns declarations and three attributes give
        // offset 2 and count 5, and index 3 maps to attrNames[1].
        if (fAttrCount != -1)
        return fAttrCount;
    if (fNamespacePrefixes) {
        fAttrOffset = fDocumentScannerSupport.lastMapping - fDocumentScannerSupport.firstMapping;
        } else {
        fAttrOffset = 0;
    }
    fAttrCount = fAttrOffset + fDocumentScannerSupport.attrCount;
    return fAttrCount;
    } // getLength()

    /** Return the attribute's namespace URI. */
    public String getURI(int index) {
        // Indexes in [offset, count) map to regular attributes and indexes in [0, offset) to
        // namespace declarations, which have an empty URI; a negative or too large index gives
        // null. The other index-based getters use the same three-way split.
        if (index >= fAttrOffset) {
            if (index < fAttrCount) {
                return fDocumentScannerSupport.attrNames[index-fAttrOffset].namespaceURI;
            }
        } else if (index >= 0) {
            // namespace declarations come before the regular attributes
            return "";
        }
        return null;
    } // getURI(int)

    /** Return the attribute's local name. */
    public String getLocalName(int index) {
        // Namespace declarations report an empty local name here, while getQName reports their
        // stored qualified name.
        if (index >= fAttrOffset) {
            if (index < fAttrCount) {
                return fDocumentScannerSupport.attrNames[index-fAttrOffset].localPart;
            }
        } else if (index >= 0) {
            // namespace declarations come before the regular attributes
            return "";
        }
        return null;
    } // getLocalName(int)

    /** Return the attribute's qualified name. */
    public String getQName(int index) {
    if (index >= fAttrOffset) {
        if (index < fAttrCount) {
            return fDocumentScannerSupport.attrNames[index-fAttrOffset].str;
        }
    } else if (index >= 0) {
        // namespace declarations come before the regular attributes
        int mapping = fDocumentScannerSupport.firstMapping + index;
        return fDocumentScannerSupport.nsDeclQNames[mapping];
    }
    return null;
    } // getQName(int)

    /** Return the attribute's type by index. */
    public String getType(int index) {
        if (index >= fAttrOffset) {
        if (index < fAttrCount) {
        String type = fDocumentScannerSupport.attTypes[index-fAttrOffset];
        // A null stored type is reported as NMTOKEN and an empty one as CDATA; any other type is
        // returned unchanged.
        return (type == null) ? "NMTOKEN" : type.length() == 0 ? "CDATA" : type;
        }
        } else if (index >= 0) {
            // namespace declarations come before the regular attributes
        return "CDATA";
    }
    return null;
    } // getType(int):String

    /** Return the attribute's value by index. */
    public String getValue(int index) {
        if (index >= fAttrOffset) {
        if (index < fAttrCount) {
                // The index is moved back by the number of declarations to reach the scanner's
                // attribute arrays.
                index -= fAttrOffset;
        return fDocumentScannerSupport.attValues[index].toString();
        }
    } else if (index >= 0) {
        // namespace declarations come before the regular attributes
        int mapping = fDocumentScannerSupport.firstMapping + index;
        // A declaration's value is the namespace URI stored at the same position as its qualified
        // name.
        return fDocumentScannerSupport.namespaceURIs[mapping];
    }
    return null;
    } // getValue(int):String

    /** Return the attribute's index by namespace and local name. */
    public int getIndex(String uri, String local) {
    // Only regular attributes are searched, so namespace declarations never match here. fAttrCount
    // is -1 until getLength has run for this element, which makes attrs negative and the result
    // -1. Names are compared by reference after interning, so matches depend on the stored
    // localPart and namespaceURI being interned; a null local throws NullPointerException when
    // attributes exist.
    int attrs = fAttrCount - fAttrOffset;
    if (attrs > 0) {
        String attURI = null;
        local = local.intern();
        for (int i = 0; i < attrs; ++i) {
                QName name = fDocumentScannerSupport.attrNames[i];
        if (local == name.localPart) {
        // The URI is interned only once, and only after a local name has matched.
        if (attURI == null) {
            attURI = uri.intern();
        }
        if (attURI == name.namespaceURI) {
        return fAttrOffset+i;
        }
        }
        }
        }
    return -1;
    } // getIndex(String,String):int

    /** Return the attribute's index by qualified name. */
    public int getIndex(String qName) {
        if (fAttrCount > 0) {
        int attrs = fAttrCount - fAttrOffset;
        // Regular attributes are checked first by reference on their interned qualified names; if
        // none matches, the namespace declarations are checked and their own index is returned,
        // which is below the offset.
        qName = qName.intern();
        for (int i = 0; i < attrs; ++i) {
                if (qName == fDocumentScannerSupport.attrNames[i].str) {
        return fAttrOffset+i;
        }
        }
                // Declaration names start at firstMapping, matching the layout that getQName uses.
                int mapping = fDocumentScannerSupport.firstMapping;
                for (int i = 0; i < fAttrOffset; ++i) {
                if (qName == fDocumentScannerSupport.nsDeclQNames[mapping++]) {
                return i;
                }
                }
    }
    return -1;
    } // getIndex(String):int

    /** Return the attribute's type by namespace and local name. */
    public String getType(String uri, String localName) {
    // When getIndex returns -1, getType returns null, so an unknown name yields null rather than
    // an exception; the other by-name getters behave the same.
    return getType(getIndex(uri, localName));
    } // getType(String,String):String

    /** Return the attribute's type by qualified name. */
    public String getType(String qName) {
    return getType(getIndex(qName));
    } // getType(String):String

    /** Return the attribute's value by namespace and local name. */
    public String getValue(String uri, String localName) {
    return getValue(getIndex(uri, localName));
    } // getValue(String,String):String

    /** Return the attribute's value by qualified name. */
    public String getValue(String qName) {
    return getValue(getIndex(qName));
    } // getValue(String):String

    //
    // Locator methods
    //

    /** Return the public identifier. */
    public String getPublicId() {
    // No location is tracked, so the Locator methods always return null ids and -1 for line and
    // column.
    return null;
    } // getPublicId():String

    /** Return the system identifier. */
    public String getSystemId() {
    return null;
    } // getSystemId():String

    /** Return the line number. */
    public int getLineNumber() {
    return -1;
    } // getLineNumber():int

    /** Return the column number. */
    public int getColumnNumber() {
    return -1;
    } // getColumnNumber():int

    //
    // XMLReader methods
    //

    /** Returns a feature flag. */
    public boolean getFeature(String featureId)
    throws SAXNotRecognizedException, SAXNotSupportedException {

    // check prefix
    if (featureId.startsWith(SAX2_FEATURES_PREFIX)) {
        // Only ids under the SAX2 prefix are recognized; namespaces is always true,
        // namespace-prefixes comes from its field, and every other known feature is false. An
        // unknown or unprefixed id throws SAXNotRecognizedException.
        String feature = featureId.substring(SAX2_FEATURES_PREFIX.length());

        // http://xml.org/sax/features/namespaces
        if (feature.equals("namespaces")) {
            return true;
        }

        // http://xml.org/sax/features/namespace-prefixes
        if (feature.equals("namespace-prefixes")) {
            return fNamespacePrefixes;
        }

        // http://xml.org/sax/features/string-interning
        if (feature.equals("string-interning")) {
            return false;
        }

        // http://xml.org/sax/features/validation
        if (feature.equals("validation")) {
            return false;
        }

        // http://xml.org/sax/features/external-general-entities
        if (feature.equals("external-general-entities")) {
            return false;
        }

        // http://xml.org/sax/features/external-parameter-entities
        if (feature.equals("external-parameter-entities")) {
            return false;
        }

        // http://xml.org/sax/features/lexical-handler/parameter-entities
        if (feature.equals("lexical-handler/parameter-entities")) {
            return false;
        }

    }

    // unsupported feature
    throw new SAXNotRecognizedException(featureId);

    } // getFeature(String):boolean

    /** Sets a feature flag. */
    public void setFeature(String featureId, boolean state)
    throws SAXNotRecognizedException, SAXNotSupportedException {

    // check prefix
    if (featureId.startsWith(SAX2_FEATURES_PREFIX)) {
        // Only namespace-prefixes can really change; every other known feature accepts just the
        // value that getFeature reports and throws SAXNotSupportedException for the other.
        String feature = featureId.substring(SAX2_FEATURES_PREFIX.length());

        // http://xml.org/sax/features/namespaces
        if (feature.equals("namespaces")) {
            if (state) {
                return; // default
            }
            throw new SAXNotSupportedException(featureId);
        }

        // http://xml.org/sax/features/namespace-prefixes
        if (feature.equals("namespace-prefixes")) {
        // The new value applies when getLength next computes the attribute view of an element.
        fNamespacePrefixes = state;
        return;
        }

        // http://xml.org/sax/features/string-interning
        if (feature.equals("string-interning")) {
            if (state) {
                throw new SAXNotSupportedException(featureId);
            }
            return;
        }

        // http://xml.org/sax/features/validation
        if (feature.equals("validation")) {
            if (state) {
                throw new SAXNotSupportedException(featureId);
            }
            return;
        }

        // http://xml.org/sax/features/external-general-entities
        if (feature.equals("external-general-entities")) {
            if (false != state) {
                throw new SAXNotSupportedException(featureId);
            }
            return;
        }

        // http://xml.org/sax/features/external-parameter-entities
        if (feature.equals("external-parameter-entities")) {
            if (false != state) {
                throw new SAXNotSupportedException(featureId);
            }
            return;
        }

        // http://xml.org/sax/features/lexical-handler/parameter-entities
        if (feature.equals("lexical-handler/parameter-entities")) {
            if (state) {
                throw new SAXNotSupportedException(featureId);
            }
            return;
        }

    }

    // unsupported feature
    throw new SAXNotRecognizedException(featureId);

    } // setFeature(String,boolean)

    /** Returns a property object. */
    public Object getProperty(String propertyId)
    throws SAXNotRecognizedException, SAXNotSupportedException {

    // check prefix
    if (propertyId.startsWith(SAX2_PROPERTIES_PREFIX)) {
        // dom-node and xml-string are recognized but never supported; the two handler properties
        // return the current handler, which is never null.
        String property = propertyId.substring(SAX2_PROPERTIES_PREFIX.length());

        // http://xml.org/sax/properties/dom-node
        if (property.equals("dom-node")) {
            throw new SAXNotSupportedException(propertyId);
        }

        // http://xml.org/sax/properties/xml-string
        if (property.equals("xml-string")) {
            throw new SAXNotSupportedException(propertyId);
        }

        // http://xml.org/sax/properties/lexical-handler
        if (property.equals("lexical-handler")) {
        return fLexicalHandler;
        }

        // http://xml.org/sax/properties/declaration-handler
        if (property.equals("declaration-handler")) {
        return fDeclHandler;
        }

    }

    // unsupported property
    throw new SAXNotRecognizedException(propertyId);

    } // getProperty(String):Object

    /** Sets a property object. */
    public void setProperty(String propertyId, Object object)
    throws SAXNotRecognizedException, SAXNotSupportedException {

    // check prefix
    if (propertyId.startsWith(SAX2_PROPERTIES_PREFIX)) {
        String property = propertyId.substring(SAX2_PROPERTIES_PREFIX.length());

        // http://xml.org/sax/properties/dom-node
        if (property.equals("dom-node")) {
            throw new SAXNotSupportedException(propertyId);
        }

        // http://xml.org/sax/properties/xml-string
        if (property.equals("xml-string")) {
            throw new SAXNotSupportedException(propertyId);
        }

        // http://xml.org/sax/properties/lexical-handler
        if (property.equals("lexical-handler")) {
        try {
        // An object of the wrong type throws SAXNotSupportedException, and null puts the default
        // handler back; the declaration handler follows the same rule.
        fLexicalHandler = (LexicalHandler)object;
        if (fLexicalHandler == null) {
            fLexicalHandler = fDefaultHandler;
        }
        return;
        } catch (ClassCastException e) {
        throw new SAXNotSupportedException(propertyId);
        }
        }

        // http://xml.org/sax/properties/declaration-handler
        if (property.equals("declaration-handler")) {
        try {
        fDeclHandler = (DeclHandler)object;
        if (fDeclHandler == null) {
            fDeclHandler = fDefaultHandler;
        }
        return;
        } catch (ClassCastException e) {
        throw new SAXNotSupportedException(propertyId);
        }
        }

    }

    // unsupported property
    throw new SAXNotRecognizedException(propertyId);

    } // setProperty(String,Object)

    /** Sets the entity resolver. */
    public void setEntityResolver(EntityResolver resolver) {
    this.fResolver = resolver;
    } // setEntityResolver(EntityResolver)

    /** Returns the registered entity resolver. */
    public EntityResolver getEntityResolver() {
    return this.fResolver;
    } // getEntityResolver():EntityResolver

    /** Resolves an external entity. */
    public boolean resolveExternalEntity(EntityInputSource entity) {

        // Without a resolver the entity is left as the scanner gave it; a null InputSource from
        // the resolver also leaves it unchanged, and the method always returns true.
        if (fResolver != null) {
            try {
                String    publicId = entity.getPublicId();
                    String    systemId = entity.getSystemId();

                    InputSource inputSource = fResolver.resolveEntity(publicId, systemId);
            if (inputSource != null) {
                entity.setSource(inputSource);
                }
            } catch (SAXException sx) {
                // The resolver's checked exceptions are wrapped so they can pass through the
                // scanner; parseEntity unwraps both kinds.
                throw new SAXExceptionWrapper(sx);
            } catch (IOException iox) {
                throw new IOExceptionWrapper(iox);
        }
        }
        return true;

    } // resolveExternalEntity(EntityInputSource)

    /** Sets the DTD event handler. */
    public void setDTDHandler(DTDHandler handler) {
    // Null puts back the shared default handler, so getDTDHandler never returns null; the content
    // and error handler setters follow the same rule.
    if (handler != null) {
        fDTDHandler = handler;
    } else {
        fDTDHandler = fDefaultHandler;
    }
    } // setDTDHandler(DTDHandler)

    /** Returns the DTD event handler. */
    public DTDHandler getDTDHandler() {
    return fDTDHandler;
    } // getDTDHandler():DTDHandler

    /** Sets the content event handler. */
    public void setContentHandler(ContentHandler handler) {
    if (handler != null) {
        fContentHandler = handler;
    } else {
        fContentHandler = fDefaultHandler;
    }
    } // setContentHandler(ContentHandler)

    /** Returns the content event handler. */
    public ContentHandler getContentHandler() {
    return fContentHandler;
    } // getContentHandler():ContentHandler

    /** Sets the error event handler. */
    public void setErrorHandler(ErrorHandler handler) {
    if (handler != null) {
        fErrorHandler = handler;
    } else {
        fErrorHandler = fDefaultHandler;
    }
    } // setErrorHandler(ErrorHandler)

    /** Returns the error event handler. */
    public ErrorHandler getErrorHandler() {
    return fErrorHandler;
    } // getErrorHandler():ErrorHandler

    // protected and private methods

    /** Internal parse() method. */
    private void parseEntity(EntityInputSource inputSource)
                    throws SAXException, IOException {

        // reset once, if requested
        if (fNeedReset) {
            // Every parse after the first resets the superclass first; the flag is set before the
            // try block, so a reset follows even after a parse that failed.
            reset(RETAIN_OBJECTS_ACROSS_RESET);
        }
    fNeedReset = true;

    try {
            // SAX requires setDocumentLocator before startDocument; the locator handed over is
            // this object.
            fContentHandler.setDocumentLocator(this);
        fContentHandler.startDocument();
            // Re-encoding path: the whole entity content is read, turned into chars if it is held
            // only as bytes, encoded into the target charset, and then installed as the input's
            // content before scanning starts.
            if (fTargetEncoding != null) {
                // re-encode the whole entity content into the target charset
                ParsedEntity pe = fEntityFactory.createParsedEntity(inputSource,
                                                                    true);
            XMLString cb = new XMLString();
            byte[][] contentBuffer = new byte[1][];
            contentBuffer[0] = new byte[256];
            int[] contentBufferOffset = new int[1];
            pe.getContent(cb);
            // A null chars field means the content is held only as bytes in the entity's own
            // encoding, so it is decoded into a fresh char buffer first.
            if (cb.chars == null) {
                char[][] charBuf = new char[1][];
                charBuf[0] = new char[256];
                int[] charBufCnt = new int[1];
                cb.encoding.convertBytesToChars(cb.bytes, cb.offset, cb.endOffset,
                    charBuf,
                    charBufCnt);
                cb.setValues(charBuf[0], 0, charBufCnt[0]);
            }
            fTargetEncoding.convertCharsToBytes(cb.chars, cb.offset, cb.endOffset,
                contentBuffer,
                contentBufferOffset);

            int cnt = contentBufferOffset[0];
            cb.setValues(contentBuffer[0], 0, cnt, fTargetEncoding);
            // A zero byte is written just past the content; when the encoded bytes fill the array
            // exactly, for example 256 bytes in a 256-byte array, the bytes are copied into an
            // array of twice the size, here 512, so that index cnt exists.
            if (cnt == cb.bytes.length) {
                cb.bytes = new byte[cnt << 1];
                System.arraycopy(contentBuffer[0], 0, cb.bytes, 0, cnt);
                contentBuffer[0] = cb.bytes;
            }
            cb.bytes[cnt] = 0;
            // The parsed entity is released only after its content has been copied into the new
            // buffers.
            pe.release();
            inputSource.setContent(cb);
            }
        // endDocument is reported only when the scan returns normally.
        super.parse(inputSource);
        fContentHandler.endDocument();
    } catch (IOExceptionWrapper ex) {
        throw ex.getIOException();
    } catch (SAXExceptionWrapper ex) {
        throw ex.getSAXException();
    } catch (RuntimeException re) {
        re.printStackTrace();
        throw re;
    } catch (Exception ex) {
        ex.printStackTrace();
        throw new SAXException(ex.getMessage());
    }

    } // parseEntity(EntityInputSource)

    // parses document
    public void parse(InputSource inputSource)
            throws SAXException, IOException {

        // The single reusable EntityInputSource takes its source from the caller's InputSource;
        // any stream it holds is not closed here and stays with the caller.
        fEntityInputSource.setSource(inputSource);
    parseEntity(fEntityInputSource);

    } // parse(InputSource)

    // parses document
    public void parse(String systemId)
            throws SAXException, IOException {

        // Clearing first removes any source left over from an earlier parse; after parsing, also
        // one that failed, the stream opened for the system id is closed, with the character
        // stream taking precedence over the byte stream.
        fEntityInputSource.clear();
        fEntityInputSource.setSystemId(systemId);
    try {
    parseEntity(fEntityInputSource);
    } finally {
    Reader reader = fEntityInputSource.getCharacterStream();
        if (reader != null) {
            reader.close();
        } else {
            InputStream inputStream = fEntityInputSource.getByteStream();
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    } // parse(String)

}
