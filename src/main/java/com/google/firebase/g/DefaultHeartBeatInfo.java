/*
 * Decides which heart beat to report for a name by asking HeartBeatInfoStorage about the name and
 * about the shared global key. Each yes also stores the current time, so every call changes what
 * the next call returns.
 */
package com.google.firebase.g;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;

public class DefaultHeartBeatInfo implements HeartBeatInfo {
    private HeartBeatInfoStorage storage;

    DefaultHeartBeatInfo(Context context) {
        this.storage = HeartBeatInfoStorage.getInstance(context);
    }

    /**
     * Context is declared required because HeartBeatInfoFactory fetches it from the container to
     * build each instance.
     */
    public static Component<HeartBeatInfo> component() {
        Component.Builder builder = Component.builder(HeartBeatInfo.class);
        builder.add(Dependency.required(Context.class));
        builder.factory(HeartBeatInfoFactory.getInstance());
        return builder.build();
    }

    @Override
    public HeartBeat getHeartBeatCode(String hostName) {
        long now = System.currentTimeMillis();
        // Both checks use the same timestamp. The result is COMBINED when both hold, otherwise
        // GLOBAL, then SDK, then NONE.
        boolean sdk = this.storage.shouldSendSdkHeartBeat(hostName, now);
        boolean global = this.storage.shouldSendGlobalHeartBeat(now);
        return (sdk && global) ? HeartBeat.COMBINED : global ? HeartBeat.GLOBAL : sdk ? HeartBeat.SDK : HeartBeat.NONE;
    }
}
