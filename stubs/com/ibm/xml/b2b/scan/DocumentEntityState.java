/*
 * Replacement for the scanner library's DocumentEntityState, written from this project's calls:
 * the current element of the document entity, the same at its start and end events.
 */
package com.ibm.xml.b2b.scan;

import com.ibm.xml.b2b.util.QName;

public class DocumentEntityState extends DocumentScannerSupport {

    /** The current element's name. */
    public QName currentElement;

    /** The number of the current element's ancestors. */
    public int elementDepth;

} // class DocumentEntityState
