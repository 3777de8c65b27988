package com.evtanex.rxintent.internal;

import android.os.Looper;

/**
 * Checks shared by the entry points: fragment transactions and callbacks must stay on the main
 * thread.
 */
public final class PreConditions {

    private PreConditions() {
    }

    public static void throwIfNotOnMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called from the main thread. Was: " + Thread.currentThread());
        }
    }
}
