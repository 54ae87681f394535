// Stand-in for androidx.work (WorkManager), which is not served here: a small working replacement
// with just the members that the app calls. See WorkManager.java.
package androidx.work;

import android.content.Context;

public abstract class Worker {
    private final Context context;
    private final WorkerParameters params;

    public Worker(Context context, WorkerParameters params) {
        this.context = context.getApplicationContext();
        this.params = params;
    }

    public final Context getApplicationContext() {
        return context;
    }

    public final Data getInputData() {
        return params.input;
    }

    /** 0 on the first run, raised by one on each retry. */
    public final int getRunAttemptCount() {
        return params.runAttemptCount;
    }

    /** Runs off the main thread. */
    public abstract Result doWork();

    public static final class Result {
        private static final Result SUCCESS = new Result();
        private static final Result RETRY = new Result();
        private static final Result FAILURE = new Result();

        private Result() {}

        public static Result success() {
            return SUCCESS;
        }

        public static Result retry() {
            return RETRY;
        }

        public static Result failure() {
            return FAILURE;
        }

        boolean isRetry() {
            return this == RETRY;
        }
    }
}
