/*
 * Turns the localization resource bundle for a language tag into one flat JSON object that maps
 * each bundle key to its string.
 */
package com.solsadex.showcase.util;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

public class DictionaryUtil implements Serializable {

	public static JsonObject getDictionary(final String language) {
		final var locale = Locale.forLanguageTag(language);
		final var rb = ResourceBundle.getBundle("com.solsadex.util.localization.bundles.localbundle", locale);
		final var keys = rb.getKeys();
		final var job = Json.createObjectBuilder();
		// getKeys also yields keys from parent bundles, so keys missing for the locale come from
		// the fallback bundle.
		while (keys.hasMoreElements()) {
			final var key = keys.nextElement();
			job.add(key, rb.getString(key));
		}
		return job.build();
	}

}
