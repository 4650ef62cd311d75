/*
 * Replacement for the scanner library's ByteArrayParsedEntityFactory, written from this
 * project's calls. It reads an entity whole into a byte array: from the source's content, else
 * its character or byte stream, else its system id (a URL or a file path). The encoding comes
 * from a byte order mark, else the XML or text declaration, else the source's encoding, else
 * UTF-8. This replacement caches nothing: every call reads the entity afresh.
 */
package com.ibm.xml.b2b.util.entity;

import com.ibm.xml.b2b.util.EncodingSupport;
import com.ibm.xml.b2b.util.IANACharset;
import com.ibm.xml.b2b.util.UTF8EncodingSupport;
import com.ibm.xml.b2b.util.XMLString;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ByteArrayParsedEntityFactory implements ParsedEntityFactory {

    public ByteArrayParsedEntityFactory(boolean cacheEntities) {
    }

    public ParsedEntity createParsedEntity(EntityInputSource source, boolean cacheByName) {
        ParsedEntity entity = new ParsedEntity(source.getSystemId());
        XMLString content = source.getContent();
        if (content != null && content.bytes == null) {
            entity.content().setValues(content.chars, content.offset, content.endOffset);
            return entity;
        }
        if (content != null) {
            EncodingSupport encoding = content.encoding != null ? content.encoding
                : detectEncoding(content.bytes, content.offset, content.endOffset,
                                 source.getEncoding());
            entity.content().setValues(content.bytes, content.offset, content.endOffset,
                                       encoding);
            return entity;
        }
        byte[] bytes;
        EncodingSupport encoding = null;
        try {
            if (source.getCharacterStream() != null) {
                StringWriter text = new StringWriter();
                source.getCharacterStream().transferTo(text);
                bytes = text.toString().getBytes(StandardCharsets.UTF_8);
                encoding = UTF8EncodingSupport.getInstance();
            }
            else if (source.getByteStream() != null) {
                bytes = source.getByteStream().readAllBytes();
            }
            else {
                InputStream stream = open(source.getSystemId());
                try {
                    bytes = stream.readAllBytes();
                }
                finally {
                    stream.close();
                }
            }
        }
        catch (IOException | RuntimeException e) {
            System.err.println("[Error] cannot read " + source.getSystemId() + ": " + e);
            return null;
        }
        // one zero byte after the content
        byte[] terminated = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, terminated, 0, bytes.length);
        if (encoding == null) {
            encoding = detectEncoding(terminated, 0, bytes.length, source.getEncoding());
        }
        entity.content().setValues(terminated, 0, bytes.length, encoding);
        return entity;
    }

    /** Opens a system id as a URL, or as a file path when it is no URL. */
    private static InputStream open(String systemId) throws IOException {
        if (systemId == null) {
            throw new IOException("no system id");
        }
        try {
            return new URL(systemId).openStream();
        }
        catch (MalformedURLException e) {
            return new FileInputStream(new File(systemId));
        }
    }

    /** Detects the encoding from a byte order mark or the XML declaration. */
    private static EncodingSupport detectEncoding(byte[] b, int offset, int end,
                                                  String sourceEncoding) {
        int n = end - offset;
        String name = null;
        if (n >= 3 && (b[offset] & 0xFF) == 0xEF && (b[offset+1] & 0xFF) == 0xBB
                   && (b[offset+2] & 0xFF) == 0xBF) {
            name = "UTF-8";
        }
        else if (n >= 2 && (((b[offset] & 0xFF) == 0xFE && (b[offset+1] & 0xFF) == 0xFF)
                            || ((b[offset] & 0xFF) == 0xFF && (b[offset+1] & 0xFF) == 0xFE))) {
            name = "UTF-16";
        }
        else if (n >= 4 && b[offset] == 0 && b[offset+1] == '<' && b[offset+2] == 0) {
            name = "UTF-16BE";
        }
        else if (n >= 4 && b[offset] == '<' && b[offset+1] == 0 && b[offset+3] == 0) {
            name = "UTF-16LE";
        }
        else {
            name = declaredEncoding(b, offset, end);
        }
        if (name == null) {
            name = sourceEncoding;
        }
        EncodingSupport encoding = name != null ? IANACharset.getEncodingSupport(name) : null;
        return encoding != null ? encoding : UTF8EncodingSupport.getInstance();
    }

    /** Returns the encoding named by an XML or text declaration at the start, or null. */
    private static String declaredEncoding(byte[] b, int offset, int end) {
        if (end - offset < 6 || b[offset] != '<' || b[offset+1] != '?' || b[offset+2] != 'x'
            || b[offset+3] != 'm' || b[offset+4] != 'l' || b[offset+5] > ' ') {
            return null;
        }
        int close = offset;
        while (close < end - 1 && !(b[close] == '?' && b[close+1] == '>')) {
            close++;
        }
        String decl = new String(b, offset, close - offset, StandardCharsets.ISO_8859_1);
        int i = decl.indexOf("encoding");
        if (i < 0) {
            return null;
        }
        i = decl.indexOf('=', i);
        if (i < 0) {
            return null;
        }
        while (++i < decl.length() && decl.charAt(i) <= ' ') {
        }
        if (i >= decl.length() || (decl.charAt(i) != '"' && decl.charAt(i) != '\'')) {
            return null;
        }
        int quote = decl.indexOf(decl.charAt(i), i + 1);
        return quote < 0 ? null : decl.substring(i + 1, quote).toUpperCase();
    }

} // class ByteArrayParsedEntityFactory
