package com.solsadex.showcase.application;

import com.solsadex.showcase.Constants;

/**
 * Parameters of the application, each read by {@link ParametersUtil} from the system property
 * {@code <applicationName>.<CONSTANT_NAME>}.
 */
public enum ParameterEnum {
    USERS_DIRECTORY_PATH,
    FILES_DIRECTORY_PATH,
    FIREFOX_DIRECTORY_PATH,
    LICENSE_SERVER,
    MAX_SESSIONS,
    SESSION_TIMEOUT,
    PROJECT_MODE,
    ENABLE_BROWSER_NOCACHE,
    NOTIFICATION_ENABLED,
    NOTIFICATION_DESTINATION_TOPIC,
    NOTIFICATION_DISABLE_XML_DOWNLOAD,
    NOTIFICATION_TEST_MODE_ENABLED("false"),
    NOTIFICATION_TEST_MODE_DESTINATION,
    /**
     * Minutes between two test messages; parsed even when notifications are off.
     */
    NOTIFICATION_TEST_MODE_DELAY("60"),
    /**
     * AES key (16, 24 or 32 bytes) of the passwords in the users file.
     */
    PASSWORD_KEY(Constants.SECRET_KEY);

    private final String defaultValue;

    ParameterEnum() {
        this(null);
    }

    ParameterEnum(final String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String defaultValue() {
        return defaultValue;
    }
}
