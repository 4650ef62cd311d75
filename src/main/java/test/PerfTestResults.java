package test;

import com.ibm.xml.b2b.util.entity.EntityInputSource;

/**
 * Receives the result of a performance test for each document.
 */
public interface PerfTestResults {

    /**
     * Records a result: the document's source, the time that the timed runs took and how many
     * runs there were. The time is in milliseconds, the unit that the results' figures (ms per
     * document, documents and MB per second, each printed to three decimals) are worked out
     * from.
     */
    public void recordResult(EntityInputSource source, double time, int iterations);

} // interface PerfTestResults
