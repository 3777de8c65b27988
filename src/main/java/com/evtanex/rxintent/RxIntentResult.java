package com.evtanex.rxintent;

import android.app.Activity;
import android.content.Intent;

/**
 * One result of an activity started for result: the result code and the returned data, which
 * may be null (e.g. on {@link Activity#RESULT_CANCELED}).
 */
public class RxIntentResult {

    private final Intent intent;
    private final int resultCode;

    private RxIntentResult(Intent intent, int resultCode) {
        this.intent = intent;
        this.resultCode = resultCode;
    }

    public static RxIntentResult create(Intent intent, int resultCode) {
        return new RxIntentResult(intent, resultCode);
    }

    public Intent getIntent() {
        return intent;
    }

    public int getResultCode() {
        return resultCode;
    }

    public boolean isOk() {
        return resultCode == Activity.RESULT_OK;
    }
}
