package com.obrinex.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.obrinex.rxbase.Rx;

import io.reactivex.subjects.BehaviorSubject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An ad status broadcast before the first activity; its own JVM (surefire reuseForks false).
 */
@RunWith(RobolectricTestRunner.class)
public class AdStatusTest {

    @Test
    public void statusBroadcastBeforeFirstActivityIsNotReplacedByStoredOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.getSharedPreferences("data_preference", 0).edit()
                .putString("ad_status", "personalized").commit();
        BehaviorSubject<Activity> bsActivity = BehaviorSubject.create();
        AdStatus adStatus = new AdStatus(bsActivity);
        Rx.publish("ad_status_changed", "ads", "value", "non_personalized");
        bsActivity.onNext(activity);

        assertEquals("non_personalized", adStatus.getAdStatus().getValue());
    }
}
