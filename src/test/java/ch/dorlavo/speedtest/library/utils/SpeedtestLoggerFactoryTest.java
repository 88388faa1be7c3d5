/*
 * Tests how SpeedtestLoggerFactory picks a logger class from a system property and caches one
 * logger per name. The factory keeps its chosen class name and its logger map in static fields.
 * resetFactory therefore clears both through reflection before each case, and tearDown clears them
 * again together with the property, so later tests start with a fresh factory.
 */
package ch.dorlavo.speedtest.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class SpeedtestLoggerFactoryTest {

    /** A logger implementation named by the property; it records what it is given. */
    public static class RecordingLogger extends StdoutLogger {
        /**
         * This list is static and never cleared, so it collects lines from every RecordingLogger
         * in the JVM. The test therefore checks it with contains rather than for equality.
         */
        static final List<String> LINES = new ArrayList<>();
        final Object target;

        public RecordingLogger(Object target) {
            super(target);
            this.target = target;
        }

        @Override
        public void info(String msg) {
            LINES.add(target + ": " + msg);
        }
    }

    /** The factory reads the property once per JVM; each case starts it afresh. */
    private static void resetFactory(String loggerClass) throws Exception {
        // Both fields get fresh values, so the next getLogger reads the property again instead of
        // reusing the earlier choice and cached loggers.
        Field clazzName = SpeedtestLoggerFactory.class.getDeclaredField("clazzName");
        clazzName.setAccessible(true);
        clazzName.set(null, null);
        Field loggers = SpeedtestLoggerFactory.class.getDeclaredField("loggers");
        loggers.setAccessible(true);
        loggers.set(null, new HashMap<>());
        if (loggerClass == null) {
            System.clearProperty(SpeedtestLoggerFactory.SPEEDTEST_LOGGER_PROPERTY);
        } else {
            System.setProperty(SpeedtestLoggerFactory.SPEEDTEST_LOGGER_PROPERTY, loggerClass);
        }
    }

    @After
    public void tearDown() throws Exception {
        resetFactory(null);
    }

    @Test
    public void picksTheNamedClassCachesPerNameAndFallsBackToStdout() throws Exception {
        resetFactory(RecordingLogger.class.getName());
        SpeedtestLogger logger = SpeedtestLoggerFactory.getLogger("a.Name");
        assertEquals(RecordingLogger.class, logger.getClass());
        // A second lookup under the same name returns the cached instance.
        assertSame(logger, SpeedtestLoggerFactory.getLogger("a.Name"));
        // The logger was built with the name as its target, so the recorded line reads "a.Name:
        // hello".
        logger.info("hello");
        assertTrue(RecordingLogger.LINES.contains("a.Name: hello"));
        // The Kotlin helper names the logger after the object's class.
        assertSame(SpeedtestLoggerFactory.getLogger(getClass()), LoggingKt.createSpeedtestLogger(this, this));

        // A class name that cannot be loaded falls back to StdoutLogger, as does an unset property
        // below.
        resetFactory("no.such.Logger");
        assertEquals(StdoutLogger.class, SpeedtestLoggerFactory.getLogger("b.Name").getClass());
        resetFactory(null);
        assertEquals(StdoutLogger.class, SpeedtestLoggerFactory.getLogger("c.Name").getClass());
    }
}
