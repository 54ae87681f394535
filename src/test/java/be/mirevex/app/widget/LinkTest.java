/*
 * Checks linking the widgets to the account. Relier sends the browser to the web app's link page
 * with a challenge, and the web app's redirect back to the app completes the link. The tests also
 * cover reusing a code, a code the server doesn't know, linking with no pending challenge, and the
 * device name sent while linking.
 */
package be.mirevex.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import be.mirevex.app.Home;

import household.HouseholdServer;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 3, linking the widgets to the account. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /**
     * Every outcome of the link link, good or bad, ends by opening this root page in the browser.
     */
    private static final String ROOT = "https://app.homefolk.example/?app=android&v=1&icon=hearth";
    private static final String EXPIRED =
            "Le lien a expiré. Touchez de nouveau « Relier » sur le widget.";

    @After
    public void stopServer() {
        HouseholdServer.stop();
    }

    @Test
    public void relierLinksTheWidgetsThroughTheWebApp() throws Exception {
        Home.serve("stubs/household/sample.json");
        int shopping = Home.place(ShoppingWidget.class);
        Home.find(Home.full(shopping), "Relier").performClick();
        Uri page = Home.browser();
        assertEquals("/widget/relier", page.getPath());
        // The challenge in the link page must be exactly 43 characters long.
        assertEquals(43, page.getQueryParameter("challenge").length());

        // Home.webApp does not follow the redirect; it reads the Location header and returns the
        // link back to the app.
        Intent back = new Intent(Intent.ACTION_VIEW, Home.webApp(page));
        Home.launch(back);
        assertEquals(ROOT, Home.browser().toString());
        assertEquals("Widgets reliés : ils affichent maintenant votre foyer.",
                ShadowToast.getTextOfLatestToast());
        // After linking, the widget already draws the household: the list title, then its count of
        // 3.
        assertTrue(Home.show(shopping).startsWith("Courses de la semaine\n3\n"));

        // Le même code une seconde fois : plus de verifier en attente.
        Home.launch(back);
        assertEquals(ROOT, Home.browser().toString());
        assertEquals(EXPIRED, ShadowToast.getTextOfLatestToast());

        // Un code que le serveur ne connaît pas.
        Home.launch(new Intent(Home.app(), LinkStartActivity.class));
        Home.browser();
        // Clears the earlier toast, so the assertion below can only match a toast raised by this
        // attempt.
        ShadowToast.reset();
        Home.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("mirevex://relier?code=faux")));
        assertEquals(ROOT, Home.browser().toString());
        assertEquals(EXPIRED, ShadowToast.getTextOfLatestToast());
        // A failed link attempt does not undo the link made earlier.
        assertTrue(WidgetApi.isLinked(Home.app()));
    }

    @Test
    public void linkingNeedsAPendingChallenge() {
        // Linking with no challenge pending fails before any request, with the message "no
        // verifier".
        IOException refused = assertThrows(IOException.class,
                () -> WidgetApi.link(Home.app(), "code"));
        assertEquals("no verifier", refused.getMessage());
    }

    @Test
    public void theDeviceNameSentOnLinking() {
        // The model is kept alone when it already starts with the manufacturer, ignoring case.
        // Otherwise the manufacturer is put in front, the result is cut to 60 characters, and the
        // generic name is used when both values are empty.
        ShadowBuild.setManufacturer("Maker");
        ShadowBuild.setModel("maker Z1");
        assertEquals("maker Z1", deviceName());
        ShadowBuild.setModel("Z1");
        assertEquals("Maker Z1", deviceName());
        ShadowBuild.setModel("Z".repeat(70));
        assertEquals(60, deviceName().length());
        ShadowBuild.setManufacturer("");
        ShadowBuild.setModel("");
        assertEquals("Téléphone Android", deviceName());
    }

    private static String deviceName() {
        // deviceName is private, so it is called through reflection.
        return ReflectionHelpers.callStaticMethod(WidgetApi.class, "deviceName");
    }
}
