/*
 * Checks the SAX2 checker's command line against four parsers chosen with -p. Each well-formed
 * document yields one timing line with its byte count, and a malformed one yields only error text
 * while the run goes on. run returns the printed output as an array: the first element holds
 * result lines, the second error text. A further test drives parseSetup and runDocumentTest
 * directly on in-memory documents.
 */
package check.sax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static test.Programs.doc;
import static test.Programs.inMemory;
import static test.Programs.run;

import org.junit.jupiter.api.Test;

class SAX2CheckerTest {

    /**
     * Matches the rest of a timing line after the file name and byte count, with any decimal
     * figures.
     */
    private static final String TIMING =
        " bytes, [\\d.]+ ms \\([\\d.]+ docs/sec, [\\d.]+ MB/sec\\)\n";

    @Test
    void printsATimingLineForEachDocument() throws Exception {
        for (String parser : new String[] { "org.apache.xerces.parsers.SAXParser",
                                            "sax.level0.L0SAX2Parser", "sax.SAX2Parser",
                                            "sax.SAX2DocumentEntityParser" }) {
            String[] output = run(SAX2Checker::main, "-p", parser, doc("ns.xml"),
                                  doc("bad.xml"), doc("latin1.xml"));
            // No line appears between ns.xml's and latin1.xml's, so the failed bad.xml added no
            // result.
            assertTrue(output[0].matches("ns.xml: 402" + TIMING + "latin1.xml: 87" + TIMING),
                       parser + ": " + output[0]);
            assertTrue(!output[1].isEmpty(), parser);
        }
    }

    @Test
    void fatalErrorOfTheScannerParserIsPrinted() throws Exception {
        String[] output = run(SAX2Checker::main, "-p", "sax.SAX2Parser", doc("bad.xml"));
        assertEquals("", output[0]);
        // With the scanner-based parser the location prints as :-1:-1 with no system id.
        assertEquals("[Fatal Error] :-1:-1: The element type \"a\" must be terminated by the "
                     + "matching end-tag \"</a>\".\n", output[1]);
    }

    /** Documents in memory are each parsed under their own system id. */
    @Test
    void documentsInMemoryAreParsedUnderTheirOwnSystemIds() throws Exception {
        SAX2Checker checker = new SAX2Checker();
        String[] output = run(args -> {
            for (String name : new String[] { "first.xml", "second.xml" }) {
                // parseSetup comes before each run, as in runPerfTest, so the second error must
                // name second.xml.
                checker.parseSetup(name);
                checker.runDocumentTest(inMemory(name, "<r>"));
            }
        });
        assertTrue(output[1].contains("[Fatal Error] second.xml:"), output[1]);
    }

} // class SAX2CheckerTest
