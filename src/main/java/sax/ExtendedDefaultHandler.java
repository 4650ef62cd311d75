package sax;

import org.xml.sax.ext.DefaultHandler2;

/**
 * The shared do-nothing handler of the SAX2 parsers: a DefaultHandler that is also a
 * DeclHandler and a LexicalHandler.
 */
public class ExtendedDefaultHandler extends DefaultHandler2 {
} // class ExtendedDefaultHandler
