/*
 * Replacement for the scanner library's IOExceptionWrapper, written from this project's calls:
 * carries an IOException through scanner methods that declare no checked exceptions.
 */
package com.ibm.xml.b2b.util;

import java.io.IOException;

public class IOExceptionWrapper extends RuntimeException {

    private final IOException fException;

    public IOExceptionWrapper(IOException e) {
        super(e.getMessage(), e);
        fException = e;
    }

    public IOException getIOException() {
        return fException;
    }

} // class IOExceptionWrapper
