/*
 * Servlet session listener that logs when each session is created and destroyed. On destruction it
 * asks the application's session service to release that session id.
 */
package com.solsadex.showcase.session;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.showcase.application.ApplicationInfos;

import jakarta.servlet.annotation.WebListener;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

@WebListener()
public class SessionListener implements HttpSessionListener
{
	private final static LoggerIF LOGGER = Logger.getLogger(SessionListener.class);
	
	private static void logSession(String action,
								   HttpSession session)
	{
		LOGGER.info(String.format("Session %s %s", session.getId(), action));
	}
	
    @Override
    public void sessionCreated(HttpSessionEvent hse)
    {
		HttpSession session = hse.getSession();

		logSession("Created", session);
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent hse)
    {
		HttpSession session = hse.getSession();
		String id = session.getId();

		// The container also calls this when a session times out, so expired sessions free their
		// slot as well as invalidated ones.
		ApplicationInfos.getSessionsService().release(id);

		logSession("Destroyed", session);
    }
}
