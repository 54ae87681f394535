package be.mirevex.app.widget;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Coche différée d'un article ou d'une tâche.
 *
 * L'UI a déjà retiré l'élément (via {@link WidgetApi#removeFromCache}) ; ce
 * worker le coche côté serveur puis recharge le snapshot.
 */
public class WidgetCheckWorker extends Worker {

    public WidgetCheckWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        String kind = getInputData().getString(WidgetActionActivity.KIND);
        String id = getInputData().getString(WidgetActionActivity.ID);
        // Missing input can't be fixed by retrying, so the work fails at once.
        if (kind == null || id == null) return Result.failure();
        try {
            WidgetApi.check(getApplicationContext(), kind, id);
        } catch (WidgetApi.Unlinked e) {
            // With no token there is nothing to retry with.
            return Result.failure();
        } catch (Exception e) {
            // Attempts 0 to 7 retry with backoff, which allows up to 8 retries before giving up.
            return getRunAttemptCount() < 8 ? Result.retry() : Result.failure();
        }
        // Reached after a success and also after a refusal, which check() swallows, so the
        // snapshot is reloaded from the server either way.
        MirevexWidget.refreshNow(getApplicationContext());
        return Result.success();
    }
}
