/*
 * Tests the logging facade end to end through the LoggerIF instances that Logger hands out. The
 * first test writes a Log4j XML file to a temporary directory, configures from it, and reads back
 * the lines a file appender wrote. The second collects throwables passed to a consumer appender in
 * a list. The third starts a JDK HTTP server on a local port and decodes the requests the HTTP
 * appender posts to it.
 */
package com.solsadex.basic.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class LoggerTest {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards; it holds the XML
     * configuration and the log file.
     */
    @TempDir
    Path dir;

    /**
     * The root priority is trace, so every level passes. The console appender's pattern is the one
     * getConversionPattern must return in the first test.
     */
    private static final String CONFIGURATION = """
        <?xml version="1.0" encoding="UTF-8"?>
        <!DOCTYPE log4j:configuration SYSTEM "log4j.dtd">
        <log4j:configuration xmlns:log4j="http://jakarta.apache.org/log4j/">
          <appender name="console" class="org.apache.log4j.ConsoleAppender">
            <layout class="org.apache.log4j.PatternLayout">
              <param name="ConversionPattern" value="%p [%c] %m%n"/>
            </layout>
          </appender>
          <root>
            <priority value="trace"/>
            <appender-ref ref="console"/>
          </root>
        </log4j:configuration>
        """;

    @Test
    void configuredLoggerWritesEachLevelToItsFileAppender() throws IOException {
        final Path xml = Files.writeString(dir.resolve("log4j.xml"), CONFIGURATION);
        Logger.configure(xml.toString());
        // getConversionPattern reads the root appender named "console", so the logger of any class
        // gives the pattern from the XML.
        assertEquals("%p [%c] %m%n", Logger.getLogger(LoggerTest.class).getConversionPattern());

        final LoggerIF logger = Logger.getLogger("levels");
        final Path logFile = dir.resolve("levels.log");
        // The pattern "%p %m%n" gives lines such as "TRACE t". Passing false for append truncates
        // the file, so only this test's events are in it.
        logger.addFileAppender("levelsFile", logFile.toString(), "%p %m%n", false);
        assertTrue(logger.existAppender("levelsFile"));
        assertFalse(logger.existAppender("unknown"));
        // Both are true through the trace priority of the root, since the "levels" logger sets no
        // level of its own.
        assertTrue(logger.isTraceEnabled() && logger.isDebugEnabled());

        logger.trace("t");
        logger.debug("d");
        logger.info("i");
        logger.warn("w");
        logger.error("e", new IllegalStateException("boom"));
        logger.fatal("f");
        // values() runs from TRACE to FATAL, so these six events follow the six direct calls in
        // the file.
        for (final LogLevel level : LogLevel.values()) {
            logger.log(level, "via " + level);
        }

        final List<String> lines = Files.readAllLines(logFile);
        // the appender is on the root, which the logger passes each event on to once
        final List<String> expected = new ArrayList<>(List.of("TRACE t", "DEBUG d", "INFO i", "WARN w", "ERROR e", "FATAL f"));
        for (final LogLevel level : LogLevel.values()) {
            expected.add(level + " via " + level);
        }
        assertEquals(expected, lines.stream().filter(l -> !l.startsWith("java.") && !l.startsWith("\tat ")).toList());
        assertTrue(lines.contains("java.lang.IllegalStateException: boom"));
    }

    @Test
    void throwableConsumerAppenderGetsEventsAtOrAboveItsThreshold() {
        // received::add records each throwable the appender hands over, in order.
        final List<Throwable> received = new ArrayList<>();
        final LoggerIF logger = Logger.getLogger("consumer");
        logger.addAppender(Logger.createSprAppender(received::add, LogLevel.ERROR));
        final RuntimeException ex = new RuntimeException("x");

        // WARN is below the ERROR threshold, so ex is not added here.
        logger.warn("ignored", ex);
        logger.error("kept", ex);
        // FATAL passes the threshold without a throwable, so the consumer gets null; this is the
        // second entry in the list.
        logger.fatal("without throwable");

        assertEquals(2, received.size());
        assertSame(ex, received.get(0));
        assertNull(received.get(1));
    }

    /**
     * This is the compressor given to the HTTP appender. Closing the GZIPOutputStream before
     * returning writes the gzip trailer into bos. The IOException is wrapped because a Function
     * cannot throw a checked exception.
     */
    private static ByteArrayOutputStream gzip(final byte[] data) {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gos = new GZIPOutputStream(bos)) {
            gos.write(data);
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
        return bos;
    }

    /**
     * Reverses the encoding of the gzb64_ parameters: Base64-decode the value, gunzip it, then
     * read the bytes as UTF-8.
     */
    private static String gunzip(final String base64) throws IOException {
        try (GZIPInputStream gis = new GZIPInputStream(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            return new String(gis.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Surefire points STR_HTTP_APPENDER_SERVER_URL at this port on 127.0.0.1 (see the pom).
     */
    @Test
    void httpAppenderPostsErrorsUpToItsCap() throws Exception {
        // The handler runs on the server's own threads, and the blocking queue passes each parsed
        // request to the test thread.
        final BlockingQueue<Map<String, String>> requests = new LinkedBlockingQueue<>();
        // A backlog of 0 lets the system pick its default queue length.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47391), 0);
        server.createContext("/", exchange -> {
            final Map<String, String> query = new HashMap<>();
            query.put("path", exchange.getRequestURI().getPath());
            // The raw query keeps its percent-encoding, so an encoded '&' or '=' inside a value
            // cannot split the pairs; each value is decoded after splitting.
            for (final String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                final String[] kv = pair.split("=", 2);
                // A pair without '=' is stored with an empty value.
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            requests.add(query);
            // A length of -1 sends status 200 with no body, and close ends the exchange.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            final Map<String, String> params = new HashMap<>();
            params.put("appl", "test");
            // The threshold is ERROR and compression uses gzip. procId "42" comes back as osPID
            // "java:42".
            final AppenderIF appender = Logger.createHTTPAppender("42", params, "%p %m", LogLevel.ERROR, LoggerTest::gzip);
            // With a cap of 2, the third error is not posted and the second carries MsgMaxReached.
            appender.setMaxErrorCount(2);
            assertEquals("http://127.0.0.1:47391/", appender.getName());
            final LoggerIF logger = Logger.getLogger("http");
            logger.addAppender(appender);

            // INFO is below the threshold and posts nothing.
            logger.info("below threshold");
            logger.error("first", new IllegalArgumentException("bad"));
            logger.error("second");
            logger.error("third");

            // The posts can arrive late and in any order, so the test waits up to 20 s for each
            // and then 1 s more to show the third is never sent.
            final Map<String, String> first = requests.poll(20, TimeUnit.SECONDS);
            final Map<String, String> second = requests.poll(20, TimeUnit.SECONDS);
            assertNull(requests.poll(1, TimeUnit.SECONDS));
            // MsgInd numbers the posts from 1, so the requests are paired by index rather than by
            // arrival.
            final Map<String, String> byIndex1 = "1".equals(first.get("MsgInd")) ? first : second;
            final Map<String, String> byIndex2 = byIndex1 == first ? second : first;

            assertEquals("/on_appl_error.php", byIndex1.get("path"));
            assertEquals("appError", byIndex1.get("action"));
            assertEquals("test", byIndex1.get("appl"));
            assertEquals("java:42", byIndex1.get("osPID"));
            // The message is formatted with "%p %m", while the stack trace travels in its own
            // parameter and starts with the exception's text.
            assertEquals("ERROR first", gunzip(byIndex1.get("gzb64_msg")));
            assertTrue(gunzip(byIndex1.get("gzb64_stack")).startsWith("java.lang.IllegalArgumentException: bad\n"));
            assertFalse(byIndex1.containsKey("MsgMaxReached"));
            assertEquals("ERROR second", gunzip(byIndex2.get("gzb64_msg")));
            assertEquals("This is the last post", byIndex2.get("MsgMaxReached"));
        } finally {
            // stop(0) frees the port at once, even when an assertion has failed, so a later run
            // can bind it again.
            server.stop(0);
        }
    }
}
