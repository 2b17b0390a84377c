/*
 * Starts the application through ApplicationContextListener.contextInitialized, as the server
 * would, but from plain system properties. First it points JNDI at JndiFactory, which resolves
 * names from JNDI_NAMES, and sets the log directory. It then clears every showcase.* parameter
 * left by an earlier start and writes the basic settings with the caller's overrides. It builds
 * the listener inside a Mockito construction scope, so the FirefoxDriver it creates is a mock
 * answered by FakeRenderer. listener, driver and options stay in static fields for the test to
 * check afterwards. JNDI_NAMES must be filled before start.
 */
package com.solsadex.showcase;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import com.solsadex.showcase.application.ApplicationContextListener;
import com.solsadex.showcase.application.ParameterEnum;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.mockito.MockedConstruction;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;

/**
 * Starts the application as WildFly does, through its context listener, with the browser replaced
 * by {@link FakeRenderer} and JNDI by a map of names.
 */
public final class TestApplication {

    /**
     * This map is static and never cleared here, so bindings put by one test stay visible to later
     * starts in the same JVM.
     */
    public static final Map<String, Object> JNDI_NAMES = new HashMap<>();

    public static ApplicationContextListener listener;
    public static FirefoxDriver driver;
    public static FirefoxOptions options;

    /** InitialContext factory of the tests, named by the system property java.naming.factory.initial. */
    public static class JndiFactory implements InitialContextFactory {
        @Override
        public Context getInitialContext(final Hashtable<?, ?> environment) throws javax.naming.NamingException {
            // Each context is a fresh mock whose lookup reads JNDI_NAMES at call time, so names
            // added after the context was made still resolve.
            final Context context = mock(Context.class);
            when(context.lookup(anyString())).thenAnswer(invocation -> {
                final Object bound = JNDI_NAMES.get(invocation.<String>getArgument(0));
                if (bound == null) {
                    throw new NameNotFoundException(invocation.getArgument(0));
                }
                return bound;
            });
            return context;
        }
    }

    /**
     * @param parameters "NAME=value" pairs added to the basic settings (licence strns, 2 sessions)
     */
    public static void start(final Path root, final String... parameters) throws Exception {
        // InitialContext reads this standard property to choose its factory, which is how
        // JndiFactory gets used.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, JndiFactory.class.getName());
        System.setProperty("jboss.server.log.dir", root.toString());
        for (final ParameterEnum parameter : ParameterEnum.values()) {
            // Clearing every parameter first means a start never sees values from a previous one.
            // ParametersUtil only records properties that are set, so unset parameters fall back
            // to their defaults.
            System.clearProperty("showcase." + parameter.name());
        }
        final Path users = Files.createDirectories(root.resolve("users"));
        final Map<String, String> settings = new HashMap<>(Map.of("USERS_DIRECTORY_PATH", users.toString(),
            "FILES_DIRECTORY_PATH", root.resolve("data").toString(), "LICENSE_SERVER", "strns", "MAX_SESSIONS", "2",
            "SESSION_TIMEOUT", "30", "PROJECT_MODE", "development"));
        for (final String parameter : parameters) {
            // The split limit of 2 keeps any later "=" inside the value. Overrides are put after
            // the basics, so "LICENSE_SERVER=localhost" replaces "strns".
            final String[] nameValue = parameter.split("=", 2);
            settings.put(nameValue[0], nameValue[1]);
        }
        settings.forEach((name, value) -> System.setProperty("showcase." + name, value));

        // Inside the try, every FirefoxDriver construction yields a mock. The callback records the
        // constructor's first argument as the options, so the last driver built wins.
        try (MockedConstruction<FirefoxDriver> drivers = mockConstruction(FirefoxDriver.class,
                withSettings().defaultAnswer(new FakeRenderer()),
                (mock, context) -> options = (FirefoxOptions) context.arguments().get(0))) {
            listener = new ApplicationContextListener();
            // The field is private, so reflection sets it. "showcase" must match the property
            // prefix used above.
            final Field applicationName = ApplicationContextListener.class.getDeclaredField("applicationName");
            applicationName.setAccessible(true);
            applicationName.set(listener, "showcase");
            // A null event is passed, so this path must not need the servlet context.
            listener.contextInitialized(null);
            // get(0) requires that initialisation built at least one driver. Once the try closes,
            // later constructions are real again.
            driver = drivers.constructed().get(0);
        }
    }

    private TestApplication() {
    }
}
