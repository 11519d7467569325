/*
 * Application class for the process; extending MultiDexApplication enables multidex class loading.
 */
package leus.dev.app.activity;

import android.support.multidex.MultiDexApplication;

public class PodstoreApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
