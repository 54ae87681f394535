package be.mirevex.app;

import android.content.Intent;
import android.net.Uri;

import household.HouseholdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, with the household server of stubs/: a tap on the launcher
 * icon, one widget of each kind, then linking them through the browser's part.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String[] KINDS = {"Courses", "Stock", "Tâches", "Agenda", "Carnet",
            "Aujourd'hui"};

    @Test
    public void start() throws Exception {
        Home.serve("stubs/household/sample.json");
        int[] widgets = Home.placeAll();

        Home.tapIcon();
        System.out.println("Le navigateur ouvre : " + Home.browser());
        print(widgets);

        // « Relier » sur le widget des courses, puis la page de liaison du site.
        Home.find(Home.full(widgets[0]), "Relier").performClick();
        Uri page = Home.browser();
        System.out.println("Le navigateur ouvre : " + page);
        Uri back = Home.webApp(page);
        System.out.println("Le site renvoie vers : " + back);
        Home.launch(new Intent(Intent.ACTION_VIEW, back));
        System.out.println("Le navigateur ouvre : " + Home.browser());
        print(widgets);
        HouseholdServer.stop();
    }

    private static void print(int[] widgets) {
        for (int i = 0; i < widgets.length; i++) {
            System.out.println("--- Widget " + KINDS[i] + " ---");
            System.out.print(Home.show(widgets[i]));
        }
        System.out.println();
    }
}
