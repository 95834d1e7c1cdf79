package com.google.firebase.j;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;

public class UserAgentTest {

    @Test
    public void joinsTheGivenVersionsAndAppendsTheRegisteredOnes() {
        d registrar = new d();
        c_2 publisher = new c_2(new LinkedHashSet<>(Arrays.asList(new f("fire-core", "19.3.0"), new f("fire-analytics", "17.4.0"))), registrar);
        assertEquals("fire-core/19.3.0 fire-analytics/17.4.0", publisher.getUserAgent());
        registrar.a("kotlin", "1.3");
        assertEquals("fire-core/19.3.0 fire-analytics/17.4.0 kotlin/1.3", publisher.getUserAgent());
    }
}
