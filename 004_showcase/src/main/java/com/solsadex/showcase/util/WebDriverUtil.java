/*
 * Drives a browser page through Selenium to load a model, compute its surfaces and create
 * pictures. Each step calls a page function and then blocks on the WebDriverWait until the page
 * sets the matching flag. JSON arguments are placed into the scripts as literals.
 */
package com.solsadex.showcase.util;

import com.solsadex.showcase.ProgressionIF;

import jakarta.json.JsonObject;

import java.io.IOException;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class WebDriverUtil {

	private WebDriverUtil() {

	}

	public static void loadModel(final WebDriverWait w, final JavascriptExecutor je, final JsonObject model) {
		// The model's JSON text becomes a script literal and is stringified again, so loadModel
		// receives a string.
		final String script = String.format("let model = JSON.stringify(%s); loadModel(model);", model);
		je.executeScript(script);
		w.until(ExpectedConditions.jsReturnsValue("return modelLoaded"));
	}

	public static JsonObject getComputedSurfaces(final WebDriverWait w, final JavascriptExecutor je) {
		final String script = "computeSurfaces();";
		je.executeScript(script);
		w.until(ExpectedConditions.jsReturnsValue("return surfacesComputed"));
		// The page returns the surfaces as a string, which is parsed here; a null result gives an
		// empty object.
		final String surfaces = (String) je.executeScript("return surfacesParsedString");
		return Util.getJsonObject(surfaces);
	}

	public static void generatePictures(final WebDriverWait w, final JavascriptExecutor je,
		final int variantsSize, final String lighting, final ProgressionIF progression) throws IOException {
		final String script;
		if(lighting != null) {
			// lighting must be JSON text, since it is inserted into the script unchanged.
			script = String.format("let lighting = JSON.stringify(%s); imagesCreation(lighting);", lighting);
		} else {
			script = "imagesCreation();";
		}
		je.executeScript(script);
		// With zero variants one step is counted without polling the page's counter.
		if(variantsSize == 0) {
			progression.increment();
		} else {
			var prog = 0L;
			// Polls without pause. Progress is incremented once per step of the page's counter, so
			// a jump of several steps counts as several. Selenium returns whole numbers as Long.
			do {
				final Long progObj = (Long) je.executeScript("return progression");
				if(progObj != prog) {
					for (long step = prog; step < progObj; step++) {
						progression.increment();
					}
					prog = progObj;
				}
			} while (prog != variantsSize);
		}
		w.until(ExpectedConditions.jsReturnsValue("return imagesCreated"));
	}

}
