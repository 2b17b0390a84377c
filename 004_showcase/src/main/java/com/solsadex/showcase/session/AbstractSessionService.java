/*
 * Keeps an in-memory map from servlet session id to the signed-in User, which subclasses share
 * once they have decided whether a new session may open. A subclass accepts a session by calling
 * setTimeout and then add, and frees one with remove or clear; the lookup methods read the same
 * map. The timeout is kept in minutes and turned into seconds only when it is applied to an
 * HttpSession.
 */
package com.solsadex.showcase.session;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.showcase.util.User;

import jakarta.servlet.http.HttpSession;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public abstract class AbstractSessionService
implements SessionService
{
    private static final LoggerIF LOGGER = Logger.getLogger(AbstractSessionService.class);

    private final Map<String, User> sessions;

	private final int sessionTimeout;
	
    /**
     * Scans every key and compares ignoring case, so the cost grows with the number of sessions; a
     * null id is never found.
     */
    private static boolean contains(Map<String, User> sessions,
                                    String sessionId)
    {
        return ((sessionId != null) && (sessions.keySet().stream().anyMatch(sessionId::equalsIgnoreCase)));
    }
    
	protected AbstractSessionService(int sessionTimeout)
	{
		this.sessionTimeout = sessionTimeout;
        
        this.sessions = new HashMap<>();
    }
	
	@Override
	public int getValidSessionCount()
	{
		return this.sessions.size();
	}

    @Override
    public final boolean sessionExists(User user)
    {
        // Usernames are compared ignoring case across all stored users, so any open session under
        // the same name counts.
        String username = user.getUsername();
        return this.sessions.values()
                            .stream()
                            .map(User::getUsername)
                            .anyMatch(username::equalsIgnoreCase);
    }

    @Override
    public User getUser(String sessionId)
    {
        return this.sessions.get(sessionId);
    }

    @Override
	public boolean isSessionValid(String sessionId)
	{
		boolean contains = contains(this.sessions,
                                    sessionId);

		LOGGER.debug(String.format("isSessionValid : %s %s", sessionId, Boolean.toString(contains)));

		return contains;
	}
	
	public final void setTimeout(HttpSession session)
	{
		// The servlet API takes seconds, so a timeout of 30 minutes becomes 1800.
		session.setMaxInactiveInterval(this.sessionTimeout*60);
	}
	
	public final void add (String  sessionId, User user)
	{
		LOGGER.debug(String.format("add : %s %s", sessionId, user.getUsername()));

        // If the id is already present, the first user stays in place and the new user is only
        // logged, not stored.
        if (contains(this.sessions, sessionId)) {
            LOGGER.debug(String.format("add : session already exists for %s", user.getUsername()));
        }
        else {
            this.sessions.put(sessionId, user);
            LOGGER.debug(String.format("add : session added for user %s", user.getUsername()));
        }
	}
	
    public final void remove (String sessionId)
    {
        if (this.sessions.containsKey(sessionId)) {
            User user = this.sessions.get(sessionId);
            LOGGER.debug(String.format("remove : session %s (user %s) removed", sessionId, Objects.isNull(user) ? "not defined" : user.getUsername()));
            this.sessions.remove(sessionId);
        }
    }

    public final void clear()
    {
        this.sessions.clear();
    }
}
