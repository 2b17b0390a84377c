/*
 * Contract shared by the session services: count and check sessions, decide whether a user may
 * open a new one, look up its user, and release sessions.
 */
package com.solsadex.showcase.session;

import com.solsadex.showcase.util.User;

import jakarta.servlet.http.HttpSession;

public interface SessionService
{
	public int getValidSessionCount();
	public boolean isSessionValid(String sessionId);
	public boolean isSessionAvailable(HttpSession session,
			 						  User user);
	public boolean sessionExists(User user);

    public User getUser(String sessionId);

	public void release(String sessionId);
	public void releaseAll();
}
