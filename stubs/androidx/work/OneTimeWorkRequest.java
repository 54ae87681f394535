// Stand-in for androidx.work (WorkManager), which is not served here: a small working replacement
// with just the members that the app calls. See WorkManager.java.
package androidx.work;

public final class OneTimeWorkRequest extends WorkRequest {
    private OneTimeWorkRequest(Builder b) {
        super(b.worker, b.input, b.constraints, 0);
    }

    public static final class Builder {
        private final Class<? extends Worker> worker;
        private Data input = new Data.Builder().build();
        private Constraints constraints = new Constraints.Builder().build();

        public Builder(Class<? extends Worker> worker) {
            this.worker = worker;
        }

        public Builder setInputData(Data input) {
            this.input = input;
            return this;
        }

        public Builder setConstraints(Constraints constraints) {
            this.constraints = constraints;
            return this;
        }

        public OneTimeWorkRequest build() {
            return new OneTimeWorkRequest(this);
        }
    }
}
