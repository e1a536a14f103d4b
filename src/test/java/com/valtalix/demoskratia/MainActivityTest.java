/*
 * Checks that MainActivity builds a bridge with the Dnie, Ocr, DemosPago, CandidaturaPago and
 * SocialLogin plugins registered under those names. It also checks that onActivityResult passes to
 * SocialLogin only the request codes in Google's range.
 */
package com.valtalix.demoskratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.getcapacitor.JSObject;
import ee.forgr.capacitor.social.login.GoogleProvider;
import ee.forgr.capacitor.social.login.SocialLoginPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void startBuildsTheBridgeWithEveryPluginByName() throws Exception {
        // The package_name string resource must match the application package.
        assertEquals("com.valtalix.demoskratia", activity.getString(R.string.package_name));
        assertTrue(activity.getBridge().getPlugin("Dnie").getInstance() instanceof DniePlugin);
        assertTrue(activity.getBridge().getPlugin("Ocr").getInstance() instanceof OcrPlugin);
        assertTrue(activity.getBridge().getPlugin("DemosPago").getInstance() instanceof DemosPagoPlugin);
        assertTrue(activity.getBridge().getPlugin("CandidaturaPago").getInstance() instanceof CandidaturaPagoPlugin);
        assertTrue(activity.getBridge().getPlugin("SocialLogin").getInstance() instanceof SocialLoginPlugin);
        // A call sent through the bridge reaches the plugin and gets its answer within send.
        assertTrue(Start.send(activity.getBridge(), "Dnie.disponible", "{}").get(0) instanceof JSObject);
    }

    @Test
    public void onlyGoogleResultCodesReachSocialLogin() {
        SocialLoginPlugin socialLogin = (SocialLoginPlugin) activity.getBridge().getPlugin("SocialLogin").getInstance();
        Intent first = new Intent("first");
        Intent last = new Intent("last");
        // Codes MIN-1 and MAX are dropped while MIN and MAX-1 arrive, so the forwarded range
        // includes MIN and excludes MAX.
        activity.onActivityResult(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN - 1, -1, new Intent());
        activity.onActivityResult(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN, -1, first);
        activity.onActivityResult(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX - 1, -1, last);
        activity.onActivityResult(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX, -1, new Intent());
        // Each recorded result is a pair of request code and Intent, kept in arrival order.
        // assertSame shows the very Intent given is passed on.
        assertEquals(2, socialLogin.googleResults.size());
        assertEquals(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MIN, socialLogin.googleResults.get(0)[0]);
        assertSame(first, socialLogin.googleResults.get(0)[1]);
        assertEquals(GoogleProvider.REQUEST_AUTHORIZE_GOOGLE_MAX - 1, socialLogin.googleResults.get(1)[0]);
        assertSame(last, socialLogin.googleResults.get(1)[1]);
    }
}
