/*
 * Finishes widget linking when the site sends the user back. The code from the return URI goes to
 * WidgetApi.link, the widgets are redrawn at once, and a toast reports the result before the home
 * page opens.
 */
package be.mirevex.app.widget;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

// Retour du site apres la liaison : le code recu relie les widgets au
// compte.
public class LinkReturnActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        String code = data == null ? null : data.getQueryParameter("code");
        // A return without a code closes silently, with no toast or navigation.
        if (code == null) {
            finish();
            return;
        }

        Handler main = new Handler(Looper.getMainLooper());
        // The immediate redraw fetches from the server, so linking and refresh run off the main
        // thread.
        new Thread(() -> {
            String message;
            try {
                WidgetApi.link(this, code);
                // Le premier contenu part aussitot, sans attendre le prochain
                // passage du worker.
                MirevexWidget.refreshNow(this);
                message = "Widgets reliés : ils affichent maintenant votre foyer.";
            } catch (Exception e) {
                // Liaison refusee.
                message = "Le lien a expiré. Touchez de nouveau « Relier » sur le widget.";
            }
            final String shown = message;
            // Back on the main thread, success and failure alike show their message and open the
            // home page.
            main.post(() -> {
                Toast.makeText(getApplicationContext(), shown, Toast.LENGTH_LONG).show();
                startActivity(WidgetRenderer.openIntent(this, WidgetRenderer.url("/")));
                finish();
            });
        }).start();
    }
}
