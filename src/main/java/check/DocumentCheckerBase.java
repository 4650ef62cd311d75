/*
 * Provides a checker skeleton that scans each document in two abstract steps, scanXMLDecl and then
 * scanDocument, which subclasses implement using the shared external-entity state and scanner
 * support. The document event callbacks are empty, so a subclass overrides only the ones it needs.
 * runDocumentTest first turns a source that has no content into an entity built over content
 * already read into memory, then runs both scan steps on it.
 */
package check;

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
 * A document test base class. This base class runs document tests
 * on the source provided.
 */
public abstract class DocumentCheckerBase 
    extends CheckerBase
    implements ExternalEntityHandler, DocumentEventHandler {

    //
    // Data
    //

    /** External entity state. */
    protected ExternalEntityState fExternalEntityState = new ExternalEntityState();

    /** Document scanner support. */
    protected DocumentScannerSupport fDocumentScannerSupport;

    /**
     * Reused for every source that has no content; it is created together with
     * fDocumentEntityContent on the first such source and then given each new system id and the
     * loaded content.
     */
    private EntityInputSource fEntitySource;
    private XMLString fDocumentEntityContent;

    //
    // Constructors
    //

    /** Constructs a document checker using the given entity factory. */
    protected DocumentCheckerBase(ParsedEntityFactory entityFactory) {
        super(entityFactory);
    } // <init>(ParsedEntityFactory)

    //
    // DocumentCheckerBase methods
    //

    /** Scans the XML declaration. */
    protected abstract boolean scanXMLDecl(ParsedEntity contentEntity);

    /** Scans the document. */
    protected abstract boolean scanDocument(ParsedEntity contentEntity);

    //
    // DocumentEventHandler methods
    //

    public void xmlDeclEvent() { }

    public void textDeclEvent() { }

    public void startElementEvent(boolean empty) { }

    public void endElementEvent() { }

    public void characters(XMLString str) { }

    public void character(int ch, boolean fromCharRef) { }

    public void processingInstruction(XMLName name, XMLString text) { }

    //
    // Protected methods
    //

    /** Runs the document test on the source. */
    protected boolean runDocumentTest(EntityInputSource source) {
        ParsedEntity contentEntity = null;
        boolean cacheByName = true;
        if (source.getContent() == null) {
            if (fEntitySource == null) {
                fEntitySource = new EntityInputSource();
                fDocumentEntityContent = new XMLString();
            }
            // Reading the source into fDocumentEntityContent, releasing that entity, and then
            // building a second entity from fEntitySource means the scan runs over content held in
            // memory under the original system id.
            contentEntity = fEntityFactory.createParsedEntity(source, cacheByName);
            if (contentEntity == null) {
                return false;
            }

            // scan entity into content
            contentEntity.getContent(fDocumentEntityContent);
            contentEntity.release();

            fEntitySource.setSystemId(source.getSystemId());
            fEntitySource.setContent(fDocumentEntityContent);
            contentEntity = fEntityFactory.createParsedEntity(fEntitySource, cacheByName);
        }
        else {
            contentEntity = fEntityFactory.createParsedEntity(source, cacheByName);
        }
        // Either creation path can yield null here, and that is reported as a failed test without
        // scanning.
        if (contentEntity == null) {
            return false;
        }
        // The XML declaration is scanned first, and the document only if that succeeds; each
        // failing path releases the entity before returning false, so no entity is left
        // unreleased.
        if (!scanXMLDecl(contentEntity)) {
            contentEntity.release();
            return false;
        }
        if (!scanDocument(contentEntity)) {
            contentEntity.release();
            return false;
        }
        contentEntity.release();

        return true;

    } // runDocumentTest(EntityInputSource):boolean

} // class DocumentCheckerBase
