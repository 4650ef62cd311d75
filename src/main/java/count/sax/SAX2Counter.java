/*
 * Drives a SAX2 XMLReader, chosen by class name, through the counting harness, acting as its own
 * error handler, entity resolver and content handler. parseSetup builds the reader once and
 * applies feature flags taken from the command-line switches. runDocumentTest zeroes the counters,
 * then parses either the source as given or, when the source carries in-memory content, a reused
 * input source that wraps that content as a stream. The content callbacks add name and text
 * lengths to the inherited counters, which recordResult prints. fWarmingUp is set in parseSetup
 * and cleared at document end or on the first parse error; while it is set, counting callbacks and
 * non-fatal diagnostics stay silent.
 */
package count.sax;

import com.ibm.xml.b2b.util.XMLString;
import com.ibm.xml.b2b.util.entity.ByteArrayParsedEntityFactory;
import com.ibm.xml.b2b.util.entity.EntityInputSource;

import count.CounterBase;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The SAX2Counter class is a sample SAX2 application that makes 
 * use of SAX2 as a general performance/testing API. 
 */
public class SAX2Counter
    extends CounterBase
    implements ErrorHandler, EntityResolver, ContentHandler
{
    /**
     * Constant true, so startElement also adds each attribute value's length to fCharCount.
     */
    private static final boolean COUNT_ALL_CHARS = true;

    // parser

    private static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";
    /**
     * Class name handed to XMLReaderFactory; -p replaces the default.
     */
    private String fParserName;
    /**
     * Built lazily in parseSetup and kept across documents; -p sets it to null so the next setup
     * builds a reader for the new name.
     */
    private XMLReader fXMLReader;

    // reusable input source

    private EntityInputSource fEntityInputSource;

    // Parse setup properties

    private boolean fValidation;
    /**
     * Feature values read in parseSetup. The two entity flags start true in the constructor and
     * are turned off by -noge and -nope; validation and caching stay false unless switched on.
     */
    private boolean fCachingEnabled;
    private boolean fExternalGeneralEntities;
    private boolean fExternalParameterEntities;

    // Parse state

    private boolean fWarmingUp;

    //
    // Constructs a SAX2Counter.
    //
    public SAX2Counter()
    {
        super(new ByteArrayParsedEntityFactory(true));
        fParserName = DEFAULT_PARSER_NAME;
        fExternalGeneralEntities = true;
        fExternalParameterEntities = true;
    } // <init>()
    
    protected int processSwitch(String[] argv, int i) 
        throws Exception
    {
        // Base switches (-c, -l and the harness's own) are tried first; only a switch they leave
        // unconsumed is matched here.
        int j = super.processSwitch(argv, i);
        if (j != i) {
            return j;
        }

        String arg = argv[i];
        if (!arg.startsWith("-")) {
            return i;
        }

        if (arg.equals("-p")) {
            // -p needs a following name; as the last argument it ends the program with status 1.
            if (i == argv.length - 1) {
                System.err.println("error: missing parser name");
                System.exit(1);
            }
            // The pre-increment moves i onto the name, so returning i + 1 skips both tokens.
            fParserName = argv[++i];
            fXMLReader = null;
            return i + 1;
        }
        if (arg.equals("-v")) {
            fValidation = true;
            return i + 1;
        }
        if (arg.equals("-gc")) {
            fCachingEnabled = true;
            return i + 1;
        }
        if (arg.equals("-noge")) {
            fExternalGeneralEntities = false;
            return i + 1;
        }
        if (arg.equals("-nope")) {
            fExternalParameterEntities = false;
            return i + 1;
        }

        // unknown switch or -h
        printUsage();
        // Any other token starting with a dash, -h included, prints usage and exits with status 1;
        // the return that follows only gives the method its required result.
        System.exit(1);
        return i;
    } // processSwitch(String[],int):int

    protected void parseSetup(String uri) 
        throws Exception
    {
        super.parseSetup(uri);
        // The reader is reused across parses, so handlers are attached only when it is first
        // built.
        if (fXMLReader == null) {
            fXMLReader = XMLReaderFactory.createXMLReader(fParserName);
            fXMLReader.setErrorHandler(this);
            fXMLReader.setEntityResolver(this);
            fXMLReader.setContentHandler(this);
        }
        // Each feature is set in its own try, so a reader that rejects one still receives the
        // rest. SAXNotRecognizedException and SAXNotSupportedException both extend SAXException,
        // and a rejected feature stays at the reader's default.
        try {
            fXMLReader.setFeature("http://xml.org/sax/features/validation",
                                  fValidation);
        }
        catch (SAXException e) {}
        try {
            fXMLReader.setFeature("http://xml.org/sax/features/validation/grammar-caching-enabled",
                                  fCachingEnabled);
        }
        catch (SAXException e) {}
        try {
            fXMLReader.setFeature("http://xml.org/sax/features/namespaces",
                                  true);
        }
        catch (SAXException e) {}
        // With namespace-prefixes on, xmlns declarations are reported as attributes, so
        // startElement counts them along with ordinary attributes.
        try {
            fXMLReader.setFeature("http://xml.org/sax/features/namespace-prefixes",
                                  true);
        }
        catch (SAXException e) {}
        try {
            fXMLReader.setFeature("http://xml.org/sax/features/external-general-entities",
                                  fExternalGeneralEntities);
        }
        catch (SAXException e) {}
        try {
            fXMLReader.setFeature("http://xml.org/sax/features/external-parameter-entities",
                                  fExternalParameterEntities);
        }
        catch (SAXException e) {}
        // Marks the next parse as a warm-up whose callbacks count nothing and whose warnings and
        // errors stay silent.
        fWarmingUp = true;

    } // parseSetup(String)

    //
    // Parses the document specified by the input source.
    //
    protected boolean runDocumentTest(EntityInputSource is) {

        // Zeroed before each parse so the totals cover only this document; a warm-up parse leaves
        // them at zero.
        fElemCount = 0;
        fAttrCount = 0;
        fCharCount = 0;
        fSpaceCount = 0;
        try {
            XMLString content = is.getContent();
            if (content == null) {
                // With no in-memory content, the source goes straight to the reader, which reads
                // it itself.
                fXMLReader.parse(is);
            }
            else {
                // The wrapper source is created from the first source seen; later runs give it
                // their own source, so each document keeps its system id, and set its stream.
                if (fEntityInputSource == null) {
                    fEntityInputSource = new EntityInputSource(is);
                }
                else {
                    fEntityInputSource.setSource(is);
                }
                // Byte content takes priority over chars; the stream spans offset to endOffset, so
                // an offset of 10 and endOffset of 110 give a 100-byte stream.
                if (content.bytes != null) {
                    ByteArrayInputStream bis = 
                        new ByteArrayInputStream(content.bytes, content.offset,
                                                 content.endOffset-content.offset);
                    fEntityInputSource.setByteStream(bis);
                }
                else if (content.chars != null) {
                    CharArrayReader car = 
                        new CharArrayReader(content.chars, content.offset,
                                            content.endOffset-content.offset);
                    fEntityInputSource.setCharacterStream(car);
                }
                else {
                    // When neither array is set, the content's string form is read instead.
                    StringReader sr = new StringReader(content.toString());
                    fEntityInputSource.setCharacterStream(sr);
                }
                fXMLReader.parse(fEntityInputSource);
            }
            return true;
        }
        catch (SAXParseException e) {
            // During warm-up the first parse exception is not printed and ends warm-up, so later
            // ones print. fatalError has already printed its message before rethrowing.
            if (!fWarmingUp) {
                e.printStackTrace(System.err);
            }
            else {
                fWarmingUp = false;
            }
        }
        catch (SAXException e) {
            // A wrapped exception is printed in place of the wrapper that carries it.
            if (e.getException() != null) {
                e.getException().printStackTrace(System.err);
            }
            else {
                e.printStackTrace(System.err);
            }
        }
        catch (IOException e) {
            e.printStackTrace(System.err);
        }
        catch (RuntimeException e) {
            e.printStackTrace(System.err);
        }
        // Every failure path reports and returns false; true is returned only after a parse
        // completes.
        return false;

    } // runDocumentTest(EntityInputSource):boolean

    //
    // ErrorHandler methods
    //

    /**
     * Warning. 

     */
    public void warning(SAXParseException ex) {
        // Warnings are muted during warm-up.
        if (fWarmingUp) { return; }
        System.err.println("[Warning] "+
                           getLocationString(ex)+": "+
                           ex.getMessage());
    } // warning(SAXParseException)

    /**
     * Error. 

     */
    public void error(SAXParseException ex) {
        // Recoverable errors are likewise muted during warm-up and do not stop the parse.
        if (fWarmingUp) { return; }
        System.err.println("[Error] "+
                           getLocationString(ex)+": "+
                           ex.getMessage());
    } // error(SAXParseException)

    /**
     * Fatal error. 

     */
    public void fatalError(SAXParseException ex) throws SAXException {
        // Fatal errors are always printed, warm-up or not, and rethrown, which ends the parse and
        // reaches runDocumentTest's SAXParseException handler.
        System.err.println("[Fatal Error] "+
                           getLocationString(ex)+": "+
                           ex.getMessage());
        throw ex;
    } // fatalError(SAXParseException)

    //
    // EntityResolver methods
    //

    public InputSource resolveEntity(String publicId,
                                     String systemId)
    {
        // Returning null in every case leaves entity resolution to the reader's default behaviour.
        if (fWarmingUp) { return null; }
        return null;
    } // resolveEntity(String,String):InputSource

    //
    // ContentHandler methods
    //

    /**
     * Set document locator. 

     */
    public void setDocumentLocator(Locator locator) {
        return;
    } // setDocumentLocator(Locator)

    /**
     * Start document. 

     */
    public void startDocument() {
        return;
    } // startDocument()

    /**
     * End document. 

     */
    public void endDocument() {
        // Reaching the end of a document ends warm-up, so the parses after it are counted.
        fWarmingUp = false;
        return;
    } // endDocument()

    /**
     * Start prefix mapping. 

     */
    public void startPrefixMapping(String prefix, String uri) {
        return;
    } // startPrefixMapping(String,String)

    /**
     * Start element. 

     */
    public void startElement(String uri, String lname, String qname,
                             Attributes attributes)
    {
        // With qname "a:b" and one attribute x="12", fElemCount grows by 3, fAttrCount by 1 and
        // fCharCount by 2.
        if (fWarmingUp) { return; }
        fElemCount += qname.length();
        if (attributes != null) {
            int len = attributes.getLength();
            for (int i = 0; i < len; i++) {
                String aname = attributes.getQName(i);
                fAttrCount += aname.length();
                if (COUNT_ALL_CHARS) {
                    String value = attributes.getValue(i);
                    fCharCount += value.length();
                }
            }
        }
    } // startElement(String,String,String,Attributes)

    /**
     * Characters. 

     */
    public void characters(char[] ch, int start, int length) {
        if (fWarmingUp) { return; }
        // A parser may split one text run over several calls; only the summed length matters.
        fCharCount += length;
    } // characters(char[],int,int)

    /**
     * Ignorable whitespace. 

     */
    public void ignorableWhitespace(char[] ch, int start, int length) {
        if (fWarmingUp) { return; }
        // Parsers usually report ignorable whitespace only when a DTD declares element content, so
        // fSpaceCount can stay 0.
        fSpaceCount += length;
    } // ignorableWhitespace(char[],int,int)

    /**
     * End element. 

     */
    public void endElement(String uri, String lname, String qname) {
        return;
    } // endElement(String,String,String)

    /**
     * End prefix mapping. 

     */
    public void endPrefixMapping(String prefix) {
        return;
    } // endPrefixMapping(String)

    /**
     * Skipped entity. 

     */
    public void skippedEntity(String name) {
        return;
    } // skippedEntity(String)

    /**
     * Processing instruction. 

     */
    public void processingInstruction(String target, String data) {
        return;
    } // processingInstruction(String,String)

    //
    // Private methods
    //

    /** Returns a string of the location. */
    private String getLocationString(SAXParseException ex) {
        StringBuffer str = new StringBuffer();

        String systemId = ex.getSystemId();
        if (systemId != null) {
            // Only '/' is stripped here, so "file:/d/x.xml" shows as "x.xml". A null system id
            // leaves just ":line:column".
            int index = systemId.lastIndexOf('/');
            if (index != -1)
                systemId = systemId.substring(index + 1);
            str.append(systemId);
        }
        str.append(':');
        // SAX reports -1 for a line or column it cannot supply.
        str.append(ex.getLineNumber());
        str.append(':');
        str.append(ex.getColumnNumber());

        return str.toString();
    } // getLocationString(SAXParseException):String

    //
    // Private static methods
    //

    /** Prints the usage. */
    private static void printUsage() {

        System.err.println("usage: java count.sax.SAX2Counter (options) uri ...");
        System.err.println();

        System.err.println("options:");
        System.err.println("  -p name  Specify SAX parser by name.");
        System.err.println("           Default parser: "+
                           DEFAULT_PARSER_NAME);
        System.err.println("  -v       Turn on validation.");
        System.err.println("  -gc      Turn on grammar caching.");
        System.err.println("  -noge    Turn off external general entities.");
        System.err.println("  -nope    Turn off external parameter entities.");
        System.err.println("  -h       This help screen.");
    } // printUsage()

    //
    // Main 

    //

    /**
     * Main: SAX2 parser throughput test application.
     *
     * @param argv Command-line arguments.
     */
    public static void main(String[] argv) {
        SAX2Counter counter;
        try {
            counter = new SAX2Counter();
            // Any exception from the run is printed rather than rethrown, so main returns
            // normally.
            counter.count(argv);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    } // main(String[])

} // class SAX2Counter
