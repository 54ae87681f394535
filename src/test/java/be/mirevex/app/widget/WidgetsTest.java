/*
 * Checks what each kind of widget draws from the household snapshot: the link prompt before
 * linking, then the lists, summaries and colours. It also covers the empty-state texts, the error
 * view when drawing fails, the day labels, and removing an item from the cached snapshot. The
 * widgets are read through Home.show, which lists the visible texts of the full-size copy.
 */
package be.mirevex.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.util.SizeF;
import android.view.View;
import android.widget.TextView;

import be.mirevex.app.Home;
import be.mirevex.app.R;

import household.HouseholdServer;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2, what the widgets show, and the rules that their texts rest on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Stops the stub server after each test so the next test can start it again.
     */
    @After
    public void stopServer() {
        HouseholdServer.stop();
    }

    /**
     * Returns the text colour of the visible view in the widget's full copy that shows this text.
     */
    private static int color(int widget, String text) {
        return ((TextView) Home.find(Home.full(widget), text)).getCurrentTextColor();
    }

    @Test
    public void eachKindDrawsTheHouseholdFromTheLastSnapshot() throws Exception {
        // Every widget placed before linking ends with the link prompt and its Relier button.
        Home.serve("stubs/household/sample.json");
        for (int widget : Home.placeAll()) {
            assertTrue(Home.show(widget).endsWith(
                    "\nReliez ce widget à votre compte Mirevex pour voir votre foyer ici.\nRelier\n"));
        }
        Home.link();
        // Hors ligne : aucun nouveau rafraîchissement ne part, celui en cours atteint le serveur.
        shadowOf(Home.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        // This second set of widgets is placed after linking and draws from the snapshot that
        // linking stored.
        int[] w = Home.placeAll();
        // A date three days ahead is labelled with its capitalised French weekday. Working the day
        // out from today's clock keeps the assertion true on any run date.
        String in3Days = LocalDate.now().plusDays(3).getDayOfWeek()
                .getDisplayName(TextStyle.FULL, Locale.FRENCH);
        assertEquals("Courses de la semaine\n3\nBudget : 64 € sur 120 €\nLait\n2 L\nPommes\n1 kg\n"
                + "Pain\n", Home.show(w[0]));
        assertEquals("Stock\n2 à racheter\nFarine\nReste 0,5 kg\nŒufs\nPlus rien\n",
                Home.show(w[1]));
        assertTrue(Home.show(w[2]).startsWith("Tâches\n1 en retard\nPayer la cantine\nEn retard\n"
                + "Sortir les poubelles\nAujourd'hui 19 h 30\nRéserver le vétérinaire\n"
                + in3Days.substring(0, 1).toUpperCase() + in3Days.substring(1) + "\n"));
        assertTrue(Home.show(w[3]).contains(
                "\nAujourd'hui\n18 h\nJudo de Léa\nDemain\nJournée\nAnniversaire de Mamie\n9 h 15\n"));
        assertEquals("Carnet\n📌 Idées de vacances\nBretagne en juillet ?\nCodes Wi-Fi\n"
                + "Salon : maison-2024\n", Home.show(w[4]));
        assertTrue(Home.show(w[5]).endsWith("\n18 h\nJudo de Léa\nDemain\nAnniversaire de Mamie\n"
                + "Demain 9 h 15\nDentiste\nDîner\nGratin de courgettes\n"));
        // At the small 110 x 40 size, the tasks widget shows a one-line summary instead of its
        // list.
        assertEquals("4 tâches, dont 1 en retard", ((TextView) Home.view(w[2], new SizeF(110, 40))
                .findViewById(R.id.widget_summary)).getText().toString());
        assertEquals(Color.parseColor("#2D2A26"), color(w[0], "Courses de la semaine"));
    }

    @Test
    public void emptyPartsShowTheirTextsAndAFailingDrawingItsErrorView() throws Exception {
        Home.serve("src/test/resources/quiet.json");
        Home.link();
        int[] w = Home.placeAll();
        // The today widget is the last one placed, so waiting for it to drop the link prompt waits
        // for all of them.
        Home.until(() -> !Home.show(w[5]).contains("Reliez"));
        // The agenda entry is an error, not an empty text: drawing fails on a date it cannot
        // parse, and the widget shows the exception's class and message.
        String[] empty = {"Tout est dans le caddie.", "Rien à racheter : tout est là.",
                "Rien à faire. Bravo !", "Affichage impossible : NumberFormatException — "
                + "For input string: \"bientôt\"",
                "Le Carnet est vide.\nTouchez + pour écrire une première page.",
                "Rien de prévu aujourd'hui ni demain."};
        for (int i = 0; i < w.length; i++) {
            // The shown text is the failure message, so a mismatch prints what the widget actually
            // drew.
            assertTrue(Home.show(w[i]), Home.show(w[i]).contains("\n" + empty[i] + "\n"));
        }
        // The add button stays visible even when the list is empty.
        assertEquals(View.VISIBLE, Home.full(w[0]).findViewById(R.id.widget_add).getVisibility());
        // The title uses the widget_text colour, while the empty-list text gets its own colour.
        assertEquals(Home.app().getColor(R.color.widget_text), color(w[0], "Courses"));
        assertEquals(Color.parseColor("#336699"), color(w[0], empty[0]));
    }

    @Test
    public void dayLabelsCountFromTheGivenToday() {
        String today = "2026-01-05";
        // The label counts from the today that is passed in. Same day gives Aujourd'hui, the next
        // day Demain, and 2026-01-07 (two days on) its weekday name. Seven days on, and a past
        // day, get the short day and date, and text that is not a date comes back unchanged.
        assertEquals("Aujourd'hui", WidgetRenderer.dayLabel(today, today));
        assertEquals("Demain", WidgetRenderer.dayLabel("2026-01-06", today));
        assertEquals("Mercredi", WidgetRenderer.dayLabel("2026-01-07", today));
        assertEquals("Lun. 12 janv.", WidgetRenderer.dayLabel("2026-01-12", today));
        assertEquals("Dim. 4 janv.", WidgetRenderer.dayLabel("2026-01-04", today));
        assertEquals("bientôt", WidgetRenderer.dayLabel("bientôt", today));
    }

    @Test
    public void removingFromTheCacheKeepsTheCountAtZeroAtLeast() throws Exception {
        Context app = Home.app();
        // With no snapshot stored there is nothing to remove, and the result is null.
        assertNull(WidgetApi.removeFromCache(app, "shopping", "1"));
        // Stores a snapshot whose count is already 0 while it still lists two tasks.
        app.getSharedPreferences("mirevex-widgets", Context.MODE_PRIVATE).edit().putString("data",
                "{\"tasks\":{\"count\":0,\"items\":[{\"id\":\"1\"},{\"id\":\"2\"}]}}").commit();
        JSONObject tasks = WidgetApi.removeFromCache(app, "task", "1").getJSONObject("tasks");
        // Removing one task would bring the count to -1, but it stays at 0. The item goes, and the
        // changed snapshot is saved, so cached returns the same tasks object.
        assertEquals(0, tasks.getInt("count"));
        assertEquals("[{\"id\":\"2\"}]", tasks.getJSONArray("items").toString());
        assertEquals(tasks.toString(), WidgetApi.cached(app).getJSONObject("tasks").toString());
    }
}
