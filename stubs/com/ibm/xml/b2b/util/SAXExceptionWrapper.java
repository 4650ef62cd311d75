/*
 * Replacement for the scanner library's SAXExceptionWrapper, written from this project's calls:
 * carries a SAXException through scanner methods that declare no checked exceptions.
 */
package com.ibm.xml.b2b.util;

import org.xml.sax.SAXException;

public class SAXExceptionWrapper extends RuntimeException {

    private final SAXException fException;

    public SAXExceptionWrapper(SAXException e) {
        super(e.getMessage(), e);
        fException = e;
    }

    public SAXException getSAXException() {
        return fException;
    }

} // class SAXExceptionWrapper
