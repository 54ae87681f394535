/*
 * Reads the theme named in the launching URI's query and asks ThemeIcon to switch the launcher
 * icon to it. It then opens the web preferences page and closes itself.
 */
package be.mirevex.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import be.mirevex.app.widget.WidgetRenderer;

// Applique l'icône du thème demandé, puis rouvre les préférences. Elle n'a
// pas d'écran à soi.
public class ThemeIconActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri data = getIntent().getData();
        String theme = data == null ? null : data.getQueryParameter("theme");

        // ThemeIcon.apply returns true for any known theme, even one already shown, so no toast
        // appears only for a missing or unknown theme.
        if (theme != null && ThemeIcon.apply(this, theme)) {
            Toast.makeText(getApplicationContext(),
                    "L'icône de Mirevex prend les couleurs du thème.",
                    Toast.LENGTH_LONG).show();
        }

        startActivity(WidgetRenderer.openIntent(this,
                WidgetRenderer.url("/preferences#apparence")));
        finish();
    }
}
