/*
 * Immutable name and version pair that DefaultUserAgentPublisher renders as "name/version"; with
 * no equals, a set keeps each instance separately.
 */
package com.google.firebase.j;

/**
 * A library's name and version.
 */
final class LibraryVersion {
    private final String libraryName;
    private final String version;

    LibraryVersion(String name, String version) {
        this.libraryName = name;
        this.version = version;
    }

    String getLibraryName() {
        return this.libraryName;
    }

    String getVersion() {
        return this.version;
    }
}
