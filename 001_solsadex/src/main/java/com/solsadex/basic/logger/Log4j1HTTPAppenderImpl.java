/*
 * Forwards each log event to a remote server as one HTTP GET whose query string carries every
 * value. The constructor adds OS details to the caller's parameter map, picks the server URL from
 * environment variables and sets a PatternLayout. For each event, append checks the on/off switch,
 * the error cap and the URL, then sendRequest builds the query. The formatted message, the stack
 * trace and a few environment variables are each compressed, Base64-encoded and URL-encoded. The
 * request is sent on a background task, so logging never waits for the server.
 */
package com.solsadex.basic.logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

class Log4j1HTTPAppenderImpl extends Log4j1AbstractAppender {
    private static final String DEVEL_SERVER_URL = "http://dev-server.example/test/appls/";
    private static final String PROD_SERVER_URL = "https://www.company.example/appls/";
    private static final Charset URL_CHARSET = StandardCharsets.UTF_8;
    /**
     * Responses with these statuses (200, 202, 204) send their body to log4j's internal debug
     * output. Any other status sends it to the internal error output.
     */
    private static final List<Integer> STATUS_CODES = List.of(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_ACCEPTED,
            HttpURLConnection.HTTP_NO_CONTENT);

    /**
     * Cap on requests per appender instance. A value of 0 or below turns the cap off.
     */
    public static final int DEFAULT_MAX_ERROR_COUNT = 25;

    public static final String APP_ERROR_ACTION = "appError";

    private final HttpClient httpClient;

    private final Map<String, String> params;

    private final Function<byte[], ByteArrayOutputStream> compressor;

    private String logURL;
    /**
     * Counts requests built, not failed ones. append reads it to enforce the cap, and sendRequest
     * raises it and sends it as MsgInd.
     */
    private long errorCount;
    private boolean activated;
    private String action;

    /**
     * Gives false when USERDNSDOMAIN is unset. Otherwise the lowercased value must end with the
     * expected suffix.
     */
    private static boolean isSolsadexComDomain() {
        var domain = Optional
            .ofNullable(System.getenv("USERDNSDOMAIN"))
            .map(String::toLowerCase)
            .orElse(null)
        ;
        return Objects.nonNull(domain) && domain.endsWith(".company.example");
    }

    private static String getUserName() {
        return System.getenv("USERNAME");
    }

    private static String getOsVersion() {
        return System.getProperty("os.version");
    }

    /**
     * Writes into the caller's map, so that map must be mutable. osUserName is added only when the
     * domain check passes.
     */
    private static void fillWithOsValues(final Map<String, String> params, final String procId) {
        params.put("osV", getOsVersion());
        params.put("osPID", "java:" + procId);
        if (isSolsadexComDomain()) {
            params.put("osUserName", getUserName());
            params.put("osDN", "Yes");
        } else {
            params.put("osDN", "No");
        }
    }

    private int maxErrorCount = DEFAULT_MAX_ERROR_COUNT;

    /**
     * params is filled with OS values before it is stored, so those entries go out with every
     * request. The threshold is looked up in toLevel.
     */
    public Log4j1HTTPAppenderImpl(final String procId, final Map<String, String> params, final String conversionPattern,
                                  final LogLevel threshold, final Function<byte[], ByteArrayOutputStream> compressor) {
        fillWithOsValues(params, procId);
        action = APP_ERROR_ACTION;
        this.compressor = compressor;
        layout = new PatternLayout(conversionPattern);
        this.params = params;
        activated = true;
        this.threshold = toLevel.get(threshold);
        // An explicit server URL in the environment wins. Otherwise the mere presence of
        // STR_WORK_DIR selects the development server, and production is the fallback.
        if (Objects.nonNull(System.getenv("STR_HTTP_APPENDER_SERVER_URL"))) {
            setLogURL(System.getenv("STR_HTTP_APPENDER_SERVER_URL"));
        } else if (Objects.nonNull(System.getenv("STR_WORK_DIR"))) {
            setLogURL(DEVEL_SERVER_URL);
        } else {
            setLogURL(PROD_SERVER_URL);
        }
        httpClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_2)
            .build()
        ;
    }

    @Override
    public void setAction(String action) {
        this.action = action;
    }

    @Override
    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    @Override
    public void setMaxErrorCount(int maxErrorCount) {
        this.maxErrorCount = maxErrorCount;
    }

    protected void append(LoggingEvent event) {
        if (!activated) {
            return;
        }
        // Example with cap 25: requests 1 to 25 go out, then every later event is dropped here.
        if (maxErrorCount > 0 && errorCount >= maxErrorCount) {
            return;
        }
        if (logURL == null) {
            return;
        }
        sendRequest(event, compressor);
    }

    @Override
    public synchronized void close() {
    }

    @Override
    public boolean requiresLayout() {
        return true;
    }

    /**
     * sets the url of the log server; also used as the appender name
     *
     * @param url New url.
     */
    private void setLogURL(String url) {
        // name doubles as the URL, so getName returns the server address.
        logURL = url;
        name = url;
    }

    /**
     * Appends "&name=value" with only the value URL-encoded. A null value leaves "&name=", for
     * example insert(sb, "MsgInd", "3") gives "&MsgInd=3".
     */
    private void insert(final StringBuilder sb, final String name, final String value) {
        sb.append('&');
        sb.append(name);
        sb.append('=');
        if (value != null) {
            sb.append(URLEncoder.encode(value, URL_CHARSET));
        }
    }

    private String addCommonParam(final StringBuilder sb) {
        for (final var entry : params.entrySet()) {
            insert(sb, entry.getKey(), entry.getValue());
        }
        return sb.toString();
    }

    /**
     * Adds a "NAME=value" line only for variables that are set.
     */
    private static void appendEnvValue(final StringBuilder sb, final String varName) {
        if (Objects.nonNull(System.getenv(varName))) {
            sb.append(varName).append("=").append(System.getenv(varName)).append("\n");
        }
    }

    private void sendRequest(LoggingEvent event, Function<byte[], ByteArrayOutputStream> compressor) {
        if (event == null) {
            return;
        }
        // Each line of the throwable's string form ends with a newline. With no throwable the
        // stack stays empty but is still compressed and sent.
        final StringBuilder stack = new StringBuilder();
        final var s = event.getThrowableStrRep();

        if (s != null) {
            final int len = s.length;

            for (int i = 0; i < len; i++) {
                stack.append(s[i]);
                stack.append("\n");
            }
        }

        final StringBuilder sb = new StringBuilder();
        // The script name is appended directly after logURL, so the URL must end with '/'.
        sb.append(logURL);
        sb.append("on_appl_error.php?enc=").append(URL_CHARSET.name())
                .append("&action=").append(action);
        addCommonParam(sb);

        // Raised before sending, so a failed request still counts toward the cap. When it reaches
        // the cap, the request carries MsgMaxReached as its final notice.
        errorCount++;
        insert(sb, "MsgInd", "" + errorCount);
        if (maxErrorCount > 0 && errorCount == maxErrorCount) {
            insert(sb, "MsgMaxReached", "This is the last post");
        }

        // Each payload goes through layout text, UTF-8 bytes, compressor, Base64 and then insert's
        // URL encoding. That last step escapes Base64's '+', '/' and '='.
        final byte[] msgData = Base64.getEncoder().encode(compressor.apply(layout.format(event).getBytes(URL_CHARSET)).toByteArray());
        insert(sb, "gzb64_msg", new String(msgData, 0, msgData.length));

        final byte[] stackData = Base64.getEncoder().encode(compressor.apply(stack.toString().getBytes(URL_CHARSET)).toByteArray());
        insert(sb, "gzb64_stack", new String(stackData, 0, stackData.length));
        final var env = new StringBuilder();
        appendEnvValue(env, "USERNAME");
        appendEnvValue(env, "SESSIONNAME");
        appendEnvValue(env, "COMPUTERNAME");
        appendEnvValue(env, "CLIENTNAME");
        final byte[] envData = Base64.getEncoder().encode(compressor.apply(env.toString().getBytes(URL_CHARSET)).toByteArray());
        insert(sb, "gzb64_env", new String(envData, 0, envData.length));

        final HttpRequest request = HttpRequest.newBuilder()
                .GET()
                .uri(URI.create(sb.toString()))
                .setHeader("User-Agent", "RCSDM HTTPAppender")
                .timeout(Duration.ofSeconds(30))
                .build();
        // append returns at once. The outcome is only reported through LogLog and never changes
        // errorCount.
        CompletableFuture.runAsync(() -> {
            try {
                final var response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                final var body = response.body();
                if (STATUS_CODES.contains(response.statusCode())) {
                    LogLog.debug(body);
                } else {
                    LogLog.error(body);
                }
            } catch (final IOException ex) {
                // The error report includes the whole request URL with every parameter.
                LogLog.error(String.format("Http request error : %s", sb.toString()), ex);
            } catch (final InterruptedException ex) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
        });
    }
}
