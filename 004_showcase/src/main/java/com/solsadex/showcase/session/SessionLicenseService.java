/*
 * Session service that makes each new session depend on a licence from a licensing server, unless
 * the configured server is a fixed marker string; in that case every session is accepted. For
 * named licences it also asks a NamedUserManagerIF whether the user holds a seat or may take one,
 * and it registers the user when the session opens. Accepted sessions go through createSession,
 * which applies the timeout and stores the user in the inherited map. release and releaseAll free
 * licences first and then drop the stored entries.
 */
package com.solsadex.showcase.session;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.licensing.LicenseIF;
import com.solsadex.licensing.LicenseService;
import com.solsadex.licensing.LicenseServiceConnector;
import com.solsadex.showcase.util.User;
import com.sntl.licensing.LicensingException;

import jakarta.servlet.http.HttpSession;

import java.io.UnsupportedEncodingException;

public class SessionLicenseService
extends AbstractSessionService
{
    private static final LoggerIF LOGGER = Logger.getLogger(SessionLicenseService.class);

	private final boolean checkLicense;

	private final LicenseService licenseService;
	private final NamedUserManagerIF namedUserManager;
	
	public SessionLicenseService(int sessionTimeout,
								 String licenseServer,
								 String featuresVersion,
								 NamedUserManagerIF namedUserManager)
	throws LicensingException, UnsupportedEncodingException
	{
		super(sessionTimeout);
		
		// When licence checks are off, licenseService stays null, and every use of it is guarded
		// by checkLicense.
		this.checkLicense = !"str_kermit".equals(licenseServer);
		
		if (this.checkLicense)
		{
			LicenseServiceConnector licenseServiceConnector = new LicenseServiceConnector(licenseServer);

			this.licenseService = new LicenseService(licenseServiceConnector,
													 featuresVersion);
		}
		else
		{
			this.licenseService = null;
		}
		
		this.namedUserManager = namedUserManager;
	}
	
	private void createSession(HttpSession session,
				 			   User user)
	{
        LOGGER.debug(String.format("registerSession : sessionId %s for user %s registered", session.getId(), user.getUsername()));

        setTimeout(session);
        add(session.getId(), user);
	}

	private boolean namedUserConnectionAllowed(LicenseIF license, boolean isUserRegistered,
											   boolean isUserSessionExists) {
		// A registered user gets in only if no other session of theirs is open. An unregistered
		// user gets in only while seats remain: with 5 licences, 4 registered users admit one
		// more, while 5 of 5 refuses.
		return license.isNamed() && ((isUserRegistered && !isUserSessionExists) || 
									 (!isUserRegistered && 
									  this.namedUserManager.nbUsersRegistered() < license.licensesNumber()));
	}

	@Override
	public boolean isSessionAvailable(HttpSession session,
		 							  User user)
	{	
		LOGGER.debug(String.format("isSessionAvailable : checklicense %s sessionId %s user %s",
							       Boolean.toString(this.checkLicense), session.getId(), user.getUsername()));
		
		if (!this.checkLicense)
		{
			createSession(session, user);

			return true;
		}

		// The licence is requested under the session id, the same key that release later uses to
		// free it.
		LicenseIF license = this.licenseService.getLicense(session.getId(), "SHOWCASE");

		if (license.isValid())
		{
			LOGGER.debug("isSessionAvailable : license is valid");

			boolean isUserSessionExists = sessionExists(user);
			boolean isUserRegistered    = namedUserManager.isRegistered(user);

			LOGGER.debug(String.format("isSessionAvailable :  named license mode, user %s, registered %s, sessionExists %s",
							           user.getUsername(), isUserRegistered, isUserSessionExists));

            if (namedUserConnectionAllowed(license, isUserRegistered, isUserSessionExists)) {
                LOGGER.debug(String.format("isSessionAvailable : nb users registered %d, nb max licenses %d",
                                           this.namedUserManager.nbUsersRegistered(), license.licensesNumber()));
											  
                createSession(session, user);
                this.namedUserManager.add(user);
				
                return true;
            } else if (!license.isNamed()) {
                LOGGER.debug(String.format("isSessionAvailable : float license mode, create session for user %s", user.getUsername()));
                createSession(session, user);
                return true;
            }
			else
			{
				// A refused named seat hands back the licence just obtained; an invalid licence is
				// not released.
				license.release();
				
				return false;
			}
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public void release(String sessionId)
	{
		if (this.checkLicense)
		{
			this.licenseService.release(sessionId);
			remove(sessionId);
		}
	}

	@Override
	public void releaseAll()
	{
		if (this.checkLicense)
		{
			this.licenseService.releaseAll();
			clear();
		}
	}
}
