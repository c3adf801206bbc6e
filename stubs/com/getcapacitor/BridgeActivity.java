// Stand-in for Capacitor's BridgeActivity: a plain Activity, with no WebView, that creates the
// registered plugins and hands them the web layer's calls. Only the host's part of the bridge.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> registered = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        registered.add(plugin);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            for (Class<? extends Plugin> type : registered) {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.context = this;
                plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands a call from the web layer to the @PluginMethod it names. */
    public PluginCall call(String pluginName, String methodName, JSObject args) throws ReflectiveOperationException {
        PluginCall call = new PluginCall(args);
        Plugin plugin = plugins.get(pluginName);
        var method = plugin.getClass().getMethod(methodName, PluginCall.class);
        if (method.isAnnotationPresent(PluginMethod.class)) method.invoke(plugin, call);
        return call;
    }
}
