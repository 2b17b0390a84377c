/*
 * Starts the application through TestApplication and checks what start-up builds. The first test
 * binds mocked JMS objects and a scheduler in JNDI, then checks the users file, the data folders,
 * the session service and the browser options. It also runs one test-mode notification by hand and
 * checks shutdown. The second test follows the licence server parameter and failing parameters,
 * and the third reads a dictionary entry. JNDI_NAMES is static, so bindings made in the first test
 * remain for later starts in the same JVM.
 */
package com.solsadex.showcase.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.solsadex.showcase.TestApplication;
import com.solsadex.showcase.session.SessionLicenseService;
import com.solsadex.showcase.session.SessionNbService;
import com.solsadex.showcase.util.DictionaryUtil;
import com.solsadex.showcase.util.Util;

import jakarta.enterprise.concurrent.ManagedScheduledExecutorService;
import jakarta.jms.BytesMessage;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSContext;
import jakarta.jms.JMSProducer;
import jakarta.jms.Topic;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;

class StartupTest {

    @TempDir
    Path root;

    @Test
    @SuppressWarnings("unchecked")
    void startsWithItsFoldersBrowserAndNotificationTestMode() throws Exception {
        final ConnectionFactory connectionFactory = mock(ConnectionFactory.class);
        final JMSContext jmsContext = mock(JMSContext.class);
        final JMSProducer producer = mock(JMSProducer.class);
        final BytesMessage message = mock(BytesMessage.class);
        final ManagedScheduledExecutorService scheduler = mock(ManagedScheduledExecutorService.class);
        final Topic testTopic = mock(Topic.class);
        // These stubs chain context, producer and message, so the sending path sees mocks instead
        // of null.
        when(connectionFactory.createContext()).thenReturn(jmsContext);
        when(jmsContext.createProducer()).thenReturn(producer);
        when(jmsContext.createBytesMessage()).thenReturn(message);
        // the server's managed scheduler refuses to be shut down: only the task is cancelled
        final ScheduledFuture<?> task = mock(ScheduledFuture.class);
        // The task is returned only for an initial delay of 1 and a period of 5 minutes, which
        // matches NOTIFICATION_TEST_MODE_DELAY=5 below.
        doReturn(task).when(scheduler).scheduleAtFixedRate(any(), eq(1L), eq(5L), eq(TimeUnit.MINUTES));
        doThrow(IllegalStateException.class).when(scheduler).shutdownNow();
        // These are the names the listener looks up. The two topic names reappear as parameter
        // values below.
        TestApplication.JNDI_NAMES.putAll(Map.of("java:/ConnectionFactory", connectionFactory,
            "java:/jms/topic/showcase", mock(Topic.class), "java:/jms/topic/test", testTopic,
            "java:jboss/ee/concurrency/scheduler/default", scheduler));

        // The destination parameters are JNDI names, so they resolve to the topics bound above.
        TestApplication.start(root, "NOTIFICATION_ENABLED=true", "NOTIFICATION_DESTINATION_TOPIC=java:/jms/topic/showcase",
            "NOTIFICATION_TEST_MODE_ENABLED=true", "NOTIFICATION_TEST_MODE_DESTINATION=java:/jms/topic/test",
            "NOTIFICATION_TEST_MODE_DELAY=5", "ENABLE_BROWSER_NOCACHE=false");

        // Start-up writes users.json, with "demo" as its first user.
        assertEquals("demo", Util.getJsonArray(root.resolve("users/users.json")).getJsonObject(0).getString("username"));
        // Besides the folder names of ShowcaseResourceTypeEnum, images/1 and images/4 must exist.
        // "variants" is expected both at the top level and under images.
        for (final String folder : List.of("models", "originals", "documents", "variants", "users", "images/1", "images/4",
                "images/thumbnails", "images/parts", "images/floors", "images/backgrounds", "images/palettes", "images/variants")) {
            assertTrue(Files.isDirectory(root.resolve("data").resolve(folder)), folder);
        }
        assertEquals("7.2", ApplicationInfos.getKernelFeatureVersion());
        // The basic LICENSE_SERVER "strns" gives SessionNbService, while "localhost" in the next
        // test gives SessionLicenseService.
        assertInstanceOf(SessionNbService.class, ApplicationInfos.getSessionsService());
        assertEquals(false, ApplicationInfos.enableBrowserNoCache());
        // geckodriver.exe must land in the temporary directory and be executable.
        assertTrue(Files.isExecutable(ApplicationPaths.getTemporaryDirectory().resolve("geckodriver.exe")));
        // FirefoxOptions keeps its arguments and preferences under the "moz:firefoxOptions" key of
        // its map.
        final Map<String, Object> firefox = (Map<String, Object>) TestApplication.options.asMap().get("moz:firefoxOptions");
        assertTrue(((List<String>) firefox.get("args")).contains("-headless"));
        // Downloads are sent to the folder where FakeRenderer writes its pictures.
        assertEquals(ApplicationPaths.getTemporaryPicturesDirectory().toString(),
            ((Map<String, Object>) firefox.get("prefs")).get("browser.download.dir"));

        // The scheduled runnable is captured so one send can run here by hand.
        final ArgumentCaptor<Runnable> sendTopic = ArgumentCaptor.forClass(Runnable.class);
        verify(scheduler).scheduleAtFixedRate(sendTopic.capture(), eq(1L), eq(5L), eq(TimeUnit.MINUTES));
        sendTopic.getValue().run();
        // After exactly one run the message carries a count of 1.
        verify(message).setIntProperty("count", 1);
        verify(producer).send(testTopic, message);

        // contextDestroyed must return normally even though shutdownNow would throw. It must
        // cancel the scheduled task and quit the driver.
        TestApplication.listener.contextDestroyed(null);
        verify(task).cancel(true);
        verify(TestApplication.driver).quit();
    }

    @Test
    void licensingModeFollowsTheLicenceServerParameter() throws Exception {
        TestApplication.start(root, "LICENSE_SERVER=localhost");
        assertInstanceOf(SessionLicenseService.class, ApplicationInfos.getSessionsService());

        // An empty LICENSE_SERVER fails start-up with the exact text that
        // ParametersUtil.logMissingParamError formats from the enum name.
        final AssertionError missing = assertThrows(AssertionError.class, () -> TestApplication.start(root, "LICENSE_SERVER="));
        assertEquals("Missing parameter (LICENSE_SERVER)", missing.getMessage());
        // A MAX_SESSIONS value that is not a number also makes start-up fail with an
        // AssertionError.
        assertThrows(AssertionError.class, () -> TestApplication.start(root, "MAX_SESSIONS=many"));
        // notifications off: the test mode's delay still parses from its default
        TestApplication.start(root);
        // start clears the properties of the previous call, so NOTIFICATION_ENABLED is unset here
        // and reads as false.
        assertEquals(false, ApplicationInfos.notificationEnabled());
        assertEquals(60, ApplicationInfos.getNotificationTestModeDelay());
    }

    @Test
    void dictionaryHoldsTheServerMessages() {
        // The "fr" dictionary answers this key with English text.
        assertEquals("Authentication failed", DictionaryUtil.getDictionary("fr").getString("dic_authentication_failed"));
    }
}
