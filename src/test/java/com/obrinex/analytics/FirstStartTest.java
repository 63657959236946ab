package com.obrinex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import com.obrinex.rxbase.Rx;

import io.reactivex.observers.TestObserver;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A first start, with nothing stored and no status set yet; its own JVM (surefire reuseForks false).
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    private SharedPreferences preferences;

    @Before
    public void start() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        preferences = activity.getSharedPreferences("data_preference", 0);
        Analytic.init(activity);
    }

    @Test
    public void adStatusIsUndefinedUntilRxChangesItAndIsSaved() {
        assertEquals("undefined", Analytic.getAdStatus().getAdStatus().getValue());
        Rx.publish("ad_status_changed", "ads", "value", "personalized");

        assertEquals("personalized", Analytic.getAdStatus().getAdStatus().getValue());
        assertEquals("personalized", preferences.getString("ad_status", null));
    }

    @Test
    public void appJsonAcceptsPolicyAndGivesSdkInfoOnSessionStart() throws Exception {
        TestObserver<Boolean> policyStatus = Analytic.getPolicyHandler().getPolicyStatus().test();
        TestObserver<Map<String, Object>> custom = Rx.subscribe("analytic_custom_event").test();
        Rx.publish("session_start", "firebase");
        policyStatus.assertNoValues();
        custom.assertNoValues();

        Rx.publish("app_json", "app", "value",
                new JSONObject("{\"gdpr_support\":\"none\",\"versions\":{\"ads\":\"1.2\"}}"));
        Rx.publish("session_start", "firebase");
        policyStatus.assertValue(true);
        assertFalse(preferences.getBoolean("policy_status", false));
        custom.assertValueCount(1);
        Map<String, Object> sdkInfo = custom.values().get(0);
        assertEquals("sdk_info", sdkInfo.get("event_name"));
        assertEquals("firebase", sdkInfo.get("analytic"));
        assertEquals(Map.of("ads", "1.2"), sdkInfo.get("map"));

        Rx.publish("policy_accepted", "consent", "value", "gdpr");
        policyStatus.assertValueCount(1);
        assertTrue(preferences.getBoolean("policy_status", false));
    }
}
