// Stand-in for androidx.work (WorkManager), which is not served here: a small working replacement
// with just the members that the app calls. It really runs the work: each run creates the worker
// class with (context, parameters) and calls doWork on a background thread. A retry runs again
// after a backoff (30 s, doubled on each attempt) with the attempt count raised; a periodic request
// runs again after its period; work that needs a network waits until the device has an active
// one. Time runs on the main Looper's clock, so tests drive it with Robolectric's loopers.
package androidx.work;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WorkManager {
    private static final long BACKOFF_MILLIS = 30_000;
    private static final long NETWORK_CHECK_MILLIS = 30_000;
    private static WorkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService background = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "work");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Work> unique = new HashMap<>();

    private WorkManager(Context context) {
        this.context = context;
    }

    public static synchronized WorkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new WorkManager(app);
        return instance;
    }

    public void enqueueUniqueWork(String name, ExistingWorkPolicy policy, OneTimeWorkRequest request) {
        enqueue(name, policy == ExistingWorkPolicy.KEEP, request);
    }

    public void enqueueUniquePeriodicWork(String name, ExistingPeriodicWorkPolicy policy,
                                          PeriodicWorkRequest request) {
        enqueue(name, true, request);
    }

    /** Stops the pending and future runs of that name; a run under way finishes unheeded. */
    public void cancelUniqueWork(String name) {
        handler.post(() -> {
            Work work = unique.remove(name);
            if (work != null) work.cancel();
        });
    }

    private void enqueue(String name, boolean keep, WorkRequest request) {
        handler.post(() -> {
            Work existing = unique.get(name);
            if (existing != null) {
                if (keep) return;
                existing.cancel();
            }
            Work work = new Work(name, request);
            unique.put(name, work);
            handler.post(work);
        });
    }

    private boolean online() {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private final class Work implements Runnable {
        final String name;
        final WorkRequest request;
        int attempt;
        boolean cancelled;

        Work(String name, WorkRequest request) {
            this.name = name;
            this.request = request;
        }

        void cancel() {
            cancelled = true;
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            if (cancelled) return;
            if (request.constraints.network == NetworkType.CONNECTED && !online()) {
                handler.postDelayed(this, NETWORK_CHECK_MILLIS);
                return;
            }
            WorkerParameters params = new WorkerParameters(request.input, attempt);
            background.execute(() -> {
                Worker.Result result;
                try {
                    result = request.worker.getConstructor(Context.class, WorkerParameters.class)
                            .newInstance(context, params).doWork();
                } catch (Exception e) {
                    result = Worker.Result.failure();
                }
                Worker.Result done = result;
                handler.post(() -> finished(done));
            });
        }

        private void finished(Worker.Result result) {
            if (cancelled) return;
            if (result.isRetry()) {
                attempt++;
                handler.postDelayed(this, BACKOFF_MILLIS << Math.min(attempt - 1, 9));
            } else if (request.periodMillis > 0) {
                attempt = 0;
                handler.postDelayed(this, request.periodMillis);
            } else {
                unique.remove(name, this);
            }
        }
    }
}
