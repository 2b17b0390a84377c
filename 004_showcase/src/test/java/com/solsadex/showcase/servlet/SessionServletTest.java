/*
 * Tests sign-in, sign-out, session counting, user management and user data by running the servlets
 * through Servlets.Exchange. Each test starts a fresh application in its temporary folder with
 * TestApplication.start, optionally passing settings. Results are checked in the JSON answers and
 * in the sessions service that ApplicationInfos shares. Within a test the steps build on the state
 * earlier steps left, so their order matters.
 */
package com.solsadex.showcase.servlet;

import static com.solsadex.showcase.servlet.Servlets.create;
import static com.solsadex.showcase.servlet.Servlets.get;
import static com.solsadex.showcase.servlet.Servlets.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.solsadex.basic.encryption.Crypto;
import com.solsadex.basic.encryption.CryptoHelper;
import com.solsadex.showcase.TestApplication;
import com.solsadex.showcase.application.ApplicationInfos;
import com.solsadex.showcase.session.SessionListener;

import jakarta.json.JsonObject;
import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SessionServletTest {

    /**
     * JUnit gives each test its own temporary directory. It serves as the application's root, so
     * files such as data/users/demo.json land there.
     */
    @TempDir
    Path root;

    /**
     * POSTs action=signIn with the credentials as a JSON body and a session of the given id, then
     * returns the parsed answer. The values are inserted by String.format without escaping, so
     * they must not contain quotes or backslashes.
     */
    private static JsonObject signIn(final String sessionId, final String username, final String password) throws Exception {
        final HttpSession session = session(sessionId);
        return new Servlets.Exchange("POST", "action", "signIn").session(session)
            .body(String.format("{\"username\":\"%s\",\"password\":\"%s\"}", username, password))
            .run(create(SessionServlet.class)).object();
    }

    @Test
    void signInForwardsAndSessionsSignInAndOut() throws Exception {
        // MAX_SESSIONS=1 leaves a single slot. That is why s3 is refused while s1 is signed in.
        TestApplication.start(root, "MAX_SESSIONS=1");
        final Servlets.Exchange forward = new Servlets.Exchange("POST", "action", "signIn");
        final RequestDispatcher dispatcher = mock(RequestDispatcher.class);
        // SignInServlet must forward the untouched request and response to the "session"
        // dispatcher. The test stubs that dispatcher and verifies the forward.
        when(forward.request.getRequestDispatcher("session")).thenReturn(dispatcher);
        forward.run(create(SignInServlet.class));
        verify(dispatcher).forward(forward.request, forward.response);

        // The demo user signs in with an empty password.
        final JsonObject signedIn = signIn("s1", "demo", "");
        assertEquals("demo", signedIn.getJsonObject("user").getString("username"));
        assertEquals("BLD-DM-7.2.1", signedIn.getJsonObject("infos").getString("sup"));
        assertEquals("development", signedIn.getJsonObject("infos").getString("projectMode"));
        assertTrue(ApplicationInfos.getSessionsService().isSessionValid("s1"));

        // With the only slot taken by s1, a wrong password is still reported as an authentication
        // failure, not as a lack of sessions.
        assertEquals("dic_authentication_failed", signIn("s2", "demo", "wrong").getString("error"));
        assertEquals("dic_no_more_session_available", signIn("s3", "demo", "").getString("error"));

        // Signing s1 out frees the slot, so s4 can sign in afterwards.
        new Servlets.Exchange("GET", "action", "signOut").session(session("s1")).run(create(SessionServlet.class));
        assertFalse(ApplicationInfos.getSessionsService().isSessionValid("s1"));
        assertEquals("demo", signIn("s4", "demo", "").getJsonObject("user").getString("name"));

        final HttpSession s4 = session("s4");
        final HttpSessionEvent destroyed = mock(HttpSessionEvent.class);
        when(destroyed.getSession()).thenReturn(s4);
        // Destroying s4's HTTP session through SessionListener releases its slot. Since s1 is
        // already signed out, the count drops to 0.
        new SessionListener().sessionDestroyed(destroyed);
        assertEquals(0, ApplicationInfos.getSessionsService().getValidSessionCount());

        // a session known before the sign-in is ended, and the user gets a new one
        final Servlets.Exchange again = new Servlets.Exchange("POST", "action", "signIn").body("{\"username\":\"demo\",\"password\":\"\"}");
        // Here getSession(false) and getSession() return different mocks, unlike Exchange.session.
        // This lets the test check that the old session s5 is invalidated and the new one s6 is
        // registered.
        final HttpSession known = session("s5");
        final HttpSession fresh = session("s6");
        when(again.request.getSession(false)).thenReturn(known);
        when(again.request.getSession()).thenReturn(fresh);
        again.run(create(SessionServlet.class));
        verify(known).invalidate();
        assertTrue(ApplicationInfos.getSessionsService().isSessionValid("s6"));
    }

    @Test
    void licenceServerRefusalKeepsUsersOut() throws Exception {
        // With a licence server configured and its request refused, sign-in answers that no
        // session is available and nothing is counted.
        TestApplication.start(root, "LICENSE_SERVER=localhost");
        assertEquals("dic_no_more_session_available", signIn("s1", "demo", "").getString("error"));
        assertEquals(0, ApplicationInfos.getSessionsService().getValidSessionCount());
    }

    @Test
    void usersGetGeneratedPasswordsThatSignThemIn() throws Exception {
        // The key encrypts stored passwords. The decryption below uses Crypto.buildAESGCMCrypto
        // with the same key.
        TestApplication.start(root, "PASSWORD_KEY=0123456789abcdef");
        final UserServlet users = create(UserServlet.class);
        final JsonObject added = get(users, "action", "add",
            "user", "{\"lastname\":\"Dupontel\",\"firstname\":\"Éric\",\"company\":\"acme\",\"manager\":true}").object();
        // "Dupontel" and "Éric" give "dupont_e": six letters of the last name, an underscore, and
        // the first name's initial lower-cased with its accent dropped.
        assertEquals("dupont_e", added.getString("username"));
        // dupont_e is taken, so Emile gets a longer name. Only its first eight characters are
        // checked.
        assertEquals("dupont_e", get(users, "action", "add",
            "user", "{\"lastname\":\"Dupont\",\"firstname\":\"Emile\",\"company\":\"acme\"}").object().getString("username").substring(0, 8));
        // The list answer is a JSON array. Its entry at index 1 must be the first user added.
        final JsonObject user = get(users, "action", "get").array().getJsonObject(1);
        // name is the first name followed by the last name in capitals, and the company gets a
        // leading capital.
        assertEquals("Éric DUPONTEL", user.getString("name"));
        assertEquals("Acme", user.getString("company"));
        // The list holds the stored, encrypted password, which differs from the clear one the add
        // answer returned.
        assertNotEquals(added.getString("password"), user.getString("password"));
        assertEquals(added.getString("password"), CryptoHelper.decrypt(user.getString("password"), Crypto.buildAESGCMCrypto("0123456789abcdef")));
        // taken usernames take more of the first name, then a number
        assertEquals("dupont_emm", get(users, "action", "add",
            "user", "{\"lastname\":\"Dupont\",\"firstname\":\"Emma\",\"company\":\"acme\"}").object().getString("username"));
        // Emma got dupont_emm above. The single-letter first name E has no more letters to take,
        // so a number is appended: dupont_e2.
        assertEquals("dupont_e2", get(users, "action", "add",
            "user", "{\"lastname\":\"Dupont\",\"firstname\":\"E\",\"company\":\"acme\"}").object().getString("username"));
        assertEquals("dupont_e", signIn("s1", "dupont_e", added.getString("password")).getJsonObject("user").getString("username"));

        // A reset issues a new password. Afterwards the old one fails and the new one signs in.
        final String newPassword = get(users, "action", "reset", "username", "dupont_e").object().getString("password");
        assertEquals("dic_authentication_failed", signIn("s2", "dupont_e", added.getString("password")).getString("error"));
        assertEquals("dupont_e", signIn("s2", "dupont_e", newPassword).getJsonObject("user").getString("username"));

        // remove answers with the remaining users. Four entries remain: three of the four users
        // added here plus one user not added by this test.
        assertEquals(4, get(users, "action", "remove", "username", "dupont_e").array().size());
    }

    @Test
    void userDataKeepsPreferencesAndSearches() throws Exception {
        // No extra settings are passed.
        TestApplication.start(root);
        final UserDataServlet userData = create(UserDataServlet.class);
        get(userData, "action", "savePreferences", "username", "demo", "options", "{\"lang\":\"fr\"}");
        // The savePreferences answer is ignored. This read shows the options were stored.
        assertEquals("fr", get(userData, "action", "getPreferences", "username", "demo").object().getString("lang"));
        // An unknown user gets an empty object rather than an error.
        assertTrue(get(userData, "action", "getPreferences", "username", "nobody").object().isEmpty());

        // addSearch answers with all the user's searches keyed by name, each carrying a generated
        // uuid. Removal is by that uuid.
        final JsonObject searches = get(userData, "action", "addSearch", "username", "demo", "name", "red", "search", "{\"color\":\"red\"}").object();
        final String uuid = searches.getJsonObject("red").getString("uuid");
        assertEquals("red", get(userData, "action", "getSearches", "username", "demo").object().getJsonObject("red").getString("color"));
        assertTrue(get(userData, "action", "removeSearches", "username", "demo", "uuid", uuid).object().isEmpty());
        // User data is saved as data/users/<username>.json under the application root.
        assertTrue(Files.exists(root.resolve("data/users/demo.json")));
    }
}
