/*
 * Replacement for the scanner library's ErrorReporter, written from this project's calls: where
 * a scanner sends its warnings and errors, as a message domain, a code and the message's
 * arguments (see MessageProviderRegistry).
 */
package com.ibm.xml.b2b.util;

public interface ErrorReporter {

    void reportWarning(String domain, int code, Object[] args);

    void reportRecoverableError(String domain, int code, Object[] args);

    /** Reports a fatal error; the scanner stops after it. */
    void reportFatalError(String domain, int code, Object[] args);

} // interface ErrorReporter
