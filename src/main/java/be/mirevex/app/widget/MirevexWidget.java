package be.mirevex.app.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import be.mirevex.app.widget.WidgetRenderer.Kind;

import org.json.JSONObject;

// Base des widgets. Chaque dessin a un repli : en cas d'erreur, le widget
// affiche un ecran d'erreur plutot que rien.
public abstract class MirevexWidget extends AppWidgetProvider {

    // Les widgets pris en compte pour savoir si l'un d'eux est pose.
    static final Class<?>[] ALL = {
            ShoppingWidget.class, StockWidget.class, TasksWidget.class,
            AgendaWidget.class, CarnetWidget.class, TodayWidget.class,
    };

    /**
     * The part of the data this provider draws. draw() finds instances through kind.provider, so
     * that field must name this class.
     */
    abstract Kind kind();

    // Dessine depuis le cache, sans appel reseau.
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        try {
            // No network call here; fresh data comes through WidgetWorker, scheduled below.
            draw(context, WidgetApi.cached(context), false);
        } catch (Throwable t) {
            Log.e("MirevexWidget", "onUpdate", t);
        }
        // Toujours, meme si le dessin a echoue.
        WidgetWorker.schedule(context);
    }

    // Plus aucun widget pose : on arrete le rafraichissement periodique.
    @Override
    public void onDisabled(Context context) {
        // onDisabled fires per provider when its last instance goes, so the worker is cancelled
        // only when no provider in ALL still has one.
        if (!anyPlaced(context.getApplicationContext())) {
            WidgetWorker.cancel(context);
        }
    }

    /**
     * Every kind is redrawn; kinds with no placed instance return early in draw.
     */
    static void drawAll(Context context, JSONObject data, boolean stale) {
        for (Kind kind : Kind.values()) {
            draw(context, kind, data, stale);
        }
    }

    // Lit les donnees du serveur, ou le cache si le reseau echoue, puis
    // redessine tout. Faux si le dessin a echoue ou si les donnees sont
    // perimees.
    private static boolean drawAllSafely(Context context) {
        boolean stale = false;
        try {
            JSONObject data = null;
            // When unlinked, data stays null and stale stays false, so empty widgets count as
            // success.
            if (WidgetApi.isLinked(context)) {
                try {
                    data = WidgetApi.fetch(context);
                } catch (WidgetApi.Unlinked u) {
                    // Pas un echec de reseau : le lien a ete coupe. On
                    // dessine sans donnees.
                } catch (Exception e) {
                    Log.w("MirevexWidget", "read", e);
                    // On a network failure, cached data is drawn and marked stale, so the method
                    // returns false.
                    data = WidgetApi.cached(context);
                    stale = true;
                }
            }
            drawAll(context, data, stale);
        } catch (Throwable t) {
            Log.e("MirevexWidget", "refresh", t);
            return false;
        }
        return !stale;
    }

    // Redessine tout de suite les widgets poses, reseau compris. Vrai si
    // aucun n'est pose ou si tout est a jour.
    public static boolean refreshNow(Context context) {
        // Uses the application context. When nothing is placed, it returns true without touching
        // the network.
        Context app = context.getApplicationContext();
        return !anyPlaced(app) || drawAllSafely(app);
    }

    // Confie le rafraichissement au worker si un widget est pose.
    public static void refreshAll(Context context) {
        if (anyPlaced(context.getApplicationContext())) {
            WidgetWorker.schedule(context);
        }
    }

    // Un widget de la liste a-t-il encore un exemplaire a l'ecran ?
    private static boolean anyPlaced(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (Class<?> provider : ALL) {
            boolean placed = manager.getAppWidgetIds(
                    new ComponentName(context, provider)).length > 0;
            if (placed) return true;
        }
        return false;
    }

    private void draw(Context context, JSONObject data, boolean stale) {
        draw(context, kind(), data, stale);
    }

    private static void draw(Context context, Kind kind, JSONObject data, boolean stale) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Only instances of this kind's provider are updated; with none placed there is nothing to
        // do.
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, kind.provider));
        if (ids.length == 0) return;

        try {
            // Pas relie : on dessine sans donnees.
            manager.updateAppWidget(ids,
                    WidgetRenderer.render(context, kind,
                            WidgetApi.isLinked(context) ? data : null, stale));
        } catch (Throwable t) {
            // Dernier filet.
            Log.e("MirevexWidget", "draw " + kind, t);
            // If rendering throws, an error view is drawn; this call itself is not guarded.
            manager.updateAppWidget(ids, WidgetRenderer.error(context, kind, t));
        }
    }
}
