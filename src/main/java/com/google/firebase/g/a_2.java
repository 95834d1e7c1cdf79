package com.google.firebase.g;

import android.content.Context;

import com.google.firebase.components.e;
import com.google.firebase.components.g;

/**
 * Stateless factory, so one shared instance serves every component container.
 */
final class a_2 implements g {
    private static final a_2 a = new a_2();

    private a_2() {
    }

    public static g a() {
        return a;
    }

    @Override
    public Object a(e container) {
        return new b_2(container.a(Context.class));
    }
}
