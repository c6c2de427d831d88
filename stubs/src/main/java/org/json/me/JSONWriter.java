/*
 * Stand-in for org.json.me (the JSON library of Java ME), which no package registry serves.
 * A thin layer that hands on to the platform's org.json.JSONStringer: the compact text is
 * written to the Writer when the outermost object or array ends.
 */
package org.json.me;

import java.io.IOException;
import java.io.Writer;

import org.json.JSONStringer;

/**
 * Buffers everything in a JSONStringer, unlike the Java ME JSONWriter, which writes each key and
 * value to the Writer as it is added, so a failure before the outermost end writes nothing to the
 * Writer.
 */
public class JSONWriter {

    private final Writer writer;
    private final JSONStringer stringer = new JSONStringer();
    private int depth;

    public JSONWriter(Writer writer) {
        this.writer = writer;
    }

    public JSONWriter object() throws JSONException {
        try {
            stringer.object();
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
        depth++;
        return this;
    }

    public JSONWriter array() throws JSONException {
        try {
            stringer.array();
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
        depth++;
        return this;
    }

    public JSONWriter endObject() throws JSONException {
        try {
            stringer.endObject();
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
        return ended();
    }

    public JSONWriter endArray() throws JSONException {
        try {
            stringer.endArray();
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
        return ended();
    }

    public JSONWriter key(String key) throws JSONException {
        try {
            stringer.key(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
        return this;
    }

    public JSONWriter value(Object value) throws JSONException {
        try {
            stringer.value(value);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
        return this;
    }

    public JSONWriter value(boolean value) throws JSONException {
        try {
            stringer.value(value);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
        return this;
    }

    private JSONWriter ended() throws JSONException {
        if (--depth == 0) {
            try {
                writer.write(stringer.toString());
            } catch (IOException e) {
                throw new JSONException(e.getMessage());
            }
        }
        return this;
    }
}
