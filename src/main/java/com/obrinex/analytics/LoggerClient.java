/*
 * Turns events from the Rx bus into analytic events: the constructor registers handlers for inner
 * log calls, session starts, ad and policy events, app events and errors. Each handler builds an
 * event name, usually ending in "_sys" or "_tech", plus an optional map, and passes them to
 * publish. Names ending in "_tech" go to "analytic_tech_event"; all other names go to the
 * requested channel. Log and system events also get the shared custom data merged into their map
 * and the sessions JSON attached.
 */
package com.obrinex.analytics;

import android.annotation.SuppressLint;
import android.util.Pair;

import com.obrinex.rxbase.Rx;
import com.obrinex.utils.DictionaryUtils;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.exceptions.OnErrorNotImplementedException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CheckResult")
class LoggerClient implements LoggerApi {
    private static final String TAG = "eco-analytic-base-lc";
    private static final String SYS_POSTFIX = "_sys";
    private static final String TECH_POSTFIX = "_tech";

    /**
     * Shared by all instances; while null, insertCustomData leaves maps untouched.
     */
    private static Map<String, Object> customData = null;

    public static Map<String, Object> getCustomData() {
        return customData;
    }

    public static void setCustomData(Map<String, Object> customData) {
        LoggerClient.customData = customData;
    }

    /**
     * SessionManager is set up before any handler is registered, since several handlers read its
     * sessions JSON when they publish.
     */
    LoggerClient() {
        SessionManager.init(Analytic.getActivity());

        subscribeInnerLogEvent();
        sdkInfo();

        adEvents();
        handleAppEvents();
        handleErrorEvents();
        gdpr();
    }

    private static Map<String, Object> errorHandling(Map<String, Object> event) {
        Map<String, Object> result = new HashMap<>();
        Map<String, String> map = errorDetails(event);
        result.put("id", event.get("id"));
        result.put("map", map);
        return result;
    }

    private static Map<String, String> errorDetails(Map<String, Object> event) {
        Map<String, String> map = new HashMap<>();
        // A null throwable yields empty message and stacktrace strings; the stack trace is
        // flattened by Arrays.toString into one bracketed, comma-separated string.
        Throwable throwable = (Throwable) event.get("throwable");
        map.put("module", (String) event.get("module"));
        map.put("message", throwable != null ? throwable.getMessage() : "");
        map.put("stacktrace", throwable != null ? Arrays.toString(throwable.getStackTrace()) : "");
        return map;
    }

    private static Map<String, Object> errorHandlingParams(Map<String, Object> event) {
        Map<String, Object> result = new HashMap<>();
        Map<String, String> map = errorDetails(event);
        try {
            // If the params cannot be turned into JSON, "params" is left out and the failure is
            // republished as "eco_error" with module and throwable but no params, so the first
            // pipeline in handleErrorEvents reports it.
            map.put("params", DictionaryUtils.toJSONObject((Map) event.get("params")).toString());
        } catch (JSONException err) {
            Rx.publish("eco_error", TAG, "module", "analytic-base", "throwable", err);
        }
        result.put("id", event.get("id"));
        result.put("map", map);
        return result;
    }

    private void subscribeInnerLogEvent() {
        Rx.subscribe("analytic_inner_log_event").doOnNext(event -> {
            // Events without "event_name" are ignored; a "map" entry is passed on only when it
            // really is a Map.
            if (event.containsKey("event_name")) {
                if (event.containsKey("map") && event.get("map") instanceof Map) {
                    publishLogEvent("analytic_log_event", (String) event.get("event_name"), (Map<String, Object>) event.get("map"));
                } else {
                    publishLogEvent("analytic_log_event", (String) event.get("event_name"));
                }
            }
        }).subscribe();
    }

    private void sdkInfo() {
        // Each session start is paired with a string map flattened from the "versions" object of
        // the first app JSON, e.g. {"core":"1.2"} gives {core=1.2}; session starts before that
        // JSON arrives are dropped. The name "sdk_info" has no suffix, so it goes out on
        // "analytic_custom_event".
        Rx.subscribePublisher("session_start")
                .withLatestFrom(
                        Rx.subscribe("app_json", JSONObject.class).take(1).map(jo -> {
                            JSONObject vs = jo.optJSONObject("versions");
                            Map<String, String> m = new HashMap<>();
                            for (int i = 0, l = vs.names().length(); i < l; ++i) {
                                m.put(vs.names().optString(i), vs.optString(vs.names().optString(i)));
                            }
                            return m;
                        }), (t, m) -> Pair.create(t, m)).subscribe(
                        analytic_map -> publish("analytic_custom_event", "event_name", "sdk_info", "analytic", analytic_map.first, "map", analytic_map.second), e -> { throw new OnErrorNotImplementedException(e) ;}
                );
    }

    /**
     * The four standard ad events are renamed to close, click, show and rewarded; the other ids
     * keep their own id as the base of the name.
     */
    private void adEvents() {
        handleAdEvents("item_closed", "close");
        handleAdEvents("item_clicked", "click");
        handleAdEvents("item_shown", "show");
        handleAdEvents("item_rewarded", "rewarded");
        handleOtherAdEvents("skip_flow", "internet_status_on", "internet_status_off");
    }

    private void handleErrorEvents() {
        // Both pipelines need "module" and "throwable"; this one takes errors without "params" and
        // the next those with them, so each error is reported once. The name always ends in
        // "_tech", so publish sends it on "analytic_tech_event".
        Rx.subscribe("eco_error")
                .filter(event -> event.containsKey("module"))                   //if event contains module
                .filter(event -> event.containsKey("throwable"))                //if event contains throwable
                .filter(event -> !event.containsKey("params"))                  //if event has no params
                .map(LoggerClient::errorHandling)
                .doOnNext(event -> publish("analytic_error_event", "event_name",
                        event.get("id") + TECH_POSTFIX, "map", event.get("map")
                )).subscribe();
        Rx.subscribe("eco_error")
                .filter(event -> event.containsKey("module"))
                .filter(event -> event.containsKey("throwable"))
                .filter(event -> event.containsKey("params"))
                .map(LoggerClient::errorHandlingParams)
                .doOnNext(event -> publish("analytic_error_event", "event_name",
                        event.get("id") + TECH_POSTFIX, "map", event.get("map")
                )).subscribe();
    }

    private void gdpr() {
        // Accepted and revoked events are reported alike, with "value" as policy_type and the
        // event id plus "_sys" as the name.
        Observable.merge(
                Rx.subscribe("policy_accepted"),
                Rx.subscribe("policy_revoked")
        ).subscribe(
                x -> {
                    String type = (String) x.get("value");
                    String idEvent = (String) x.get("id");
                    Map<String, String> map = new HashMap<>();
                    map.put("policy_type", type);
                    publish("analytic_ad_event", "event_name", idEvent + SYS_POSTFIX, "map", map);
                }, e -> { throw new OnErrorNotImplementedException(e) ;}
        );
    }

    /**
     * Values alternate key and value, so values[1] is the event name when values[0] is
     * "event_name". An empty or absent name is only logged. Example: "ads_show_tech" goes to
     * "analytic_tech_event", "ads_show_sys" to the channel passed in.
     */
    private void publish(String analytic_event, Object... values) {
        String eventName = "";
        if(values.length > 1) eventName = values[1].toString();
        if(eventName.isEmpty()) {
            Logger.e(TAG, "Event name is empty: " + analytic_event + " with data:\n" + (values == null ? "" : Arrays.asList(values).toString()));
        } else if (eventName.endsWith(TECH_POSTFIX)) {
            Rx.publish("analytic_tech_event", "Analytic", values);
        } else {
            Rx.publish(analytic_event, "Analytic", values);
        }
    }

    private void publishLogEvent(String analytic_log_event_type, String customEventName, Map<String, Object> map) {
        // Names ending in "_sys" are silently dropped, so a log call cannot emit a system-suffixed
        // name; the caller's map itself receives the custom data.
        if (!customEventName.endsWith(SYS_POSTFIX)) {
            publish(analytic_log_event_type,
                    "event_name", customEventName,         //customEventName
                    "map", insertCustomData(map),          //custom data
                    "sessions_json", SessionManager.getSessionsJson()
            );
        }
    }

    private void publishLogEvent(String analytic_log_event_type, String customEventName) {
        // Same suffix rule as the map overload, but with no map no custom data is sent.
        if (!customEventName.endsWith(SYS_POSTFIX)) {
            publish(analytic_log_event_type,
                    "event_name", customEventName,       //customEventName
                    "sessions_json", SessionManager.getSessionsJson()
            );
        }
    }

    private void publishSystem(String sysEventName, Map<String, Object> map) {
        // "_sys" is always appended, e.g. "app_start" becomes "app_start_sys", so these never take
        // the tech route in publish.
        publish("analytic_system_event",
                "event_name", sysEventName + SYS_POSTFIX, //sysEventName
                "map", insertCustomData(map),          //custom data
                "sessions_json", SessionManager.getSessionsJson()
        );
    }

    private void publishSystem(String sysEventName) {
        publish("analytic_system_event",
                "event_name", sysEventName + SYS_POSTFIX,  //sysEventName
                "sessions_json", SessionManager.getSessionsJson()
        );
    }

    private void publishAdWithMap(String event_name, Object... values) {
        // Values are read as key/value pairs into one insertion-ordered map, emitted once by
        // takeLast(1) after the last pair. A value whose class is exactly HashMap is merged entry
        // by entry; any other value, other Map types included, is stored as a string. Example:
        // ("map", HashMap {placement=menu}) gives {placement=menu}, a LinkedHashMap gives
        // {map={placement=menu}}.
        Observable.just(new LinkedHashMap<String, Object>())
                .flatMap(hm -> Observable.fromArray(values).buffer(2)
                        .doOnNext(va -> {
                            if(va.get(1).getClass() == HashMap.class) {
                                hm.putAll((Map<String, Object>) va.get(1));
                            } else {
                                hm.put(String.valueOf(va.get(0)), String.valueOf(va.get(1)));
                            }
                        }).takeLast(1).map(x -> hm)
                ).subscribe(hm -> publish("analytic_ad_event",
                "event_name", event_name, //event_name
                "map", hm), e -> { throw new OnErrorNotImplementedException(e) ;}
        );
    }

    private void handleAdEvents(String ad_event_id, String event_name) {
        // Only events carrying "analytic_data" are reported; that entry becomes the map and
        // nameAdEvent builds the name.
        Rx.subscribe(ad_event_id)
            .filter(map -> map.containsKey("analytic_data"))
            .map(adEvent -> nameAdEvent(event_name, adEvent))
            .subscribe(
            event -> publishAdWithMap(event.first,
                    "map", event.second.get("analytic_data")
            ), e -> { throw new OnErrorNotImplementedException(e) ;}
        );
    }

    private void handleOtherAdEvents(String ...eventIds) {
        for (String eventId : eventIds) {
            Rx.subscribe(eventId)
                    .subscribe(
                            event -> {
                                // The suffix comes from the event's own "id" and "ad_kind", not
                                // from eventId, e.g. a "skip_flow" event with id "skip_flow" and
                                // no ad_kind becomes "skip_flow_sys".
                                String postfix = postfix(event);
                                if (event.containsKey("map") && event.get("map") instanceof Map) {
                                    publish("analytic_ad_event",
                                            "event_name", eventId + postfix, //event_name
                                            "map", event.get("map")
                                    );
                                } else {
                                    publish("analytic_ad_event",
                                            "event_name", eventId + postfix               //event_name
                                    );
                                }
                            }, e -> { throw new OnErrorNotImplementedException(e) ;}
                    );
        }
    }

    private void handleAppEvents () {
        Rx.subscribe("analytic_app_event")
                .subscribe(event -> {
                    // Every app event is published as a system event, so its name gets "_sys" and
                    // an attached Map gets the custom data.
                    if (event.containsKey("map") && event.get("map") instanceof Map) {
                        publishSystem((String) event.get("event_name"), (Map<String, Object>) event.get("map"));
                    } else {
                        publishSystem((String) event.get("event_name"));
                    }
                }, e -> { throw new OnErrorNotImplementedException(e) ;}
        );
    }

    private Pair<String, Map<String, Object>> nameAdEvent(String event_name, Map<String, Object> adEvent) {
        // "rewarded" gives "reward_", "launch_screen" gives "launch_screen_", any other or missing
        // kind "ads_". Example: a click with ad_kind "standard" becomes "ads_click_tech"; with
        // "rewarded" and id "x", "reward_click_sys".
        String prefix = "rewarded".equals(adEvent.get("ad_kind")) ? "reward_" : "launch_screen".equals(adEvent.get("ad_kind")) ? "launch_screen_" : "ads_";
        String postfix = postfix(adEvent);
        return Pair.create(prefix + event_name + postfix, adEvent);
    }

    private Map<String, Object> insertCustomData(Map<String, Object> map) {
        // Custom entries overwrite keys of the same name; the passed map is changed in place and
        // returned.
        if (customData != null) {
            for (Map.Entry<String, Object> entry : customData.entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
        }
        return map;
    }
    @Override
    public void logEvent(String eventName) {
        // A null name is ignored; any other name still passes the "_sys" filter in
        // publishLogEvent.
        if (eventName != null) {
            publishLogEvent("analytic_log_event", eventName);
        }
    }
    @Override
    public void logEvent(String eventName, Map<String, Object> parameters) {
        if (eventName != null) {
            // A null parameter map falls back to the map-less form instead of sending an empty
            // map.
            if (parameters == null) {
                logEvent(eventName);
            } else {
                publishLogEvent("analytic_log_event", eventName, parameters);
            }
        }
    }
    @Override
    public void logRevenue(String productID, float price, int quantity) {
        // Revenue goes straight to the bus, skipping publish, so no name check, suffix routing or
        // custom data applies.
        Rx.publish("analytic_revenue_log_event", "Analytic",
                "product_id", productID,
                "price", price,
                "quantity", quantity
        );
    }
    @Override
    public void logRevenueWithData(String productID, float price, int quantity, String type, String receipt, Map<String, Object> parameters) {
        Rx.publish("analytic_revenue_log_event", "Analytic",
                "product_id", productID,
                "price", price,
                "quantity", quantity,
                "type", type,
                "receipt", receipt,
                "map", parameters
        );
    }
    private static String postfix(Map<String, Object> eventMap) {
        // Standard and native ads always get "_tech". Otherwise the map must hold an "id": the two
        // internet status ids give "_tech", every other id "_sys".
        boolean haveAdKind = eventMap.containsKey("ad_kind");
        if (haveAdKind) {
            boolean isStandard = eventMap.get("ad_kind").equals("standard");
            boolean isNative = eventMap.get("ad_kind").equals("native");
            if (isStandard || isNative) return TECH_POSTFIX;
        }
        return !eventMap.get("id").equals("internet_status_on") && !eventMap.get("id").equals("internet_status_off") ? SYS_POSTFIX : TECH_POSTFIX;
    }
}
