/*
 * Checks that Log4jAdaAppender passes Log4j events to a native library, one output line per event,
 * only after enable() is called. The test compiles a C shared library with gcc and starts a child
 * JVM whose main loads it and logs one event per level. It then compares the child's standard
 * output with the expected lines, so the library is never loaded into the test JVM.
 */
package com.solsadex.junon.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

/**
 * Plays the native host: builds the stand-in stubs/adahost/adahost.c and runs a child JVM that loads it.
 */
class Log4jAdaAppenderTest {

    /** Main of the child JVM; args[0] is the absolute path of the native library. */
    static final class Host {
        public static void main(final String[] args) {
            System.load(args[0]);
            final Logger logger = Logger.getLogger("ada");
            // TRACE lets every event reach the appender, so any missing line comes from the
            // appender, not from the logger level.
            logger.setLevel(Level.TRACE);
            logger.addAppender(new Log4jAdaAppender());
            logger.info("before enable");
            Log4jAdaAppender.enable();
            logger.trace("t");
            logger.debug("d");
            logger.info("i");
            logger.warn("w");
            logger.error("e");
            logger.fatal("f");
        }
    }

    @Test
    void eachLevelReachesItsNativeChannelOnceEnabled() throws IOException, InterruptedException {
        final String javaHome = System.getProperty("java.home");
        // System.load accepts only an absolute path, which is passed to the child as args[0].
        final Path library = Path.of("target", "libadahost.so").toAbsolutePath();
        // The two include directories give gcc jni.h and the Linux jni_md.h from the running JDK.
        // The C source path is relative to the module's working directory.
        final Process gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-I" + javaHome + "/include",
                                               "-I" + javaHome + "/include/linux", "-o", library.toString(),
                                               "../stubs/adahost/adahost.c")
            .inheritIO()
            .start();
        assertEquals(0, gcc.waitFor());

        // Reuses the running java executable when its command is known, otherwise
        // java.home/bin/java.
        final String java = ProcessHandle.current().info().command().orElse(javaHome + "/bin/java");
        // The child gets the test's class path so it can find Host, Log4j and the appender. Its
        // stderr is shown with the test output, while its stdout is captured for the check.
        final Process host = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                                                Host.class.getName(), library.toString())
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start();
        // Reading stdout to the end before waitFor keeps the child from blocking on a full pipe.
        final String out = new String(host.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, host.waitFor());
        // TRACE shares the debug channel; the event logged before enable() never reaches the host.
        assertEquals(List.of("[ADA DEBUG] ada - t", "[ADA DEBUG] ada - d", "[ADA INFO] ada - i",
                             "[ADA WARN] ada - w", "[ADA ERROR] ada - e", "[ADA FATAL] ada - f"),
                     out.lines().toList());
    }
}
