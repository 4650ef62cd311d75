/*
 * Replacement for the scanner library's level-0 event handler, written from this project's calls
 * (L0SAX2Parser). Every range is an offset and a length in bytes of the document's encoding.
 */
package com.ibm.xml.b2b.level0;

public interface L0DocumentEventHandler {

    /**
     * A start tag. Without attributes the tag is complete and bEmpty tells whether it was an
     * empty-element tag; with attributes, attributeName and the value events follow, then
     * endOfAttributes.
     */
    void startElement(byte[] array, int offset, int length,
                      boolean hasAttributes, boolean bEmpty);

    void attributeName(byte[] array, int nameOffset, int nameLength);

    /** A run of an attribute value's text. */
    void attributeValueCharacters(byte[] array, int offset, int length);

    /**
     * One character of an attribute value, from a reference or a normalized white space;
     * allowNumberEntities is true when it came from a character reference.
     */
    void attributeValueCharacter(int character, boolean allowNumberEntities);

    /** The end of a start tag with attributes. */
    void endOfAttributes(boolean bEmpty);

    /** An end tag; returns false to stop the scan. Empty-element tags get none. */
    boolean endElement(byte[] array, int offset, int nameLength, int remainingStackDepth);

    /** A run of text; returns false to stop the scan. */
    boolean characters(byte[] array, int offset, int length);

    /**
     * One character of text, from a reference or a normalized line end; allowNumberEntities is
     * true when it came from a character reference.
     */
    void character(int character, boolean allowNumberEntities);

    void processingInstruction(byte[] array, int targetOffset, int targetLength,
                               int dataOffset, int dataLength);

} // interface L0DocumentEventHandler
