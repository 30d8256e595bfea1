/*
 * Application subclass that initializes MobSDK once, when the process starts.
 */
package com.example.a13724.ztrj;

import android.app.Application;

import com.mob.MobSDK;

public class FApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MobSDK.init(this);
    }
}
