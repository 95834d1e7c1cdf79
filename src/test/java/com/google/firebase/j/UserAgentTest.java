/*
 * Checks that DefaultUserAgentPublisher joins its constructor set in order and appends the
 * registrar entries it reads at call time.
 */
package com.google.firebase.j;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;

public class UserAgentTest {

    @Test
    public void joinsTheGivenVersionsAndAppendsTheRegisteredOnes() {
        // Uses a fresh registrar rather than getInstance(), so registrations made elsewhere in the
        // process cannot change the string.
        GlobalLibraryVersionRegistrar registrar = new GlobalLibraryVersionRegistrar();
        DefaultUserAgentPublisher publisher = new DefaultUserAgentPublisher(new LinkedHashSet<>(Arrays.asList(new LibraryVersion("fire-core", "19.3.0"), new LibraryVersion("fire-analytics", "17.4.0"))), registrar);
        assertEquals("fire-core/19.3.0 fire-analytics/17.4.0", publisher.getUserAgent());
        registrar.registerVersion("kotlin", "1.3");
        assertEquals("fire-core/19.3.0 fire-analytics/17.4.0 kotlin/1.3", publisher.getUserAgent());
    }
}
