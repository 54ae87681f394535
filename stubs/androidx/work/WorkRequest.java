// Stand-in for androidx.work (WorkManager), which is not served here: a small working replacement
// with just the members that the app calls. See WorkManager.java.
package androidx.work;

/** What to run: the worker class, its input, its constraints and, for a loop, its period. */
public abstract class WorkRequest {
    final Class<? extends Worker> worker;
    final Data input;
    final Constraints constraints;
    final long periodMillis;

    WorkRequest(Class<? extends Worker> worker, Data input, Constraints constraints,
                long periodMillis) {
        this.worker = worker;
        this.input = input;
        this.constraints = constraints;
        this.periodMillis = periodMillis;
    }
}
