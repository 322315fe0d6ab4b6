/*
 * Checks that a proxy built around InvocationLogger throws the target's own checked exception to
 * its caller.
 */
package com.velrelin.capturems.base.utility.log;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;

/**
 * A logging proxy around an object, as the proxy's callers see it.
 */
public class InvocationLoggerTest {

    @Test
    public void callersGetTheTargetsOwnException() {
        // Throws a checked IOException from call.
        Callable<String> failing = () -> {
            throw new IOException("disk full");
        };
        Callable<?> proxy = (Callable<?>) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Callable.class },
            new InvocationLogger(failing, new PrefixLogger(LogManager.getLogger(InvocationLoggerTest.class), "test")));

        // Callable.call declares Exception, so a proxy would pass any wrapper exception through
        // unchanged. This assertion holds only if InvocationLogger throws the target's IOException
        // itself.
        assertThrows(IOException.class, proxy::call);
    }
}
