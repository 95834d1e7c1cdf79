package com.google.firebase.j;

import com.google.firebase.components.n;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements h {
    private final String a;
    private final d b;

    c_2(Set<f> set, d controller) {
        // Built once from the set. An empty set gives an empty string.
        this.a = a(set);
        this.b = controller;
    }

    public static com.google.firebase.components.d<h> b() {
        com.google.firebase.components.d.b_2 builder = com.google.firebase.components.d.a(h.class);
        builder.a(n.c(f.class));
        builder.a(b_2.a());
        return builder.b();
    }

    @Override
    public String a() {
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
