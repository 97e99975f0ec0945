/*
 * Maps protocol jns to the shared Handler; other protocols get null so the default handler lookup
 * applies.
 */
package com.cyrario.jns;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class JnsURLHandlerFactory implements URLStreamHandlerFactory {
    private static JnsURLHandlerFactory instance_ = new JnsURLHandlerFactory();

    public static JnsURLHandlerFactory getInstance() {
        return instance_;
    }

    public URLStreamHandler createURLStreamHandler(String 	protocol) {
        // Exact, case-sensitive match; a null protocol throws.
        if (protocol.equals("jns"))
            return Handler.getInstance();

        return null;
    }
}
