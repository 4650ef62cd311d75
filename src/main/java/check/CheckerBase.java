package check;

import com.ibm.xml.b2b.util.XMLString;
import com.ibm.xml.b2b.util.entity.EntityInputSource;
import com.ibm.xml.b2b.util.entity.ParsedEntity;
import com.ibm.xml.b2b.util.entity.ParsedEntityFactory;

import test.PerfTestBase;
import test.PerfTestResults;

/**
 * A checker test base class. This simple test driver runs checkers on 
 * URIs specified on the command line and prints, for each document, its 
 * size, the milliseconds per document, the documents per second and the 
 * throughput in MB per second.
 */
public abstract class CheckerBase 
    extends PerfTestBase
    implements PerfTestResults
{

    //
    // Constructors
    //

    /** Constructs a checker using the given entity factory. */
    protected CheckerBase(ParsedEntityFactory entityFactory) {
        super(entityFactory);
    } // <init>(ParsedEntityFactory)

    //
    // Checker method
    //

    /** Runs the performance test with the command line arguments. */
    protected void check(String args[])
        throws Exception
    {
        super.runPerfTest(args, this);
    }

    //
    // PerfTestResults methods
    //

    /** Records the results of the test (write out results). */
    public void recordResult(EntityInputSource source, double time, int count) {

        String systemId = source.getSystemId();
        // Both separators are searched so that backslash and slash paths both reduce to the name
        // after the last separator.
        int winOffset = systemId.lastIndexOf('\\');
        int unixOffset = systemId.lastIndexOf('/');

        boolean contentCreated = false;
        XMLString contentXMLString = source.getContent();
        if (contentXMLString == null) {
            contentXMLString = fEntityContent;
            // An endOffset of 0 marks the shared buffer as not yet loaded, so the entity is read
            // only in that case.
            if (contentXMLString.endOffset == 0) {
                ParsedEntity cachedEntity =
                    fEntityFactory.createParsedEntity(source, true);
                cachedEntity.getContent(contentXMLString);
                // Only the content's offsets are read below, so the entity can go at once.
                cachedEntity.release();
                contentCreated = true;
            }
        }
        int length = contentXMLString.endOffset - contentXMLString.offset;
        if (contentCreated) {
            // Resetting endOffset makes the next source without content reload the buffer instead
            // of reusing this one.
            contentXMLString.endOffset = 0;
        }

        // lastIndexOf gives -1 when a separator is absent, so the later separator wins, and an id
        // with neither is printed whole.
        if (winOffset > unixOffset) {
            systemId = systemId.substring(winOffset+1);
        }
        else if (unixOffset >= 0) {
            systemId = systemId.substring(unixOffset+1);
        }

        // For example, count 10 and time 2e6 give operps 5 and msec 2e8.
        double operps = (count*1e6) / time;
        double msec = 1e9 / operps;
        // 0x100000 is 1,048,576 bytes per MB.
        double bandw = (length * operps) / 0x100000;

        System.out.print(systemId);
        System.out.print(": ");
        System.out.print(length);
        System.out.print(" bytes, ");
        // Casting to int before dividing by 1e3 keeps at most three decimals, e.g. 2345.9 prints
        // 2.345.
        System.out.print((int)msec / 1e3);
        System.out.print(" ms (");
        System.out.print((int)operps / 1e3);
        System.out.print(" docs/sec, ");
        System.out.print((int)bandw / 1e3);
        System.out.print(" MB/sec)");
        System.out.println();

    } // recordResult(EntityInputSource,double,int)


} // class CheckerBase
