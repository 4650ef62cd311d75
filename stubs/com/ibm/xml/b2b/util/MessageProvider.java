/*
 * Replacement for the scanner library's message provider, written from this project's calls:
 * the messages of one domain, as java.text.MessageFormat patterns indexed by code.
 */
package com.ibm.xml.b2b.util;

import java.text.MessageFormat;
import java.util.Locale;

public class MessageProvider {

    private final String[] fPatterns;

    public MessageProvider(String[] patterns) {
        fPatterns = patterns;
    }

    /** Returns the message of a code with its arguments; the locale may be null. */
    public String createMessage(Locale locale, int code, Object[] args) {
        return new MessageFormat(fPatterns[code], locale != null ? locale : Locale.getDefault())
            .format(args != null ? args : new Object[0]);
    }

} // class MessageProvider
