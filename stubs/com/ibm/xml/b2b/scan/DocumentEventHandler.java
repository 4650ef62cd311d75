/*
 * Replacement for the scanner library's DocumentEventHandler, written from this project's calls:
 * the events of a document's content. An element's names, attributes and namespace declarations
 * stand in the scanner's DocumentEntityState during its start and end events.
 */
package com.ibm.xml.b2b.scan;

import com.ibm.xml.b2b.util.XMLName;
import com.ibm.xml.b2b.util.XMLString;

public interface DocumentEventHandler {

    void xmlDeclEvent();

    /** The text declaration of an external entity. */
    void textDeclEvent();

    void startElementEvent(boolean empty);

    /** The end of an element that was not empty. */
    void endElementEvent();

    void characters(XMLString text);

    /** One character, from a character reference (fromCharRef) or a predefined entity. */
    void character(int c, boolean fromCharRef);

    void processingInstruction(XMLName target, XMLString data);

} // interface DocumentEventHandler
