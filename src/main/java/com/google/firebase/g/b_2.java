package com.google.firebase.g;

import android.content.Context;

import com.google.firebase.components.n;

public class b_2 implements c_2 {
    private d a;

    b_2(Context context) {
        this.a = d.a(context);
    }

    public static com.google.firebase.components.d<c_2> a() {
        com.google.firebase.components.d.b_2 builder = com.google.firebase.components.d.a(c_2.class);
        builder.a(n.b(Context.class));
        // Qualified, since the inherited c_2.a_2 hides the factory class of the same name
        builder.a(com.google.firebase.g.a_2.a());
        return builder.b();
    }

    @Override
    public c_2.a_2 a(String hostName) {
        long now = System.currentTimeMillis();
        // Both checks use the same timestamp. The result is COMBINED when both hold, otherwise
        // GLOBAL, then SDK, then NONE.
        boolean sdk = this.a.a(hostName, now);
        boolean global = this.a.a(now);
        return (sdk && global) ? c_2.a_2.COMBINED : global ? c_2.a_2.GLOBAL : sdk ? c_2.a_2.SDK : c_2.a_2.NONE;
    }
}
