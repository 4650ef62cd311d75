/*
 * Replacement for the scanner library's ExternalEntityHandler, written from this project's
 * calls: what the scanner asks of its owner for entity references and the external subset.
 * Entities travel as symbol table handles of their names.
 */
package com.ibm.xml.b2b.scan;

import com.ibm.xml.b2b.util.entity.EntityInputSource;
import com.ibm.xml.b2b.util.entity.ParsedEntity;

public interface ExternalEntityHandler {

    /** Lets the owner replace the source of an external entity before it is read. */
    boolean resolveExternalEntity(EntityInputSource externalEntity);

    /** The external subset was not read. */
    boolean skippedExternalSubsetEntity();

    /** A reference in content to an entity that is not read. */
    boolean skippedEntityInContent(int entityHandle);

    /**
     * A reference in content to an internal or external parsed entity; the owner has the
     * scanner's scanContent(entity) scan its replacement text.
     */
    boolean scanContent(int entityHandle, ParsedEntity entity);

    /** A reference in content to a predefined entity. */
    void character(int entityHandle, int c, boolean fromCharRef);

    /**
     * The end of a DOCTYPE: the owner reads the external subset, if the document names one,
     * through the scanner's scanExternalSubset().
     */
    boolean scanExternalSubset();

} // interface ExternalEntityHandler
