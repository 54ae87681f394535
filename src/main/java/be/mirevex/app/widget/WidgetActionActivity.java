package be.mirevex.app.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import org.json.JSONObject;

/**
 * Activité invisible déclenchée par les widgets. Deux usages distingués par le
 * {@link #ACTION} joint à l'{@link Intent} :
 *
 *   action "check"   → retire aussitôt l'élément du cache et redessine les
 *                      widgets, puis planifie un worker réseau pour cocher
 *                      la tâche ou l'article côté serveur.
 *   toute autre      → lance {@link WidgetRenderer#openIntent} sur {@link #URL}
 *                      (ou la racine).
 *
 * Se ferme tout de suite, sans animation.
 */
public class WidgetActionActivity extends Activity {

    static final String ACTION = "mirevex.action";
    static final String URL = "mirevex.url";
    static final String KIND = "mirevex.kind";
    static final String ID = "mirevex.id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String action = in.getStringExtra(ACTION);

        if ("check".equals(action)) {
            String kind = in.getStringExtra(KIND);
            String id = in.getStringExtra(ID);
            // Without a kind or an id, nothing is removed or scheduled and the activity just
            // closes.
            if (kind != null && id != null) {
                // Mise à jour optimiste : la ligne disparaît aussitôt.
                JSONObject next = WidgetApi.removeFromCache(this, kind, id);
                MirevexWidget.drawAll(this, next, false);
                Data input = new Data.Builder()
                        .putString(KIND, kind)
                        .putString(ID, id)
                        .build();
                // The check waits for a network connection, but the row is already gone from the
                // cache, so it stays hidden while the work waits.
                OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(WidgetCheckWorker.class)
                        .setInputData(input)
                        .setConstraints(new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build())
                        .build();
                // Unique name per kind and id with KEEP: a second tap on the same row while its
                // check is still queued adds no new work, so the server gets one check per item.
                WorkManager.getInstance(getApplicationContext()).enqueueUniqueWork(
                        "mirevex-check-" + kind + "-" + id,
                        ExistingWorkPolicy.KEEP, req);
            }
        } else {
            String url = in.getStringExtra(URL);
            Intent open = WidgetRenderer.openIntent(this,
                    url != null ? Uri.parse(url) : WidgetRenderer.url("/"));
            startActivity(open);
        }

        finish();
        // Called after finish() so that closing this screenless activity plays no transition.
        overridePendingTransition(0, 0);
    }
}
