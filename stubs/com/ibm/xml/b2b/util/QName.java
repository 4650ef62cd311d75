/*
 * Replacement for the scanner library's QName, written from this project's calls: a qualified
 * name after namespace processing. str, prefix, localPart and namespaceURI are interned, so
 * they compare with ==.
 */
package com.ibm.xml.b2b.util;

public class QName extends XMLName {

    /** The prefix, "" when the name has none. */
    public String prefix;

    /** The local part. */
    public String localPart;

    /** The namespace URI, "" when the name is in no namespace. */
    public String namespaceURI;

} // class QName
