/*
 * Runs the document counter on two well-formed files, one malformed file and one that does not
 * exist. It checks the count lines, the error text, the labelled colon form and the timing form.
 */
package count.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static test.Programs.doc;
import static test.Programs.run;

import org.junit.jupiter.api.Test;

class DocumentCounterTest {

    /**
     * Names of elements, attributes and namespace declarations; text, attribute values and
     * namespace URIs, one char for each reference (U+1F600 too); internal entities expanded.
     */
    @Test
    void countsWhatTheScannerReports() throws Exception {
        String[] output = run(DocumentCounter::main, "-c", doc("ns.xml"), doc("internal.xml"),
                              doc("bad.xml"), "missing.xml");
        // Neither bad.xml nor missing.xml gets a line; ns.xml counts 134 chars, one fewer than the
        // default parser gives in SAX2CounterTest.
        assertEquals("ns.xml: 402 bytes (24 elems, 26 attrs, 134 chars, 0 spaces)\n"
                     + "internal.xml: 595 bytes (20 elems, 22 attrs, 99 chars, 0 spaces)\n",
                     output[0]);
        // Both failures reach the error text: the malformed file's message and the missing file's
        // name.
        assertTrue(output[1].contains("[Fatal Error] The element type \"a\"")
                   && output[1].contains("missing.xml"), output[1]);
        assertEquals("run1:ns.xml:402:24:26:134:0\n",
                     run(DocumentCounter::main, "-c", "-l", "run1", doc("ns.xml"))[0]);
        // Without -c the same document gives a timing line instead.
        assertTrue(run(DocumentCounter::main, doc("ns.xml"))[0].matches(
            "ns.xml: 402 bytes, [\\d.]+ ms \\([\\d.]+ docs/sec, [\\d.]+ MB/sec\\)\n"));
    }

} // class DocumentCounterTest
