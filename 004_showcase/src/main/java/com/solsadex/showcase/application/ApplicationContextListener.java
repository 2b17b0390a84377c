/*
 * Web listener that builds the application's shared static state when the servlet context starts
 * and tears it down when the context stops.
 */
package com.solsadex.showcase.application;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.sntl.licensing.LicensingException;

import jakarta.annotation.Resource;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.annotation.WebListener;

import java.io.IOException;

@WebListener
public class ApplicationContextListener implements ServletContextListener {
    private static final LoggerIF LOGGER = Logger.getLogger(ApplicationContextListener.class);
    private static final String MSG = "contextInitialized : Application %s %s";

    /**
     * Filled by the container from the java:app/AppName JNDI entry and passed on as the deployment
     * name.
     */
    @Resource(lookup = "java:app/AppName")
    private String applicationName;

    /**
     * Runs the action only when notification test mode is on, which ApplicationInfos allows only
     * if notifications are enabled.
     */
    private static void testSendTopicAction(final Runnable action) {
        if (ApplicationInfos.getNotificationTestModeEnabled()) {
            action.run();
        }
    }
    
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        LOGGER.info(String.format(MSG, applicationName, "is starting..."));
        try {
            // ParametersUtil must be initialized first, since ApplicationInfos.initialize reads
            // its parameters.
            ParametersUtil.initialize(applicationName);
            ApplicationInfos.initialize(applicationName);
            testSendTopicAction(ApplicationTestSendTopic::start);
        } catch (LicensingException | IOException e) {
            // Checked startup failures are rethrown as an Error so they leave contextInitialized
            // instead of being swallowed.
            throw new AssertionError("contextInitialized : Application not initialized, ApplicationInfos error", e);
        }
        LOGGER.info(String.format(MSG, applicationName, "started"));
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // Stops the test sender before releasing all sessions and quitting the shared headless
        // browser.
        testSendTopicAction(ApplicationTestSendTopic::stop);
        ApplicationInfos.getSessionsService().releaseAll();
        ApplicationInfos.getWebDriver().quit();
    }

}
