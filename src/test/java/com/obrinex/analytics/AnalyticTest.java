package com.obrinex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.obrinex.rxbase.Rx;

import io.reactivex.observers.TestObserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs as an app and other modules reach them: Analytic.init, its getters and the Rx bus.
 * The library's state is static, so these tests share one start.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticTest {

    @Before
    public void start() {
        Analytic.init(Robolectric.buildActivity(Activity.class).create().get());
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    static List<String> names(TestObserver<Map<String, Object>> observer) {
        return observer.values().stream().map(event -> (String) event.get("event_name")).toList();
    }

    @Test
    public void logEventComesOutAsAnalyticLogEvent() {
        TestObserver<Map<String, Object>> log = Rx.subscribe("analytic_log_event").test();
        Analytic.getLogger().logEvent("level_up", map("level", 3));

        log.assertValueCount(1);
        Map<String, Object> event = log.values().get(0);
        assertEquals("level_up", event.get("event_name"));
        assertEquals(map("level", 3), event.get("map"));
        assertEquals(SessionManager.getSessionsJson(), event.get("sessions_json"));
    }

    @Test
    public void logEventRoutesByNameAndSkipsWhatItCannotName() {
        TestObserver<Map<String, Object>> log = Rx.subscribe("analytic_log_event").test();
        TestObserver<Map<String, Object>> tech = Rx.subscribe("analytic_tech_event").test();
        LoggerApi logger = Analytic.getLogger();
        logger.logEvent("cheat_sys");
        logger.logEvent(null);
        logger.logEvent("fps_tech", map("fps", 30));
        logger.logEvent("plain", null);
        Rx.publish("analytic_inner_log_event", "ads", "event_name", "inner", "map", map("a", 1));
        Rx.publish("analytic_inner_log_event", "ads", "map", map("a", 1));

        assertEquals(List.of("plain", "inner"), names(log));
        assertFalse(log.values().get(0).containsKey("map"));
        assertEquals(map("a", 1), log.values().get(1).get("map"));
        assertEquals(List.of("fps_tech"), names(tech));
    }

    @Test
    public void customDataGoesIntoLaterLogAndSystemEvents() {
        TestObserver<Map<String, Object>> log = Rx.subscribe("analytic_log_event").test();
        TestObserver<Map<String, Object>> system = Rx.subscribe("analytic_system_event").test();
        Analytic.setCustomData(map("user", "vip", "level", 9));
        Analytic.getLogger().logEvent("level_up", map("level", 3));
        Rx.publish("analytic_app_event", "app", "event_name", "pause", "map", map("screen", "menu"));
        Analytic.setCustomData(null);

        assertEquals(map("user", "vip", "level", 9), log.values().get(0).get("map"));
        assertEquals(map("user", "vip", "level", 9, "screen", "menu"), system.values().get(0).get("map"));
    }

    @Test
    public void revenueComesOutWithItsData() {
        TestObserver<Map<String, Object>> revenue = Rx.subscribe("analytic_revenue_log_event").test();
        Analytic.getLogger().logRevenue("gems", 1.99f, 2);
        Analytic.getLogger().logRevenueWithData("gems", 1.99f, 2, "inapp", "receipt-1", map("shop", "main"));

        revenue.assertValueCount(2);
        assertEquals(map("id", "analytic_revenue_log_event", "publisher", "Analytic",
                "product_id", "gems", "price", 1.99f, "quantity", 2), revenue.values().get(0));
        Map<String, Object> withData = revenue.values().get(1);
        assertEquals("inapp", withData.get("type"));
        assertEquals("receipt-1", withData.get("receipt"));
        assertEquals(map("shop", "main"), withData.get("map"));
    }

    @Test
    public void appEventComesOutAsSystemEvent() {
        TestObserver<Map<String, Object>> system = Rx.subscribe("analytic_system_event").test();
        Rx.publish("analytic_app_event", "app", "event_name", "pause", "map", map("screen", "menu"));

        Map<String, Object> event = system.values().get(0);
        assertEquals("pause_sys", event.get("event_name"));
        assertEquals(map("screen", "menu"), event.get("map"));
        assertEquals(SessionManager.getSessionsJson(), event.get("sessions_json"));
    }

    @Test
    public void adItemEventsAreNamedByKindAndAction() {
        TestObserver<Map<String, Object>> ad = Rx.subscribe("analytic_ad_event").test();
        TestObserver<Map<String, Object>> tech = Rx.subscribe("analytic_tech_event").test();
        Rx.publish("item_rewarded", "ads", "ad_kind", "rewarded", "analytic_data", new HashMap<>(map("net", "x")));
        Rx.publish("item_shown", "ads", "ad_kind", "launch_screen", "analytic_data", new HashMap<>());
        Rx.publish("item_clicked", "ads", "ad_kind", "standard", "analytic_data", new HashMap<>());
        Rx.publish("item_closed", "ads", "ad_kind", "native");

        assertEquals(List.of("reward_rewarded_sys", "launch_screen_show_sys"), names(ad));
        assertEquals(map("net", "x"), ad.values().get(0).get("map"));
        assertEquals(List.of("ads_click_tech"), names(tech));
    }

    @Test
    public void otherAdEventsAreSystemOrTech() {
        TestObserver<Map<String, Object>> ad = Rx.subscribe("analytic_ad_event").test();
        TestObserver<Map<String, Object>> tech = Rx.subscribe("analytic_tech_event").test();
        Rx.publish("skip_flow", "ads", "map", map("step", 2));
        Rx.publish("internet_status_on", "net");
        Rx.publish("internet_status_off", "net");

        assertEquals(List.of("skip_flow_sys"), names(ad));
        assertEquals(map("step", 2), ad.values().get(0).get("map"));
        assertEquals(List.of("internet_status_on_tech", "internet_status_off_tech"), names(tech));
    }

    @Test
    public void errorsComeOutAsTechEvents() throws Exception {
        TestObserver<Map<String, Object>> tech = Rx.subscribe("analytic_tech_event").test();
        Rx.publish("eco_error", "ads", "module", "ads", "throwable", new IllegalStateException("boom"));
        Rx.publish("eco_error", "ads", "module", "ads", "throwable", new IllegalStateException("p"),
                "params", map("slot", 1));

        assertEquals(List.of("eco_error_tech", "eco_error_tech"), names(tech));
        Map<String, String> error = (Map<String, String>) tech.values().get(0).get("map");
        assertEquals("ads", error.get("module"));
        assertEquals("boom", error.get("message"));
        assertTrue(error.get("stacktrace").contains("errorsComeOutAsTechEvents"));
        Map<String, String> withParams = (Map<String, String>) tech.values().get(1).get("map");
        assertEquals(1, new JSONObject(withParams.get("params")).getInt("slot"));
    }

    @Test
    public void errorsWithoutModuleOrThrowableAreDroppedAndBadParamsReported() {
        TestObserver<Map<String, Object>> tech = Rx.subscribe("analytic_tech_event").test();
        Rx.publish("eco_error", "ads", "throwable", new IllegalStateException("no module"));
        Rx.publish("eco_error", "ads", "module", "ads");
        Rx.publish("eco_error", "ads", "module", "ads", "throwable", new IllegalStateException("nan"),
                "params", map("ratio", Double.NaN));

        List<Map<String, String>> maps = tech.values().stream().map(event -> (Map<String, String>) event.get("map")).toList();
        assertEquals(2, maps.size());
        Map<String, String> bad = maps.stream().filter(m -> m.get("module").equals("ads")).findFirst().get();
        assertEquals("nan", bad.get("message"));
        assertFalse(bad.containsKey("params"));
        assertTrue(maps.stream().anyMatch(m -> m.get("module").equals("analytic-base")));
    }

    @Test
    public void policyEventsComeOutAsAdEvents() {
        TestObserver<Map<String, Object>> ad = Rx.subscribe("analytic_ad_event").test();
        Rx.publish("policy_accepted", "consent", "value", "gdpr");
        Rx.publish("policy_revoked", "consent", "value", "ccpa");

        assertEquals(List.of("policy_accepted_sys", "policy_revoked_sys"), names(ad));
        assertEquals(map("policy_type", "ccpa"), ad.values().get(1).get("map"));
    }

    @Test
    public void sessionStartCountsOneSessionForItsPublisher() throws Exception {
        int before = new JSONObject(SessionManager.getSessionsJson()).optInt("firebase");
        Rx.publish("session_start", "firebase");

        TestObserver<Map<String, Object>> log = Rx.subscribe("analytic_log_event").test();
        Analytic.getLogger().logEvent("level_up");
        JSONObject sessions = new JSONObject((String) log.values().get(0).get("sessions_json"));
        assertEquals(before + 1, sessions.getInt("firebase"));
    }
}
