/*
 * Replacement for the scanner library's EncodingSupport, written from this project's calls:
 * conversions between bytes in one charset and chars, done by java.nio.charset. The out-
 * parameters work as in XMLString.getChars: the result is appended to out[0] from index
 * outEnd[0], out[0] grows as needed, and outEnd[0] is left at the new end.
 */
package com.ibm.xml.b2b.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class EncodingSupport {

    private final Charset fCharset;

    EncodingSupport(Charset charset) {
        fCharset = charset;
    }

    /** Decodes bytes[offset..end) and appends the chars to chars[0] at charEnd[0]. */
    public void convertBytesToChars(byte[] bytes, int offset, int end,
                                    char[][] chars, int[] charEnd) {
        CharBuffer decoded = fCharset.decode(ByteBuffer.wrap(bytes, offset, end - offset));
        append(decoded.array(), decoded.arrayOffset() + decoded.position(),
               decoded.arrayOffset() + decoded.limit(), chars, charEnd);
    }

    /** Encodes chars[offset..end) and appends the bytes to bytes[0] at byteEnd[0]. */
    public void convertCharsToBytes(char[] chars, int offset, int end,
                                    byte[][] bytes, int[] byteEnd) {
        ByteBuffer encoded = fCharset.encode(CharBuffer.wrap(chars, offset, end - offset));
        int length = encoded.remaining();
        int newEnd = byteEnd[0] + length;
        if (newEnd > bytes[0].length) {
            byte[] grown = new byte[Math.max(newEnd, bytes[0].length << 1)];
            System.arraycopy(bytes[0], 0, grown, 0, byteEnd[0]);
            bytes[0] = grown;
        }
        encoded.get(bytes[0], byteEnd[0], length);
        byteEnd[0] = newEnd;
    }

    /** Appends chars[offset..end) to buf[0] at end[0], growing buf[0] as needed. */
    static void append(char[] chars, int offset, int end, char[][] buf, int[] bufEnd) {
        int length = end - offset;
        int newEnd = bufEnd[0] + length;
        if (newEnd > buf[0].length) {
            char[] grown = new char[Math.max(newEnd, buf[0].length << 1)];
            System.arraycopy(buf[0], 0, grown, 0, bufEnd[0]);
            buf[0] = grown;
        }
        System.arraycopy(chars, offset, buf[0], bufEnd[0], length);
        bufEnd[0] = newEnd;
    }

} // class EncodingSupport
