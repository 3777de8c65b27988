package com.evtanex.rxintent.internal;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.functions.Action3;

/**
 * Headless fragment that starts the activity for one request code and hands its results to every
 * registered callback. A start asked for before the fragment is attached waits until onCreate.
 */
public class RxIntentFragment extends Fragment {

    // Copy-on-write, so a callback may unsubscribe (and remove itself) while results are handed out.
    private final List<Action3<Integer, Integer, Intent>> callbacks = new CopyOnWriteArrayList<>();

    private Intent startIntent;
    private Bundle startOptions;
    private int startRequestCode;

    public RxIntentFragment() {
        // Kept across configuration changes, so the result still reaches the same callbacks.
        setRetainInstance(true);
    }

    void addCallback(Action3<Integer, Integer, Intent> callback) {
        callbacks.add(callback);
    }

    void removeCallback(Action3<Integer, Integer, Intent> callback) {
        callbacks.remove(callback);
    }

    void setStartData(Intent intent, Bundle options, int requestCode) {
        startIntent = intent;
        startOptions = options;
        startRequestCode = requestCode;
        // The transaction that adds a new fragment runs later; onCreate then starts it.
        if (isAdded()) {
            startPending();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startPending();
    }

    private void startPending() {
        if (startIntent != null) {
            Intent intent = startIntent;
            startIntent = null;
            startActivityForResult(intent, startRequestCode, startOptions);
            startOptions = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Action3<Integer, Integer, Intent> callback : callbacks) {
            callback.call(requestCode, resultCode, data);
        }
    }
}
