package be.mirevex.app;

import android.content.Intent;
import android.net.Uri;

import be.mirevex.app.widget.AgendaWidget;
import be.mirevex.app.widget.CarnetWidget;
import be.mirevex.app.widget.ShoppingWidget;
import be.mirevex.app.widget.StockWidget;
import be.mirevex.app.widget.TasksWidget;
import be.mirevex.app.widget.TodayWidget;

import household.HouseholdServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;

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
        HouseholdServer.start(Paths.get("stubs/household/sample.json"));
        int[] widgets = {Home.place(ShoppingWidget.class), Home.place(StockWidget.class),
                Home.place(TasksWidget.class), Home.place(AgendaWidget.class),
                Home.place(CarnetWidget.class), Home.place(TodayWidget.class)};

        Intent tap = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Home.app().getPackageName());
        Home.launch(tap);
        System.out.println("Le navigateur ouvre : " + Home.browser());
        print(widgets);

        // « Relier » sur le widget des courses, puis la page de liaison du site.
        Home.find(Home.view(widgets[0], new android.util.SizeF(110, 100)), "Relier").performClick();
        Uri page = Home.browser();
        System.out.println("Le navigateur ouvre : " + page);
        HttpURLConnection c = (HttpURLConnection) new URL(page.toString()).openConnection();
        c.setInstanceFollowRedirects(false);
        String back = c.getHeaderField("Location");
        System.out.println("Le site renvoie vers : " + back);
        Home.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(back)));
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
