/*
 * Hosts the Capacitor bridge, registers four of the app's plugin classes before the bridge starts,
 * and passes Google authorization results on to the SocialLogin plugin.
 */
package com.valtalix.demoskratia;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;

import ee.forgr.capacitor.social.login.GoogleProvider;
import ee.forgr.capacitor.social.login.ModifiedMainActivityForSocialLoginPlugin;
import ee.forgr.capacitor.social.login.SocialLoginPlugin;

public class MainActivity extends BridgeActivity implements ModifiedMainActivityForSocialLoginPlugin {

    public void onCreate(Bundle savedInstanceState) {
        // Los plugins propios se registran antes de arrancar el puente.
        registerPlugin(DniePlugin.class);
        registerPlugin(OcrPlugin.class);
        registerPlugin(DemosPagoPlugin.class);
        registerPlugin(CandidaturaPagoPlugin.class);
        super.onCreate(savedInstanceState);
    }

    /**
     * Empty; it only implements the ModifiedMainActivityForSocialLoginPlugin interface.
     */
    public void IHaveModifiedTheMainActivityForTheUseWithSocialLoginPlugin() {}

    // Reenvía al plugin SocialLogin los resultados de autorización de Google.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes from MIN up to but not including MAX are Google authorization results; any
        // other code gets only the default handling above.
        if (
            requestCode >= GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN &&
            requestCode < GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX
        ) {
            PluginHandle pluginHandle = getBridge().getPlugin("SocialLogin");

            // If SocialLogin is not registered, or its instance has another type, the result is
            // logged and dropped.
            if (pluginHandle == null) {
                Log.i("Google Activity Result", "SocialLogin handle is null");
                return;
            }
            Plugin plugin = pluginHandle.getInstance();
            if (!(plugin instanceof SocialLoginPlugin)) {
                Log.i("Google Activity Result", "SocialLogin plugin instance is not SocialLoginPlugin");
                return;
            }
            ((SocialLoginPlugin) plugin).handleGoogleLoginIntent(requestCode, data);
        }
    }
}
