package com.evtanex.rxintent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evtanex.rxintent.internal.RxIntentObserveOnSubscribe;

import rx.Observable;

/**
 * Allows to handle results from {@link Activity}
 * All passed/returned {@link Intent} wrapped into {@link RxIntentResult}
 * <p/>
 */
public class RxIntent {

    /**
     * Only static entry points; the class is never instantiated.
     */
    private RxIntent() {
    }

    /**
     * Handles results only for {@link Activity#startActivityForResult(Intent, int)}
     * calls only with passed request code.
     *
     * @param requestCode - code will be used to start and filter results
     * @return - Observable with results
     */
    public static Observable<RxIntentResult> observeActivityForResult(Activity activity, int requestCode) {
        // Creating the Observable does no work; the fragment lookup and callback registration
        // happen on each subscribe, and the constructor checks for the main thread.
        return Observable.create(new RxIntentObserveOnSubscribe(activity, requestCode));
    }

    /**
     * Calls startActivityForResult(intent, requestCode, null)
     *
     * @param activity    - Activity
     * @param intent      - Intent to pass to startActivityForResult
     * @param requestCode - request code
     */
    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        startActivityForResult(activity, intent, null, requestCode);
    }

    /**
     * Calls startActivityForResult(intent, requestCode, bundle)
     *
     * @param activity    - Activity
     * @param intent      - Intent to pass to startActivityForResult
     * @param bundle      - Bundle to pass to startActivityForResult
     * @param requestCode - request code
     */
    public static void startActivityForResult(Activity activity, Intent intent, Bundle bundle, int requestCode) {
        // Starting goes through the fragment tagged with this request code, the same fragment that
        // observers register callbacks on.
        RxIntentObserveOnSubscribe.start(activity, intent, bundle, requestCode);
    }

    /**
     * Subscribe for result and then calls startActivityForResult(intent, requestCode, bundle),
     * use this method if activity that you going to start can finish before your allows get any
     * time to subscribe and result may be delivered to your page too fast and then be lost
     *
     * @param activity    - Activity
     * @param intent      - Intent to pass to startActivityForResult
     * @param bundle      - Bundle to pass to startActivityForResult
     * @param requestCode - request code
     */
    public static Observable<RxIntentResult> startAndObserveActivityForResult(
            Activity activity, Intent intent, Bundle bundle, int requestCode) {
        // The Observable is built before the start call so it can be handed back; its callback is
        // registered with the fragment only when the caller subscribes.
        Observable<RxIntentResult> resultObservable = observeActivityForResult(activity, requestCode);
        RxIntent.startActivityForResult(activity, intent, bundle, requestCode);
        return resultObservable;
    }

    /**
     * Subscribe for result and then calls startActivityForResult(intent, requestCode, null),
     * use this method if activity that you going to start can finish before your allows get any
     * time to subscribe and result may be delivered to your page too fast and then be lost
     *
     * @param activity    - Activity
     * @param intent      - Intent to pass to startActivityForResult
     * @param requestCode - request code
     */
    public static Observable<RxIntentResult> startAndObserveActivityForResult(
            Activity activity, Intent intent, int requestCode) {
        // A null bundle is passed through as "no options".
        return startAndObserveActivityForResult(activity, intent, null, requestCode);
    }

}
