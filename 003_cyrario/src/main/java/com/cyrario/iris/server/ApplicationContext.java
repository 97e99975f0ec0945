package com.cyrario.iris.server;

/**
 * Context of the application. The server sets application_ through each
 * application's own class loader.
 */
public class ApplicationContext {

    private static IApplication application_;

    /** Return the application specific directory. */
    public static String getApplicationDirectory() {
        return application_.getApplicationDirectory();
    }
}
