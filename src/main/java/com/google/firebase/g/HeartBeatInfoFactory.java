/*
 * Builds a DefaultHeartBeatInfo for each container from the Context that
 * DefaultHeartBeatInfo.component() declares required; getInstance returns the one shared factory
 * that component() registers.
 */
package com.google.firebase.g;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Stateless factory, so one shared instance serves every component container.
 */
final class HeartBeatInfoFactory implements ComponentFactory {
    private static final HeartBeatInfoFactory INSTANCE = new HeartBeatInfoFactory();

    private HeartBeatInfoFactory() {
    }

    public static ComponentFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Object create(ComponentContainer container) {
        return new DefaultHeartBeatInfo(container.get(Context.class));
    }
}
