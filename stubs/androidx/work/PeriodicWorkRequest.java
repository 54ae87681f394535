// Stand-in for androidx.work (WorkManager), which is not served here: a small working replacement
// with just the members that the app calls. See WorkManager.java.
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest extends WorkRequest {
    private PeriodicWorkRequest(Builder b) {
        super(b.worker, new Data.Builder().build(), b.constraints, b.periodMillis);
    }

    public static final class Builder {
        private final Class<? extends Worker> worker;
        private final long periodMillis;
        private Constraints constraints = new Constraints.Builder().build();

        public Builder(Class<? extends Worker> worker, long interval, TimeUnit unit) {
            this.worker = worker;
            this.periodMillis = unit.toMillis(interval);
        }

        public Builder setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return this;
        }

        public PeriodicWorkRequest build() {
            return new PeriodicWorkRequest(this);
        }
    }
}
