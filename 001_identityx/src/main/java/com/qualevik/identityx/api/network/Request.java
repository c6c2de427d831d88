package com.qualevik.identityx.api.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * An HTTP request as RequestManager sends it: the URL, the method (POST unless a subclass sets
 * another), the header properties, and how the body is written and the reply read.
 */
public abstract class Request {

    private String url;
    protected String method = "POST";
    protected Hashtable properties = new Hashtable();

    private int id = 0;

    public Request(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    /**
     * Header names and values sent with the request.
     */
    public Hashtable getProperties() {
        return properties;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public abstract void write(OutputStream os) throws IOException;

    /**
     * @param length the content length the connection reports
     */
    public abstract Response read(InputStream is, long length) throws IOException;
}
