/*
 * Immutable pair of a user and a lease date; DefaultNamedUserManagerImpl stores these and encodes
 * them from the getters back into this constructor.
 */
package com.solsadex.showcase.application;

import com.solsadex.showcase.util.User;

import java.io.Serializable;
import java.time.LocalDate;

public class NamedUserLease implements Serializable {

	private static final long serialVersionUID = 20210330l;

	private final LocalDate localDate;

	private final User user;

	public NamedUserLease(LocalDate localDate, User user) {
		this.localDate = localDate;
		this.user = user;
	}

	public LocalDate getLocalDate() {
		return localDate;
	}

	public User getUser() {
		return user;
	}

}
