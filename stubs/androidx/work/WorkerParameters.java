// Stand-in for androidx.work (WorkManager), which is not served here: a small working replacement
// with just the members that the app calls. See WorkManager.java.
package androidx.work;

public final class WorkerParameters {
    final Data input;
    final int runAttemptCount;

    public WorkerParameters(Data input, int runAttemptCount) {
        this.input = input;
        this.runAttemptCount = runAttemptCount;
    }
}
