/*
 * Extends the grammar builder so that each declaration is both recorded in the grammar and
 * forwarded to the SAX2 parser given at construction. For attributes and entities, whether a
 * declaration is the first is tested on the grammar before super records it; only first
 * declarations are forwarded. Parameter entity names get a '%' prefix. Entities with a notation go
 * to unparsedEntityDecl, and notations are forwarded without being recorded.
 */
package sax;

import com.ibm.xml.b2b.scan.DTDGrammar;
import com.ibm.xml.b2b.util.XMLName;

import util.DTDGrammarBuilder;

/**
 * Builds the grammar and passes each declaration on to the SAX2 parser's declaration and DTD
 * handler methods; of an entity or an attribute, only the first, binding declaration.
 * Parameter entities are named with a leading '%'.
 */
public class SAX2DTDGrammarBuilder extends DTDGrammarBuilder {

    private SAX2ParserBase fParser;

    public SAX2DTDGrammarBuilder(SAX2ParserBase parser) {
        fParser = parser;
    }

    public void elementDecl(DTDGrammar grammar, XMLName name, String contentModel) {
        super.elementDecl(grammar, name, contentModel);
        // The grammar holds the element before the parser receives its declaration.
        fParser.elementDecl(name.str, contentModel);
    }

    public void attributeDecl(DTDGrammar grammar, String elementName, String attributeName,
                              String type, String mode, String value) {
        // This must be tested before super records the declaration. For example, a second ATTLIST
        // entry for the same element and attribute finds it already declared, so nothing is
        // forwarded.
        boolean first = !grammar.declaresAttribute(elementName, attributeName);
        super.attributeDecl(grammar, elementName, attributeName, type, mode, value);
        if (first) {
            fParser.attributeDecl(elementName, attributeName, type, mode, value);
        }
    }

    public void internalEntityDecl(DTDGrammar grammar, String name, boolean parameter,
                                   String value) {
        boolean first = !grammar.declaresEntity(name, parameter);
        super.internalEntityDecl(grammar, name, parameter, value);
        if (first) {
            // A parameter entity named x reaches the parser as %x, and a general entity x as plain
            // x.
            fParser.internalEntityDecl(parameter ? "%" + name : name, value);
        }
    }

    public void externalEntityDecl(DTDGrammar grammar, String name, boolean parameter,
                                   String publicId, String systemId, String notation) {
        boolean first = !grammar.declaresEntity(name, parameter);
        super.externalEntityDecl(grammar, name, parameter, publicId, systemId, notation);
        if (!first) {
            return;
        }
        // An entity with a notation is unparsed and is forwarded without the '%' prefix.
        if (notation != null) {
            fParser.unparsedEntityDecl(name, publicId, systemId, notation);
        }
        else {
            fParser.externalEntityDecl(parameter ? "%" + name : name, publicId, systemId);
        }
    }

    public void notationDecl(DTDGrammar grammar, String name, String publicId,
                             String systemId) {
        // No super call is needed, since the superclass's notationDecl does nothing.
        fParser.notationDecl(name, publicId, systemId);
    }

} // class SAX2DTDGrammarBuilder
