/*
 * Replacement for the scanner library's EntityInputSource, written from this project's calls: a
 * SAX InputSource that may also carry the entity's content already in memory.
 */
package com.ibm.xml.b2b.util.entity;

import com.ibm.xml.b2b.util.XMLString;

import org.xml.sax.InputSource;

public class EntityInputSource extends InputSource {

    private XMLString fContent;

    public EntityInputSource() {
    }

    /** Constructs a copy of another source. */
    public EntityInputSource(EntityInputSource source) {
        setSource(source);
    }

    public XMLString getContent() {
        return fContent;
    }

    public void setContent(XMLString content) {
        fContent = content;
    }

    /** Takes every field of a SAX input source, and its content when it has one. */
    public void setSource(InputSource source) {
        setPublicId(source.getPublicId());
        setSystemId(source.getSystemId());
        setByteStream(source.getByteStream());
        setCharacterStream(source.getCharacterStream());
        setEncoding(source.getEncoding());
        fContent = source instanceof EntityInputSource
                   ? ((EntityInputSource)source).fContent : null;
    }

    /** Clears every field. */
    public void clear() {
        setSource(new InputSource());
    }

} // class EntityInputSource
