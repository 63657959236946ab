/*
 * Tracks whether the privacy policy counts as accepted, as a shared stream that this code sets to
 * true once and never to false. The static block takes the first "policy_accepted" or
 * "non_eu_policy_accepted" bus event or internal signal. Each constructed instance sends that
 * signal when acceptance was saved earlier or the app JSON sets "gdpr_support" to "none", and
 * saves later "policy_accepted" events.
 */
package com.obrinex.analytics;

import android.app.Activity;
import android.content.Context;

import com.obrinex.preferences.PreferenceStorage;
import com.obrinex.rxbase.Rx;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import org.json.JSONObject;

public class PolicyHandler {


    static final String TAG = "eco-analytic-base-ph" ;
    static final String POLICY_STATUS = "policy_status" ;
    /**
     * Created without a value, so subscribers see nothing until acceptance arrives.
     */
    private static BehaviorSubject<Boolean> policyStatus =  BehaviorSubject.create();

    public BehaviorSubject<Boolean> getPolicyStatus() {
        return policyStatus;
    }

    private static PublishSubject<Boolean> policyAcceptedInternally = PublishSubject.create();

    static {
        Logger.d(TAG, "init");
        Observable.merge(Rx.subscribe("policy_accepted"),
                Rx.subscribe("non_eu_policy_accepted"),
                policyAcceptedInternally
        ).take(1).subscribe(x -> policyStatus.onNext(true));
    }

    private PolicyHandler() {}

    PolicyHandler(BehaviorSubject<Activity> bsActivity, BehaviorSubject<JSONObject> appJson) {
            bsActivity.take(1)
                    .map(PolicyHandler::policyStatusFromPreference)
                    .filter(isAccepted-> isAccepted)
                    .subscribe(isAccepted -> policyAcceptedInternally.onNext(true));

            // Runs only when nothing was saved yet, then saves on every "policy_accepted" event;
            // non-EU acceptance and the gdpr_support route are never saved.
            bsActivity.take(1).filter(activity -> !policyStatusFromPreference(activity))
                    .map(Activity::getApplicationContext)
                    .switchMap(context -> Rx.subscribe("policy_accepted")
                        .doOnNext(status->savePolicyStatusToPreference(context))
                    ).subscribe(x -> Logger.d(TAG, "Policy status save to preference"));

            // Every app JSON with gdpr_support "none" signals acceptance, but the static take(1)
            // counts only the first signal.
            appJson.filter(json->json.has("gdpr_support"))
                    .map(json->json.optString("gdpr_support"))
                    .filter(support -> support.equals("none"))
                    .subscribe(support -> policyAcceptedInternally.onNext(true));
    }

    private static void savePolicyStatusToPreference(Context context) {
        PreferenceStorage.putBoolean(context, "data_preference", POLICY_STATUS, true);
    }

    private static Boolean policyStatusFromPreference(Context context) {
        return PreferenceStorage.getBoolean(context, "data_preference", POLICY_STATUS, false);
    }
}
