package util;

import com.ibm.xml.b2b.util.entity.ParsedEntity;

/**
 * A parser over the document entity alone: its internal entities are expanded, while external
 * entities and the external subset are never read but reported skipped.
 */
public abstract class DocumentEntityParserBase extends ParserBase {

    protected DocumentEntityParserBase() {
        fEntityManager.setScanExternalGeneralEntities(false);
        fEntityManager.setScanExternalParameterEntities(false);
    } // <init>()

    /**
     * Normalizes every attribute value for its declared type before the element is reported,
     * since the attribute view of this parser reads the values as they stand.
     */
    public void startElementEvent(boolean empty) {
        for (int i = 0; i < fDocumentScannerSupport.attrCount; i++) {
            if (!fDocumentScannerSupport.attValueNormalized[i]) {
                fDocumentScannerSupport.normalizeAttributeValue(i);
            }
        }
        super.startElementEvent(empty);
    } // startElementEvent(boolean)

    public boolean scanContent(int entityHandle, ParsedEntity entity) {
        return scanContent(entity);
    }

    public void character(int entityHandle, int c, boolean fromCharRef) {
        character(c, fromCharRef);
    }

} // class DocumentEntityParserBase
