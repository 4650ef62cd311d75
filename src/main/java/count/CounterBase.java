/*
 * Base for counting programs that run document parses under a performance harness and print one
 * line per recorded result. processSwitch adds -c and -l on top of the harness switches, and count
 * clears that state before starting runPerfTest with this object as the result sink. recordResult
 * combines the document size with the counters that subclasses fill in while parsing. In counting
 * mode it prints the counters; otherwise it prints timing and throughput worked out from the
 * iteration count and elapsed time.
 */
package count;

import com.ibm.xml.b2b.util.XMLString;
import com.ibm.xml.b2b.util.entity.EntityInputSource;
import com.ibm.xml.b2b.util.entity.ParsedEntity;
import com.ibm.xml.b2b.util.entity.ParsedEntityFactory;

import test.PerfTestBase;
import test.PerfTestResults;

public abstract class CounterBase
    extends PerfTestBase
    implements PerfTestResults
{

    // protected data

    protected int fElemCount;
    /**
     * Like fElemCount, these totals are lengths, not occurrences: the subclasses shown add the
     * character length of each name, attribute value, text run or whitespace run.
     */
    protected int fAttrCount;
    protected int fCharCount;
    protected int fSpaceCount;

    // private data

    private boolean fJustCounting;
    /**
     * Set by -l; when non-null, output changes from the readable form to colon-separated fields
     * led by this label.
     */
    private String fLabel;

    // constructors

    protected CounterBase(ParsedEntityFactory entityFactory)
    {
        super(entityFactory);
    } // <init>(ParsedEntityFactory)

    // protected methods

    /** Processes a command line switch. */
    protected int processSwitch(String[] argv, int i)
        throws Exception
    {
        // Switches the harness recognises take precedence; -c and -l are tried here only when the
        // harness leaves i unchanged.
        int j = super.processSwitch(argv, i);
        if (j != i) {
            return j;
        }

        String arg = argv[i];
        if (arg.charAt(0) != '-') {
            return i;
        }

        switch (arg.charAt(1)) {
        case 'c': {
            fJustCounting = true;
            // Counting mode runs a single iteration, and its output prints counts with no timing.
            fIterations = 1;
            return i + 1;
        }
        case 'l': {
            // -l consumes two tokens, the switch and the label after it, so the caller resumes at
            // i + 2.
            fLabel = argv[i+1];
            return i + 2;
        }
        default: {
            return i;
        }
        } // switch
    } // processSwitch(String[],int):int

    /** Counts document contents. */
    protected void count(String[] argv)
        throws Exception
    {
        // Clears the label and counting mode left from any earlier call before passing the
        // arguments, and this object as the result sink, to runPerfTest.
        fLabel = null;
        fJustCounting = false;
        super.runPerfTest(argv, this);
    } // count(String[])

    // PerfTestResults methods

    /** Records a test result. */
    public void recordResult(EntityInputSource is,
                             double time, int iterations)
    {
        //
        // get parameters
        //

        // uri
        String uri = is.getSystemId();
        // Both separators are searched so the file name can be cut from Windows and Unix paths
        // alike. For "C:\docs/a.xml" the slash is later, which leaves "a.xml"; with neither
        // present, the uri prints whole.
        int winOffset = uri.lastIndexOf('\\');
        int unixOffset = uri.lastIndexOf('/');
        
        // content
        boolean entityCreated = false;
        XMLString content = is.getContent();
        if (content == null) {
            content = fEntityContent;
            // An endOffset of 0 marks the shared buffer as not yet filled, so the entity is loaded
            // only to measure it.
            if (content.endOffset == 0) {
                ParsedEntity entity = fEntityFactory.createParsedEntity(is, true);
                entity.getContent(content);
                // Only the content's offsets are read below, so the entity can go at once.
                entity.release();
                entityCreated = true;
            }
        }
        int docSize = content.endOffset - content.offset;
        if (entityCreated) {
            // Resetting endOffset after taking the size makes the next call load its own document
            // instead of reusing this one's length.
            content.endOffset = 0;
        }

        //
        // print results
        //

        // file name
        if (winOffset > unixOffset) {
            uri = uri.substring(winOffset + 1);
        }
        else if (unixOffset >= 0) {
            uri = uri.substring(unixOffset + 1);
        }

        // just counting
        if (fJustCounting) {
            if (fLabel != null) {
                System.out.print(fLabel);
                System.out.print(':');
                System.out.print(uri);
                System.out.print(':');
                System.out.print(docSize);
                System.out.print(':');
                System.out.print(fElemCount);
                System.out.print(':');
                System.out.print(fAttrCount);
                System.out.print(':');
                System.out.print(fCharCount);
                System.out.print(':');
                System.out.print(fSpaceCount);
            }
            else {
                System.out.print(uri);
                System.out.print(": ");
                System.out.print(docSize);
                System.out.print(" bytes (");
                System.out.print(fElemCount);
                System.out.print(" elems, ");
                System.out.print(fAttrCount);
                System.out.print(" attrs, ");
                System.out.print(fCharCount);
                System.out.print(" chars, ");
                System.out.print(fSpaceCount);
                System.out.print(" spaces)");
            }
        }

        // throughput
        else {
            // For 500 iterations in 2,000 milliseconds, ipms is 250,000 and perfMS is 4,000.
            // With a docSize of 2048, perfMB is 2048*250000/1048576, about 488.
            double ipms = iterations * 1000000.0 / time;
            double perfMS = 1000000000.0 / ipms;
            double perfMB = docSize * ipms / 0x100000;
            if (fLabel != null) {
                System.out.print(fLabel);
                System.out.print(':');
                System.out.print(uri);
                System.out.print(':');
                System.out.print(docSize);
                System.out.print(':');
                // The cast binds before the division, so each value is truncated to an integer and
                // then divided by 1000, keeping up to three decimals; a perfMS of 4000.0 prints as
                // 4.0.
                System.out.print((int)perfMS/1000.0);
                System.out.print(':');
                System.out.print((int)ipms/1000.0);
                System.out.print(':');
                System.out.print((int)perfMB/1000.0);
            }
            else {
                System.out.print(uri);
                System.out.print(": ");
                System.out.print(docSize);
                System.out.print(" bytes, ");
                System.out.print((int)perfMS/1000.0);
                System.out.print(" ms (");
                System.out.print((int)ipms/1000.0);
                System.out.print(" docs/sec, ");
                System.out.print((int)perfMB/1000.0);
                System.out.print(" MB/sec)");
            }
        }
        // Both output forms end their line here.
        System.out.println();

    } // recordResult(EntityInputSource,double,int)

} // class CounterBase
