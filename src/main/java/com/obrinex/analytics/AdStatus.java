/*
 * Keeps one process-wide ad status stream, starting at "undefined", fed by "ad_status_changed" bus
 * events and saved to preferences. Each constructed instance restores a saved status on the first
 * activity and writes every later status through that activity's context.
 */
package com.obrinex.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import com.obrinex.preferences.PreferenceStorage;
import com.obrinex.rxbase.Rx;
import com.obrinex.utils.Logger;

import io.reactivex.subjects.BehaviorSubject;

@SuppressLint("CheckResult")
public class AdStatus {
    static final String TAG = "eco-analytic-base-ash";
    static final String AD_STATUS = "ad_status";
    /**
     * Static, so all instances share one stream; "undefined" is both its starting value and the
     * preference default.
     */
    private static BehaviorSubject<String> adStatus = BehaviorSubject.createDefault("undefined");

    public BehaviorSubject<String> getAdStatus() {
        return adStatus;
    }

    static {
        Logger.d(TAG, "init");
        Rx.subscribe("ad_status_changed", String.class)
                .subscribe(adStatus::onNext);
    }

    /**
     * A non-empty status stored earlier replaces the default once the first activity is known, but
     * not a status broadcast before then.
     */
    AdStatus(BehaviorSubject<Activity> bsActivity) {
        bsActivity.take(1)
                .map(AdStatus::getAdStatusFromPreference)
                .filter(as -> !as.isEmpty() && adStatus.getValue().equals("undefined"))
                .subscribe(adStatus::onNext);

        // Statuses emitted while no activity is known are not saved, since withLatestFrom drops
        // them until bsActivity has a value.
        adStatus.withLatestFrom(bsActivity, (as, a) -> {
            saveAdStatusToPreference(a, as);
            return as;
        }).subscribe(as -> Logger.v(TAG, "save " + AD_STATUS + " " + as));

    }

    private static void saveAdStatusToPreference(Context context, String as) {
        PreferenceStorage.putString(context, "data_preference", AD_STATUS, as);
    }

    private static String getAdStatusFromPreference(Context context) {
        return PreferenceStorage.getString(context, "data_preference", AD_STATUS, "undefined");
    }

}
