// Stand-in for Capacitor's PluginCall: the options the web part sent, and its one answer
// (resolve or reject), handed to whoever made the call.
package com.getcapacitor;

import java.util.function.BiConsumer;
import org.json.JSONArray;

public class PluginCall {
    private final JSObject data;
    private final BiConsumer<JSObject, String> answer;

    /** answer gets (data, null) on resolve and (null, message) on reject. */
    public PluginCall(JSObject data, BiConsumer<JSObject, String> answer) {
        this.data = data;
        this.answer = answer;
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public JSArray getArray(String name, JSArray defaultValue) {
        Object value = data.opt(name);
        if (!(value instanceof JSONArray)) return defaultValue;
        JSArray array = new JSArray();
        for (int i = 0; i < ((JSONArray) value).length(); i++) array.put(((JSONArray) value).opt(i));
        return array;
    }

    /** Every call here can answer later, so keeping it alive needs nothing more. */
    public void setKeepAlive(Boolean keepAlive) { }

    public void resolve() { resolve(new JSObject()); }

    public void resolve(JSObject data) { answer.accept(data, null); }

    public void reject(String msg) { answer.accept(null, msg); }
}
