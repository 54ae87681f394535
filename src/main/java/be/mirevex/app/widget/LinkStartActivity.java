package be.mirevex.app.widget;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

// Point d'entree du widget non relié : on ouvre le site avec un nouveau défi
// pour relier le widget au compte.
public class LinkStartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Each tap creates a new challenge. On failure only a toast is shown, and the activity
            // always finishes.
            String challenge = WidgetApi.newChallenge(this);
            startActivity(WidgetRenderer.openIntent(this,
                    WidgetRenderer.url("/widget/relier?challenge=" + challenge)));
        } catch (Exception e) {
            Toast.makeText(this, "Impossible de relier le widget. Réessayez.",
                    Toast.LENGTH_LONG).show();
        }
        finish();
    }
}
