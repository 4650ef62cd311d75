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

import util.DTDGrammarBuilder;
import util.ParserBase;

public abstract class SAX2ParserBase
    extends ParserBase
    implements Attributes, Locator, XMLReader, ErrorReporter
{
    //
    // Constants
    //

    //
    // Passed to reset() before a repeated parse.
    //
    private static final boolean RETAIN_OBJECTS_ACROSS_RESET = true;

    /**
     * Feature and property names are matched after this prefix is stripped; a name without it is
     * unrecognized.
     */
    private static final String SAX2_FEATURES_PREFIX =
	"http://xml.org/sax/features/";
    private static final String SAX2_PROPERTIES_PREFIX =
	"http://xml.org/sax/properties/";

    //
    // Data
    //

    /** Default handler. */
    private ExtendedDefaultHandler fDefaultHandler;

    /** Entity input source. */
    private EntityInputSource fEntityInputSource = new EntityInputSource();

    // handlers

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

    // instance variables

    /** Character buffer. */
    private char[][] fCharBuffer = new char[1][256];

    /** Character buffer offset. */
    private int[] fCharBufferOffset = new int[1];

    // features

    /** Validation. */
    private boolean fValidation;

    /** Namespace prefixes. */
    private boolean fNamespacePrefixes;

    // parsing

    private boolean fSeenEnumeration;
    private StringBuffer fEnumeration;

    /** Need reset. */
    private boolean fNeedReset;

    // ATTRIBUTES INTERFACE:
    // State information for implementing the Attributes interface

    /**
     * The number of attributes that are returned through the SAX2
     * Attributes interface. This number is returned by the method
     *  <code>getLength()</code> and includes <code>fAttrOffset</code>
     * namespace declarations; -1 until it has been computed for the
     * current element.
     */
    private int fAttrCount;

    /**
     * The first few "attributes" returned through the SAX2 Attributes
     * interface are really namespace declarations (only when the
     * namespace-prefixes feature is on). This is the number of them;
     * real attributes start at this index.
     */
    private int fAttrOffset;

    /** Target encoding. */
    private EncodingSupport fTargetEncoding;

    /** 
     * SAX2DTDGrammar builder delegate 
     */
    protected SAX2DTDGrammarBuilder fSAX2DTDGrammarBuilder;

    /** If we're scanning a element with element content */
    protected boolean fInElementContent;

    /** Stack of fInElementContent booleans */
    private boolean[] fInElementContentStack = new boolean[16];

    //
    // Constructors
    //

    /** Protected constructor. */
    protected SAX2ParserBase() {

        // create handlers
        fDefaultHandler = new ExtendedDefaultHandler();

        // setup handlers
        fDTDHandler      = fDefaultHandler;
        // Every handler starts as the shared default, so callbacks never meet null. The !=
        // fDefaultHandler tests elsewhere depend on this identity.
        fContentHandler  = fDefaultHandler;
        fErrorHandler    = fDefaultHandler;
        fDeclHandler     = fDefaultHandler;
        fLexicalHandler  = fDefaultHandler;

        //
        // Optional charset the document is re-encoded to before parsing
        //
        String targetCharsetName =
            System.getProperty("b2bxml.SAX2ParserBase.TargetCharset", null);
        // The system property names an optional charset, upper-cased before lookup. Without it,
        // fTargetEncoding stays null and documents are scanned as read.
        if (targetCharsetName != null)
            fTargetEncoding =
                IANACharset.getEncodingSupport(targetCharsetName.toUpperCase());

    } // <init>()



    //
    // UTILITY METHODS
    //

    protected DTDGrammarBuilder createDTDGrammarBuilder() {
        // The builder is kept in a field as well as returned, so this class and its subclasses can
        // reach it.
        fSAX2DTDGrammarBuilder = new SAX2DTDGrammarBuilder(this);
        return fSAX2DTDGrammarBuilder;
    }

    /**
     * Reports a character from an entity, wrapped into start/end entity
     * events for that entity.
     */
    public void character(int entityHandle, int c, boolean fromCharRef) {
        // The character is bracketed by startEntity and endEntity. Those only reach a handler set
        // through the lexical-handler property.
        String ename = fSymbolTable.toString(entityHandle);

        startEntity(ename);
        character(c, fromCharRef);
        endEntity(ename);
    }

    /**
     * Scans the content of an entity, wrapped into start/end entity
     * events for that entity.
     */
    public boolean scanContent(int entityHandle, ParsedEntity entity) {
        // The content scan is bracketed by the same entity name on both sides.
        String ename = fSymbolTable.toString(entityHandle);
        startEntity(ename);
        boolean result = scanContent(entity);
        endEntity(ename);
        return result;
    }

    public boolean skippedExternalSubsetEntity() {
        try {
            // SAX reports a skipped external DTD subset under the name "[dtd]". The return is
            // always true.
            fContentHandler.skippedEntity("[dtd]");
            return true;
        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    }

    public boolean skippedEntityInContent(int entityHandle) {
        try {
            fContentHandler.skippedEntity(fSymbolTable.toString(entityHandle));
            return true;
        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    }

    /**
     *
     * Resolve external (non-predefined) entity.
     *
     * @param externalEntity the input parameter value contains public identifier,
     *                       system identifier... If the entity resolver returns an
     *                       input source, it is stored into this parameter and
     *                       used for parsing the entity.
     * @see org.xml.sax.EntityResolver
     */
    public boolean resolveExternalEntity(EntityInputSource externalEntity) {
        // With no resolver, or when it returns null, externalEntity keeps its own identifiers;
        // only a non-null InputSource replaces them. The result is always true. Checked exceptions
        // from the resolver travel in the wrapper types that parseEntity unwraps.
        if (fResolver != null) {
            try {
                String pubId = externalEntity.getPublicId();
                String sysId = externalEntity.getSystemId();
                InputSource si = fResolver.resolveEntity(pubId, sysId);
                if (si != null)
                    externalEntity.setSource(si);
            }
            catch (SAXException e) {
                throw new SAXExceptionWrapper(e);
            }
            catch (IOException e) {
                throw new IOExceptionWrapper(e);
            }
        }

        return true;
    }

    /** Start prefix mapping */
    protected void startPrefixMapping(String prefix, String uri) {
        try {
            fContentHandler.startPrefixMapping(prefix, uri);
        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    } //startPrefixMapping(String,String):void

    /** End prefix mapping */
    protected void endPrefixMapping(String prefix) {
        try {
            fContentHandler.endPrefixMapping(prefix);
        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    } //endPrefixMapping(String):void

    /** Start element event. */
    public void startElementEvent(boolean stag_empty)  {
        super.startElementEvent(stag_empty);

        // Empty-tag elements have no content, so they neither save nor change fInElementContent.
        // The flag is tracked only when the grammar has some element with element-only content.
        if (stag_empty == false) {
            if (fDTDGrammar != null) {
                if (fDTDGrammar.hasElementContentElements()) {
                    XMLString name = ((DocumentEntityState)fDocumentScannerSupport).currentElement;
                    pushInElementContent();
                    // While this is true, text is reported through ignorableWhitespace instead of
                    // characters.
                    fInElementContent = fDTDGrammar.hasElementContent(name.handle);
                }
            }
        }
    }

    /** Start element action. */
    protected void startElementAction(boolean stag_empty) {
        try {
            // SAX order is startPrefixMapping events first, then startElement. For an empty tag,
            // endElement and endPrefixMapping follow at once.
            QName name = ((DocumentEntityState)fDocumentScannerSupport).currentElement;
            // start element namespace mappings
            startPrefixMappings();
            // start element
            fAttrCount = -1;
            // fAttrCount was just reset to -1, so the Attributes view passed here, this object, is
            // recomputed for the new element on the first getLength().
            // That first call is made here, so that lookups by name or index work before the
            // handler's own getLength().
            getLength();
            fContentHandler.startElement(name.namespaceURI,
                                         name.localPart, name.str,
                                         this);
            // is it empty element?
            if (stag_empty) {
                // end element
                fContentHandler.endElement(name.namespaceURI,
                                           name.localPart, name.str);
                // end element namespace mappings
                endPrefixMappings();
            }

        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    } // startElementAction()

    /** End element event. */
    public void endElementEvent()  {
        // The pop sits before super.endElementEvent(), as the push sits after
        // super.startElementEvent(). popInElementContent depends on reading the same elementDepth
        // that the push used.
        if (fDTDGrammar != null) {
            if (fDTDGrammar.hasElementContentElements()) {
                popInElementContent();
            }
        }
        super.endElementEvent();
    }

    /** End element action. */
    protected void endElementAction() {
        try {
            QName name = ((DocumentEntityState)fDocumentScannerSupport).currentElement;
            // end element
            fContentHandler.endElement(name.namespaceURI, name.localPart,
                                       name.str);
            // end namespace mappings
            endPrefixMappings();

        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    } //endElementAction()

    /** Characters. */
    public void characters(XMLString data) {
        // The one-element arrays are out-parameters. The offset is set to zero, getChars leaves
        // the length in fCharBufferOffset[0], and the buffer is read from fCharBuffer[0] only
        // after the call.
        fCharBufferOffset[0] = 0;
        data.getChars(fCharBuffer, fCharBufferOffset);
        int length = fCharBufferOffset[0];
        try {
            // Inside element-only content, character data is reported as ignorable whitespace.
            if (fInElementContent) {
                fContentHandler.ignorableWhitespace(fCharBuffer[0], 0, length);
            }
            else {
                fContentHandler.characters(fCharBuffer[0], 0, length);
            }
        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    }

    /** Character. */
    public void character(int c, boolean fromCharRef) {
        // convert to UTF-16 encoding
        int length;
        // Values below 0x10000 fit in one UTF-16 unit. Larger ones need two, so fCharBuffer[0]
        // must hold at least two chars; it starts at 256.
        if (c < 0x10000) {
            fCharBuffer[0][0] = (char)c;
            length = 1;
        }
        else {
            // Code points from U+10000 up become a surrogate pair. Example: 0x1F600 minus 0x10000
            // is 0xF600; its top ten bits, 0x3D, give the high unit 0xD83D, and its low ten bits,
            // 0x200, give the low unit 0xDE00.
            c -= 0x10000;
            fCharBuffer[0][0] = (char)(0xd800 + (c >> 10));
            fCharBuffer[0][1] = (char)(0xdc00 + (c & 0x3ff));
            length = 2;
        }
        try {
            if (fInElementContent) {
                fContentHandler.ignorableWhitespace(fCharBuffer[0], 0, length);
            }
            else {
                fContentHandler.characters(fCharBuffer[0], 0, length);
            }
        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    }

    /** Processing instruction. */
    public void processingInstruction(XMLName target, XMLString data) {
        fSymbolTable.addSymbol(target);
        try {
            fContentHandler.processingInstruction(target.str,
                                                  data.toString());
        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    }


    //
    // Private methods
    //

    private void pushInElementContent() {
        // Saves the parent's flag in the slot for the current depth. The stack doubles when depth
        // reaches its length; for example, depth 16 grows it from 16 to 32 slots, keeping slots 0
        // to 15.
        int depth = ((DocumentEntityState)fDocumentScannerSupport).elementDepth;
        if (depth == fInElementContentStack.length) {
            boolean[] newStack = new boolean[depth<<1];
            System.arraycopy(fInElementContentStack, 0, newStack, 0, depth);
            fInElementContentStack = newStack;
        }
        fInElementContentStack[depth] = fInElementContent;
    }

    /**
     * Restores the flag saved in the slot for this depth. This is right only while elementDepth
     * equals the value the matching push read.
     */
    private void popInElementContent() {
        int depth = ((DocumentEntityState)fDocumentScannerSupport).elementDepth;
        fInElementContent = fInElementContentStack[depth];
    }

    //
    // Event handling methods
    //

    /** Scan external subset. */
    public boolean scanExternalSubset() {
        // endDTD is sent after super.scanExternalSubset(), whatever that returns.
        boolean externalSubset = super.scanExternalSubset();
        try {
            fLexicalHandler.endDTD();
        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
        return externalSubset;
    } // scanExternalSubset():boolean

    /**
     * The external subset is reported as a pseudo-entity named "[dtd]", which
     * postScanExternalSubset closes.
     */
    protected void preScanExternalSubset() {
        startEntity("[dtd]");
    }

    protected void postScanExternalSubset() {
        endEntity("[dtd]");
    }

    /** Start CDATA. */
    public void startCDATA() {
        super.startCDATA();
        try {
            fLexicalHandler.startCDATA();
        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    } // startCDATA()

    /** End CDATA. */
    public void endCDATA() {
        super.endCDATA();
        try {
            fLexicalHandler.endCDATA();
        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    } // endCDATA()

    /** Comment. */
    public void comment(XMLString text) {
        // Uses the same out-parameter buffer handling as characters(XMLString).
        fCharBufferOffset[0] = 0;
        text.getChars(fCharBuffer, fCharBufferOffset);
        int length = fCharBufferOffset[0];
        try {
            fLexicalHandler.comment(fCharBuffer[0], 0, length);
        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    } // comment(XMLString)

    /** Doctype declaration. */
    public void doctype(QName rootElementName,
                        XMLString publicId, XMLString systemId,
                        boolean internalSubset) {
        super.doctype(rootElementName, publicId, systemId, internalSubset);
        try {
            // Lexical events are skipped while fDefaultHandler is installed; setting the property
            // to null reinstates it.
            if (fLexicalHandler != fDefaultHandler) {
                fLexicalHandler.startDTD(rootElementName.toString(),
                                publicId != null ? publicId.toString() : null,
                                systemId != null ? systemId.toString() : null);
            }
        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    } // doctype(QName,XMLString,XMLString,boolean)

    /** Start entity reference. */
    public void startEntity(String name) {
        try {
            if (fLexicalHandler != fDefaultHandler) {
                fLexicalHandler.startEntity(name);
            }
        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    } // startEntity(String)

    /**
     * Ends an entity reference.
     *
     * @see #startEntity
     */
    public void endEntity(String name) {
        try {
            if (fLexicalHandler != fDefaultHandler) {
                fLexicalHandler.endEntity(name);
            }
        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    } // endEntity(String)

    

    //
    // DTDHandler methods
    //

    public void notationDecl(String name, String publicId, String systemId) {
        try {
            // DTD events go out only when a handler other than fDefaultHandler has been set.
            if (fDTDHandler != fDefaultHandler) {
                fDTDHandler.notationDecl(name, publicId, systemId);
            }
        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    } // notationDecl(String,String,String)

    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) {
        try {
            if (fDTDHandler != fDefaultHandler) {
                fDTDHandler.unparsedEntityDecl(name, publicId, systemId, notationName);
            }
        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    } // unparsedEntityDecl(String,String,String,String)

    //
    // DeclHandler methods
    //

    public void elementDecl(String name, String model) {
        try {
            // Declaration events go out only when a declaration handler other than fDefaultHandler
            // has been set.
            if (fDeclHandler != fDefaultHandler) {
                fDeclHandler.elementDecl(name, model);
            }
        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    } // elementDecl(String,String)

    public void attributeDecl(String eName, String aName,
                              String type, String valueDefault, String value)
    {
        try {
            if (fDeclHandler != fDefaultHandler) {
                fDeclHandler.attributeDecl(eName, aName, type, valueDefault, value);
            }
        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    } // attributeDecl(String,String,String,String,String)

    public void internalEntityDecl(String name, String value) {
        try {
            if (fDeclHandler != fDefaultHandler) {
                fDeclHandler.internalEntityDecl(name, value);
            }
        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    } // internalEntityDecl(String,String)

    public void externalEntityDecl(String name, String publicId, String systemId) {
        try {
            if (fDeclHandler != fDefaultHandler) {
                fDeclHandler.externalEntityDecl(name, publicId, systemId);
            }
        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    } // externalEntityDecl(String,String,String)

    /**
     * The message comes from the provider registered for the domain. The exception carries this
     * object as its locator, so its position fields are null and -1.
     */
    public void reportWarning(String domain, int code, Object[] args) {
        try {
            String message = MessageProviderRegistry.getMessageProvider(domain).createMessage(null, code, args);
            SAXParseException e = new SAXParseException(message, this);
            fErrorHandler.warning(e);
        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    }

    /**
     * Reports a recoverable error.
     *
     * @see ErrorReporter
     */
    public void reportRecoverableError(String domain, int code, Object[] args) {
        try {
            String message = MessageProviderRegistry.getMessageProvider(domain).createMessage(null, code, args);
            SAXParseException e = new SAXParseException(message, this);
            fErrorHandler.error(e);
        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    }

    public void reportFatalError(String domain, int code, Object[] args) {
        try {
            String message = MessageProviderRegistry.getMessageProvider(domain).createMessage(null, code, args);
            SAXParseException e = new SAXParseException(message, this);
            fErrorHandler.fatalError(e);
            // This throws even when the error handler returns normally, so a fatal error always
            // ends the parse. The SAXParseException is caught just below and wrapped like one
            // thrown by the handler.
            throw e;
        }
        catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    }

    //
    // Attributes methods
    //

    public int getLength() {
        // This is computed lazily, once per element; startElementAction resets fAttrCount to -1.
        // Example: namespace-prefixes on, firstMapping 3, lastMapping 5 and attrCount 2 give
        // offset 2 and length 4. Indices 0 and 1 are the declarations in nsDeclQNames[3] and [4];
        // indices 2 and 3 are attrNames[0] and [1].
        if (fAttrCount != -1)
            return fAttrCount;
        if (fNamespacePrefixes)
            fAttrOffset =
            (fDocumentScannerSupport.lastMapping -
             fDocumentScannerSupport.firstMapping);
        else
            fAttrOffset = 0;
        fAttrCount = fAttrOffset + fDocumentScannerSupport.attrCount;
        return fAttrCount;
    }

    /**
     * The index getters use fAttrOffset and fAttrCount as set by getLength() for the current
     * element. Indices below the offset are namespace declarations, which get an empty URI and
     * local name. Negative indices and those at or past fAttrCount give null.
     */
    public String getURI(int index) {
        if (index >= fAttrOffset) {
            if (index >= fAttrCount)
                return null;
            return fDocumentScannerSupport.attrNames[index-fAttrOffset].namespaceURI;
        }
        if (index >= 0)
            return ""; // declarations have no namespaces
        return null;
    }

    public String getLocalName(int index) {
        if (index >= fAttrOffset) {
            if (index >= fAttrCount)
                return null;
            return fDocumentScannerSupport.attrNames[index-fAttrOffset].localPart;
        }
        if (index >= 0)
            return ""; // declarations have no namespaces
        return null;
    }

    public String getQName(int index) {
        String qName;
        if (index >= fAttrOffset) {
            if (index >= fAttrCount)
                return null;
            qName = fDocumentScannerSupport.attrNames[index-fAttrOffset].str;
        }
        else  if (index >= 0) {
            // Declaration index i maps to slot firstMapping + i of the scanner's declaration
            // arrays.
            index += fDocumentScannerSupport.firstMapping;
            qName = fDocumentScannerSupport.nsDeclQNames[index];
        }
        else
            return null;
        return qName;
    }

    public String getType(int index) {
        if (index >= fAttrOffset) {
            if (index >= fAttrCount)
                return null;
            String type =
                fDocumentScannerSupport.attTypes[index-fAttrOffset];
            // A missing type is reported as NMTOKEN and an empty type as CDATA. Any other string
            // is returned as it is.
            if (type == null)
                return "NMTOKEN";
            if (type.length() == 0)
                return "CDATA";
            return type;
        }
        if (index >= 0) 
            return "CDATA"; // declarations are of type CDATA
        return null;
    }

    public String getValue(int index) {
        if (index >= fAttrOffset) {
            if (index >= fAttrCount)
                return null;
            index -= fAttrOffset;
            XMLString value = fDocumentScannerSupport.attValues[index];
            // A value is normalized on its first read only. The flag stops repeated calls from
            // normalizing it again.
            if (!fDocumentScannerSupport.attValueNormalized[index])
                fDocumentScannerSupport.normalizeAttributeValue(index);
            return value.toString();
        }
        if (index >= 0) {
            // For a namespace declaration, the value reported is the namespace URI it binds.
            index += fDocumentScannerSupport.firstMapping;
            return fDocumentScannerSupport.namespaceURIs[index];
        }
        return null;
    }

    public int getIndex(String uri, String localPart) {
        // Only real attributes are searched, so namespace declarations are never found by URI and
        // local name. The match is by identity, so attrNames must hold interned local parts and
        // URIs. The URI is interned only once a local name matches.
        int length = (fAttrCount - fAttrOffset);
        if (length > 0) {
            String attURI = null;
            String localName = localPart.intern();
            for (int i = 0; i < length; i++) {
                QName att = fDocumentScannerSupport.attrNames[i];
                if (localName == att.localPart) {
                    if (attURI == null)
                        attURI = uri.intern();
                    if (attURI == att.namespaceURI)
                        return fAttrOffset+i;
                }
            }
        }

        return -1;
    }

    public int getIndex(String qName) {
        // Returns -1 while fAttrCount is not positive, for instance before getLength() has run for
        // the element. Real attributes are tried first, then declarations, whose indices stay
        // below fAttrOffset.
        if (fAttrCount > 0) {
            // REVISIT: This would make more sense if they stored them interned...
            qName = qName.intern();
            int length = fAttrCount-fAttrOffset;
            for (int i = 0; i < length; i++) {
                // REVISIT: This would make more sense if they stored them interned...
                if (qName == fDocumentScannerSupport.attrNames[i].str)
                    return fAttrOffset+i;
            }
            int index = fDocumentScannerSupport.firstMapping;
            for (int i = 0; i < fAttrOffset; i++) {
                if (qName == fDocumentScannerSupport.nsDeclQNames[index++])
                    return i;
            }
        }

        return -1;
    }

    public String getType(String uri, String localName) {
        return getType(getIndex(uri, localName));
    }

    public String getType(String qName) {
        return getType(getIndex(qName));
    }

    public String getValue(String uri, String localName) {
        return getValue(getIndex(uri, localName));
    }

    public String getValue(String qName) {
        return getValue(getIndex(qName));
    }


    //
    // Locator methods
    //

    /** REVISIT:
     * Can we use these meaningfully to provide line/column name/position info?
     */
    public String getPublicId() { return null; }
    /**
     * Positions are not tracked here. SAX treats null and -1 as unavailable, and every
     * SAXParseException built in this class carries these values.
     */
    public String getSystemId() { return null; }
    public int getLineNumber()  { return -1; }
    public int getColumnNumber(){ return -1; }


    //
    // XMLReader methods
    //

    /** Get feature. */
    public boolean getFeature(String name)
        throws SAXNotRecognizedException, SAXNotSupportedException {

        //
        // SAX2 Features
        //
        if (name.startsWith(SAX2_FEATURES_PREFIX)) {
            String feature = name.substring(SAX2_FEATURES_PREFIX.length());

            //
            // http://xml.org/sax/features/namespaces
            //   - if true, perform Namespace processing.
            //   - if false, optionally do not preform Namespace processing 
            //     (implies namespace-prefixes).
            //   - default: true
            //
            if (feature.equals("namespaces")) {
                // Fixed values here match what setFeature accepts.
                return true;
            }

            //
            // http://xml.org/sax/features/namespace-prefixes
            //   - if true, report all original prefixed names and attributes
            //   - if false, do not report attributes used for Namespace 
            //     declarations, and optionally do not report original prefixed
            //     names (default).
            //   - default: false
            //
            if (feature.equals("namespace-prefixes")) {
                return fNamespacePrefixes;
            }

            //
            // http://xml.org/sax/features/string-interning
            //   - All element names, prefixes, attribute names, Namespace URIs,
            //     and local names are internalized using the Java
            //     String#intern method.
            //   - default: off
            //
            if (feature.equals("string-interning")) {
                return false;
            }

            //
            // http://xml.org/sax/features/validation
            //   - true: Report all validation errors.
            //   - false: Do not report validation errors.
            //   - default: off
            //
            if (feature.equals("validation")) {
                return false;
            }


            //
            // http://xml.org/sax/features/validation/grammar-caching-enabled
            //   - true: caching of grammars is enabled
            //   - false: caching not enabled
            //
            if (feature.equals("validation/grammar-caching-enabled")) {
                return fGrammarCachingEnabled;
            }


            //
            // http://xml.org/sax/features/external-general-entities
            //   - true: Include all external general entity declarations.
            //   - false: Do not include external general entity declarations.
            //
            if (feature.equals("external-general-entities")) {
                return fEntityManager.getScanExternalGeneralEntities();
            }

            //
            // http://xml.org/sax/features/external-parameter-entities
            //   - true: Include all external parameter entity declarations.
            //   - false: Do not include external parameter entity declarations.
            //
            if (feature.equals("external-parameter-entities")) {
                return fEntityManager.getScanExternalParameterEntities();
            }

            //
            // http://xml.org/sax/features/lexical-handler/parameter-entities
            //   - true: Report the beginning and end of parameter entities.
            //   - false: Do not report parameter entity boundaries.
            //
            if (feature.equals("lexical-handler/parameter-entities")) {
                return false;
            }

        }

        throw new SAXNotRecognizedException(name);
    } // getFeature(String):boolean

    /** Set feature. */
    public void setFeature(String name, boolean value)
        throws SAXNotRecognizedException, SAXNotSupportedException {

        //
        // SAX2 Features
        //
        if (name.startsWith(SAX2_FEATURES_PREFIX)) {
            String feature = name.substring(SAX2_FEATURES_PREFIX.length());

            //
            // http://xml.org/sax/features/namespaces
            //   - if true, perform Namespace processing.
            //   - if false, optionally do not preform Namespace processing 
            //     (implies namespace-prefixes).
            //   - default: true
            //
            if (feature.equals("namespaces")) {
                // Namespace processing is always on, so only true is accepted.
                if (!value) {
                    throw new SAXNotSupportedException(name);
                }
                return;
            }


            //
            // http://xml.org/sax/features/namespace-prefixes
            //   - if true, report all original prefixed names and attributes
            //   - if false, do not report attributes used for Namespace 
            //     declarations, and optionally do not report original prefixed
            //     names (default).
            //   - default: false
            //
            if (feature.equals("namespace-prefixes")) {
                fNamespacePrefixes = value;
                return;
            }

            //
            // http://xml.org/sax/features/string-interning
            //   - All element names, prefixes, attribute names, Namespace URIs,
            //     and local names are internalized using the Java
            //     String#intern method.
            //   - default: off
            //
            if (feature.equals("string-interning")) {
                // String interning is fixed off, so only false is accepted.
                if (value) {
                    throw new SAXNotSupportedException(name);
                }
                return;
            }


            //
            // http://xml.org/sax/features/validation
            //   - true: Report all validation errors.
            //   - false: Do not report validation errors.
            //   - default: off
            //
            if (feature.equals("validation")) {
                // Validation is fixed off, so only false is accepted.
                if (value) {
                    throw new SAXNotSupportedException(name);
                }
                return;
            }


            //
            // http://xml.org/sax/features/validation/grammar-caching-enabled
            //   - true: caching of grammars is enabled
            //   - false: caching not enabled
            //
            if (feature.equals("validation/grammar-caching-enabled")) {
                fGrammarCachingEnabled = value;
                return;
            }

            //
            // http://xml.org/sax/features/external-general-entities
            //   - true: Include all external general entity declarations.
            //   - false: Do not include external general entity declarations.
            //
            if (feature.equals("external-general-entities")) {
                fEntityManager.setScanExternalGeneralEntities(value);
                return;
            }

            //
            // http://xml.org/sax/features/external-parameter-entities
            //   - true: Include all external parameter entity declarations.
            //   - false: Do not include external parameter entity declarations.
            //
            if (feature.equals("external-parameter-entities")) {
                fEntityManager.setScanExternalParameterEntities(value);
                return;
            }

            //
            // http://xml.org/sax/features/lexical-handler/parameter-entities
            //   - true: Report the beginning and end of parameter entities.
            //   - false: Do not report parameter entity boundaries.
            //
            if (feature.equals("lexical-handler/parameter-entities")) {
                // Parameter entity boundaries are never reported, so only false is accepted.
                if (value) {
                    throw new SAXNotSupportedException(name);
                }
                return;
            }

        }

        throw new SAXNotRecognizedException(name);
    } // setFeature(String,boolean)

    /** Get property. */
    public Object getProperty(String name)
        throws SAXNotRecognizedException, SAXNotSupportedException {

        //
        // SAX2 Properties
        //
        if (name.startsWith(SAX2_PROPERTIES_PREFIX)) {
            String property = name.substring(SAX2_PROPERTIES_PREFIX.length());

            //
            // http://xml.org/sax/properties/dom-node
            //   - Data type: org.w3c.dom.Node
            //   - Description: When parsing, the current DOM Node being
            //     visited if this is a DOM iterator; when not parsing, the
            //     root DOM Node iterated over.
            //   - NOTE: This property is read-only.
            //
            if (property.equals("dom-node")) {
                throw new SAXNotSupportedException(name);
            }

            //
            // http://xml.org/sax/properties/xml-string
            //   - Data type: String
            //   - Description: The literal string describing the actual
            //     XML text.
            //   - NOTE: This property is read-only.
            //
            if (property.equals("xml-string")) {
                throw new SAXNotSupportedException(name);
            }

            //
            // http://xml.org/sax/properties/lexical-handler
            //   - Data type: org.xml.sax.ext.LexicalHandler
            //   - Description: An optional extension handler for lexical 
            //     events like comments.
            //   - NOTE: This property is read/write.
            //
            if (property.equals("lexical-handler")) {
                // Returns fDefaultHandler, not null, when no handler has been set.
                return fLexicalHandler;
            }

            //
            // http://xml.org/sax/properties/declaration-handler
            //   - Data type: org.xml.sax.ext.DeclHandler
            //   - Description: An optional extension handler for DTD-related 
            //     events other than notations and unparsed entities.
            //   - NOTE: This property is read/write.
            //
            if (property.equals("declaration-handler")) {
                return fDeclHandler;
            }
        }

        throw new SAXNotRecognizedException(name);
    } // getProperty(String):Object

    /** Set property. */
    public void setProperty(String name, Object value)
        throws SAXNotRecognizedException, SAXNotSupportedException {

        //
        // SAX2 Properties
        //
        if (name.startsWith(SAX2_PROPERTIES_PREFIX)) {
            String property = name.substring(SAX2_PROPERTIES_PREFIX.length());

            //
            // http://xml.org/sax/properties/dom-node
            //   - Data type: org.w3c.dom.Node
            //   - Description: When parsing, the current DOM Node being
            //     visited if this is a DOM iterator; when not parsing, the
            //     root DOM Node iterated over.
            //   - NOTE: This property is read-only.
            //
            if (property.equals("dom-node")) {
                throw new SAXNotSupportedException(name);
            }

            //
            // http://xml.org/sax/properties/xml-string
            //   - Data type: String
            //   - Description: The literal string describing the actual
            //     XML text.
            //   - NOTE: This property is read-only.
            //
            if (property.equals("xml-string")) {
                throw new SAXNotSupportedException(name);
            }

            //
            // http://xml.org/sax/properties/lexical-handler
            //   - Data type: org.xml.sax.ext.LexicalHandler
            //   - Description: An optional extension handler for lexical 
            //     events like comments.
            //   - NOTE: This property is read/write.
            //
            if (property.equals("lexical-handler")) {
                // A null value restores fDefaultHandler, so lexical events are skipped again. A
                // value of another type is rejected with SAXNotSupportedException.
                try {
                    fLexicalHandler = (LexicalHandler)value;
                    if (fLexicalHandler == null) {
                        fLexicalHandler = fDefaultHandler;
                    }
                } 
                catch (ClassCastException ex) {
                    throw new SAXNotSupportedException(name);
                }
                return;
            }

            //
            // http://xml.org/sax/properties/declaration-handler
            //   - Data type: org.xml.sax.ext.DeclHandler
            //   - Description: An optional extension handler for DTD-related 
            //     events other than notations and unparsed entities.
            //   - NOTE: This property is read/write.
            //
            if (property.equals("declaration-handler")) {
                // A null value restores fDefaultHandler, and a value of another type is rejected.
                try {
                    fDeclHandler = (DeclHandler)value;
                    if (fDeclHandler == null) {
                        fDeclHandler = fDefaultHandler;
                    }
                } 
                catch (ClassCastException ex) {
                    throw new SAXNotSupportedException(name);
                }
                return;
            }

        }

        throw new SAXNotRecognizedException(name);
    } // setProperty(String,Object)

    /** Set entity resolver. */
    public void setEntityResolver(EntityResolver resolver) {
        fResolver = resolver;
    } // setEntityResolver(EntityResolver)

    /** Return entity resolver. */
    public EntityResolver getEntityResolver() {
        return fResolver;
    } // getEntityResolver():EntityResolver

    /** Set DTD handler. */
    public void setDTDHandler(DTDHandler handler) {
        // Null restores the default handler, so getDTDHandler never returns null.
        if (handler != null)
            fDTDHandler = handler;
        else 
            fDTDHandler = fDefaultHandler;
    } // setDTDHandler(DTDHandler)

    /** Return DTD handler. */
    public DTDHandler getDTDHandler() {
        return fDTDHandler;
    } // getDTDHandler():DTDHandler

    /** Set content handler. */
    public void setContentHandler(ContentHandler handler) {
        // Null restores the default handler, so getContentHandler never returns null.
        if (handler != null)
            fContentHandler = handler;
        else 
            fContentHandler = fDefaultHandler;
    } // setContentHandler(ContentHandler)

    /** Return content handler. */
    public ContentHandler getContentHandler() {
        return fContentHandler;
    } // getContentHandler():ContentHandler

    /** Set error handler. */
    public void setErrorHandler(ErrorHandler handler) {
        // Null restores the default handler, so errors and warnings are then passed to
        // fDefaultHandler.
        if (handler != null)
            fErrorHandler = handler;
        else 
            fErrorHandler = fDefaultHandler;
    } // setErrorHandler(ErrorHandler)

    /** Return error handler. */
    public ErrorHandler getErrorHandler() {
        return fErrorHandler;
    } // getErrorHandler():ErrorHandler


    /** Parse entity. */
    private void parseEntity(EntityInputSource source)
        throws SAXException, IOException {

        // The first parse runs on freshly built state. Every later parse on this instance resets
        // first and keeps the objects it has allocated.
        if (fNeedReset) {
            reset(RETAIN_OBJECTS_ACROSS_RESET);
        }
        fNeedReset = true;
        // A parse that failed inside element-only content must not leave its flag set.
        fInElementContent = false;

        // SAX requires setDocumentLocator before startDocument; this object is the locator.
        try {
            // set locator
            fContentHandler.setDocumentLocator(this);

            // start document
            fContentHandler.startDocument();

            // Optional re-encoding. The whole entity is read, decoded to chars if it came as
            // bytes, encoded into the target charset, and installed as the source's content, so
            // the scan reads the re-encoded bytes.
            if (fTargetEncoding != null) {

                ParsedEntity content = 
                    fEntityFactory.createParsedEntity(source, true);
            
                XMLString string = new XMLString();
                // The converters report the buffer in target[0] and the length in targetLen[0].
                // Both are read only after the call.
                byte[][] target = new byte[][] { new byte[256] };
                int[] targetLen = new int[1];
                content.getContent(string);
                if (string.chars == null) {
                    char[][] cbuffer = new char[][] { new char[256] };
                    int[] cLen = new int[1];
                    string.encoding.convertBytesToChars(string.bytes, 
                                                        string.offset, 
                                                        string.endOffset, 
                                                        cbuffer, 
                                                        cLen);
                    string.setValues(cbuffer[0], 0, cLen[0]);
                }
                fTargetEncoding.convertCharsToBytes(string.chars, string.offset, string.endOffset, target, targetLen);
                int len = targetLen[0];
                string.setValues(target[0], 0, len, fTargetEncoding);
                // make room for the terminating zero byte
                if (len == string.bytes.length) {
                    // The buffer is doubled only when the encoded text fills it exactly. For
                    // example, 256 bytes grow it to 512, bytes 0 to 255 are copied, and byte 256
                    // is set to zero.
                    string.bytes = new byte[len << 1];
                    System.arraycopy(target[0], 0, string.bytes, 0, len);
                    target[0] = string.bytes;
                }
                string.bytes[len] = 0;
                // The parsed entity is released once its text sits in buffers created in this
                // method.
                content.release();
                source.setContent(string);
            }

            // scan document
            super.parse(source);
        
            // end document
            fContentHandler.endDocument();
        }
        catch (IOExceptionWrapper e) {
            // Callbacks cannot throw checked exceptions, so they carry them in IOExceptionWrapper
            // and SAXExceptionWrapper. These catches must stay ahead of the RuntimeException catch
            // so the caller gets back the original IOException or SAXException.
            throw e.getIOException();
        }
        catch (SAXExceptionWrapper e) {
            throw e.getSAXException();
        }
        catch (RuntimeException e) {
            // Any other runtime exception is printed and rethrown unchanged. Checked exceptions
            // below become a SAXException that keeps only the message.
            e.printStackTrace();
            throw e;
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new SAXException(e.getMessage());
        }

    } // parseEntity(EntityInputSource)

    /** Parse document. */
    public void parse(InputSource source) throws SAXException, IOException {
        // The caller's InputSource goes into the reused fEntityInputSource; this method closes
        // none of its streams.
        fEntityInputSource.setSource(source);
        parseEntity(fEntityInputSource);
    }

    /** Parse document. */
    public void parse(String systemId) throws SAXException, IOException {
        fEntityInputSource.clear();
        fEntityInputSource.setSystemId(systemId);
        try {
        parseEntity(fEntityInputSource);
        }
        finally {
        // After the parse, also one that failed, the character stream is closed if there is one,
        // otherwise the byte stream.
        Reader r = fEntityInputSource.getCharacterStream();
        if (r != null)
            r.close();
        else {
            InputStream is = fEntityInputSource.getByteStream();
            if (is != null)
                is.close();
        }
        }
    } // parse(String)

} // class SAX2ParserBase
