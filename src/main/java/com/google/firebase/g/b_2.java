package com.google.firebase.g;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.heartbeatinfo.HeartBeatInfo;

public class b_2 implements HeartBeatInfo {
    private d a;

    b_2(Context context) {
        this.a = d.a(context);
    }

    public static Component<HeartBeatInfo> a() {
        Component.Builder builder = Component.builder(HeartBeatInfo.class);
        builder.add(Dependency.required(Context.class));
        builder.factory(com.google.firebase.g.a_2.a());
        return builder.build();
    }

    @Override
    public HeartBeat getHeartBeatCode(String hostName) {
        long now = System.currentTimeMillis();
        // Both checks use the same timestamp. The result is COMBINED when both hold, otherwise
        // GLOBAL, then SDK, then NONE.
        boolean sdk = this.a.a(hostName, now);
        boolean global = this.a.a(now);
        return (sdk && global) ? HeartBeat.COMBINED : global ? HeartBeat.GLOBAL : sdk ? HeartBeat.SDK : HeartBeat.NONE;
    }
}
