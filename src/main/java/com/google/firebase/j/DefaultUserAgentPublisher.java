/*
 * Builds a user-agent string from library name and version pairs. The set given at construction is
 * formatted once and kept, while the registrar's versions are formatted anew in getUserAgent and
 * added after it. component() declares the dependency on every LibraryVersion in the container and
 * leaves creation to UserAgentPublisherFactory.
 */
package com.google.firebase.j;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.Iterator;
import java.util.Set;

public class DefaultUserAgentPublisher implements UserAgentPublisher {
    private final String userAgent;
    private final GlobalLibraryVersionRegistrar registrar;

    DefaultUserAgentPublisher(Set<LibraryVersion> set, GlobalLibraryVersionRegistrar registrar) {
        this.userAgent = toUserAgent(set);
        this.registrar = registrar;
    }

    public static Component<UserAgentPublisher> component() {
        Component.Builder builder = Component.builder(UserAgentPublisher.class);
        builder.add(Dependency.setOf(LibraryVersion.class));
        builder.factory(UserAgentPublisherFactory.getInstance());
        return builder.build();
    }

    @Override
    public String getUserAgent() {
        // With an empty constructor set but registered versions, the result starts with a space,
        // e.g. " x/1".
        if (this.registrar.getRegisteredVersions().isEmpty()) {
            return this.userAgent;
        }
        // Registrar entries are read on every call and appended after one space, e.g. "x/1 y/2".
        return this.userAgent + ' ' + toUserAgent(this.registrar.getRegisteredVersions());
    }

    // Joins the entries as "name/version", separated by spaces
    private static String toUserAgent(Set<LibraryVersion> versions) {
        StringBuilder builder = new StringBuilder();
        Iterator<LibraryVersion> iterator = versions.iterator();
        while (iterator.hasNext()) {
            LibraryVersion version = iterator.next();
            builder.append(version.getLibraryName()).append('/').append(version.getVersion());
            // Adding the space only while more entries follow keeps a trailing space out: entries
            // a/1 and b/2 give "a/1 b/2".
            if (iterator.hasNext()) {
                builder.append(' ');
            }
        }
        return builder.toString();
    }
}
