package com.google.firebase.g;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Stateless factory, so one shared instance serves every component container.
 */
final class a_2 implements ComponentFactory {
    private static final a_2 a = new a_2();

    private a_2() {
    }

    public static ComponentFactory a() {
        return a;
    }

    @Override
    public Object create(ComponentContainer container) {
        return new b_2(container.get(Context.class));
    }
}
