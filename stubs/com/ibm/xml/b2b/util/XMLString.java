/*
 * Replacement for the scanner library's XMLString, written from this project's calls: a range
 * of text held either as bytes in an encoding or as chars.
 */
package com.ibm.xml.b2b.util;

public class XMLString {

    /** The bytes of the text, in {@link #encoding}; null when the text is held as chars. */
    public byte[] bytes;

    /** The chars of the text; null when the text is held as bytes. */
    public char[] chars;

    /** The start of the text in bytes or chars. */
    public int offset;

    /** The end (exclusive) of the text in bytes or chars. */
    public int endOffset;

    /** The encoding of {@link #bytes}. */
    public EncodingSupport encoding;

    /** The interned text, once a symbol table has seen it. */
    public String str;

    /** The symbol table handle, once a symbol table has seen it. */
    public int handle;

    /** Sets the text to a range of bytes in an encoding. */
    public void setValues(byte[] bytes, int offset, int endOffset, EncodingSupport encoding) {
        this.bytes = bytes;
        this.chars = null;
        this.offset = offset;
        this.endOffset = endOffset;
        this.encoding = encoding;
        this.str = null;
    }

    /** Sets the text to a range of chars. */
    public void setValues(char[] chars, int offset, int endOffset) {
        this.chars = chars;
        this.bytes = null;
        this.offset = offset;
        this.endOffset = endOffset;
        this.encoding = null;
        this.str = null;
    }

    /** Returns the length of the text in UTF-16 chars. */
    public int charLength() {
        if (bytes == null) {
            return chars != null ? endOffset - offset : str != null ? str.length() : 0;
        }
        return toString().length();
    }

    /**
     * Appends the text to buf[0] from index end[0], growing buf[0] as needed, and leaves the
     * new end in end[0].
     */
    public void getChars(char[][] buf, int[] end) {
        if (bytes != null) {
            encoding.convertBytesToChars(bytes, offset, endOffset, buf, end);
            return;
        }
        if (chars == null) {
            String s = toString();
            char[] c = s.toCharArray();
            EncodingSupport.append(c, 0, c.length, buf, end);
            return;
        }
        EncodingSupport.append(chars, offset, endOffset, buf, end);
    }

    public String toString() {
        if (chars != null) {
            return new String(chars, offset, endOffset - offset);
        }
        if (bytes != null) {
            char[][] buf = new char[][] { new char[endOffset - offset] };
            int[] end = new int[1];
            encoding.convertBytesToChars(bytes, offset, endOffset, buf, end);
            return new String(buf[0], 0, end[0]);
        }
        return str != null ? str : "";
    }

} // class XMLString
