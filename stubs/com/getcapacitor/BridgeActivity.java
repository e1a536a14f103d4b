// Stand-in for Capacitor's BridgeActivity (the host): builds the Bridge from the registered plugins
// and from the plugin list that Capacitor's CLI writes to assets/capacitor.plugins.json.
package com.getcapacitor;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;

public class BridgeActivity extends AppCompatActivity {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) { initialPlugins.add(plugin); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (InputStream in = getAssets().open("capacitor.plugins.json")) {
            JSONArray list = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                initialPlugins.add(Class.forName(list.getJSONObject(i).getString("classpath")).asSubclass(Plugin.class));
            }
            // Only the Bridge is built here; no WebView is created and no web app is loaded,
            // unlike Capacitor's BridgeActivity.
            bridge = new Bridge(this, initialPlugins);
        } catch (Exception e) {
            throw new RuntimeException("Capacitor bridge could not load its plugins", e);
        }
    }

    public Bridge getBridge() { return bridge; }
}
