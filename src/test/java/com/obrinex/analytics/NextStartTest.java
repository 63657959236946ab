package com.obrinex.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.obrinex.rxbase.Rx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A start after an earlier one stored its state; its own JVM (surefire reuseForks false).
 */
@RunWith(RobolectricTestRunner.class)
public class NextStartTest {

    @Test
    public void storedStateIsBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.getSharedPreferences("data_preference", 0).edit()
                .putString("ad_status", "personalized")
                .putBoolean("policy_status", true)
                .putString("sessions_json", "{\"firebase\":2}")
                .commit();
        Analytic.init(activity);
        Rx.publish("session_start", "firebase");

        assertEquals("personalized", Analytic.getAdStatus().getAdStatus().getValue());
        Analytic.getPolicyHandler().getPolicyStatus().test().assertValue(true);
        assertEquals("{\"firebase\":3}", SessionManager.getSessionsJson());
    }
}
