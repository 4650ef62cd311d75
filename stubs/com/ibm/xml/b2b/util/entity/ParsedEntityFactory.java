/*
 * Replacement for the scanner library's ParsedEntityFactory, written from this project's calls.
 */
package com.ibm.xml.b2b.util.entity;

public interface ParsedEntityFactory {

    /**
     * Reads the entity a source names into memory; returns null when it can't be had.
     * cacheByName asks that an entity read before under the same name be reused.
     */
    ParsedEntity createParsedEntity(EntityInputSource source, boolean cacheByName);

} // interface ParsedEntityFactory
