// Stand-in for androidx.work (WorkManager), which is not served here: a small working replacement
// with just the members that the app calls. See WorkManager.java.
package androidx.work;

public final class Constraints {
    final NetworkType network;

    private Constraints(NetworkType network) {
        this.network = network;
    }

    public static final class Builder {
        private NetworkType network = NetworkType.NOT_REQUIRED;

        public Builder setRequiredNetworkType(NetworkType network) {
            this.network = network;
            return this;
        }

        public Constraints build() {
            return new Constraints(network);
        }
    }
}
