package be.mirevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RemoteViews;
import android.widget.TextView;

import be.mirevex.app.widget.AgendaWidget;
import be.mirevex.app.widget.CarnetWidget;
import be.mirevex.app.widget.LinkStartActivity;
import be.mirevex.app.widget.ShoppingWidget;
import be.mirevex.app.widget.StockWidget;
import be.mirevex.app.widget.TasksWidget;
import be.mirevex.app.widget.TodayWidget;

import household.HouseholdServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** The home screen's and the browser's part, for the tests and the start. */
public final class Home {
    private Home() {}

    public static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Places a widget of that provider, as the home screen does. */
    public static int place(Class<? extends AppWidgetProvider> provider) {
        return shadowOf(AppWidgetManager.getInstance(app())).createWidget(provider, R.layout.widget);
    }

    /** Places one widget of each kind: courses, stock, tâches, agenda, carnet, aujourd'hui. */
    public static int[] placeAll() {
        return new int[] {place(ShoppingWidget.class), place(StockWidget.class),
                place(TasksWidget.class), place(AgendaWidget.class), place(CarnetWidget.class),
                place(TodayWidget.class)};
    }

    /** Removes a placed widget; its provider hears when it was the last of its kind. */
    public static void remove(int widget) {
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app()));
        AppWidgetProvider provider = manager.getAppWidgetProviderFor(widget);
        ReflectionHelpers.<Map<Integer, ?>>getField(manager, "widgetInfos").remove(widget);
        if (AppWidgetManager.getInstance(app()).getAppWidgetIds(
                new ComponentName(app(), provider.getClass())).length == 0) {
            provider.onDisabled(app());
        }
    }

    /** The widget's last views at a size (110 x 100 dp: the full copy), laid out. */
    public static View view(int widget, SizeF size) {
        Object info = ReflectionHelpers.<Map<Integer, Object>>getField(
                shadowOf(AppWidgetManager.getInstance(app())), "widgetInfos").get(widget);
        RemoteViews views = ReflectionHelpers.getField(info, "lastRemoteViews");
        View root = views.getRemoteViewsToApply(app(), size).apply(app(), new AppWidgetHostView(app()));
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1000, 3000);
        return root;
    }

    /** The widget's full copy. */
    public static View full(int widget) {
        return view(widget, new SizeF(110, 100));
    }

    /** The texts that the widget's full copy shows, one a line. */
    public static String show(int widget) {
        StringBuilder out = new StringBuilder();
        texts(full(widget), out);
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }

    /** The visible view under the root that shows this text. */
    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** A tap on the row of a widget's list that shows this text. */
    public static void tapRow(View widget, String text) {
        View row = find(widget, text);
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Runs the main looper until the condition holds, while other threads work. */
    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("délai dépassé");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A tap on the app's icon on the home screen. */
    public static Activity tapIcon() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName()));
    }

    /** Starts the activity that Android resolves for this intent. */
    public static Activity launch(Intent intent) {
        ResolveInfo resolved = app().getPackageManager().resolveActivity(intent, 0);
        ActivityInfo info = resolved.activityInfo;
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        try {
            return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                    intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the household stand-in with a household of stubs/ or of the tests. */
    public static void serve(String household) throws Exception {
        HouseholdServer.start(Paths.get(household));
    }

    /** The web app's answer to a page, for a signed-in user: the link it sends back. */
    public static Uri webApp(Uri page) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(page.toString()).openConnection();
        c.setInstanceFollowRedirects(false);
        return Uri.parse(c.getHeaderField("Location"));
    }

    /** Links the widgets as the user does: Relier, the web app's page, its link back. */
    public static void link() throws IOException {
        launch(new Intent(app(), LinkStartActivity.class));
        launch(new Intent(Intent.ACTION_VIEW, webApp(browser())));
        browser();
    }

    /** Starts what the app starts, until it asks the browser to open a page, and returns it. */
    public static Uri browser() {
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        if (next[0].getComponent() == null && Intent.ACTION_VIEW.equals(next[0].getAction())
                && next[0].getData().getScheme().startsWith("http")) {
            return next[0].getData();
        }
        launch(next[0]);
        return browser();
    }
}
