// Stand-in for Capacitor's Bridge: the plugins by name, and the entry that the web part calls.
package com.getcapacitor;

import androidx.appcompat.app.AppCompatActivity;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final AppCompatActivity activity;
    private final Map<String, PluginHandle> plugins = new HashMap<>();

    Bridge(AppCompatActivity activity, List<Class<? extends Plugin>> pluginClasses) throws ReflectiveOperationException {
        this.activity = activity;
        for (Class<? extends Plugin> type : pluginClasses) {
            PluginHandle handle = new PluginHandle(this, type);
            plugins.put(handle.getId(), handle);
        }
    }

    public AppCompatActivity getActivity() { return activity; }

    public PluginHandle getPlugin(String pluginId) { return plugins.get(pluginId); }

    /** What a call from the web part, pluginId.methodName(options), reaches. */
    public void callPluginMethod(String pluginId, String methodName, PluginCall call) {
        PluginHandle handle = plugins.get(pluginId);
        if (handle == null) {
            call.reject("\"" + pluginId + "\" plugin is not implemented on android");
            return;
        }
        try {
            // The method runs at once on the caller's thread, whereas Capacitor's Bridge posts
            // plugin calls to its own background handler thread.
            handle.invoke(methodName, call);
        } catch (ReflectiveOperationException e) {
            call.reject("\"" + pluginId + "." + methodName + "()\" is not implemented on android");
        }
    }
}
