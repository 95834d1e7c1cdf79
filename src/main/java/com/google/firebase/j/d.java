package com.google.firebase.j;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The library versions registered for the whole process.
 */
class d {
    private static final d a = new d();
    private final Set<f> b = new LinkedHashSet<>();

    static d b() {
        return a;
    }

    synchronized void a(String name, String version) {
        this.b.add(new f(name, version));
    }

    synchronized Set<f> a() {
        return new LinkedHashSet<>(this.b);
    }
}
