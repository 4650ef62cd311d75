/*
 * Replacement for the scanner library's MessageProviderRegistry, written from this project's
 * calls: the message provider of each error domain. Scanners register theirs when loaded.
 */
package com.ibm.xml.b2b.util;

import java.util.concurrent.ConcurrentHashMap;

public class MessageProviderRegistry {

    private static final ConcurrentHashMap<String, MessageProvider> PROVIDERS =
        new ConcurrentHashMap<String, MessageProvider>();

    public static void registerMessageProvider(String domain, MessageProvider provider) {
        PROVIDERS.put(domain, provider);
    }

    public static MessageProvider getMessageProvider(String domain) {
        return PROVIDERS.get(domain);
    }

} // class MessageProviderRegistry
