/*
 * Part of the replacement of the scanner library, written from this project's calls: receives
 * each declaration the scanner reads, with the grammar it belongs to, and builds that grammar.
 * Names and types are in the form that SAX reports them.
 */
package com.ibm.xml.b2b.scan;

import com.ibm.xml.b2b.util.XMLName;

public interface DTDEventHandler {

    /** An element declaration; the model has no white space ("EMPTY", "(a,b)*"...). */
    void elementDecl(DTDGrammar grammar, XMLName name, String contentModel);

    /**
     * An attribute declaration; type is "CDATA", "ID"..., "(a|b)" or "NOTATION (a|b)", mode
     * "#REQUIRED", "#IMPLIED", "#FIXED" or null, value the default or null.
     */
    void attributeDecl(DTDGrammar grammar, String elementName, String attributeName,
                       String type, String mode, String value);

    void internalEntityDecl(DTDGrammar grammar, String name, boolean parameter, String value);

    /** An external entity declaration; notation is null unless the entity is unparsed. */
    void externalEntityDecl(DTDGrammar grammar, String name, boolean parameter,
                            String publicId, String systemId, String notation);

    void notationDecl(DTDGrammar grammar, String name, String publicId, String systemId);

} // interface DTDEventHandler
