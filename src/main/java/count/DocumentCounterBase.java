package count;

import com.ibm.xml.b2b.scan.DocumentEntityState;
import com.ibm.xml.b2b.scan.DocumentEventHandler;
import com.ibm.xml.b2b.scan.DocumentScannerSupport;
import com.ibm.xml.b2b.scan.ExternalEntityHandler;
import com.ibm.xml.b2b.scan.ExternalEntityState;
import com.ibm.xml.b2b.util.XMLName;
import com.ibm.xml.b2b.util.XMLString;
import com.ibm.xml.b2b.util.entity.EntityInputSource;
import com.ibm.xml.b2b.util.entity.ParsedEntity;
import com.ibm.xml.b2b.util.entity.ParsedEntityFactory;

/** 
 * The DocumentCounterBase class is an abstract base class for examples
 * that scan XML documents and count their content.
 * <p>
 * This class extends CounterBase and implements the 
 * ExternalEntityHandler and DocumentEventHandler interfaces.
 */
public abstract class DocumentCounterBase
    extends CounterBase
    implements ExternalEntityHandler, DocumentEventHandler
{
    /**
     * Always true, so attribute values and namespace URIs are added to fCharCount. Set it to false
     * to count only text content.
     */
    private static final boolean COUNT_ALL_CHARS = true;

    protected ExternalEntityState fExternalEntityState = 
        new ExternalEntityState();

    protected DocumentScannerSupport fDocumentScannerSupport;

    private EntityInputSource fEntitySource;
    private XMLString fDocumentEntityContent;

    // DocumentEventHandler methods

    public void xmlDeclEvent()
    {
    } // xmlDeclEvent()

    public void textDeclEvent()
    {
    } // textDeclEvent()

    /**
     * The counters add up name lengths, not occurrences. An element named "item" adds 4 to
     * fElemCount.
     */
    public void startElementEvent(boolean empty)
    {
        int attrCount = fDocumentScannerSupport.attrCount;
        int firstNSAttr = fDocumentScannerSupport.firstMapping;
        int lastNSAttr = fDocumentScannerSupport.lastMapping;
        // Namespace declarations occupy the slots firstMapping through lastMapping-1 of the
        // namespace arrays. They are counted apart from the regular attributes.
        int nsAttrCount = lastNSAttr - firstNSAttr;
        // This cast requires fDocumentScannerSupport to be a DocumentEntityState.
        super.fElemCount += ((DocumentEntityState)fDocumentScannerSupport).currentElement.charLength();
        for (int i = 0; i < attrCount; i++) {
            super.fAttrCount += 
                fDocumentScannerSupport.attrNames[i].charLength();
            if (COUNT_ALL_CHARS) {
                super.fCharCount += 
                    fDocumentScannerSupport.attValues[i].charLength();
            }
        }
        for (int i = 0; i < nsAttrCount; i++) {
            super.fAttrCount += 
                fDocumentScannerSupport.nsDeclQNames[firstNSAttr+i].length();
            if (COUNT_ALL_CHARS) {
                super.fCharCount += 
                    fDocumentScannerSupport.namespaceURIs[firstNSAttr+i].length();
            }
        }
    } // startElementEvent(boolean)

    public void endElementEvent()
    {
    } // endElementEvent()
    
    public void characters(XMLString ch)
    {
        super.fCharCount += ch.charLength();
    } // characters(XMLString)

    public void character(int ch, boolean fromCharRef)
    {
        // Each call adds exactly one, whether or not the character came from a character reference.
        super.fCharCount++;
    } // character(int,boolean)

    public void processingInstruction(XMLName piTarget, XMLString data)
    {
    } // processingInstruction(XMLName,XMLString)

    /** Scans XMLDecl. */
    protected abstract boolean scanXMLDecl(ParsedEntity entity);

    /** Scans document. */
    protected abstract boolean scanDocument(ParsedEntity entity);

    /** Constructs document counter base. */
    protected DocumentCounterBase(ParsedEntityFactory entityFactory)
    {
        super(entityFactory);
    } // <init>(ParsedEntityFactory)

    // protected methods

    /** Runs document test. */
    protected boolean runDocumentTest(EntityInputSource is) {

        // create parsed entity
        ParsedEntity entity;

        // Content that is not in memory yet is read in full into fDocumentEntityContent and that
        // first entity is released. The scan then runs over a second entity built from the
        // in-memory copy.
        XMLString content = is.getContent();
        if (content == null) {
            // The wrapper source and its buffer are created on first need and reused on every
            // later call.
            if (fEntitySource == null) {
                fEntitySource = new EntityInputSource();
                fDocumentEntityContent = new XMLString();
            }
            ParsedEntity reusable = 
                fEntityFactory.createParsedEntity(is, true);
            if (reusable == null) {
                // When the factory returns null, the test fails before any counter is touched.
                return false;
            }
            reusable.getContent(fDocumentEntityContent);
            reusable.release();
            fEntitySource.setSystemId(is.getSystemId());
            fEntitySource.setContent(fDocumentEntityContent);
            entity = fEntityFactory.createParsedEntity(fEntitySource, true);
        }
        else {
            entity = fEntityFactory.createParsedEntity(is, true);
        }
        if (entity == null) {
            return false;
        }

        // reset counts
        super.fElemCount = 0;
        // The counters are reset only after an entity exists, so a failed creation leaves the
        // previous document's counts.
        super.fAttrCount = 0;
        super.fCharCount = 0;
        super.fSpaceCount = 0;

        // process document
        // The document body is scanned only if the XML declaration scan succeeded.
        boolean result = scanXMLDecl(entity);
        if (result) {
            result = scanDocument(entity);
        }

        // release entity
        entity.release();

        return result;
    } // runDocumentTest(EntityInputSource):boolean

} // class DocumentCounterBase
