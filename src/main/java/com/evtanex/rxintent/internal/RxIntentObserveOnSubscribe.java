/*
 * Delivers activity results to RxJava subscribers through a headless RxIntentFragment that is
 * added to the activity's fragment manager under a tag built from the request code. Subscribing
 * registers a callback on that fragment, which wraps each delivered result code and intent in an
 * RxIntentResult, and unsubscribing finds the fragment again by tag and removes the callback.
 * start reuses or creates the same fragment and hands it the intent, bundle and code, so the
 * observing side and the starting side meet on one fragment per request code, whichever of them
 * runs first.
 */
package com.evtanex.rxintent.internal;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import com.evtanex.rxintent.RxIntentResult;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action3;
import rx.subscriptions.BooleanSubscription;

public class RxIntentObserveOnSubscribe implements Observable.OnSubscribe<RxIntentResult> {

    private final Activity activity;
    private final int requestCode;

    public RxIntentObserveOnSubscribe(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
        // The thread check runs at construction and again in call, because subscription can happen
        // later than creating the Observable.
        PreConditions.throwIfNotOnMainThread();
    }

    /**
     * creates {@link RxIntentFragment} if needed and observes results
     */
    @Override
    public void call(final Subscriber<? super RxIntentResult> subscriber) {
        PreConditions.throwIfNotOnMainThread();

        final FragmentManager fragmentManager = activity.getFragmentManager();
        final Action3<Integer, Integer, Intent> callback = new Action3<Integer, Integer, Intent>() {
            @Override
            public void call(Integer requestCode, Integer resultCode, Intent intent) {
                // Results that arrive after the subscriber has unsubscribed are dropped instead of
                // emitted.
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(RxIntentResult.create(intent, resultCode));
                }
            }
        };

        subscriber.add(BooleanSubscription.create(new Action0() {
            @Override
            public void call() {
                // On unsubscribe the fragment is found again by tag; if it is no longer in the
                // manager, nothing is removed.
                Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag(requestCode));
                if (fragment != null) {
                    RxIntentFragment rxIntentFragment = RxIntentFragment.class.cast(fragment);
                    rxIntentFragment.removeCallback(callback);
                }
            }
        }));

        // Fetches or creates the fragment for this code; nothing is emitted until that fragment
        // invokes the callback.
        getFragment(activity, requestCode).addCallback(callback);
    }

    /**
     * @see com.evtanex.rxintent.RxIntent#startActivityForResult(Activity, Intent, Bundle, int)
     */
    public static void start(Activity activity, Intent intent, Bundle bundle, int requestCode) {
        PreConditions.throwIfNotOnMainThread();
        // If start runs before any subscription, the fragment is created here, and a later
        // subscription finds it by the same tag.
        getFragment(activity, requestCode)
                .setStartData(intent, bundle, requestCode);
    }

    /**
     * creates {@link RxIntentFragment} if needed
     */
    private static RxIntentFragment getFragment(Activity activity, int requestCode) {
        final FragmentManager fragmentManager = activity.getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag(requestCode));
        final RxIntentFragment rxIntentFragment;
        if (fragment != null) {
            rxIntentFragment = RxIntentFragment.class.cast(fragment);
        } else {
            rxIntentFragment = new RxIntentFragment();
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state, instead of throwing.
            fragmentManager
                    .beginTransaction()
                    .add(rxIntentFragment, fragmentTag(requestCode))
                    .commitAllowingStateLoss();
            // Runs the add at once, so a second lookup for the same code finds this fragment
            // rather than creating a duplicate.
            fragmentManager.executePendingTransactions();
        }
        return rxIntentFragment;
    }

    private static String fragmentTag(int requestCode) {
        // For example, request code 42 gives the tag "RxIntentFragment42", so each code has its
        // own fragment.
        return "RxIntentFragment" + requestCode;
    }
}
