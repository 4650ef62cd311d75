/*
 * Replacement for the scanner library's XMLName, written from this project's calls: the text of
 * a name, which a SymbolTable interns into str and handle.
 */
package com.ibm.xml.b2b.util;

public class XMLName extends XMLString {
} // class XMLName
