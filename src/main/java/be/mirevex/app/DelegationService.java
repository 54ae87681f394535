/*
 * Delegation service subclass that keeps the browser helper library's startup unchanged.
 */
package be.mirevex.app;

public class DelegationService extends
        com.google.androidbrowserhelper.trusted.DelegationService {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
