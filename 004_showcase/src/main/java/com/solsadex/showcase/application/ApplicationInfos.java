/*
 * Static holder for the application's runtime configuration and shared services, filled once by
 * initialize at startup and read through static getters afterwards. initialize runs in a fixed
 * order: kernel and build properties are loaded, parameters are read, paths are set up, the
 * session service is chosen by licensing mode, a headless Firefox driver is started, and finally
 * the no-cache flag, password key and notification settings are stored. Licensing depends on the
 * kernel feature version loaded first, and the web driver depends on the temporary directories set
 * up by ApplicationPaths. Getters return null or false until initialize has run.
 */
package com.solsadex.showcase.application;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.basicee.wildfly.Constants;
import com.solsadex.showcase.servlet.DeploymentServlet;
import com.solsadex.showcase.session.NamedUserManagerIF;
import com.solsadex.showcase.session.SessionLicenseService;
import com.solsadex.showcase.session.SessionNbService;
import com.solsadex.showcase.session.SessionService;
import com.sntl.licensing.LicensingException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;

public class ApplicationInfos {

	private static final LoggerIF LOGGER = Logger.getLogger(ApplicationInfos.class);
	/**
	 * Required values from kernel.properties; loadKernel throws if either is absent.
	 */
	private static String kFeatureVersion;
	private static String kBuildNumber;
	/**
	 * Values from buildinfo.properties, each with a fallback when its key is missing.
	 */
	private static String biFeatureVersion;
	private static String biBuildNumber;
	private static String biBuildDate;
	private static boolean enableBrowserNoCache;
	/**
	 * Assigned only in the named-license branch of initializeLicensing; it stays null in
	 * session-count mode.
	 */
	private static NamedUserManagerIF namedUserManager;
	private static Integer sessionTimeout;
	private static String projectMode;
	private static SessionService sessionsService;
	/**
	 * One headless Firefox instance shared by the whole application and quit when the context is
	 * destroyed.
	 */
	private static WebDriver webDriver;
	private static boolean notificationEnabled;
	private static boolean notificationDisableXmlDownload;
	private static boolean notificationTestModeEnabled;
	private static String notificationTestModeDestination;
	private static Integer notificationTestModeDelay;
	private static String passwordKey;

	private static String logMissingParamError(ParameterEnum param) {
		String errorMessage = String.format("Missing parameter (%s)", param);
		LOGGER.error(errorMessage);
		return errorMessage;
	}

	/**
	 * Falls back to the parameter's own default only when the key has no entry; code that calls
	 * parameters.get directly gets null instead.
	 */
	private static String get(Map<ParameterEnum, String> parameters, ParameterEnum applicationParameterEnum) {
		return parameters.getOrDefault(applicationParameterEnum, applicationParameterEnum.defaultValue());
	}

	private static void initializeNotification(Map<ParameterEnum, String> parameters) {
		// parseBoolean yields false for null or any text other than true in any case, so a missing
		// parameter disables notifications.
		notificationEnabled = Boolean.parseBoolean(parameters.get(ParameterEnum.NOTIFICATION_ENABLED));
		String notificationDestinationTopic = parameters.get(ParameterEnum.NOTIFICATION_DESTINATION_TOPIC);
		// The download switch here and test mode below are forced off whenever notifications are
		// off.
		notificationDisableXmlDownload = Boolean.parseBoolean(parameters.get(ParameterEnum.NOTIFICATION_DISABLE_XML_DOWNLOAD)) && notificationEnabled;
		
		if (notificationEnabled) {
			// The JMS factory and destination are looked up only when notifications are enabled,
			// so sending notifications relies on this branch having run.
			ApplicationNotifications.initialize(notificationDestinationTopic);
			LOGGER.info(String.format("Notification enabled, published to %s", notificationDestinationTopic));
		}

		notificationTestModeEnabled = Boolean.parseBoolean(get(parameters, ParameterEnum.NOTIFICATION_TEST_MODE_ENABLED)) && notificationEnabled;
		notificationTestModeDestination = get(parameters, ParameterEnum.NOTIFICATION_TEST_MODE_DESTINATION);
		// Integer.valueOf throws an unchecked NumberFormatException if the configured or default
		// delay is not an integer.
		notificationTestModeDelay = Integer.valueOf(get(parameters, ParameterEnum.NOTIFICATION_TEST_MODE_DELAY));
	}

	private static void initializeLicensing(Map<ParameterEnum, String> parameters, String usersDirectoryPath)
			throws LicensingException, UnsupportedEncodingException {
		LOGGER.debug("Initialize Licensing");
		String licenseServer = parameters.get(ParameterEnum.LICENSE_SERVER);
		// A missing or empty license server stops startup with an AssertionError whose message has
		// already been logged.
		if (licenseServer == null || licenseServer.isEmpty()) {
			throw new AssertionError(logMissingParamError(ParameterEnum.LICENSE_SERVER));
		}

		sessionTimeout = ParametersUtil.getInt(parameters, ParameterEnum.SESSION_TIMEOUT);
		projectMode = parameters.get(ParameterEnum.PROJECT_MODE);

		// The value strns selects a plain session-count limit; any other value is passed to
		// SessionLicenseService as the license server for named-user leases.
		if ("strns".equals(licenseServer)) { // Basic version (number of sessions)
			int maxSessions = ParametersUtil.getInt(parameters, ParameterEnum.MAX_SESSIONS);
			// A result of -1 from getInt is treated as a missing MAX_SESSIONS parameter.
			if (maxSessions == -1) {
				throw new AssertionError(logMissingParamError(ParameterEnum.MAX_SESSIONS));
			}
			sessionsService = new SessionNbService(sessionTimeout, maxSessions);
			LOGGER.debug(String.format("Basic license check initialized (server => %s, sessionTimeOut => %d, maxSessions => %d)", licenseServer, sessionTimeout, maxSessions));
		} else {
			// Leases persist in leases.xml under the users directory, and the kFeatureVersion
			// passed below must already be set by loadKernel.
			namedUserManager = new DefaultNamedUserManagerImpl(Paths.get(usersDirectoryPath, "leases.xml"));
			sessionsService = new SessionLicenseService(sessionTimeout, licenseServer, kFeatureVersion,
					namedUserManager);
			LOGGER.debug(String.format("Named license check initialized (server => %s, sessionTimeOut => %d)",
					licenseServer, sessionTimeout));
		}
	}

	private static void initializeWebDriver(String deploymentName, String firefoxDirectoryPath) throws IOException {
		// The profile directory lives in the temporary directory; createDirectory, not
		// createDirectories, is used, so that directory must already exist.
		Path profilePath = Paths.get(ApplicationPaths.getTemporaryDirectory().toString(), "selenium");
		if (Files.notExists(profilePath)) {
			Files.createDirectory(profilePath);
		}

		// disable cache
		FirefoxOptions fo = new FirefoxOptions();
		fo.setHeadless(Boolean.TRUE);
		fo.addArguments("-profile", profilePath.toString());
		fo.addPreference("browser.cache.disk.enable", Boolean.FALSE);
		fo.addPreference("browser.cache.memory.enable", Boolean.FALSE);
		fo.addPreference("browser.cache.offline.enable", Boolean.FALSE);
		fo.addPreference("network.http.use-cache", Boolean.FALSE);

		// set get images directory
		fo.addPreference("browser.download.folderList", 2);
		fo.addPreference("browser.download.manager.showWhenStarting", Boolean.FALSE);
		// With folderList set to 2, Firefox saves downloads into this directory, the temporary
		// pictures directory, and PNG files are saved there without a prompt.
		fo.addPreference("browser.download.dir", ApplicationPaths.getTemporaryPicturesDirectory().toString());
		fo.addPreference("browser.helperApps.neverAsk.saveToDisk", "image/png");

		Path geckodriverPath = extractGeckoDriver();
		// These system properties are JVM-wide and must be set before the FirefoxDriver below is
		// created, since the driver reads them when it starts.
		System.setProperty("webdriver.gecko.driver", geckodriverPath.toString());
		// The driver log goes to the server log directory, one file per deployment, e.g.
		// firefoxdriver_showcase.log for a deployment named showcase.
		Path logPath = Paths.get(System.getProperty(Constants.JBOSS_SERVER_LOG_DIR),
				String.format("firefoxdriver_%s.log", deploymentName));
		System.setProperty("webdriver.firefox.logfile", logPath.toString());

		// Without an explicit binary, Selenium locates Firefox on its own.
		if (firefoxDirectoryPath != null) { // optional explicit Firefox binary location
			FirefoxBinary ffBinary = new FirefoxBinary(new File(firefoxDirectoryPath));
			fo.setBinary(ffBinary);
		}

		webDriver = new FirefoxDriver(fo);
	}

	private static Path extractGeckoDriver() throws IOException {
		// Extracted once per temporary directory; an existing file is reused as is and never
		// overwritten.
		Path geckodriverPath = Paths.get(ApplicationPaths.getTemporaryDirectory().toString(), "geckodriver.exe");

		if (Files.notExists(geckodriverPath)) {
			String geckodriverResourceName = "com/solsadex/showcase/bin/geckodriver.exe";
			try (InputStream is = DeploymentServlet.class.getClassLoader()
					.getResourceAsStream(geckodriverResourceName)) {
				// If the resource is absent nothing is copied, yet the path is still returned and
				// set as the driver location.
				if (Objects.nonNull(is)) {
					Files.copy(is, geckodriverPath);
					// A failure to mark the file executable is only logged, and startup continues.
					if (!geckodriverPath.toFile().setExecutable(true)) {
						LOGGER.error("Failed to drive " + geckodriverPath.toString() + " executable");
					}
					LOGGER.info(String.format("geckodriverPath : %s", geckodriverPath.toString()));
				}
			}
		}
		return geckodriverPath;
	}

	public static void initialize(String deploymentName) throws IOException, LicensingException {
		loadKernel();
		loadBuildInfo();

		Map<ParameterEnum, String> parameters = ParametersUtil.getParameters();
		String usersDirectoryPath = parameters.get(ParameterEnum.USERS_DIRECTORY_PATH);
		String filesDirectoryPath = parameters.get(ParameterEnum.FILES_DIRECTORY_PATH);

		// Paths must be set up before initializeWebDriver, which places its profile, driver binary
		// and downloads in ApplicationPaths directories.
		ApplicationPaths.initialize(usersDirectoryPath, filesDirectoryPath);
		initializeLicensing(parameters, usersDirectoryPath);

		String firefoxDirectoryPath = parameters.get(ParameterEnum.FIREFOX_DIRECTORY_PATH);
		initializeWebDriver(deploymentName, firefoxDirectoryPath);

		String enableBrowserNoCacheValue = parameters.get(ParameterEnum.ENABLE_BROWSER_NOCACHE);

		// An absent parameter turns the header on; a present one turns it on only if it parses as
		// true.
		enableBrowserNoCache = Objects.isNull(enableBrowserNoCacheValue)
				|| Boolean.parseBoolean(enableBrowserNoCacheValue);
		LOGGER.info(String.format("send browser nocache header : %s", Boolean.toString(enableBrowserNoCache)));
		passwordKey = get(parameters, ParameterEnum.PASSWORD_KEY);
		initializeNotification(parameters);
	}

	private static void loadKernel() throws IOException {
		Properties p = new Properties();

		try (InputStream is = ApplicationInfos.class.getResourceAsStream("/kernel.properties")) {
			// A missing resource leaves the properties empty, which the null check below turns
			// into an AssertionError.
			if (is != null) {
				p.load(is);
			}
		}
		kFeatureVersion = p.getProperty("feature_version");
		kBuildNumber = p.getProperty("buildnumber");

		if (Objects.isNull(kFeatureVersion) || Objects.isNull(kBuildNumber)) {
			throw new AssertionError("Error in kernel.properties");
		}
	}

	private static void loadBuildInfo() throws IOException {
		Properties p = new Properties();
	
		try (InputStream is = ApplicationInfos.class.getResourceAsStream("/buildinfo.properties")) {
			if (is != null) {
				p.load(is);
			}
		}
		String buildNumber = p.getProperty("svnversion", "");
		// Keeps the text after the first colon, e.g. 1200:1234M becomes 1234M. With no colon,
		// indexOf gives -1 and substring(0) keeps the whole value, and a missing key gives an
		// empty string.
		int indexOfColon = buildNumber.indexOf(':');
		biBuildNumber = buildNumber.substring(indexOfColon + 1);
		biBuildDate = p.getProperty("buildDate", "20xx-xx-xx");
		biFeatureVersion = p.getProperty("feature_version", "xxxxx");
	}

	public static String getKernelBuildNumber() {
		return kBuildNumber;
	}

	public static String getKernelFeatureVersion() {
		return kFeatureVersion;
	}

	public static String getBiBuildNumber() {
		return biBuildNumber;
	}

	public static String getBiBuildDate() {
		return biBuildDate;
	}

	public static String getBiBuild() {
		// Expects at least two dash-separated parts, the first with two or more characters; the
		// default 20xx-xx-xx with build number 1234M yields xx.xx.1234M.
		String[] d = biBuildDate.split("-");
		return String.format("%s.%s.%s", d[0].substring(2), d[1], biBuildNumber);
	}

	public static String getBiFeatureVersion() {
		return biFeatureVersion;
	}

	public static SessionService getSessionsService() {
		return sessionsService;
	}

	public static String getProjectMode() {
		return projectMode;
	}

	public static Integer getSessionTimeout() {
		return sessionTimeout;
	}

	public static WebDriver getWebDriver() {
		return webDriver;
	}

	public static boolean enableBrowserNoCache() {
		return enableBrowserNoCache;
	}

	public static boolean notificationEnabled() {
		return notificationEnabled;
	}
	
	public static boolean notificationDisableXmlDownload() {
		return notificationDisableXmlDownload;
	}

	public static boolean getNotificationTestModeEnabled() {
		return notificationTestModeEnabled;
	}

	public static String getNotificationTestModeDestination() {
		return notificationTestModeDestination;
	}

	public static String getPasswordKey() {
		return passwordKey;
	}

	public static int getNotificationTestModeDelay() {
		return notificationTestModeDelay;
	}

	/**
	 * Delegates to the named-user manager, so this needs the named-license mode, where that
	 * manager is assigned.
	 */
	public static void purgeLeases(int nbDays) {
		namedUserManager.purgeLeases(nbDays);
	}
	
	private ApplicationInfos() {
	}

}
