// Stand-in for the browser helper library's launcher, which is not served here. Its host, the
// browser that shows the web app, isn't here either: the launcher asks it to open the URL with a
// plain VIEW intent.
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {
    static final String DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri url = getLaunchingUrl();
        if (url != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE));
        }
        finish();
    }

    /**
     * The data of the intent that started this activity, else the DEFAULT_URL meta-data of this
     * activity class in the manifest (the launcher aliases point at it).
     */
    protected Uri getLaunchingUrl() {
        Uri data = getIntent().getData();
        if (data != null) return data;
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(
                    new ComponentName(this, getClass()), PackageManager.GET_META_DATA);
            String url = info.metaData == null ? null : info.metaData.getString(DEFAULT_URL);
            return url == null ? null : Uri.parse(url);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
