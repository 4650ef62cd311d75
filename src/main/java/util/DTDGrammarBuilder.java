package util;

import com.ibm.xml.b2b.scan.DTDEventHandler;
import com.ibm.xml.b2b.scan.DTDGrammar;
import com.ibm.xml.b2b.util.XMLName;

/**
 * Builds a grammar from the declarations the scanner reads: which elements have element-only
 * content, the type and default of each attribute, and the entities.
 */
public class DTDGrammarBuilder implements DTDEventHandler {

    /** Element-only content is a model of child elements alone, without #PCDATA. */
    public void elementDecl(DTDGrammar grammar, XMLName name, String contentModel) {
        grammar.addElement(name.handle, contentModel.startsWith("(")
                                        && !contentModel.startsWith("(#PCDATA"));
    }

    /** An enumeration is typed null, a notation "NOTATION"; other types stand as declared. */
    public void attributeDecl(DTDGrammar grammar, String elementName, String attributeName,
                              String type, String mode, String value) {
        String attType = type.startsWith("(") ? null
                         : type.startsWith("NOTATION") ? "NOTATION" : type;
        grammar.addAttribute(elementName, attributeName, attType, value);
    }

    public void internalEntityDecl(DTDGrammar grammar, String name, boolean parameter,
                                   String value) {
        grammar.addEntity(name, parameter, value, null, null, null);
    }

    public void externalEntityDecl(DTDGrammar grammar, String name, boolean parameter,
                                   String publicId, String systemId, String notation) {
        grammar.addEntity(name, parameter, null, publicId, systemId, notation);
    }

    public void notationDecl(DTDGrammar grammar, String name, String publicId,
                             String systemId) {
    }

} // class DTDGrammarBuilder
