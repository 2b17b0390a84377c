/*
 * Provides static helpers for reading and writing JSON objects and arrays from files or strings,
 * building file names, making UUIDs and random strings, and waiting for a file to become readable.
 * Readers treat a missing file or a null string as an empty object or array. JSON that is
 * malformed or of the other shape makes the parser throw. The random generator is created once,
 * when the class loads, and is shared by every call.
 */
package com.solsadex.showcase.util;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonWriter;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.UUID;

public class Util {

	private static final LoggerIF LOGGER = Logger.getLogger(Util.class);

	/**
	 * Set once in the static block; it stays null when getInstanceStrong fails, and
	 * getRandomString relies on it.
	 */
	private static Random random;

	static {
		try {
			random = SecureRandom.getInstanceStrong();
		} catch (NoSuchAlgorithmException nsae) {
			LOGGER.error("Impossible to generate safe random numbers", nsae);
		}
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	public static boolean isReadable(final Path path) {
		var i = 0;
		// Spins without sleeping until the file is readable, so it can only return true; a trace
		// line is logged on the first check and on every 1000th after it.
		while(!Files.isReadable(path)) {
			if(i%1000 == 0) {
				LOGGER.trace(String.format("Waiting for the file to be readable ( %s )...", path.toString()));
			}
			++i;
		}
		return true;
	}

	public static JsonObject getJsonObject(final Path path) throws IOException {
		final JsonObject jo;
		// A missing file reads as {}; content that is not a JSON object makes readObject throw a
		// JsonException.
		if(Files.exists(path)) {
			try(final var jr = getJsonReaderFromFile(path)) {
				jo = jr.readObject();
			}
		} else {
			jo = Json.createObjectBuilder().build();
		}
		return jo;
	}

	public static JsonObject getJsonObject(final String s) {
		final JsonObject jo;
		if(s != null) {
			try(final var jr = Json.createReader(new StringReader(s))) {
				jo = jr.readObject();
			}
		} else {
			jo = Json.createObjectBuilder().build();
		}
		return jo;
	}

	public static JsonArray getJsonArray(final Path path) throws IOException {
		final JsonArray ja;
		if(Files.exists(path)) {
			try(final var jr = getJsonReaderFromFile(path)) {
				ja = jr.readArray();
			}
		} else {
			ja = Json.createArrayBuilder().build();
		}
		return ja;
	}

	public static JsonArray getJsonArray(final String s) {
		final JsonArray ja;
		if(s != null) {
			try(final var jr = Json.createReader(new StringReader(s))) {
				ja = jr.readArray();
			}
		} else {
			ja = Json.createArrayBuilder().build();
		}
		return ja;
	}

	public static void writeJsonObject(final Path path, final JsonObject jo) throws IOException {
		try(final var jw = getJsonWriterFromFile(path)) {
			jw.writeObject(jo);
		}
	}

	public static void writeJsonArray(final Path path, final JsonArray ja) throws IOException {
		try(final var jw = getJsonWriterFromFile(path)) {
			jw.writeArray(ja);
		}
	}

	public static String getFilename(final String name, final String extension) {
		// Joins with a dot, e.g. "photo" and "png" give "photo.png".
		return String.format("%s.%s", name, extension);
	}

	public static String getPngFilename(final String name) {
		return Util.getFilename(name, "png");
	}

	public static String getRandomString() {
		final var leftLimit = 48;
		final var rightLimit = 122;
		final var targetStringLength = 8;

		// The upper bound of ints is exclusive, hence rightLimit + 1; the filter keeps only 0-9,
		// A-Z and a-z from codes 48 to 122, dropping e.g. 58 ':' and 95 '_', until 8 characters
		// are kept.
		return random.ints(leftLimit, rightLimit + 1)
			.filter(i -> (i <= 57 || i >= 65) && (i <= 90 || i >= 97))
			.limit(targetStringLength)
			.collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
			.toString();
	}

	private static JsonWriter getJsonWriterFromFile(final Path path) throws IOException {
		// newOutputStream creates or truncates the file, and closing the JsonWriter also closes
		// that stream.
		return Json.createWriter(Files.newOutputStream(path));
	}

	private static JsonReader getJsonReaderFromFile(final Path path) throws IOException {
		// Closing the returned reader also closes the file stream, which the try-with-resources
		// callers rely on.
		return Json.createReader(Files.newInputStream(path));
	}

	private Util() {

	}

}
