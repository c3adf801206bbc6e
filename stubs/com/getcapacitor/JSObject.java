// Stand-in for Capacitor's JSObject: a JSONObject whose put does not throw.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    @Override public JSObject put(String key, int value) {
        try { super.put(key, value); } catch (JSONException ignored) { }
        return this;
    }

    public JSObject put(String key, String value) {
        try { super.put(key, value); } catch (JSONException ignored) { }
        return this;
    }
}
