/*
 * Tests the SAX2 counter's command line: -c prints counts instead of timings, -l adds a label in a
 * colon-separated line, and -p chooses the parser. The default parser's output is the reference
 * that the scanner-based parsers must match. This covers UTF-8, Latin-1 and UTF-16 input, runs
 * with and without -noge, and output re-encoded through a system property. Other tests check that
 * a malformed document leaves no count line, that in-memory documents keep their own ids, and that
 * -p without a name exits with status 1.
 */
package count.sax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static test.Programs.doc;
import static test.Programs.inMemory;
import static test.Programs.run;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SAX2CounterTest {

    /**
     * Reference counts for ns.xml under the default parser; the labelled colon form below carries
     * the same figures.
     */
    private static final String XERCES_COUNTS =
        "ns.xml: 402 bytes (24 elems, 26 attrs, 135 chars, 0 spaces)\n";

    @Test
    void countsWhatTheDefaultParserReports() throws Exception {
        assertEquals(XERCES_COUNTS, run(SAX2Counter::main, "-c", doc("ns.xml"))[0]);
        // Fields are label, file, bytes, elements, attributes, chars and spaces: run1, ns.xml,
        // 402, 24, 26, 135, 0.
        assertEquals("run1:ns.xml:402:24:26:135:0\n",
                     run(SAX2Counter::main, "-c", "-l", "run1", doc("ns.xml"))[0]);
        assertTrue(run(SAX2Counter::main, doc("ns.xml"))[0].matches(
            "ns.xml: 402 bytes, [\\d.]+ ms \\([\\d.]+ docs/sec, [\\d.]+ MB/sec\\)\n"));
    }

    @Test
    void malformedDocumentPrintsFatalErrorAndNoResultWhileTheNextRuns() throws Exception {
        // bad.xml comes first, so the ns.xml line shows that the run went on after the failure.
        String[] output = run(SAX2Counter::main, "-c", doc("bad.xml"), doc("ns.xml"));
        assertEquals(XERCES_COUNTS, output[0]);
        assertTrue(output[1].startsWith("[Fatal Error] bad.xml:"), output[1]);
    }

    /** The three parsers over the scanner count as the default parser does. */
    @ParameterizedTest
    @ValueSource(strings = { "sax.level0.L0SAX2Parser", "sax.SAX2Parser",
                             "sax.SAX2DocumentEntityParser" })
    void scannerParsersCountAsTheDefaultParser(String parser, @TempDir Path dir)
        throws Exception {
        String[] docs = { doc("ns.xml"), doc("latin1.xml"), utf16(dir) };
        // The level-0 parser is compared only on the UTF-8 and Latin-1 files; the UTF-16 copy is
        // dropped.
        if (parser.contains("level0")) {
            docs = new String[] { docs[0], docs[1] };
        }
        // The three leading arguments are -c, -p and the parser name, followed by the documents;
        // three documents give six arguments.
        String[] args = new String[docs.length + 3];
        args[0] = "-c";
        args[1] = "-p";
        args[2] = parser;
        System.arraycopy(docs, 0, args, 3, docs.length);
        String expected = run(SAX2Counter::main, args)[0];
        // Only the parser name changes, so the two runs differ in nothing else.
        args[2] = "org.apache.xerces.parsers.SAXParser";
        assertEquals(run(SAX2Counter::main, args)[0], expected);
    }

    /** With the DTD: defaults, normalized values, entities and ignorable white space. */
    @ParameterizedTest
    @ValueSource(strings = { "-c", "-noge" })
    void scannerParserCountsADocumentWithADTDAsTheDefaultParser(String flag) throws Exception {
        // flag either repeats -c or adds -noge, so the comparison runs in both settings.
        String[] args = { "-c", flag, "-p", "sax.SAX2Parser", doc("dtd.xml"),
                          doc("internal.xml") };
        String expected = run(SAX2Counter::main, args)[0];
        // Index 3 holds the parser name here, because the flag sits at index 1.
        args[3] = "org.apache.xerces.parsers.SAXParser";
        assertEquals(run(SAX2Counter::main, args)[0], expected);
    }

    @ParameterizedTest
    @ValueSource(strings = { "SAX2Parser", "SAX2DocumentEntityParser" })
    void reencodedDocumentsCountTheSame(String parser, @TempDir Path dir) throws Exception {
        String utf16 = utf16(dir);
        String plain = run(SAX2Counter::main, "-c", "-p", "sax." + parser, doc("ns.xml"),
                           doc("latin1.xml"), utf16)[0];
        // The property name is built from the parser's class name plus Base, e.g.
        // b2bxml.SAX2ParserBase.TargetCharset.
        String property = "b2bxml." + parser + "Base.TargetCharset";
        System.setProperty(property, "UTF-16");
        try {
            assertEquals(plain, run(SAX2Counter::main, "-c", "-p", "sax." + parser,
                                    doc("ns.xml"), doc("latin1.xml"), utf16)[0]);
        }
        finally {
            // Cleared in finally, so later tests in this JVM see no target charset even when the
            // assertion fails.
            System.clearProperty(property);
        }
    }

    /** Documents in memory are each parsed under their own system id. */
    @Test
    void documentsInMemoryAreParsedUnderTheirOwnSystemIds() throws Exception {
        // A single counter is reused for both documents, with parseSetup before each run.
        SAX2Counter counter = new SAX2Counter();
        String[] output = run(args -> {
            for (String name : new String[] { "first.xml", "second.xml" }) {
                counter.parseSetup(name);
                counter.runDocumentTest(inMemory(name, "<r>"));
            }
        });
        assertTrue(output[1].contains("[Fatal Error] second.xml:"), output[1]);
    }

    @Test
    void missingParserNameExits() throws Exception {
        // A child JVM on this class path lets the exit status be read; stderr is merged into
        // stdout so the message comes from one stream.
        Process process = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), SAX2Counter.class.getName(), "-p")
            .redirectErrorStream(true).start();
        assertEquals("error: missing parser name",
                     new String(process.getInputStream().readAllBytes()).trim());
        assertEquals(1, process.waitFor());
    }

    /** ns.xml in UTF-16. */
    static String utf16(Path dir) throws Exception {
        // Files.readString decodes as UTF-8.
        String text = Files.readString(Path.of(doc("ns.xml")));
        Path file = dir.resolve("utf16.xml");
        // The declaration's encoding is rewritten to agree with the bytes; StandardCharsets.UTF_16
        // writes a big-endian byte order mark first.
        Files.write(file, text.replace("UTF-8", "UTF-16").getBytes(StandardCharsets.UTF_16));
        return file.toString();
    }

} // class SAX2CounterTest
