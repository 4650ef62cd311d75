/*
 * Replacement for the scanner library's ParsedEntity, written from this project's calls: the
 * whole content of an entity in memory, as bytes in the entity's encoding with a zero byte after
 * the end, or as chars when it was given as chars.
 */
package com.ibm.xml.b2b.util.entity;

import com.ibm.xml.b2b.util.XMLString;

public class ParsedEntity {

    private final String fSystemId;
    private XMLString fContent = new XMLString();

    ParsedEntity(String systemId) {
        fSystemId = systemId;
    }

    XMLString content() {
        return fContent;
    }

    /** Sets the string to the entity's content. */
    public void getContent(XMLString content) {
        if (fContent.bytes != null) {
            content.setValues(fContent.bytes, fContent.offset, fContent.endOffset,
                              fContent.encoding);
        }
        else {
            content.setValues(fContent.chars, fContent.offset, fContent.endOffset);
        }
    }

    /** Returns the system id the entity was read from, or null. */
    public String getSystemId() {
        return fSystemId;
    }

    /** Lets go of the content; strings already set to it keep it. */
    public void release() {
        fContent = new XMLString();
    }

} // class ParsedEntity
