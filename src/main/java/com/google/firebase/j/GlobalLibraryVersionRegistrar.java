/*
 * Process-wide, insertion-ordered list of library versions that DefaultUserAgentPublisher reads on
 * every getUserAgent call; both methods lock on the instance.
 */
package com.google.firebase.j;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The library versions registered for the whole process.
 */
class GlobalLibraryVersionRegistrar {
    private static final GlobalLibraryVersionRegistrar INSTANCE = new GlobalLibraryVersionRegistrar();
    private final Set<LibraryVersion> infos = new LinkedHashSet<>();

    static GlobalLibraryVersionRegistrar getInstance() {
        return INSTANCE;
    }

    synchronized void registerVersion(String name, String version) {
        this.infos.add(new LibraryVersion(name, version));
    }

    synchronized Set<LibraryVersion> getRegisteredVersions() {
        // Returns a copy, so callers can iterate it while others keep registering.
        return new LinkedHashSet<>(this.infos);
    }
}
