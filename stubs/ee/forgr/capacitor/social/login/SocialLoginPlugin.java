// Stand-in for the SocialLogin npm plugin (a sign-in service, not rebuilt): it keeps the Google
// results it is handed, so that their arrival can be seen.
package ee.forgr.capacitor.social.login;

import android.content.Intent;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "SocialLogin")
public class SocialLoginPlugin extends Plugin {
    /** Each result handed on: its request code and its Intent. */
    public final List<Object[]> googleResults = new ArrayList<>();

    public void handleGoogleLoginIntent(int requestCode, Intent intent) {
        googleResults.add(new Object[] { requestCode, intent });
    }
}
