/*
 * Turns raw XML bytes into SAX2 events by acting as the byte-level scanner's event handler. A
 * parse call loads the input into a reused entity input source. parseEntity then reads the bytes
 * and their encoding, calls startDocument, runs L0DocumentScanner.scanDocument with this object
 * receiving every callback, and calls endDocument. Each callback decodes its byte range with the
 * entity's encoding and forwards the result to the content handler. Attribute names and values
 * build up in two parallel arrays, and this object is passed as the Attributes of startElement. A
 * SAXException from a handler is wrapped to get out of the scanner and unwrapped again in
 * parseEntity.
 */
package sax.level0;

import com.ibm.xml.b2b.level0.L0DocumentEventHandler;
import com.ibm.xml.b2b.level0.L0DocumentScanner;
import com.ibm.xml.b2b.util.EncodingSupport;
import com.ibm.xml.b2b.util.SAXExceptionWrapper;
import com.ibm.xml.b2b.util.UTF8EncodingSupport;
import com.ibm.xml.b2b.util.XMLString;
import com.ibm.xml.b2b.util.entity.ByteArrayParsedEntityFactory;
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
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>
 * Level 0 SAX2 parser
 * </p>
 *
 */

public class L0SAX2Parser
    extends DefaultHandler
    implements Locator, XMLReader, Attributes,
               L0DocumentEventHandler, DeclHandler, LexicalHandler
{
    //
    // Data
    //

    private EntityResolver fResolver;
    /**
     * Handler fields are never null: each setter replaces null with this object, so
     * DefaultHandler's empty callbacks receive the events.
     */
    private DTDHandler fDTDHandler;
    private ContentHandler fContentHandler;
    private ErrorHandler fErrorHandler;

    private DeclHandler fDeclHandler;
    private LexicalHandler fLexicalHandler;

    private EncodingSupport fDefaultEncoding = UTF8EncodingSupport.getInstance();
    /**
     * Set from the entity content at the start of every parse; createString decodes with it, so it
     * must be assigned before the scanner runs.
     */
    private EncodingSupport fEncoding;
    private String fElementType;
    /**
     * Scratch buffer shared by the character callbacks and the surrogate-pair code, which writes
     * two slots; characters() replaces it with a larger one when needed.
     */
    private char[] fChars = new char[256];
    /**
     * Number of valid entries in fAttNames and fAttValues; entry i of both arrays describes the
     * same attribute.
     */
    private int fAttrsCount;
    private String[] fAttNames = new String[32];
    private String[] fAttValues = new String[32];
    /**
     * One XMLString reused for every decode, so createString must turn it into a String before the
     * next call.
     */
    private XMLString fTempString = new XMLString();

    // entity resolution
    private ByteArrayParsedEntityFactory fEntityFactory;
    /**
     * These two objects are reused by every parse call, so each parse overwrites the source and
     * content of the previous one.
     */
    private EntityInputSource fEntityInputSource;
    private XMLString fEntityContent;

    /** SAX2 features prefix. */
    private static final String SAX2_FEATURES_PREFIX =
        "http://xml.org/sax/features/";

    /** SAX2 properties prefix. */
    private static final String SAX2_PROPERTIES_PREFIX =
        "http://xml.org/sax/properties/";

    //
    // Constructors
    //

    public L0SAX2Parser() {
        fResolver = this;
        fDTDHandler = this;
        fContentHandler = this;
        fErrorHandler = this;

        fDeclHandler = this;
        fLexicalHandler = this;

        fEntityFactory = new ByteArrayParsedEntityFactory(true);
        fEntityInputSource = new EntityInputSource();
        fEntityContent = new XMLString();
    }

    //
    // Private methods
    //

    // strings

    private String createString(byte[] array, int offset, int end)
    {
        // The third argument is an exclusive end offset, so callers pass offset + length.
        fTempString.setValues(array, offset, end, fEncoding);
        return fTempString.toString();
    }

    //
    // L0DocumentEventHandler methods
    //

    // document handler

    // startElement
    public void startElement(byte[] array, int offset, int length,
                             boolean hasAttributes, boolean bEmpty) {
        // Resetting the count makes the first attributeName call of this element write index 0.
        fElementType = createString(array, offset, offset + length);
        fAttrsCount = 0;


        // without attributes the start tag is complete right away
        if (!hasAttributes)
            endOfAttributes(bEmpty);
    }

    public void attributeName(byte[] array, int nameOffset, int nameLength) {
        // When the arrays are full they double together; for example, the 33rd attribute grows
        // both from 32 to 64 slots, keeping their lengths equal.
        if (fAttrsCount == fAttNames.length) {
            String[] newAttNames = new String[fAttrsCount << 1];
            System.arraycopy(fAttNames, 0, newAttNames, 0, fAttrsCount);
            fAttNames = newAttNames;
            String[] newAttValues = new String[fAttrsCount << 1];
            System.arraycopy(fAttValues, 0, newAttValues, 0, fAttrsCount);
            fAttValues = newAttValues;
        }

        // The count goes up before the write, so fAttrsCount - 1 is the new slot; the value starts
        // as "" so the value callbacks can append to it.
        ++fAttrsCount;

        fAttNames[fAttrsCount - 1] = createString(array,
                nameOffset, nameOffset + nameLength);
        fAttValues[fAttrsCount - 1] = "";
    }

    public void attributeValueCharacters(byte[] array, int offset, int nCharacters) {
        // An attribute value can arrive in several pieces, as byte runs and as single characters,
        // and each piece is appended to the most recently named attribute.
        fAttValues[fAttrsCount - 1] += createString(array, offset, offset + nCharacters);
    }

    public void attributeValueCharacter(int character, boolean allowNumberEntities) {
        String chars;
        // Code points above the BMP are split into a surrogate pair; for example, U+1F600 gives
        // offset 0xF600, so the high unit is 0xD800 + 0x3D = 0xD83D and the low unit is 0xDC00 +
        // 0x200 = 0xDE00.
        if (character < 0x10000) {
            fChars[0] = (char)character;
            chars = new String(fChars, 0, 1);
        } else {
            int offset = character - 0x10000;
            fChars[0] = (char)(0xd800 + (offset >> 10));
            fChars[1] = (char)(0xdc00 + (offset & 0x03ff));
            chars = new String(fChars, 0, 2);
        }
        fAttValues[fAttrsCount - 1] += chars;
    }

    public void endOfAttributes(boolean bEmpty) {
        try {
            // The namespace URI and local name are empty and only the qName is filled; this object
            // supplies the collected attributes through the Attributes methods.
            fContentHandler.startElement("", "", fElementType, this);
            // Clearing the count after the callback means getLength reports zero outside
            // startElement.
            fAttrsCount = 0;

            // An empty-element tag produces startElement followed at once by endElement.
            if (bEmpty) {
                fContentHandler.endElement("", "", fElementType);
            }
        } catch (SAXException e) {
            // These callbacks cannot throw the checked SAXException, so it travels through the
            // scanner inside the wrapper and parseEntity unwraps it.
            throw new SAXExceptionWrapper(e);
        }
    }

    /**
     * Decodes the end-tag name again rather than using a stack, and returns true in every case.
     */
    public boolean endElement(byte[] array, int offset, int nameLen, int remainingStackDepth) {
        fElementType = createString(array, offset, offset + nameLen);
        try {
            fContentHandler.endElement("", "", fElementType);
        } catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
        return true;
    }

    public boolean characters(byte[] array, int offset, int nChars) {
        // The decoded text is copied into fChars; if it does not fit, the size doubles until it
        // does, so 600 chars grow a 256-char buffer to 512 and then to 1024.
        String chars = createString(array, offset, offset + nChars);
        int nlength = chars.length();
        if (nlength > fChars.length) {
            int size = fChars.length << 1;
            while (nlength > size) size = size << 1;
            fChars = new char [size];
        }
        // The array handed to the handler is reused by later events, so handlers must copy any
        // text they keep.
        chars.getChars(0, nlength, fChars, 0);
        try {
        fContentHandler.characters(fChars, 0, nlength);
        } catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
        return true;
    }

    /**
     * Reports one character, such as one from a character reference, using the same surrogate
     * split as attributeValueCharacter.
     */
    public void character(int character, boolean allowNumberEntities) {
        int size = 1;
        if (character < 0x10000) {
            fChars[0] = (char)character;
        } else {
            size = 2;
            int offset = character - 0x10000;
            fChars[0] = (char)(0xd800 + (offset >> 10));
            fChars[1] = (char)(0xdc00 + (offset & 0x03ff));
        }
        try {
        	fContentHandler.characters(fChars, 0, size);
        } catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    }

    /**
     * The target and the data are decoded from separate byte ranges of the same array.
     */
    public void processingInstruction(byte[] array, int targetOffset, int targetLength, int dataOffset,
                                      int dataLength) {
        String targetString = createString(array, targetOffset, targetOffset + targetLength);
        String dataString = createString(array, dataOffset, dataOffset + dataLength);
        try
        {
        fContentHandler.processingInstruction(targetString, dataString);
        } catch (SAXException e) {
            throw new SAXExceptionWrapper(e);
        }
    }

    //
    // XMLReader methods
    //

    // getFeature/setFeature

    /**
     * Feature queries are not supported; this method always throws
     * a SAXNotSupportedException.
     *
     * @param featureId The feature identifier.
     *
     * @throws SAXNotSupportedException always.
     */
    public boolean getFeature(String featureId)
        throws SAXNotRecognizedException, SAXNotSupportedException {
        throw new SAXNotSupportedException("getFeature() not supported");
    }


    public void setFeature(String featureId, boolean state)
        throws SAXNotRecognizedException, SAXNotSupportedException {
        // Only namespaces=true is accepted. namespace-prefixes is accepted with either value. Any
        // other feature raises SAXNotSupportedException, never SAXNotRecognizedException.
        if (featureId.equals("http://xml.org/sax/features/namespaces")) {
            if (!state)
                throw new SAXNotSupportedException(featureId);
        } else if (featureId.equals("http://xml.org/sax/features/namespace-prefixes")) {
            // accepted and ignored
        } else
            throw new SAXNotSupportedException("setFeature() not supported");
    }

    // getProperty/setProperty

    public Object getProperty(String propertyId)
        throws SAXNotRecognizedException, SAXNotSupportedException {
        throw new SAXNotSupportedException("getProperty() not supported");
    }

    public void setProperty(String propertyId, Object value)
        throws SAXNotRecognizedException, SAXNotSupportedException {
        // Every property id is rejected, so there is no way to install a declaration or lexical
        // handler, and those fields stay set to this object.
        throw new SAXNotSupportedException("setProperty() not supported");
    }

    // entity resolution

    public void setEntityResolver(EntityResolver resolver)
    {
        // Passing null brings back this object as a resolver.
        if (resolver != null)
            fResolver = resolver;
        else
            fResolver = this;
    }

    public EntityResolver getEntityResolver()
    {
        return fResolver;
    }

    // dtd handler

    public void setDTDHandler(DTDHandler handler)
    {
        if (handler != null)
            fDTDHandler = handler;
        else
            fDTDHandler = this;
    }

    public DTDHandler getDTDHandler()
    {
        return fDTDHandler;
    }

    // content handler

    public void setContentHandler(ContentHandler handler)
    {
        if (handler != null)
            fContentHandler = handler;
        else
            fContentHandler = this;
    }

    public ContentHandler getContentHandler()
    {
        return fContentHandler;
    }

    // error handler

    public void setErrorHandler(ErrorHandler handler)
    {
        if (handler != null)
            fErrorHandler = handler;
        else
            fErrorHandler = this;
    }

    public ErrorHandler getErrorHandler()
    {
        return fErrorHandler;
    }

    // parse(InputSource)/parse(String)

    private void parseEntity(EntityInputSource source)
        throws SAXException, IOException {
        ParsedEntity entity = null;
        try {
            // getContent fills fEntityContent with the byte array, start and end offsets, and the
            // detected encoding.
            entity = fEntityFactory.createParsedEntity(source, true);
            entity.getContent(fEntityContent);
            // get encoding information
            fEncoding = fEntityContent.encoding;
            // notify content handler of document start and then scan
            fContentHandler.setDocumentLocator(this);
            // The locator is installed before startDocument, as SAX expects.
            fContentHandler.startDocument();
            // The end offset is passed before the start offset.
            L0DocumentScanner.scanDocument(this, null,
                    fEntityContent.bytes, fEntityContent.endOffset, fEntityContent.offset);
            fContentHandler.endDocument();
        }
        catch (SAXExceptionWrapper e) {
            // Handler failures reach the caller as the original SAXException, not as the wrapper.
            throw e.getSAXException();
        }
        catch (RuntimeException e)
        {
            // Runtime exceptions are printed and rethrown unchanged. Any other exception,
            // including IOException, is printed and turned into a SAXException that carries only
            // its message.
            e.printStackTrace();
            throw e;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new SAXException(e.getMessage());
        }
        finally {
            // release the entity, also after a failed scan
            if (entity != null) {
                // Releases the entity in every case, including when startDocument or the scan
                // fails.
                entity.release();
            }
        }

    }

    public void parse(InputSource inputSource)
        throws SAXException, IOException {
        // parse(InputSource) leaves closing the caller's streams to the caller, unlike
        // parse(String).
        fEntityInputSource.setSource(inputSource);
        parseEntity(fEntityInputSource);
    }

    public void parse(String systemId)
        throws SAXException, IOException {
        // Clearing first stops streams left over from an earlier parse(InputSource) from being
        // used or closed here.
        fEntityInputSource.clear();
        fEntityInputSource.setSystemId(systemId);
        try {
        parseEntity(fEntityInputSource);
        }
        finally {
        // Closes the character stream if the source holds one, otherwise its byte stream, also
        // after a failed parse.
        Reader reader = fEntityInputSource.getCharacterStream();
        if (reader != null) {
            reader.close();
        } else {
        	InputStream stream = fEntityInputSource.getByteStream();
        	if (stream != null)
        		stream.close();
        }
        }
    }

    //
    // Attributes methods
    //

    public int getLength()
    {
        // Nonzero only inside a startElement callback, because the count is cleared as soon as it
        // returns.
        return fAttrsCount;
    }

    public String getURI(int index)
    {
        // Namespaces are not processed, so any index in range gets an empty URI and any index out
        // of range gets null; getLocalName follows the same rule.
        return (index >= 0) && (index < fAttrsCount) ? "" : null;
    }

    public String getLocalName(int index)
    {
        return (index >= 0) && (index < fAttrsCount) ? "" : null;
    }

    public String getQName(int index)
    {
        // The qName is the attribute name exactly as it was decoded from the document.
        return (index >= 0) && (index < fAttrsCount) ? fAttNames[index] : null;
    }

    public String getType(int index)
    {
        // Every attribute is reported as CDATA, since no declarations are read.
        return (index >= 0) && (index < fAttrsCount) ? "CDATA" : null;
    }

    public String getValue(int index)
    {
        return (index >= 0) && (index < fAttrsCount) ? fAttValues[index] : null;
    }

    public int getIndex(String uri, String local)
    {
        // Lookup by URI and local name never finds anything, which fits the empty URIs reported
        // above.
        return -1;
    }

    public int getIndex(String qname)
    {
        // Linear search that returns the first match, so with duplicate names the earliest index
        // wins; a null qname causes a NullPointerException.
        for (int a = 0; a < fAttrsCount; a++) {
            if (qname.equals(fAttNames[a])) {
                return a;
            }
        }
        return -1;
    }

    public String getType(String uri, String local)
    {
        return null;
    }

    public String getType(String qname)
    {
        // An unknown name gives index -1, which the index-based getter turns into null;
        // getValue(String) works the same way.
        return getType(getIndex(qname));
    }

    public String getValue(String uri, String localName)
    {
        return null;
    }

    public String getValue(String qname)
    {
        return getValue(getIndex(qname));
    }

    //
    // Locator methods
    //

    public String getPublicId()
    {
        // No position is tracked: ids are null, and line and column are -1, the SAX value for
        // unavailable.
        return null;
    }

    public String getSystemId()
    {
        return null;
    }

    public int getLineNumber()
    {
        return -1;
    }

    public int getColumnNumber()
    {
        return -1;
    }

    //
    // DeclHandler methods
    //

    public void elementDecl(String name, String model) throws SAXException {
        // internal subset decls ignored
    }

    /**
     * Attribute declarations are dropped, which is why getType always reports CDATA.
     */
    public void attributeDecl(String eName, String aName,
                              String type, String mode,
                              String value) throws SAXException {
        // internal subset decls ignored
    }

    public void internalEntityDecl(String name, String value) throws SAXException {
        // internal subset decls ignored
    }

    public void externalEntityDecl(String name, String publicId, String systemId) throws SAXException {
        // internal subset decls ignored
    }

    //
    // LexicalHandler methods
    //

    public void startDTD(String name, String publicId, String systemId) throws SAXException {
        // internal subset decls ignored
    }
    public void endDTD() throws SAXException {
        // internal subset decls ignored
    }

    /**
     * Entity boundaries are not reported.
     */
    public void startEntity(String name) throws SAXException {
    }
    public void endEntity(String name) throws SAXException {
    }

    public void startCDATA() throws SAXException {
        // CDATA sections are not flagged
    }

    public void endCDATA() throws SAXException {
        // CDATA sections are not flagged
    }

    public void comment(char[] ch, int start, int length) throws SAXException {
        // comments ignored
    }

}
