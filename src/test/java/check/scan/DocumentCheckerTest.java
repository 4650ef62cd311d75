/*
 * Runs the document checker on three files, expecting a timing line for each well-formed one and
 * only a fatal error for bad.xml.
 */
package check.scan;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static test.Programs.doc;
import static test.Programs.run;

import org.junit.jupiter.api.Test;

class DocumentCheckerTest {

    @Test
    void printsATimingLineForEachWellFormedDocument() throws Exception {
        String[] output = run(DocumentChecker::main, doc("ns.xml"), doc("bad.xml"),
                              doc("dtd.xml"));
        String timing = " bytes, [\\d.]+ ms \\([\\d.]+ docs/sec, [\\d.]+ MB/sec\\)\n";
        // dtd.xml passes although its DOCTYPE names an external subset, which this checker does
        // not read.
        assertTrue(output[0].matches("ns.xml: 402" + timing + "dtd.xml: 518" + timing),
                   output[0]);
        assertTrue(output[1].startsWith("[Fatal Error] "), output[1]);
    }

} // class DocumentCheckerTest
