/*
 * Replacement for the scanner library's UTF8EncodingSupport, written from this project's calls:
 * the shared EncodingSupport of UTF-8.
 */
package com.ibm.xml.b2b.util;

import java.nio.charset.StandardCharsets;

public class UTF8EncodingSupport extends EncodingSupport {

    private static final UTF8EncodingSupport INSTANCE = new UTF8EncodingSupport();

    private UTF8EncodingSupport() {
        super(StandardCharsets.UTF_8);
    }

    public static EncodingSupport getInstance() {
        return INSTANCE;
    }

} // class UTF8EncodingSupport
