/*
 * Static helpers that set response content types and serialize a JSON array or object to the
 * response writer. Each write method sets the JSON type and UTF-8 encoding before it calls
 * getWriter, since the servlet API ignores an encoding set after the writer is obtained. The
 * JsonWriter is closed after one value, which closes the response writer, so nothing more can be
 * written to that response.
 */
package com.solsadex.showcase.servlet;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonWriter;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

class ServletUtil {

	/**
	 * The private constructor keeps this helper class from being instantiated.
	 */
	private ServletUtil() {
	}

	public static void setTextPlainContentType(final HttpServletResponse response) {
		response.setContentType("text/plain");
	}

	public static void setApplicationJsonContentType(final HttpServletResponse response) {
		response.setContentType("application/json;charset=UTF-8");
		// The charset is set both in the content type and explicitly.
		response.setCharacterEncoding("UTF-8");
	}

	public static void setApplicationOctetStreamContentType(final HttpServletResponse response) {
		response.setContentType("application/octet-stream");
	}

	public static void setTextXmlContentType(final HttpServletResponse response) {
		response.setContentType("text/xml");
	}

	public static void writeJsonInHttpResponse(final HttpServletResponse response, final JsonArray ja)
			throws IOException {
		ServletUtil.setApplicationJsonContentType(response);
		// Closing the JsonWriter also closes the response writer, so this must be the last output
		// of the request.
		try (JsonWriter jw = Json.createWriter(response.getWriter())) {
			jw.writeArray(ja);
		}
	}

	public static void writeJsonInHttpResponse(final HttpServletResponse response, final JsonObject jo)
			throws IOException {
		ServletUtil.setApplicationJsonContentType(response);
		try (JsonWriter jw = Json.createWriter(response.getWriter())) {
			jw.writeObject(jo);
		}
	}
}
