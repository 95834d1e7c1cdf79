package com.google.firebase.j;

/**
 * A library's name and version.
 */
final class f {
    private final String a;
    private final String b;

    f(String name, String version) {
        this.a = name;
        this.b = version;
    }

    String a() {
        return this.a;
    }

    String b() {
        return this.b;
    }
}
