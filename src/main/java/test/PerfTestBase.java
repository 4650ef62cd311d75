package test;

import com.ibm.xml.b2b.util.XMLString;
import com.ibm.xml.b2b.util.entity.EntityInputSource;
import com.ibm.xml.b2b.util.entity.ParsedEntityFactory;

/**
 * A performance test base class. Each command line argument that is not a switch names a
 * document: the document is set up, run once to warm up, then run fIterations times under the
 * clock, and the elapsed milliseconds go to the results. A document whose run fails records nothing,
 * and the next one still runs.
 */
public abstract class PerfTestBase {

    //
    // Data
    //

    /** Entity factory. */
    protected ParsedEntityFactory fEntityFactory;

    /** Shared content buffer; an endOffset of 0 means not loaded. */
    protected XMLString fEntityContent = new XMLString();

    /** Number of timed runs for each document. */
    protected int fIterations = 10;

    /** The source of the current document. */
    private EntityInputSource fSource = new EntityInputSource();

    //
    // Constructors
    //

    /** Constructs a test using the given entity factory. */
    protected PerfTestBase(ParsedEntityFactory entityFactory) {
        fEntityFactory = entityFactory;
    } // <init>(ParsedEntityFactory)

    //
    // Protected methods
    //

    /**
     * Processes a command line switch; returns the index past what it consumed, or the same
     * index when the argument is not one of its switches.
     */
    protected int processSwitch(String[] argv, int i)
        throws Exception
    {
        return i;
    } // processSwitch(String[],int):int

    /** Performs pre-test setup for a document. */
    protected void parseSetup(String uri)
        throws Exception
    {
        fSource.clear();
        fSource.setSystemId(uri);
        fEntityContent.endOffset = 0;
    } // parseSetup(String)

    /** Runs the test once on a source; returns false when it failed. */
    protected abstract boolean runDocumentTest(EntityInputSource source);

    /** Runs the performance test on the switches and documents of the command line. */
    protected void runPerfTest(String[] argv, PerfTestResults results)
        throws Exception
    {
        for (int i = 0; i < argv.length; ) {
            int next = processSwitch(argv, i);
            if (next != i) {
                i = next;
                continue;
            }
            parseSetup(argv[i++]);
            // warm up
            if (!runDocumentTest(fSource)) {
                continue;
            }
            boolean ok = true;
            long start = System.nanoTime();
            for (int n = 0; ok && n < fIterations; n++) {
                ok = runDocumentTest(fSource);
            }
            long elapsed = System.nanoTime() - start;
            if (ok) {
                results.recordResult(fSource, elapsed / 1e6, fIterations);
            }
        }
    } // runPerfTest(String[],PerfTestResults)

} // class PerfTestBase
