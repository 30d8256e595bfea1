// Stand-in for MobSDK's entry point (com.mob.MobSDK): keeps the application context that
// ShareSDK needs before it can share.
package com.mob;

import android.content.Context;

public class MobSDK {
    private static Context context;

    public static void init(Context context) {
        MobSDK.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
