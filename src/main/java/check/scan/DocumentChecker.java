/*
 * Connects a document scanner to the checker base. The constructor builds one scanner over the
 * inherited entity factory, with this object in two handler slots. It switches off scanning of
 * external general and parameter entities and installs a grammar builder for declarations.
 * scanXMLDecl and scanDocument pass straight to that scanner. The external-entity callbacks answer
 * true without touching it, and entity replacement text is scanned by the same scanner.
 */
package check.scan;

import check.DocumentCheckerBase;

import com.ibm.xml.b2b.scan.DocumentScanner;
import com.ibm.xml.b2b.util.SymbolTable;
import com.ibm.xml.b2b.util.entity.ByteArrayParsedEntityFactory;
import com.ibm.xml.b2b.util.entity.EntityInputSource;
import com.ibm.xml.b2b.util.entity.ParsedEntity;

import util.DTDGrammarBuilder;

/**
 * A checker that times the document scanner on the document entity: its internal entities are
 * scanned, external entities and the external subset are not read. Errors go to standard error.
 */
public class DocumentChecker extends DocumentCheckerBase {

    /** The document scanner. */
    private DocumentScanner fScanner;

    public DocumentChecker() {
        super(new ByteArrayParsedEntityFactory(true));
        // A symbol table is made for each checker; the third handler argument is null here, where
        // ParserBase passes itself in every slot.
        fScanner = new DocumentScanner(new SymbolTable(), fEntityFactory, null, this, this);
        fScanner.setScanExternalGeneralEntities(false);
        fScanner.setScanExternalParameterEntities(false);
        // The builder is installed up front, whereas ParserBase installs one only at the first
        // doctype when none is set.
        fScanner.dtdHandler = new DTDGrammarBuilder();
        // The scanner also serves as the current-element state, as it does in ParserBase.
        fDocumentScannerSupport = fScanner;
    } // <init>()

    protected boolean scanXMLDecl(ParsedEntity contentEntity) {
        return fScanner.scanXMLDecl(contentEntity);
    }

    protected boolean scanDocument(ParsedEntity contentEntity) {
        return fScanner.scanDocument(contentEntity);
    }

    //
    // ExternalEntityHandler methods
    //

    public boolean resolveExternalEntity(EntityInputSource externalEntity) {
        return true;
    }

    public boolean skippedExternalSubsetEntity() {
        return true;
    }

    public boolean skippedEntityInContent(int entityHandle) {
        return true;
    }

    /**
     * The entity handle is not needed; the replacement text goes through the same scanner that is
     * scanning the document.
     */
    public boolean scanContent(int entityHandle, ParsedEntity entity) {
        return fScanner.scanContent(entity);
    }

    public void character(int entityHandle, int c, boolean fromCharRef) {
        // Drops the handle and passes the character to the two-argument overload.
        character(c, fromCharRef);
    }

    public boolean scanExternalSubset() {
        // The external subset is never read; true is returned without calling the scanner.
        return true;
    }

    /** Main. */
    public static void main(String argv[]) {
        try {
            // An exception from the run is printed rather than rethrown, so main returns normally.
            new DocumentChecker().check(argv);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    } // main(String[])

} // class DocumentChecker
