package be.mirevex.app;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import be.mirevex.app.widget.MirevexWidget;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

/**
 * Launcher for the web app, adding a widget refresh and an orientation rule to the library
 * launcher.
 */
public class MirevexActivity extends LauncherActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Un coup de rafraichissement des widgets au lancement.
        MirevexWidget.refreshAll(this);

        // Portrait au-dessus d'Android 8.0 (API 26) ; orientation libre
        // jusqu'a cette version incluse.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Installed version code of this package, or 0 if it cannot be read. It uses the long code
     * from Android 9 (API 28) and the int field before that.
     */
    private long versionCode() {
        try {
            PackageInfo info = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    protected Uri getLaunchingUrl() {
        Uri launchingUrl = super.getLaunchingUrl();

        // Only URLs on this host are rewritten; a null URL or any other host is returned
        // unchanged.
        if (launchingUrl != null
                && "app.homefolk.example".equals(launchingUrl.getHost())) {
            // clearQuery drops every parameter so the loop below can copy back all but three,
            // keeping repeated values in their order.
            Uri.Builder uri = launchingUrl.buildUpon().clearQuery();

            // On reprend tout sauf les paramètres d'instrumentation, qu'on
            // réécrit ci-dessous, pour ne pas les dupliquer.
            for (String name : launchingUrl.getQueryParameterNames()) {
                if (name.equals("app") || name.equals("v")
                        || name.equals("icon")) continue;
                for (String value : launchingUrl.getQueryParameters(name)) {
                    uri.appendQueryParameter(name, value);
                }
            }

            // Indique au site que la vue courante est l'application
            // installée, avec sa version et l'icône active.
            launchingUrl = uri
                    .appendQueryParameter("app", "android")
                    .appendQueryParameter("v", String.valueOf(versionCode()))
                    .appendQueryParameter("icon", ThemeIcon.current(this))
                    .build();
        }

        return launchingUrl;
    }
}
