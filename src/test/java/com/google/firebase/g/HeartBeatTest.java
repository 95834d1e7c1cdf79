/*
 * Runs DefaultHeartBeatInfo on a Robolectric application's preferences.
 */
package com.google.firebase.g;

import static org.junit.Assert.assertEquals;

import com.google.firebase.heartbeatinfo.HeartBeatInfo.HeartBeat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatTest {

    @Test
    public void firstCallForANameIsCombinedAndASecondWithinADayIsNone() {
        DefaultHeartBeatInfo heartBeat = new DefaultHeartBeatInfo(RuntimeEnvironment.getApplication());
        assertEquals(HeartBeat.COMBINED, heartBeat.getHeartBeatCode("fire-core"));
        // The first call stored the time for both the name and the global key, so a repeat within
        // a day is NONE.
        assertEquals(HeartBeat.NONE, heartBeat.getHeartBeatCode("fire-core"));
        // A new name passes its own check, but the global key is still fresh, which gives SDK.
        assertEquals(HeartBeat.SDK, heartBeat.getHeartBeatCode("fire-analytics"));
    }
}
