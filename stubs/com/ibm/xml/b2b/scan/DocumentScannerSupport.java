/*
 * Replacement for the scanner library's DocumentScannerSupport, written from this project's
 * calls: the attributes and namespace declarations of the current element. The element's own
 * namespace declarations are the slots firstMapping to lastMapping-1; the slots below are those
 * of its ancestors.
 */
package com.ibm.xml.b2b.scan;

import com.ibm.xml.b2b.util.QName;
import com.ibm.xml.b2b.util.XMLString;

public class DocumentScannerSupport {

    /** The number of attributes, namespace declarations left out. */
    public int attrCount;

    public QName[] attrNames = new QName[0];

    public XMLString[] attValues = new XMLString[0];

    /** The declared types: "" when undeclared (CDATA), null for an enumeration. */
    public String[] attTypes = new String[0];

    /** False for a value that still awaits the normalization of its declared type. */
    public boolean[] attValueNormalized = new boolean[0];

    public int firstMapping;

    public int lastMapping;

    /** The qualified names of the namespace declarations ("xmlns", "xmlns:p"). */
    public String[] nsDeclQNames = new String[8];

    /** The prefixes the namespace declarations bind ("" for the default namespace). */
    public String[] prefixes = new String[8];

    public String[] namespaceURIs = new String[8];

    /** Each attribute's own value buffer. */
    char[][] valueBuffers = new char[0][];

    /**
     * Normalizes an attribute value for its non-CDATA type: drops leading and trailing spaces
     * and turns each run of spaces into one.
     */
    public void normalizeAttributeValue(int index) {
        XMLString value = attValues[index];
        char[] in = value.chars;
        int end = value.endOffset;
        char[] out = valueBuffer(index, end - value.offset);
        int length = 0;
        boolean space = false;
        for (int i = value.offset; i < end; i++) {
            char c = in[i];
            if (c == ' ') {
                space = length > 0;
                continue;
            }
            if (space) {
                out[length++] = ' ';
                space = false;
            }
            out[length++] = c;
        }
        value.setValues(out, 0, length);
        attValueNormalized[index] = true;
    }

    /** Returns the value buffer of an attribute, with room for length chars. */
    char[] valueBuffer(int index, int length) {
        if (valueBuffers[index] == null || valueBuffers[index].length < length) {
            valueBuffers[index] = new char[Math.max(length, 32)];
        }
        return valueBuffers[index];
    }

    /** Adds an attribute slot and returns its index. */
    int addAttribute() {
        if (attrCount == attrNames.length) {
            int size = Math.max(attrCount << 1, 8);
            QName[] names = new QName[size];
            XMLString[] values = new XMLString[size];
            System.arraycopy(attrNames, 0, names, 0, attrCount);
            System.arraycopy(attValues, 0, values, 0, attrCount);
            for (int i = attrCount; i < size; i++) {
                names[i] = new QName();
                values[i] = new XMLString();
            }
            attrNames = names;
            attValues = values;
            String[] types = new String[size];
            System.arraycopy(attTypes, 0, types, 0, attrCount);
            attTypes = types;
            boolean[] normalized = new boolean[size];
            System.arraycopy(attValueNormalized, 0, normalized, 0, attrCount);
            attValueNormalized = normalized;
            char[][] buffers = new char[size][];
            System.arraycopy(valueBuffers, 0, buffers, 0, attrCount);
            valueBuffers = buffers;
        }
        attTypes[attrCount] = "";
        attValueNormalized[attrCount] = true;
        return attrCount++;
    }

    /** Swaps two attribute slots. */
    void swapAttributes(int i, int j) {
        QName name = attrNames[i];
        attrNames[i] = attrNames[j];
        attrNames[j] = name;
        XMLString value = attValues[i];
        attValues[i] = attValues[j];
        attValues[j] = value;
        String type = attTypes[i];
        attTypes[i] = attTypes[j];
        attTypes[j] = type;
        boolean normalized = attValueNormalized[i];
        attValueNormalized[i] = attValueNormalized[j];
        attValueNormalized[j] = normalized;
        char[] buffer = valueBuffers[i];
        valueBuffers[i] = valueBuffers[j];
        valueBuffers[j] = buffer;
    }

    /** Adds a namespace declaration after lastMapping. */
    void addMapping(String qname, String prefix, String uri) {
        if (lastMapping == nsDeclQNames.length) {
            int size = lastMapping << 1;
            String[] qnames = new String[size];
            String[] newPrefixes = new String[size];
            String[] uris = new String[size];
            System.arraycopy(nsDeclQNames, 0, qnames, 0, lastMapping);
            System.arraycopy(prefixes, 0, newPrefixes, 0, lastMapping);
            System.arraycopy(namespaceURIs, 0, uris, 0, lastMapping);
            nsDeclQNames = qnames;
            prefixes = newPrefixes;
            namespaceURIs = uris;
        }
        nsDeclQNames[lastMapping] = qname;
        prefixes[lastMapping] = prefix;
        namespaceURIs[lastMapping] = uri;
        lastMapping++;
    }

} // class DocumentScannerSupport
