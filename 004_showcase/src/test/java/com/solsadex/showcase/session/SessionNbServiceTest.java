/*
 * Drives SessionNbService directly, without a started application. A user who already holds a
 * session is refused another until that one is released. Usernames and session ids match
 * regardless of case. User equality ignores case as well.
 */
package com.solsadex.showcase.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.solsadex.showcase.util.User;

import jakarta.servlet.http.HttpSession;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class SessionNbServiceTest {

    private static HttpSession session(final String id) {
        final HttpSession session = mock(HttpSession.class);
        when(session.getId()).thenReturn(id);
        return session;
    }

    @Test
    void limitsSessionsAndFreesReleasedOnes() {
        final SessionNbService service = new SessionNbService(10, 2);
        final User ann = new User("Ann", "acme", "ann", false, false, null);
        final HttpSession first = session("a");

        assertTrue(service.isSessionAvailable(first, ann));
        // A granted session's inactive interval is set to 600 seconds.
        verify(first).setMaxInactiveInterval(600);
        assertTrue(service.isSessionAvailable(session("b"), new User("Bob", "acme", "bob", false, false, null)));
        // Ann already holds session a, so another session for her is refused.
        assertFalse(service.isSessionAvailable(session("c"), ann));
        // Matching goes by username regardless of case. The other fields differ here.
        assertTrue(service.sessionExists(new User("ANN", "x", "ANN", false, false, null)));
        // Session ids also match regardless of case: "A" finds "a".
        assertTrue(service.isSessionValid("A"));

        // Release goes by session id. Afterwards Ann can take a new session.
        service.release("a");
        assertEquals(1, service.getValidSessionCount());
        assertTrue(service.isSessionAvailable(session("c"), ann));
        service.releaseAll();
        assertEquals(0, service.getValidSessionCount());

        // users are the same whatever the case of their usernames; one without username is no other
        assertEquals(1, new HashSet<>(List.of(ann, new User("Ann", "acme", "ANN", false, false, null))).size());
        // A User built without arguments equals no named user.
        assertFalse(new User().equals(ann));
    }
}
