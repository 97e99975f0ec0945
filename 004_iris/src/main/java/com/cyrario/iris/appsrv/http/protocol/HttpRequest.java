/*
 * Holds the method, decoded URL and parameters of the request the parser last read, and gives
 * access to its posted multipart items. The parser creates one instance and clears it with reset
 * on every nextRequest. A reference kept from an earlier request therefore sees its values
 * replaced.
 */
package com.cyrario.iris.appsrv.http.protocol;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class HttpRequest {
    private HttpStreamParser parser_;
    private String method_;
    private String url_;
    private HashMap parameters_ = new HashMap();

    public HttpRequest(HttpStreamParser parser) {
        this.parser_ = parser;
    }

    /**
     * A key holds a single String until a second value arrives, then an ArrayList in arrival
     * order. Adding a=1 then a=2 stores [1, 2], so getParameter returns 1 and getParameters
     * returns both.
     */
    public void addParameter(String key, String value) {
        Object values = this.parameters_.get(key);
        if (values == null) {
            this.parameters_.put(key, value);
        } else if (values instanceof String) {
            ArrayList list = new ArrayList();
            list.add(values);
            list.add(value);
            this.parameters_.put(key, list);
        } else {
            ((ArrayList)values).add(value);
        }

    }

    public String getParameter(String key) {
        Object values = this.parameters_.get(key);
        if (values != null) {
            if (values instanceof String) {
                return (String)values;
            }

            if (values instanceof ArrayList) {
                return (String)((ArrayList)values).get(0);
            }
        }

        return null;
    }

    public String[] getParameters(String name) {
        Object values = this.parameters_.get(name);
        if (values != null) {
            if (values instanceof String) {
                return new String[]{(String)values};
            }

            if (values instanceof ArrayList) {
                return (String[])((ArrayList)values).toArray(new String[0]);
            }
        }

        return null;
    }

    public void setURL(String url) {
        this.url_ = url;
    }

    public String getURL() {
        return this.url_;
    }

    public void setMethod(String method) {
        this.method_ = method;
    }

    public String getMethod() {
        return this.method_;
    }

    /**
     * Delegates to the parser, which reads items straight off the connection stream, so items can
     * only be taken in order.
     */
    public IPostedItem nextPostedItem() throws IOException {
        return this.parser_.getNextItem();
    }

    public void reset() {
        this.method_ = null;
        this.url_ = null;
        this.parameters_.clear();
    }
}
