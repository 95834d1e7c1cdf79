package com.google.firebase.j;

/**
 * Stateless factory; one instance is shared across all containers.
 */
final class b_2 implements com.google.firebase.components.ComponentFactory {
    private static final b_2 a = new b_2();

    private b_2() {
    }

    public static com.google.firebase.components.ComponentFactory a() {
        return a;
    }

    @Override
    public Object create(com.google.firebase.components.ComponentContainer container) {
        return new c_2(container.setOf(f.class), d.b());
    }
}
