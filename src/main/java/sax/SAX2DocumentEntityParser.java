package sax;

/**
 * The SAX2 XMLReader over the document entity alone, for SAX2 callers and the drivers' -p
 * switch.
 */
public class SAX2DocumentEntityParser extends SAX2DocumentEntityParserBase {
} // class SAX2DocumentEntityParser
