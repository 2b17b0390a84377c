/*
 * Contract for counting, checking, adding and purging users registered under a named licence.
 */
package com.solsadex.showcase.session;

import com.solsadex.showcase.util.User;

public interface NamedUserManagerIF
{
	public  int nbUsersRegistered();
	public boolean isRegistered(User user);
	public void add(User user);
	public void purgeLeases(int maxSessions);
}
