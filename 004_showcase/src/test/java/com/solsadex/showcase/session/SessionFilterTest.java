/*
 * Checks which requests SessionFilter passes to the chain and where it redirects the rest. The
 * decision depends on the URI, the User-Agent, the session, the remote address and the referer. A
 * session s1 for Bob is registered in the shared sessions service first, so requests carrying s1
 * count as signed in.
 */
package com.solsadex.showcase.session;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.solsadex.showcase.TestApplication;
import com.solsadex.showcase.application.ApplicationInfos;
import com.solsadex.showcase.util.User;

import jakarta.servlet.FilterChain;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionFilterTest {

    @TempDir
    Path root;

    /**
     * Shorthand for a request from the server's own address with no referer.
     */
    private static HttpServletResponse filter(final String uri, final String userAgent, final String sessionId, final boolean passed) throws Exception {
        return filter(uri, userAgent, sessionId, passed, "127.0.0.1", null);
    }

    private static HttpServletResponse filter(final String uri, final String userAgent, final String sessionId, final boolean passed,
                                              final String remoteAddress, final String referer) throws Exception {
        final HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getLocalAddr()).thenReturn("127.0.0.1");
        when(request.getRemoteAddr()).thenReturn(remoteAddress);
        when(request.getHeader("referer")).thenReturn(referer);
        final HttpServletResponse response = mock(HttpServletResponse.class);
        when(request.getContextPath()).thenReturn("/showcase");
        // Redirect targets come back unchanged, so they can be compared as plain strings.
        when(response.encodeRedirectURL(anyString())).thenAnswer(invocation -> invocation.getArgument(0));
        when(request.getRequestURI()).thenReturn(uri);
        when(request.getHeader("User-Agent")).thenReturn(userAgent);
        if (sessionId != null) {
            final HttpSession session = mock(HttpSession.class);
            when(session.getId()).thenReturn(sessionId);
            when(request.getSession(false)).thenReturn(session);
        }
        final FilterChain chain = mock(FilterChain.class);
        new SessionFilter().doFilter(request, response, chain);
        // Verifies the chain ran exactly once when passed is true and never otherwise. The
        // response is returned so the caller can verify redirects.
        verify(chain, times(passed ? 1 : 0)).doFilter(request, response);
        return response;
    }

    @Test
    void redirectedRequestsStopAtTheFilter() throws Exception {
        TestApplication.start(root);
        final User user = new User("Bob", "acme", "bob", false, false, null);
        // Every call on this mock returns null except getId, which returns "s1". Registering it
        // makes s1 a valid session for Bob.
        assertTrue(ApplicationInfos.getSessionsService().isSessionAvailable(mock(HttpSession.class, invocation ->
            "getId".equals(invocation.getMethod().getName()) ? "s1" : null), user));

        // Without a session, pages and servlet paths are both redirected to the sign-in page.
        verify(filter("/showcase/index.html", "Firefox", null, false)).sendRedirect("/showcase/sign_in.html");
        verify(filter("/showcase/servlet/user", "Firefox", null, false)).sendRedirect("/showcase/sign_in.html");
        // A Trident agent is sent to incompatible.html even without a session, ahead of the
        // sign-in redirect.
        verify(filter("/showcase/index.html", "Mozilla/5.0 (Trident/7.0)", null, false)).sendRedirect("/showcase/incompatible.html");
        // Bob's session is valid, yet management.html sends him to index.html, a relative target
        // unlike the others.
        verify(filter("/showcase/management.html", "Firefox", "s1", false)).sendRedirect("index.html");
        // The sign-in page passes without a session and is marked not to be cached.
        final HttpServletResponse signIn = filter("/showcase/sign_in.html", "Firefox", null, true);
        verify(signIn, never()).sendRedirect(anyString());
        verify(signIn).setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        // A Java agent from the server's own address reaches the servlet with no session.
        verify(filter("/showcase/servlet/models", "Java/17", null, true), never()).sendRedirect(anyString());
        // the Java agent and the renderer's referer count only from the server's own address
        verify(filter("/showcase/servlet/models", "Java/17", null, false, "10.0.0.9", null)).sendRedirect("/showcase/sign_in.html");
        final String service = "http://127.0.0.1:8080/showcase/service.html";
        verify(filter("/showcase/servlet/resource/models/m.zip", "Firefox", null, true, "127.0.0.1", service), never()).sendRedirect(anyString());
        verify(filter("/showcase/servlet/resource/models/m.zip", "Firefox", null, false, "10.0.0.9", service)).sendRedirect("/showcase/sign_in.html");
        verify(filter("/showcase/servlet/user", "Firefox", "s1", true), never()).sendRedirect(anyString());
        // s2 was never registered, so it is not valid.
        assertFalse(ApplicationInfos.getSessionsService().isSessionValid("s2"));
    }
}
