/*
 * Part of the replacement of the scanner library, written from this project's calls: the events
 * beyond DocumentEventHandler that a parser reporting comments, CDATA sections and the DOCTYPE
 * takes. The scanner reports them when its DocumentEventHandler also implements this.
 */
package com.ibm.xml.b2b.scan;

import com.ibm.xml.b2b.util.QName;
import com.ibm.xml.b2b.util.XMLString;

public interface DocumentLexicalHandler {

    void comment(XMLString text);

    void startCDATA();

    void endCDATA();

    /** The start of a DOCTYPE; publicId and systemId are null when absent. */
    void doctype(QName rootElementName, XMLString publicId, XMLString systemId,
                 boolean internalSubset);

} // interface DocumentLexicalHandler
