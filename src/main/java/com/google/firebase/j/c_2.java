package com.google.firebase.j;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements UserAgentPublisher {
    private final String a;
    private final d b;

    c_2(Set<f> set, d controller) {
        // Built once from the set. An empty set gives an empty string.
        this.a = a(set);
        this.b = controller;
    }

    public static Component<UserAgentPublisher> b() {
        Component.Builder builder = Component.builder(UserAgentPublisher.class);
        builder.add(Dependency.setOf(f.class));
        builder.factory(b_2.a());
        return builder.build();
    }

    @Override
    public String getUserAgent() {
        if (this.b.a().isEmpty()) {
            return this.a;
        }
        // Controller entries are read on every call and appended after one space, e.g. "x/1 y/2".
        return this.a + ' ' + a(this.b.a());
    }

    // Joins the entries as "name/version", separated by spaces
    private static String a(Set<f> beats) {
        StringBuilder builder = new StringBuilder();
        Iterator<f> iterator = beats.iterator();
        while (iterator.hasNext()) {
            f heartBeat = iterator.next();
            // Entries appear in the set's iteration order.
            builder.append(heartBeat.a()).append('/').append(heartBeat.b());
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }
}
