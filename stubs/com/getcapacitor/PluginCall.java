// Stand-in for Capacitor's PluginCall: one call from the web layer, its arguments and its answer.
package com.getcapacitor;

public class PluginCall {
    private final JSObject data;
    private JSObject result;
    private String error;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    /**
     * Only stores the answer, unlike Capacitor's PluginCall, which sends it to the web layer.
     */
    public void resolve(JSObject value) {
        result = value;
    }

    public void reject(String message) {
        error = message;
    }

    public JSObject getResult() {
        return result;
    }

    public String getError() {
        return error;
    }
}
