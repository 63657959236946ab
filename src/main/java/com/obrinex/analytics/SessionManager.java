package com.obrinex.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.obrinex.preferences.PreferenceStorage;
import com.obrinex.rxbase.Rx;
import com.obrinex.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CheckResult")
class SessionManager {
    static final String TAG = "eco-analytic-base-sm";
    static final String SESSIONS_JSON = "sessions_json";
    /**
     * Sessions per analytics network, e.g. {"firebase":2}.
     */
    private static JSONObject sessions = new JSONObject();

    /**
     * Loads the stored counts, then counts each session_start for its publisher and stores them.
     */
    static void init(Activity activity) {
        try {
            sessions = new JSONObject(PreferenceStorage.getString(activity, "data_preference", SESSIONS_JSON, "{}"));
        } catch (JSONException e) {
            Logger.e(TAG, "Stored " + SESSIONS_JSON + " is not JSON: " + e.getMessage());
        }
        Rx.subscribePublisher("session_start").subscribe(analytic -> {
            sessions.put(analytic, sessions.optInt(analytic) + 1);
            PreferenceStorage.putString(Analytic.getActivity(), "data_preference", SESSIONS_JSON, sessions.toString());
        });
    }

    static String getSessionsJson() {
        return sessions.toString();
    }
}
