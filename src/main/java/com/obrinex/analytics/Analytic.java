package com.obrinex.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.obrinex.rxbase.Rx;

import io.reactivex.subjects.BehaviorSubject;

import java.util.Map;

import org.json.JSONObject;

/**
 * The library's start: an app calls init from its Activity.
 */
@SuppressLint("CheckResult")
public class Analytic {
    private static final BehaviorSubject<Activity> bsActivity = BehaviorSubject.create();
    private static final BehaviorSubject<JSONObject> appJson = BehaviorSubject.create();
    private static AdStatus adStatus;
    private static PolicyHandler policyHandler;
    private static LoggerClient logger;

    static {
        Rx.subscribe("app_json", JSONObject.class).subscribe(appJson::onNext);
    }

    /**
     * The first call creates the jobs; each call hands on the current activity.
     */
    public static void init(Activity activity) {
        bsActivity.onNext(activity);
        if (logger == null) {
            adStatus = new AdStatus(bsActivity);
            policyHandler = new PolicyHandler(bsActivity, appJson);
            logger = new LoggerClient();
        }
    }

    static Activity getActivity() {
        return bsActivity.getValue();
    }

    public static LoggerApi getLogger() {
        return logger;
    }

    public static AdStatus getAdStatus() {
        return adStatus;
    }

    public static PolicyHandler getPolicyHandler() {
        return policyHandler;
    }

    public static void setCustomData(Map<String, Object> customData) {
        LoggerClient.setCustomData(customData);
    }
}
