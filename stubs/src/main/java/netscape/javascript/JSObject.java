package netscape.javascript;

import java.applet.Applet;

/**
 * Stand-in for the web browser's LiveConnect window object, a host that is not
 * here. It answers only what the admin applet asks: the host name of the page
 * that holds the applet, taken from the applet's document base.
 */
public class JSObject {

    private final Applet applet_;

    private JSObject(Applet applet) {
        applet_ = applet;
    }

    /** Returns the window of the page that holds the applet. */
    public static JSObject getWindow(Applet applet) {
        return new JSObject(applet);
    }

    /** Evaluates <code>window.location.hostname</code>; nothing else is known here. */
    public Object eval(String script) {
        if ("window.location.hostname".equals(script)) {
            return applet_.getDocumentBase().getHost();
        }
        throw new UnsupportedOperationException("No script engine: " + script);
    }
}
