package com.qualevik.identityx.api.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One HTTP exchange over HttpURLConnection, in the order RequestManager drives it: open, write
 * the body, check the status, read the reply, close. close() may come from another thread to
 * cancel.
 */
public class Connection {

    private HttpURLConnection connection;

    /**
     * @param headers header names and values, each a String
     * @param closeAfterRequest asks the server to close the connection after the reply
     */
    public Connection(String url, String method, Hashtable headers, boolean closeAfterRequest) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setDoOutput(!"GET".equals(method));

        Enumeration keys = headers.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            connection.setRequestProperty(key, (String) headers.get(key));
        }
        if (closeAfterRequest) {
            connection.setRequestProperty("Connection", "close");
        }
    }

    public OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    /**
     * Sends the request if it has not gone yet and tells whether the status is a success (2xx).
     */
    public boolean isValidResponse() throws IOException {
        int code = connection.getResponseCode();
        return code >= 200 && code < 300;
    }

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    /**
     * -1 when the reply gives no length.
     */
    public int getContentLength() {
        return connection.getContentLength();
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    public void close() {
        connection.disconnect();
    }
}
