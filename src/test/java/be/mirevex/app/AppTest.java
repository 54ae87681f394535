/*
 * Checks the app's entry points under Robolectric: the launcher icon, incoming view links, the
 * theme link that switches the launcher icon, and the browser's delegation service binding. Each
 * test drives the app through Home, which resolves intents the way Android does and follows
 * started activities until one asks the browser to open an http page. The assertions then compare
 * that page's full address.
 */
package be.mirevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 1, the launcher; job 8, the icon that follows the theme; job 9, notification delegation. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String WEB = "https://app.homefolk.example";

    @Test
    public void theIconOpensTheWebAppInTheBrowser() {
        // The launcher activity asks for a user-controlled portrait orientation. Home.browser then
        // returns the page that the launch finally hands to the browser.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT,
                Home.tapIcon().getRequestedOrientation());
        // With no theme chosen, the page carries the app, v and icon parameters, with icon set to
        // hearth.
        assertEquals(WEB + "/?app=android&v=1&icon=hearth", Home.browser().toString());
    }

    @Test
    public void aLaunchingLinkKeepsItsParametersAndOtherHostsPassUnchanged() {
        Home.launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse(WEB + "/shopping?tag=a&app=web&tag=b&v=9&icon=x&q=1"),
                Home.app(), MirevexActivity.class));
        // The incoming app, v and icon values are dropped and the app's own are appended last.
        // Every other parameter keeps its order, including the repeated tag.
        assertEquals(WEB + "/shopping?tag=a&tag=b&q=1&app=android&v=1&icon=hearth",
                Home.browser().toString());

        String other = "https://ailleurs.example/page?app=web";
        Home.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(other), Home.app(),
                MirevexActivity.class));
        // A link to any other host reaches the browser exactly as it came in.
        assertEquals(other, Home.browser().toString());
    }

    @Test
    public void theThemeLinkSwitchesTheLauncherIcon() {
        PackageManager pm = Home.app().getPackageManager();
        // The theme néon switches nothing: there is no toast and the icon parameter stays hearth,
        // but the preferences page still opens at its apparence anchor.
        Home.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("mirevex://icon?theme=néon")));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(WEB + "/preferences?app=android&v=1&icon=hearth#apparence",
                Home.browser().toString());

        Home.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("mirevex://icon?theme=garden")));
        assertEquals("L'icône de Mirevex prend les couleurs du thème.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(WEB + "/preferences?app=android&v=1&icon=garden#apparence",
                Home.browser().toString());
        // Checks that exactly one launcher entry is enabled, the garden alias, and that the
        // default LauncherActivity is disabled along with the other aliases.
        String[] aliases = {"LauncherActivity", "icon.Classic", "icon.Soft", "icon.Garden"};
        for (String alias : aliases) {
            assertEquals(alias, alias.equals("icon.Garden")
                            ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    pm.getComponentEnabledSetting(
                            new ComponentName(Home.app(), "be.mirevex.app." + alias)));
        }
        // The icon choice persists, so a later tap on the icon reports garden to the web app.
        Home.tapIcon();
        assertEquals(WEB + "/?app=android&v=1&icon=garden", Home.browser().toString());
    }

    @Test
    public void theBrowserBindsTheDelegationService() {
        // The service must resolve inside the app's own package for this trusted web activity
        // action, and onBind must hand back a binder.
        Intent bind = new Intent("android.support.customtabs.trusted.TRUSTED_WEB_ACTIVITY_SERVICE")
                .setPackage(Home.app().getPackageName());
        String name = Home.app().getPackageManager().resolveService(bind, 0).serviceInfo.name;
        assertEquals(DelegationService.class.getName(), name);
        assertTrue(Robolectric.buildService(DelegationService.class, bind).create().get()
                .onBind(bind) != null);
    }
}
