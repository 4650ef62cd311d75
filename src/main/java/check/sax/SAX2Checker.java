/*
 * Times a SAX2 XMLReader on each document given on the command line, using the run loop inherited
 * through CheckerBase. processSwitch reads parser options into fields, parseSetup creates the
 * reader when there is none and applies those options as features, and runDocumentTest parses
 * either the source itself or its in-memory content wrapped in a reused EntityInputSource. The
 * class registers itself as error handler, entity resolver and content handler, and its content
 * callbacks do nothing. fWarmingUp is set by every parseSetup and is cleared by endDocument or by
 * the first SAXParseException caught during warm-up; while it is set, warnings and non-fatal
 * errors are not printed.
 */
package check.sax;

import check.CheckerBase;

import com.ibm.xml.b2b.util.XMLString;
import com.ibm.xml.b2b.util.entity.ByteArrayParsedEntityFactory;
import com.ibm.xml.b2b.util.entity.EntityInputSource;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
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
 * A SAX2 checker that simply calls SAX2 parse methods and does 
 * nothing more with the output.
 */
public class SAX2Checker
    extends CheckerBase
    implements ErrorHandler, EntityResolver, ContentHandler
{

    //
    // Constants
    //

    /** Default parser. */
    private static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";

    //
    // Data
    //

    // test approach

    /** Parser name. */
    private String fParserName = DEFAULT_PARSER_NAME;

    // parser configuration

    /** SAX2 XMLReader. */
    private XMLReader fXMLReader;

    /** SAX2 InputSource. */
    private EntityInputSource fEntityInputSource;

    /** Validation. */
    private boolean fValidation;

    /** Grammar caching. */
    private boolean fCachingEnabled;

    /** External general entities. */
    private boolean fExternalGeneralEntities = true;

    /** External parameter entities. */
    private boolean fExternalParameterEntities = true;

    // other

    /** Warming up. */
    private boolean fWarmingUp;

    //
    // Constructors
    //

    /** Default constructor. */
    public SAX2Checker() {
        super(new ByteArrayParsedEntityFactory(true));
    } // <init>()

    //
    // TestBase methods
    //

    /** Processes additional command line switches. */
    protected int processSwitch(String args[], int index)
        throws Exception
    {
        // call super
        int newIndex = super.processSwitch(args, index);
        // A changed index means the base class consumed the switch, so it is returned as is; an
        // argument without a leading dash is returned with the index unchanged, which tells the
        // caller that no switch was taken.
        if (newIndex != index) return newIndex;
        String arg = args[index];
        if (!arg.startsWith("-")) {
            return index;
        }

        // -p
        if (arg.equals("-p")) {
            // -p needs a following name, so if it is the last argument the program exits with
            // status 1. For "-p name uri" at index 0 the name is read from index 1 and 2 is
            // returned.
            if (index == args.length - 1) {
                System.err.println("error: missing parser name");
                System.exit(1);
            }
            fParserName = args[++index];
            // Clearing the reader makes the next parseSetup create a new one under the new name.
            fXMLReader = null;
            return ++index;
        }

        // -v
        if (arg.equals("-v")) {
            fValidation = true;
            return ++index;
        }

        // -gc
        if (arg.equals("-gc")) {
            fCachingEnabled = true;
            return ++index;
        }

        // -noge
        if (arg.equals("-noge")) {
            fExternalGeneralEntities = false;
            return ++index;
        }

        // -nope
        if (arg.equals("-nope")) {
            fExternalParameterEntities = false;
            return ++index;
        }

        // unknown
        printUsage();
        System.exit(1);
        return index;

    } // processSwitch(String[],int):int

    //
    // PerfTestBase methods
    //

    /** Performs pre-test setup. */
    protected void parseSetup(String uri) throws Exception {

        super.parseSetup(uri);

        // The reader and its three handlers are set up only once per parser name and then reused
        // for later documents, while the features below are applied again on every call.
        if (fXMLReader == null) {
            fXMLReader = XMLReaderFactory.createXMLReader(fParserName);
            fXMLReader.setErrorHandler(this);
            fXMLReader.setEntityResolver(this);
            fXMLReader.setContentHandler(this);
        }

        // setup parser

        // feature identifiers
        final String VALIDATION =
            "http://xml.org/sax/features/validation";
        final String CACHE_GRAMMARS =
            "http://xml.org/sax/features/validation/grammar-caching-enabled";
        final String NAMESPACES = 
            "http://xml.org/sax/features/namespaces";
        final String NAMESPACE_PREFIXES = 
            "http://xml.org/sax/features/namespace-prefixes";
	final String EXTERNAL_GENERAL_ENTITIES =
            "http://xml.org/sax/features/external-general-entities";
        final String EXTERNAL_PARAMETER_ENTITIES =
            "http://xml.org/sax/features/external-parameter-entities";

        // Each feature is set in its own try block, so a reader that does not recognize or support
        // one still receives the rest; SAXNotRecognizedException and SAXNotSupportedException are
        // both SAXExceptions and are silently ignored here.
        try {
            fXMLReader.setFeature(VALIDATION, fValidation);
        }
        catch (SAXException e) {
        }
        try {
            fXMLReader.setFeature(CACHE_GRAMMARS, fCachingEnabled);
        }
        catch (SAXException e) {
        }
        // Namespaces and namespace prefixes are always turned on, whatever switches were given.
        try {
            fXMLReader.setFeature(NAMESPACES, true);
        }
        catch (SAXException e) {
        }
        try {
            fXMLReader.setFeature(NAMESPACE_PREFIXES, true);
        }
        catch (SAXException e) {
        }
        try {
            fXMLReader.setFeature(EXTERNAL_GENERAL_ENTITIES, fExternalGeneralEntities);
        }
        catch (SAXException e) {
        }
        try {
            fXMLReader.setFeature(EXTERNAL_PARAMETER_ENTITIES, fExternalParameterEntities);
        }
        catch (SAXException e) {
        }

        // while warming up, error(s) associated with setup may be output that
        // wouldn't otherwise be output -- suppress error(s) when warming up
        fWarmingUp = true;
    } // parseSetup(String)

    /** Runs the document test on an input source. */
    protected boolean runDocumentTest(EntityInputSource source) {
        try {
            XMLString content = source.getContent(); 
            // Without content, the reader parses the source itself. With content, the stream
            // covers only offset to endOffset, so offset 10 and endOffset 110 give 100 bytes or
            // chars. Bytes are used when present, then chars, and otherwise the string form.
            if (content == null) {
                fXMLReader.parse(source);
            } else {
                // Built once from the first source that has content and then reused; later calls
                // give it their own source, so each document keeps its system id, and set its
                // stream.
                if (fEntityInputSource == null) {
                    fEntityInputSource = new EntityInputSource(source);
                }
                else {
                    fEntityInputSource.setSource(source);
                }
                
                if (content.bytes != null) {
                    InputStream byteStream = new ByteArrayInputStream(content.bytes, content.offset,
                            content.endOffset - content.offset);
                    fEntityInputSource.setByteStream(byteStream);
                }
                else if (content.chars != null) {
                    Reader r = new CharArrayReader(content.chars, content.offset,
                          content.endOffset - content.offset);
                    fEntityInputSource.setCharacterStream(r);
                }
                else {
                    Reader r = new StringReader(content.toString());
                    fEntityInputSource.setCharacterStream(r);
                }
                fXMLReader.parse(fEntityInputSource);
            }
            return true;
        }
        catch (SAXParseException e) {
            // A SAXParseException caught during warm-up is not printed, but it ends warm-up, so
            // any later one is printed with its stack trace.
            if (!fWarmingUp) {
                e.printStackTrace(System.err);
            }
            else {
                fWarmingUp = false;
            }
        }
        catch (SAXException e) {
            // When the SAXException wraps another exception, the inner one is printed in its
            // place.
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
        // Every caught failure ends up here, so the caller sees false and never the exception.
        return false;

    } // runDocumentTest(EntityInputSource):boolean

    //
    // ErrorHandler methods
    //

    /** Warning */
    public void warning(SAXParseException ex) {
        // Warnings and non-fatal errors are dropped while warming up and printed with their
        // location otherwise.
        if (fWarmingUp) {
            return;
        }
        System.err.println("[Warning] "+
                           getLocationString(ex)+": "+
                           ex.getMessage());
    }

    /** Error. */
    public void error(SAXParseException ex) {
        if (fWarmingUp) {
            return;
        }
        System.err.println("[Error] "+
                           getLocationString(ex)+": "+
                           ex.getMessage());
    }

    /** Fatal error. */
    public void fatalError(SAXParseException ex)
        throws SAXException {
        // Fatal errors are printed even during warm-up and then rethrown, which stops the parse
        // and leads to the SAXParseException branch of runDocumentTest.
        System.err.println("[Fatal Error] "+
                           getLocationString(ex)+": "+
                           ex.getMessage());
        throw ex;
    }
    
    //
    // EntityResolver methods
    //
    
    public InputSource resolveEntity(String publicId, String systemId) {
        // returning a null InputSource causes the default behaviour to run.
        if (fWarmingUp) {
	    return null;
        }
        return null;
    }

    //
    // ContentHandler methods
    //

    /** Start element. */
    public void startElement(String uri, String localName, String qname, 
                             Attributes attrs) {
    }

    public void characters(char ch[], int start, int length) {
    }

    public void ignorableWhitespace(char ch[], int start, int length) {
    }

    public void setDocumentLocator(Locator locator) {
    }

    public void startDocument() {}

    public void endDocument() {
            // The end of a complete parse ends warm-up, so output comes back after the first
            // document that parses through after each parseSetup.
            fWarmingUp = false;
    }

    public void startPrefixMapping(String prefix, String uri) {}

    public void endPrefixMapping(String prefix) {}

    public void endElement(String uri, String localName, String qname) { }

    public void processingInstruction(String target,String data) { }

    public void skippedEntity(String name) {}

    //
    // Private methods
    //

    /** Returns the location string. */
    private String getLocationString(SAXParseException ex) {
        StringBuffer str = new StringBuffer();

        String systemId = ex.getSystemId();
        if (systemId != null) {
            int index = systemId.lastIndexOf('/');
            if (index != -1) 
                systemId = systemId.substring(index + 1);
            str.append(systemId);
        }
        str.append(':');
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

        System.err.println("usage: java check.sax.SAX2Checker (options) uri ...");
        System.err.println();

        System.err.println("options:");
        System.err.println("  -p name  Specify SAX parser by name.");
        System.err.println("           Default parser: "+DEFAULT_PARSER_NAME);
        System.err.println("  -v       Turn on validation.");
        System.err.println("  -gc      Turn on grammar caching.");
        System.err.println("  -noge    Turn off external general entities.");
        System.err.println("  -nope    Turn off external parameter entities.");
        System.err.println("  -h       This help screen.");

    } // printUsage()

    //
    // Main
    //

    /** Main. */
    public static void main(String argv[]) {

        try {
            // Any exception from setup or from the run is printed here rather than passed on out
            // of main.
            SAX2Checker checker = new SAX2Checker();
            checker.check(argv);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    } // main(String[])

} // class SAX2Checker
