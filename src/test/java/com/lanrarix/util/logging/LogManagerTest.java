/*
 * Checks how LogManager picks its logger back end and whether it caches loggers, based on three
 * system properties. Each call of twoLoggers sets the flags, loads a fresh LogManager in its own
 * class loader, with or without log4j on its path, and asks it twice for the logger of String.
 * clearFlags removes the flags after each test.
 */
package com.lanrarix.util.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.After;
import org.junit.Test;

/**
 * LogManager reads its flags once, so each case loads it afresh in a class loader of its own.
 */
public class LogManagerTest {

    /**
     * twoLoggers sets these by index, so their order is check log4j, check appenders, self
     * managed.
     */
    private static final String[] FLAGS = {"lanrarix.log.check.log4j", "lanrarix.log.check.appenders",
            "lanrarix.log.self.managed"};

    @After
    public void clearFlags() {
        for (String flag : FLAGS) {
            System.clearProperty(flag);
        }
    }

    private static Object[] twoLoggers(boolean withLog4J, String checkLog4J, String checkAppenders,
            String selfManaged) throws Exception {
        System.setProperty(FLAGS[0], checkLog4J);
        System.setProperty(FLAGS[1], checkAppenders);
        System.setProperty(FLAGS[2], selfManaged);
        URL classes = LogManager.class.getProtectionDomain().getCodeSource().getLocation();
        URL log4j = org.apache.log4j.Category.class.getProtectionDomain().getCodeSource().getLocation();
        URL[] urls = withLog4J ? new URL[] {classes, log4j} : new URL[] {classes};
        // With the platform loader as parent, the test's own LogManager and log4j stay out of
        // reach, so leaving withLog4J false makes log4j unloadable.
        try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            Class manager = loader.loadClass(LogManager.class.getName());
            // The call goes through reflection because the class from this loader is a different
            // type from the test's LogManager.
            Object first = manager.getMethod("getLogger", Class.class).invoke(null, String.class);
            Object second = manager.getMethod("getLogger", Class.class).invoke(null, String.class);
            return new Object[] {first, second};
        }
    }

    private static String backEnd(Object[] loggers) {
        return loggers[0].getClass().getSimpleName();
    }

    @Test
    public void choosesTheBackEndByTheFlags() throws Exception {
        assertEquals("JavaLogger", backEnd(twoLoggers(true, "false", "false", "false")));
        assertEquals("Log4JLogger", backEnd(twoLoggers(true, "true", "false", "false")));
        // log4j is not configured here, so it has no appender
        assertEquals("JavaLogger", backEnd(twoLoggers(true, "true", "true", "false")));
        // With log4j absent from the loader, the log4j flag alone still ends in JavaLogger.
        assertEquals("JavaLogger", backEnd(twoLoggers(false, "true", "false", "false")));
    }

    @Test
    public void selfManagedModeCachesOneLoggerPerClass() throws Exception {
        Object[] managed = twoLoggers(true, "true", "false", "true");
        // In self-managed mode, two requests for the same class give back one instance.
        assertSame(managed[0], managed[1]);
        Object[] unmanaged = twoLoggers(true, "true", "false", "false");
        assertNotSame(unmanaged[0], unmanaged[1]);
    }
}
