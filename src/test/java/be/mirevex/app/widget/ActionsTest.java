/*
 * Checks what the widgets do when tapped: rows, the widget body and its buttons open web app
 * pages, and the add activity puts a shopping item on the household server. Each test starts the
 * stub server, links the widgets through Home.link and places widgets. It waits with Home.until
 * for the background work to draw them, then follows the started activities with Home.browser or
 * Home.launch. One test pretends to run on an older Android by overwriting the static SDK_INT, and
 * restores it afterwards.
 */
package be.mirevex.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import be.mirevex.app.Home;
import be.mirevex.app.R;

import household.HouseholdServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 6, opening a page from a widget, and job 7, adding a shopping item. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    private static final String WEB = "https://app.homefolk.example";
    private static final String APP = "app=android&v=1&icon=hearth";

    /**
     * Stops the stub server after every test, including one that failed partway, so the next test
     * starts its own.
     */
    @After
    public void stopServer() {
        HouseholdServer.stop();
    }

    @Test
    public void aRowTheWidgetAndItsButtonsOpenTheirPages() throws Exception {
        Home.serve("stubs/household/sample.json");
        Home.link();
        int tasks = Home.place(TasksWidget.class);
        int shopping = Home.place(ShoppingWidget.class);
        // Rows appear only after the refresh has reached the server, so the test polls until the
        // expected task is drawn.
        Home.until(() -> Home.show(tasks).contains("Sortir les poubelles"));

        Home.tapRow(Home.full(tasks), "Sortir les poubelles");
        assertEquals(WEB + "/tasks/6?" + APP, Home.browser().toString());
        // A tap on the widget outside any row opens the list page rather than one item.
        Home.full(tasks).performClick();
        assertEquals(WEB + "/tasks?" + APP, Home.browser().toString());
        // The scan button opens the current shopping list with scan=1 added in front of the app
        // parameters.
        Home.full(shopping).findViewById(R.id.widget_scan).performClick();
        assertEquals(WEB + "/shopping/courses-semaine?scan=1&" + APP, Home.browser().toString());

        // Started with no item in its intent, the action activity falls back to the web app's root
        // page.
        Home.launch(new Intent(Home.app(), WidgetActionActivity.class));
        assertEquals(WEB + "/?" + APP, Home.browser().toString());
    }

    @Test
    public void beforeAndroid12ARowAndItsCheckBoxStillAnswer() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Setting SDK_INT to R (API 30) takes the code path for versions before Android 12. The
        // finally block puts the real value back, because the field is static and other tests
        // would otherwise see the fake version.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            Home.serve("stubs/household/sample.json");
            // Being offline stops a refresh from racing the one that linking draws.
            shadowOf(Home.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            int tasks = Home.place(TasksWidget.class);
            Home.link();
            Home.until(() -> Home.show(tasks).contains("Sortir les poubelles"));

            // The row is the direct parent of the text view that shows the task's title.
            View row = (View) Home.find(Home.full(tasks), "Sortir les poubelles").getParent();
            row.performClick();
            assertEquals(WEB + "/tasks/6?" + APP, Home.browser().toString());
            // The check box starts an activity instead of acting at once, so the test launches
            // that activity itself. The task is then gone from the widget.
            row.findViewById(R.id.row_check).performClick();
            Home.launch(shadowOf(Home.app()).getNextStartedActivity());
            assertFalse(Home.show(tasks).contains("Sortir les poubelles"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void plusAddsAnItemOnTheServer() throws Exception {
        // Without a link, the add activity sends the user to LinkStartActivity.
        Home.launch(new Intent(Home.app(), AddItemActivity.class));
        assertEquals(LinkStartActivity.class.getName(),
                shadowOf(Home.app()).getNextStartedActivity().getComponent().getClassName());

        // In this household the shopping list is empty, which the wait below checks through the
        // empty-list text.
        Home.serve("src/test/resources/quiet.json");
        // Hors ligne avant la pose : aucun rafraîchissement ne court ; la liaison dessine le foyer.
        shadowOf(Home.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        int shopping = Home.place(ShoppingWidget.class);
        Home.link();
        Home.until(() -> Home.show(shopping).contains("Tout est dans le caddie."));
        Home.full(shopping).findViewById(R.id.widget_add).performClick();
        Activity add = Home.launch(shadowOf(Home.app()).getNextStartedActivity());
        TextView name = add.findViewById(R.id.add_name);
        TextView error = add.findViewById(R.id.add_error);
        View button = add.findViewById(R.id.add_button);

        // A name of blanks only does nothing: the button stays enabled and no error appears.
        name.setText("   ");
        button.performClick();
        assertTrue(button.isEnabled());
        assertEquals(View.GONE, error.getVisibility());

        // A successful add shows a toast, empties the field and adds the item to the widget.
        name.setText("Lait");
        button.performClick();
        Home.until(() -> "« Lait » ajouté".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", name.getText().toString());
        assertTrue(Home.show(shopping).contains("Lait"));

        // The name is trimmed before use, and the duplicate message quotes the trimmed text. Lait
        // is already on the list, so this entry is refused.
        name.setText(" lait ");
        button.performClick();
        Home.until(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("« lait » est déjà sur la liste.", error.getText().toString());

        // With the server gone, the add ends in the connection message, and the button becomes
        // usable again.
        HouseholdServer.stop();
        name.setText("Pain");
        button.performClick();
        Home.until(() -> error.getVisibility() == View.VISIBLE && button.isEnabled());
        assertEquals("Pas de connexion : réessayez dans un instant.", error.getText().toString());
    }
}
