/*
 * Creates each DefaultUserAgentPublisher from the container's LibraryVersion set, which is joined
 * once at creation, and from the process-wide GlobalLibraryVersionRegistrar, whose entries are
 * read again on each getUserAgent call.
 */
package com.google.firebase.j;

/**
 * Stateless factory; one instance is shared across all containers.
 */
final class UserAgentPublisherFactory implements com.google.firebase.components.ComponentFactory {
    private static final UserAgentPublisherFactory INSTANCE = new UserAgentPublisherFactory();

    private UserAgentPublisherFactory() {
    }

    public static com.google.firebase.components.ComponentFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Object create(com.google.firebase.components.ComponentContainer container) {
        return new DefaultUserAgentPublisher(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance());
    }
}
