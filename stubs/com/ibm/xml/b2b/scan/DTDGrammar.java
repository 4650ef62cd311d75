/*
 * Part of the replacement of the scanner library, written from this project's calls: the
 * declarations of a DTD that the scanner and its owner consult. The first declaration of an
 * element, attribute or entity is binding. A document's grammar holds its internal subset and
 * links the grammar of its external subset, which is consulted after it.
 */
package com.ibm.xml.b2b.scan;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

public class DTDGrammar {

    /** An entity: internal ones have a value, unparsed ones a notation. */
    static final class Entity {
        char[] value;
        String publicId;
        String systemId;
        String notation;
    }

    /** An attribute: type null for an enumeration; value the default or null. */
    static final class Attribute {
        String name;
        char[] nameChars;
        String type;
        char[] value;
    }

    /** The grammar of the external subset, or null. */
    public DTDGrammar external;

    /** While this grammar of an external subset is built, the document's, which binds first. */
    DTDGrammar document;

    private final BitSet fDeclaredElements = new BitSet();
    private final BitSet fElementContent = new BitSet();
    private final HashMap<String, Entity> fEntities = new HashMap<String, Entity>();
    private final HashMap<String, ArrayList<Attribute>> fAttributes =
        new HashMap<String, ArrayList<Attribute>>();

    /** Whether some element is declared with element-only content. */
    public boolean hasElementContentElements() {
        return !fElementContent.isEmpty()
            || (external != null && external.hasElementContentElements());
    }

    /** Whether an element, by symbol handle, is declared with element-only content. */
    public boolean hasElementContent(int elementHandle) {
        if (fDeclaredElements.get(elementHandle)) {
            return fElementContent.get(elementHandle);
        }
        return external != null && external.hasElementContent(elementHandle);
    }

    public void addElement(int elementHandle, boolean elementContent) {
        if (!fDeclaredElements.get(elementHandle)) {
            fDeclaredElements.set(elementHandle);
            fElementContent.set(elementHandle, elementContent);
        }
    }

    /** Adds an attribute: type "CDATA", "ID", ..., "NOTATION", or null for an enumeration. */
    public void addAttribute(String elementName, String name, String type, String value) {
        ArrayList<Attribute> list = fAttributes.get(elementName);
        if (list == null) {
            list = new ArrayList<Attribute>();
            fAttributes.put(elementName, list);
        }
        if (contains(list, name)) {
            return;
        }
        Attribute attribute = new Attribute();
        attribute.name = name.intern();
        attribute.nameChars = name.toCharArray();
        attribute.type = type != null ? type.intern() : null;
        attribute.value = value != null ? value.toCharArray() : null;
        list.add(attribute);
    }

    public void addEntity(String name, boolean parameter, String value,
                          String publicId, String systemId, String notation) {
        String key = parameter ? "%" + name : name;
        if (!fEntities.containsKey(key)) {
            Entity entity = new Entity();
            entity.value = value != null ? value.toCharArray() : null;
            entity.publicId = publicId;
            entity.systemId = systemId;
            entity.notation = notation;
            fEntities.put(key, entity);
        }
    }

    /** Whether an entity is declared already, here or in the document's grammar. */
    public boolean declaresEntity(String name, boolean parameter) {
        return getEntity(name, parameter) != null
            || (document != null && document.getEntity(name, parameter) != null);
    }

    /** Whether an attribute of an element is declared already, here or in the document's. */
    public boolean declaresAttribute(String elementName, String name) {
        return contains(getAttributes(elementName), name)
            || (document != null && contains(document.getAttributes(elementName), name));
    }

    private static boolean contains(ArrayList<Attribute> list, String name) {
        for (int i = 0; list != null && i < list.size(); i++) {
            if (list.get(i).name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    Entity getEntity(String name, boolean parameter) {
        Entity entity = fEntities.get(parameter ? "%" + name : name);
        return entity != null || external == null ? entity : external.getEntity(name, parameter);
    }

    ArrayList<Attribute> getAttributes(String elementName) {
        return fAttributes.get(elementName);
    }

} // class DTDGrammar
