package com.google.firebase.j;

/**
 * Stateless factory; one instance is shared across all containers.
 */
final class b_2 implements com.google.firebase.components.g {
    private static final b_2 a = new b_2();

    private b_2() {
    }

    public static com.google.firebase.components.g a() {
        return a;
    }

    @Override
    public Object a(com.google.firebase.components.e container) {
        return new c_2(container.c(f.class), d.b());
    }
}
