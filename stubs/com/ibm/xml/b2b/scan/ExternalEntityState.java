/*
 * Replacement for the scanner library's ExternalEntityState, written from this project's calls:
 * where the scanner stands in an entity, kept while it reads another entity.
 */
package com.ibm.xml.b2b.scan;

public class ExternalEntityState {

    char[] buffer;
    int position;
    int end;
    String systemId;

} // class ExternalEntityState
