package util;

import com.ibm.xml.b2b.scan.DTDGrammar;
import com.ibm.xml.b2b.scan.DocumentEventHandler;
import com.ibm.xml.b2b.scan.DocumentLexicalHandler;
import com.ibm.xml.b2b.scan.DocumentScanner;
import com.ibm.xml.b2b.scan.DocumentScannerSupport;
import com.ibm.xml.b2b.scan.ExternalEntityHandler;
import com.ibm.xml.b2b.util.ErrorReporter;
import com.ibm.xml.b2b.util.QName;
import com.ibm.xml.b2b.util.SymbolTable;
import com.ibm.xml.b2b.util.XMLString;
import com.ibm.xml.b2b.util.entity.ByteArrayParsedEntityFactory;
import com.ibm.xml.b2b.util.entity.EntityInputSource;
import com.ibm.xml.b2b.util.entity.ParsedEntity;
import com.ibm.xml.b2b.util.entity.ParsedEntityFactory;

import java.util.HashMap;

/**
 * A parser over the document scanner. It hands the scanner's element events on to the
 * element and prefix mapping hooks of its subclass, reads the external subset through
 * preScanExternalSubset and postScanExternalSubset, and, with grammar caching on, reuses the
 * grammar of an external subset read before. The subclass writes the text, entity and error
 * callbacks.
 */
public abstract class ParserBase
    implements DocumentEventHandler, DocumentLexicalHandler, ExternalEntityHandler, ErrorReporter
{
    //
    // Data
    //

    /** Symbol table of the names the scanner reads. */
    protected SymbolTable fSymbolTable = new SymbolTable();

    /** Entity factory. */
    protected ParsedEntityFactory fEntityFactory = new ByteArrayParsedEntityFactory(true);

    /** The document scanner, which also decides which external entities are read. */
    protected DocumentScanner fEntityManager;

    /** The scanner's state of the current element. */
    protected DocumentScannerSupport fDocumentScannerSupport;

    /** The DTD of the document being parsed, or null. */
    protected DTDGrammar fDTDGrammar;

    /** Grammar caching. */
    protected boolean fGrammarCachingEnabled;

    /** The grammars of external subsets read, by system id. */
    private HashMap<String, DTDGrammar> fGrammarCache = new HashMap<String, DTDGrammar>();

    //
    // Constructors
    //

    protected ParserBase() {
        fEntityManager = new DocumentScanner(fSymbolTable, fEntityFactory, this, this, this);
        fDocumentScannerSupport = fEntityManager;
    } // <init>()

    //
    // Hooks of the subclass
    //

    protected abstract void startElementAction(boolean empty);

    protected abstract void endElementAction();

    protected abstract void startPrefixMapping(String prefix, String uri);

    protected abstract void endPrefixMapping(String prefix);

    /** Creates the builder that receives the declarations of the DTD. */
    protected DTDGrammarBuilder createDTDGrammarBuilder() {
        return new DTDGrammarBuilder();
    }

    /** Called before the external subset is read. */
    protected void preScanExternalSubset() {
    }

    /** Called after the external subset is read. */
    protected void postScanExternalSubset() {
    }

    //
    // Parsing
    //

    /** Parses a document; returns false after a fatal error. */
    protected boolean parse(EntityInputSource source) {
        ParsedEntity entity = fEntityFactory.createParsedEntity(source, true);
        if (entity == null) {
            reportFatalError(DocumentScanner.DOMAIN, DocumentScanner.ENTITY_NOT_READ,
                             new Object[] { source.getSystemId() });
            return false;
        }
        try {
            return fEntityManager.scanXMLDecl(entity) && fEntityManager.scanDocument(entity);
        }
        finally {
            // also when a handler's exception stops the scan
            entity.release();
        }
    } // parse(EntityInputSource):boolean

    /**
     * Resets for another parse. The symbol table and the cached grammars are kept either way,
     * since grammars refer to the table's handles.
     */
    protected void reset(boolean retainObjects) {
        fDTDGrammar = null;
    } // reset(boolean)

    //
    // DocumentEventHandler methods
    //

    public void xmlDeclEvent() {
    }

    public void textDeclEvent() {
    }

    public void startElementEvent(boolean empty) {
        startElementAction(empty);
    }

    public void endElementEvent() {
        endElementAction();
    }

    /** Starts the namespace mappings that the current element declares. */
    protected void startPrefixMappings() {
        for (int i = fDocumentScannerSupport.firstMapping;
             i < fDocumentScannerSupport.lastMapping; i++) {
            startPrefixMapping(fDocumentScannerSupport.prefixes[i],
                               fDocumentScannerSupport.namespaceURIs[i]);
        }
    } // startPrefixMappings()

    /** Ends the namespace mappings that the current element declares. */
    protected void endPrefixMappings() {
        for (int i = fDocumentScannerSupport.firstMapping;
             i < fDocumentScannerSupport.lastMapping; i++) {
            endPrefixMapping(fDocumentScannerSupport.prefixes[i]);
        }
    } // endPrefixMappings()

    //
    // DocumentLexicalHandler methods
    //

    public void startCDATA() {
    }

    public void endCDATA() {
    }

    /** Starts the DTD: the scanner's grammar becomes the document's. */
    public void doctype(QName rootElementName, XMLString publicId, XMLString systemId,
                        boolean internalSubset) {
        fDTDGrammar = fEntityManager.grammar;
        if (fEntityManager.dtdHandler == null) {
            fEntityManager.dtdHandler = createDTDGrammarBuilder();
        }
    } // doctype(QName,XMLString,XMLString,boolean)

    //
    // ExternalEntityHandler methods
    //

    /** Scans the replacement text of an entity. */
    public boolean scanContent(ParsedEntity entity) {
        return fEntityManager.scanContent(entity);
    }

    /**
     * Reads the external subset that the DOCTYPE names, unless external parameter entities are
     * off (then it is reported skipped) or a grammar cached for it can serve.
     */
    public boolean scanExternalSubset() {
        String systemId = fEntityManager.externalSubsetSystemId;
        if (systemId == null) {
            return true;
        }
        if (!fEntityManager.getScanExternalParameterEntities()) {
            return skippedExternalSubsetEntity();
        }
        DTDGrammar cached = fGrammarCachingEnabled ? fGrammarCache.get(systemId) : null;
        if (cached != null) {
            fDTDGrammar.external = cached;
            return true;
        }
        preScanExternalSubset();
        boolean result = fEntityManager.scanExternalSubset();
        postScanExternalSubset();
        if (fGrammarCachingEnabled) {
            fGrammarCache.put(systemId, fDTDGrammar.external);
        }
        return result;
    } // scanExternalSubset():boolean

} // class ParserBase
