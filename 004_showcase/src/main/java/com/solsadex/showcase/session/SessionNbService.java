/*
 * Session service that caps open sessions at a fixed maximum, with no licence lookup; accepted
 * sessions get the timeout and are stored, and released ones are removed.
 */
package com.solsadex.showcase.session;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.showcase.util.User;

import jakarta.servlet.http.HttpSession;

public class SessionNbService
extends AbstractSessionService
{
    private static final LoggerIF LOGGER = Logger.getLogger(SessionNbService.class);

    private final int maxSessions;
	
	public SessionNbService(int sessionTimeout,
			 				int maxSessions)
	{
		super(sessionTimeout);
		
		this.maxSessions = maxSessions;
	}
	
	
	@Override
	public boolean isSessionAvailable(HttpSession session,
			 						  User user)
	{
		// With a maximum of 10 and 10 stored sessions, 11 exceeds 10 and the session is refused; a
		// maximum of 0 refuses every session.
		if (getValidSessionCount() + 1 > this.maxSessions)
		{
			return false;
		}
		
		setTimeout(session);
		add(session.getId(), user);
			
		return true;			
	}

	@Override
	public void release(String sessionId)
	{
		if (LOGGER.isTraceEnabled())
		{
			LOGGER.trace(String.format("release session %s", sessionId));
		}
		
		remove(sessionId);
	}
	
	@Override
	public void releaseAll()
	{
		clear();
	}
}
