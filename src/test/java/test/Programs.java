package test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.ibm.xml.b2b.util.XMLString;
import com.ibm.xml.b2b.util.entity.EntityInputSource;

/** Runs the programs in-process as their users run them, and finds the test documents. */
public final class Programs {

    public interface Main {
        void main(String[] args) throws Exception;
    }

    /** Runs a program's main; returns what it printed: { standard output, standard error }. */
    public static String[] run(Main main, String... args) throws Exception {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBytes, true, "UTF-8"));
        System.setErr(new PrintStream(errBytes, true, "UTF-8"));
        try {
            main.main(args);
        }
        finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] { outBytes.toString(StandardCharsets.UTF_8),
                              errBytes.toString(StandardCharsets.UTF_8) };
    }

    /** The file path of a test document. */
    public static String doc(String name) throws Exception {
        return new File(Programs.class.getResource("/" + name).toURI()).getPath();
    }

    /** The size of a test document in bytes. */
    public static long size(String name) throws Exception {
        return new File(doc(name)).length();
    }

    /** A source whose content is already in memory, as chars. */
    public static EntityInputSource inMemory(String systemId, String text) {
        EntityInputSource source = new EntityInputSource();
        source.setSystemId(systemId);
        XMLString content = new XMLString();
        content.setValues(text.toCharArray(), 0, text.length());
        source.setContent(content);
        return source;
    }

} // class Programs
