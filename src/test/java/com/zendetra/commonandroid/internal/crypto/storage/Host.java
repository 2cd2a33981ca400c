/*
 * Prepares a Robolectric test as a device would be, with a stub keystore and an ANDROID_ID. It
 * also gives tests a way to change the SDK level that the code reads.
 */
package com.zendetra.commonandroid.internal.crypto.storage;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.zendetra.commonandroid.stubs.AndroidKeyStoreStub;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part, done as Android does at app start: a keystore, and an ANDROID_ID.
 */
final class Host {
    /**
     * Taken when the class loads, before any test lowers it, so tests can restore it.
     */
    static final int SDK = Build.VERSION.SDK_INT;

    private Host() {
    }

    static Context start() {
        AndroidKeyStoreStub.install();
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        return context;
    }

    /**
     * The tests put SDK back to {@link #SDK} after they set it.
     */
    static void setSdk(int sdk) {
        // Writes Build.VERSION.SDK_INT directly, so every later read in the process sees the new
        // value until it is reset.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
}
