package be.mirevex.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

// L'icône de l'application sur l'écran d'accueil suit le thème : chaque
// thème a son « alias d'activité », et un seul est activé à la fois.
public final class ThemeIcon {

    /**
     * Theme whose alias is the main launcher activity; current() falls back to it.
     */
    static final String DEFAULT = "hearth";

    // {thème, composant de l'alias}. Le premier est le thème par défaut.
    private static final String[][] ALIASES = {
            {"hearth", "be.mirevex.app.LauncherActivity"},
            {"classic", "be.mirevex.app.icon.Classic"},
            {"soft", "be.mirevex.app.icon.Soft"},
            {"garden", "be.mirevex.app.icon.Garden"},
    };

    private ThemeIcon() {}

    // Le thème dont l'icône est aujourd'hui affichée : le repli si aucun
    // autre alias n'est activé.
    public static String current(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String[] alias : ALIASES) {
            // The default alias is never tested. It wins only when no other alias reports ENABLED,
            // and a state left at COMPONENT_ENABLED_STATE_DEFAULT never counts as enabled here.
            if (alias[0].equals(DEFAULT)) continue;
            if (pm.getComponentEnabledSetting(
                    new ComponentName(context, alias[1]))
                    == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                return alias[0];
            }
        }
        return DEFAULT;
    }

    // Remplace l'icône de l'application par celle du thème donné. Un thème
    // inconnu est refusé : sans alias choisi, tous les autres seraient
    // désactivés et l'icône disparaîtrait.
    public static boolean apply(Context context, String theme) {
        String[] chosen = null;
        for (String[] alias : ALIASES) {
            // Theme names in ALIASES are distinct, so at most one alias matches.
            if (alias[0].equals(theme)) chosen = alias;
        }
        if (chosen == null) return false;
        // This theme's icon is already shown, so no component state changes.
        if (theme.equals(current(context))) return true;

        PackageManager pm = context.getPackageManager();
        // The chosen alias is enabled before the others are disabled, so all launcher entries are
        // never off at once. DONT_KILL_APP keeps the running process alive.
        pm.setComponentEnabledSetting(new ComponentName(context, chosen[1]),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        for (String[] alias : ALIASES) {
            if (alias == chosen) continue;
            pm.setComponentEnabledSetting(new ComponentName(context, alias[1]),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
        return true;
    }
}
