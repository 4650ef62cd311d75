package sax;

/**
 * The SAX2 XMLReader over the document scanner, for SAX2 callers and the drivers' -p switch.
 */
public class SAX2Parser extends SAX2ParserBase {
} // class SAX2Parser
