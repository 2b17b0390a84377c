/*
 * Walks through the logger library. It configures logging from log4j-example.xml, logs at every
 * level, then adds a file appender, an HTTP error appender that gzips its posts, an appender that
 * hands events to a callback, and an appender to a native host. args[0] is read only at the native
 * step, so every earlier part has already run before a missing argument throws
 * ArrayIndexOutOfBoundsException.
 */
package com.solsadex.examples;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import com.solsadex.basic.logger.AppenderIF;
import com.solsadex.basic.logger.LogLevel;
import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.junon.impl.Log4jAdaAppender;

/**
 * Usage: LoggerExample &lt;absolute path of libadahost.so&gt; [log file].
 * The HTTP error appender posts to STR_HTTP_APPENDER_SERVER_URL.
 */
public final class LoggerExample {

    public static void main(final String[] args) throws Exception {
        // Path.of(URI) needs the resource to be a plain file. From inside a jar the URI has no
        // default file system and the call throws.
        Logger.configure(Path.of(LoggerExample.class.getResource("/log4j-example.xml").toURI()).toString());
        final LoggerIF logger = Logger.getLogger(LoggerExample.class);
        logger.trace("trace message");
        logger.debug("debug message");
        logger.info("info message");
        logger.warn("warn message");
        // Sends one line through log(level, ...) for each LogLevel value.
        for (final LogLevel level : LogLevel.values()) {
            logger.log(level, "through log(" + level + ")");
        }

        // The file appender goes on the root logger, which gets the line once from this logger.
        final Path logFile = args.length > 1 ? Path.of(args[1])
            : Path.of(System.getProperty("java.io.tmpdir"), "solsadex-example.log");
        // With no second argument, the log goes to solsadex-example.log in the temporary
        // directory.
        final LoggerIF fileLogger = Logger.getLogger("example.file");
        fileLogger.addFileAppender("exampleFile", logFile.toString(), "%p %c - %m%n", false);
        fileLogger.info("written to " + logFile);
        // The file is read right after the info call, so it shows what the appender had written by
        // then.
        System.out.print("content of " + logFile + ":\n" + Files.readString(logFile));

        final LoggerIF httpLogger = Logger.getLogger("example.http");
        // The parameters come as a mutable HashMap copy rather than the immutable Map.of. The
        // appender posts events at ERROR and above, compressed by gzip.
        final AppenderIF http = Logger.createHTTPAppender("examples", new HashMap<>(Map.of("appl", "examples")),
                                                          "%p %c - %m%n", LogLevel.ERROR, LoggerExample::gzip);
        // With a limit of three, the first error and errors 2 and 3 are posted, and errors 4 and 5
        // are dropped.
        http.setMaxErrorCount(3);
        httpLogger.addAppender(http);
        httpLogger.warn("below the threshold, not posted");
        httpLogger.error("first error", new IllegalStateException("boom"));
        for (int i = 2; i <= 5; i++) {
            httpLogger.error("error " + i + " (3 is the last post, 4 and 5 are dropped)");
        }

        final LoggerIF sprLogger = Logger.getLogger("example.spr");
        // The callback prints whatever it receives. With WARN as the threshold, the info line
        // below is not delivered.
        sprLogger.addAppender(Logger.createSprAppender(th -> System.out.println("spr appender received: " + th),
                                                       LogLevel.WARN));
        sprLogger.info("below the threshold, not received");
        sprLogger.warn("warning with a cause", new IllegalArgumentException("bad argument"));
        sprLogger.error("error without a throwable");

        // The host's part: load the native library, then enable the appender.
        System.load(args[0]);
        // The native library must already be loaded when enable is called. System.load throws
        // UnsatisfiedLinkError for a path that cannot be loaded.
        Log4jAdaAppender.enable();
        final LoggerIF adaLogger = Logger.getLogger("example.ada");
        adaLogger.addAppender(new Log4jAdaAppender());
        for (final LogLevel level : LogLevel.values()) {
            adaLogger.log(level, "to the Ada host at " + level);
        }

        // The HTTP appender posts on the common pool; let the posts get out before exiting.
        ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
    }

    /**
     * Closing the GZIPOutputStream in the try writes the GZIP trailer, so out is complete only
     * after that block. The checked IOException is rethrown unchecked because this serves as a
     * function reference.
     */
    private static ByteArrayOutputStream gzip(final byte[] data) {
        final var out = new ByteArrayOutputStream();
        try (var gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        } catch (final IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return out;
    }

    private LoggerExample() {
    }
}
