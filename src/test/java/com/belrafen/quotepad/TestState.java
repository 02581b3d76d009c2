package com.belrafen.quotepad;

import com.belrafen.quotepad.utils.AppSettings;

import java.lang.reflect.Field;

/** Robolectric keeps static fields between tests: this drops the app's process-wide state. */
public class TestState {

    public static void reset() throws Exception {
        Field instance = QuoteDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppSettings.installationDate = null;
    }
}
