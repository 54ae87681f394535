// Stand-in for the browser helper library's notification delegation service, which is not
// served here: a plain Service. The browser that would bind it isn't here.
package com.google.androidbrowserhelper.trusted;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class DelegationService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }
}
