/*
 * Replacement for the scanner library's IANACharset, written from this project's calls: finds the
 * EncodingSupport of a charset by its IANA name, through the charsets the JDK knows.
 */
package com.ibm.xml.b2b.util;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

public class IANACharset {

    /** Returns the EncodingSupport of the named charset, or null when the JDK does not know it. */
    public static EncodingSupport getEncodingSupport(String name) {
        try {
            Charset charset = Charset.forName(name);
            if (charset.name().equals("UTF-8")) {
                return UTF8EncodingSupport.getInstance();
            }
            return new EncodingSupport(charset);
        }
        catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
            return null;
        }
    }

} // class IANACharset
