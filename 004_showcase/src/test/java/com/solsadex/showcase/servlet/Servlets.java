/*
 * Builds servlets as a container would and runs them against Mockito mocks, capturing everything
 * they write. An Exchange stubs the request method, the context path "/showcase" and the
 * parameters when it is built. Its body, session and part calls add more stubs and return the same
 * Exchange, so calls chain. run calls service. Then text, bytes, object and array read the
 * captured output. Every stub must be set before run, because the servlet sees only what is
 * stubbed at the moment it calls. get is a shortcut that builds a GET exchange and runs it at
 * once.
 */
package com.solsadex.showcase.servlet;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.Part;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Servlets created as the container creates them, with mocked requests and responses.
 */
final class Servlets {

    /** the container needs a public constructor without arguments */
    static <T extends HttpServlet> T create(final Class<T> type) throws Exception {
        // A class without a public no-argument constructor makes getConstructor throw
        // NoSuchMethodException. An exception from the constructor itself arrives wrapped in
        // InvocationTargetException.
        return type.getConstructor().newInstance();
    }

    /**
     * One request/response pair. request and response are package-visible so a test can add its
     * own stubs, such as getRequestDispatcher, before run.
     */
    static final class Exchange {
        final HttpServletRequest request = mock(HttpServletRequest.class);
        final HttpServletResponse response = mock(HttpServletResponse.class);
        /**
         * Collects every part added, in order. getParts returns this same list.
         */
        final List<Part> parts = new ArrayList<>();
        /**
         * Receives what the servlet writes through getWriter. bytes below receives what it writes
         * through getOutputStream.
         */
        private final StringWriter text = new StringWriter();
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        /**
         * parameters alternate name and value. ("action", "signIn") stubs getParameter("action")
         * to return "signIn". An odd count throws ArrayIndexOutOfBoundsException. A name that is
         * not stubbed returns null, the Mockito default.
         */
        Exchange(final String method, final String... parameters) throws IOException {
            when(request.getMethod()).thenReturn(method);
            when(request.getContextPath()).thenReturn("/showcase");
            for (int i = 0; i < parameters.length; i += 2) {
                when(request.getParameter(parameters[i])).thenReturn(parameters[i + 1]);
            }
            // One PrintWriter is returned on every call, so all writer output lands in the same
            // StringWriter.
            when(response.getWriter()).thenReturn(new PrintWriter(text));
            // Each byte goes straight into bytes. isReady answers true and the listener is
            // ignored, so a servlet can write without any asynchronous handling.
            when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
                @Override
                public void write(final int b) {
                    bytes.write(b);
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setWriteListener(final WriteListener writeListener) {
                    // synchronous
                }
            });
        }

        Exchange body(final String body) throws IOException {
            // The same reader instance comes back on every call, so a second getReader sees the
            // body already consumed.
            when(request.getReader()).thenReturn(new java.io.BufferedReader(new StringReader(body)));
            return this;
        }

        Exchange session(final HttpSession session) {
            // getSession() and getSession(false) both return the same mock, so the servlet sees
            // one existing session either way. A test that needs them to differ stubs them
            // directly instead.
            when(request.getSession()).thenReturn(session);
            when(request.getSession(false)).thenReturn(session);
            return this;
        }

        /** a part named name, with the submitted file name fileName and the given content */
        Exchange part(final String name, final String fileName, final String content) throws Exception {
            // The text is encoded as UTF-8 before it becomes the part's content.
            return part(name, fileName, content.getBytes(StandardCharsets.UTF_8));
        }

        Exchange part(final String name, final String fileName, final byte[] data) throws Exception {
            final Part part = mock(Part.class);
            when(part.getName()).thenReturn(name);
            when(part.getSubmittedFileName()).thenReturn(fileName);
            // thenAnswer builds a new stream on each call, so the content can be read more than
            // once.
            when(part.getInputStream()).thenAnswer(invocation -> new ByteArrayInputStream(data));
            // write(path) copies the content into the file at that path, as a container part
            // would.
            org.mockito.Mockito.doAnswer(invocation -> Files.write(Path.of(invocation.<String>getArgument(0)), data))
                .when(part).write(org.mockito.ArgumentMatchers.anyString());
            // Adding a second part with the same name replaces what getPart returns, but both
            // parts stay in parts.
            when(request.getPart(name)).thenReturn(part);
            parts.add(part);
            when(request.getParts()).thenReturn(parts);
            return this;
        }

        Exchange run(final HttpServlet servlet) throws Exception {
            // HttpServlet.service dispatches on getMethod, for example to doGet or doPost.
            servlet.service(request, response);
            return this;
        }

        String text() {
            // Writer output always comes first and stream bytes are decoded as UTF-8, whatever
            // order the servlet wrote in.
            return text.toString() + bytes.toString(StandardCharsets.UTF_8);
        }

        byte[] bytes() {
            return bytes.toByteArray();
        }

        JsonObject object() {
            // The whole captured text must be one JSON object. An array or any other text makes
            // the reader throw.
            return Json.createReader(new StringReader(text())).readObject();
        }

        JsonArray array() {
            return Json.createReader(new StringReader(text())).readArray();
        }
    }

    /**
     * No body or session is stubbed, so getReader and getSession return null from the mocks.
     */
    static Exchange get(final HttpServlet servlet, final String... parameters) throws Exception {
        return new Exchange("GET", parameters).run(servlet);
    }

    static HttpSession session(final String id) {
        // Only getId is stubbed. Every other call returns Mockito's defaults: null, 0 or false.
        final HttpSession session = mock(HttpSession.class);
        when(session.getId()).thenReturn(id);
        return session;
    }

    private Servlets() {
    }
}
