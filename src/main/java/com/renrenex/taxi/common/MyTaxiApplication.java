package com.renrenex.taxi.common;

import android.app.Application;

import render.animations.Render;

/**
 * The application: keeps the shared view animator that the screens use for their small
 * show and hide animations.
 */
public class MyTaxiApplication extends Application {
    public static Render renderAnimation;
    private static MyTaxiApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        renderAnimation = new Render(this);
    }

    public static Render getRenderAnimation() {
        return renderAnimation;
    }

    /** The running application, for code that has no context of its own. */
    public static MyTaxiApplication getInstance() {
        return instance;
    }
}
