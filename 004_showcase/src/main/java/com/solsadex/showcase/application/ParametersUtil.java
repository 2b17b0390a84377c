package com.solsadex.showcase.application;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.basic.misc.NumberUtil;

import java.util.EnumMap;
import java.util.Map;

/**
 * Reads the application's parameters from the system properties once, at start-up.
 */
public class ParametersUtil {

	private static final LoggerIF LOGGER = Logger.getLogger(ParametersUtil.class);

	private static final Map<ParameterEnum, String> parameters = new EnumMap<>(ParameterEnum.class);

	private ParametersUtil() {
	}

	/**
	 * Reads each parameter from the system property {@code <applicationName>.<CONSTANT_NAME>};
	 * the parameters that are not set are left out.
	 */
	public static void initialize(String applicationName) {
		parameters.clear();
		for (ParameterEnum parameter : ParameterEnum.values()) {
			String value = System.getProperty(String.format("%s.%s", applicationName, parameter.name()));
			if (value != null) {
				parameters.put(parameter, value);
			}
		}
	}

	public static Map<ParameterEnum, String> getParameters() {
		return parameters;
	}

	/**
	 * @return the value as an int, or -1 when it is absent or not a number
	 */
	public static int getInt(Map<ParameterEnum, String> parameters, ParameterEnum parameter) {
		int value = NumberUtil.intValue(parameters.get(parameter));
		return value == Integer.MIN_VALUE ? -1 : value;
	}

	public static String logMissingParamError(ParameterEnum param) {
		String errorMessage = String.format("Missing parameter (%s)", param);
		LOGGER.error(errorMessage);
		return errorMessage;
	}
}
