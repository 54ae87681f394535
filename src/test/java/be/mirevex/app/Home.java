package be.mirevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The home screen's and the browser's part, for the tests and the start. */
final class Home {
    private Home() {}

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Places a widget of that provider, as the home screen does. */
    static int place(Class<? extends AppWidgetProvider> provider) {
        return shadowOf(AppWidgetManager.getInstance(app())).createWidget(provider, R.layout.widget);
    }

    /** Removes every placed widget, then tells the providers, as the home screen does. */
    static void removeAll(AppWidgetProvider... providers) {
        Map<?, ?> infos = ReflectionHelpers.getField(
                shadowOf(AppWidgetManager.getInstance(app())), "widgetInfos");
        infos.clear();
        for (AppWidgetProvider provider : providers) provider.onDisabled(app());
    }

    /** The widget's last views at a size (110 x 100 dp: the full copy), laid out. */
    static View view(int widget, SizeF size) {
        Object info = ReflectionHelpers.<Map<Integer, Object>>getField(
                shadowOf(AppWidgetManager.getInstance(app())), "widgetInfos").get(widget);
        RemoteViews views = ReflectionHelpers.getField(info, "lastRemoteViews");
        View root = views.getRemoteViewsToApply(app(), size).apply(app(), new AppWidgetHostView(app()));
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1000, 3000);
        return root;
    }

    /** The texts that the widget's full copy shows, one a line. */
    static String show(int widget) {
        StringBuilder out = new StringBuilder();
        texts(view(widget, new SizeF(110, 100)), out);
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
    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Runs the main looper until the condition holds, while other threads work. */
    static void until(BooleanSupplier done) {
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

    /** Starts the activity that Android resolves for this intent. */
    static Activity launch(Intent intent) {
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

    /** Starts what the app starts, until it asks the browser to open a page, and returns it. */
    static Uri browser() {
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
