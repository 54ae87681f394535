package be.mirevex.app.widget;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * Rafraîchissement des widgets via WorkManager : un passage immédiat et une
 * boucle toutes les 30 minutes, tous deux soumis à la présence du réseau.
 * En cas d'échec, jusqu'à cinq nouvelles tentatives avec le backoff par défaut.
 */
public class WidgetWorker extends Worker {

    private static final String NOW = "mirevex-widgets-now";
    private static final String PERIODIC = "mirevex-widgets-periodic";

    public WidgetWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The boolean returned here alone decides between success and retry.
        boolean ok = MirevexWidget.refreshNow(getApplicationContext());
        if (ok) return Result.success();
        // The attempt count starts at 0, so this allows at most 5 retries, or 6 runs in all.
        return getRunAttemptCount() < 5 ? Result.retry() : Result.failure();
    }

    private static Constraints online() {
        return new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

    /** Rafraîchit tout de suite puis planifie la boucle de 30 minutes. */
    static void schedule(Context context) {
        WorkManager wm = WorkManager.getInstance(context.getApplicationContext());
        // REPLACE drops a pending immediate refresh, so repeated schedule() calls leave only one
        // in the queue.
        wm.enqueueUniqueWork(NOW, ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(WidgetWorker.class)
                        .setConstraints(online())
                        .build());
        // KEEP leaves an existing loop in place, so calling schedule() again doesn't reset the
        // 30-minute period.
        wm.enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(WidgetWorker.class, 30, TimeUnit.MINUTES)
                        .setConstraints(online())
                        .build());
    }

    static void cancel(Context context) {
        WorkManager wm = WorkManager.getInstance(context.getApplicationContext());
        // Both unique names are cancelled, so no refresh stays queued once the widgets are gone.
        wm.cancelUniqueWork(NOW);
        wm.cancelUniqueWork(PERIODIC);
    }
}
