package be.mirevex.app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import be.mirevex.app.R;

import org.json.JSONObject;

// Les couleurs du foyer, telles que le serveur les envoie.
//
// Chaque role a une couleur claire et une sombre : Android choisit celle du
// mode en cours.
final class Palette {

    // Les roles de couleur.
    enum Role {
        BACKGROUND("background", R.color.widget_background),
        TEXT("text", R.color.widget_text),
        MUTED("muted", R.color.widget_muted),
        PRIMARY("primary", R.color.widget_primary),
        PRIMARY_SOFT("primarySoft", R.color.widget_primary_soft),
        ON_PRIMARY("onPrimary", R.color.widget_on_primary),
        ALERT("alert", R.color.widget_alert),
        WARNING("warning", R.color.widget_warning);

        final String key;
        // Celle de l'application : utilisee quand le role manque ou est
        // illisible.
        final int fallback;

        Role(String key, int fallback) {
            this.key = key;
            this.fallback = fallback;
        }
    }

    /**
     * Indexed by Role.ordinal(). Both arrays are sized and filled from Role.values(), so adding a
     * role needs no change here.
     */
    private final int[] light = new int[Role.values().length];
    private final int[] dark = new int[Role.values().length];

    private Palette(Context context, JSONObject lightPalette, JSONObject darkPalette) {
        // Un contexte par mode, pour lire les couleurs de repli claires et
        // sombres.
        Context modeLight = mode(context, Configuration.UI_MODE_NIGHT_NO);
        // Each context is a copy of the current configuration with only the night bits replaced.
        // Fallback colors then resolve from the light or dark resources whatever the device mode
        // is.
        Context modeDark = mode(context, Configuration.UI_MODE_NIGHT_YES);
        for (Role role : Role.values()) {
            light[role.ordinal()] = color(lightPalette, role, modeLight);
            dark[role.ordinal()] = color(darkPalette, role, modeDark);
        }
    }

    private static Context mode(Context context, int nightMode) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.uiMode = (configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | nightMode;
        return context.createConfigurationContext(configuration);
    }

    private static int color(JSONObject palette, Role role, Context context) {
        // A missing palette, a missing key or an empty value all fall through to the app color.
        String hex = palette == null ? "" : palette.optString(role.key, "");
        try {
            // parseColor accepts forms like #RRGGBB or #AARRGGBB; "#1A2B3C" gives the opaque
            // 0xFF1A2B3C.
            if (!hex.isEmpty()) return Color.parseColor(hex);
        } catch (IllegalArgumentException ignored) {
            // Couleur illisible : on prend celle de l'application.
        }
        return context.getColor(role.fallback);
    }

    // Null avant Android 12, ou sans palette dans les donnees.
    static Palette of(Context context, JSONObject data) {
        // Light and dark values on RemoteViews need Android 12 (API 31), so there is no Palette
        // below it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null;
        JSONObject tokens = data == null ? null : data.optJSONObject("palette");
        if (tokens == null) return null;
        // A missing light or dark object gives that mode only fallback colors.
        return new Palette(context,
                tokens.optJSONObject("light"),
                tokens.optJSONObject("dark"));
    }

    void text(RemoteViews views, int id, Role role) {
        // This repeats the guard in of(); below Android 12 nothing is set and the layout colors
        // stay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android picks the light or dark value itself when the night mode changes, without a
            // redraw.
            views.setColorInt(id, "setTextColor",
                    light[role.ordinal()], dark[role.ordinal()]);
        }
    }

    void fill(RemoteViews views, int id, Role role) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setColorStateList(id, "setBackgroundTintList",
                    ColorStateList.valueOf(light[role.ordinal()]),
                    ColorStateList.valueOf(dark[role.ordinal()]));
        }
    }

    // Teinte une image avec la couleur du role.
    void tint(RemoteViews views, int id, Role role) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setColorStateList(id, "setImageTintList",
                    ColorStateList.valueOf(light[role.ordinal()]),
                    ColorStateList.valueOf(dark[role.ordinal()]));
        }
    }
}
