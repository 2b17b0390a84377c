/*
 * Holds an application user as immutable data: name, company, username, manager and superuser
 * flags, a filter kept as JSON text, and a JsonObject of the same data. Built from separate
 * values, it derives that JsonObject; built from a JsonObject, it keeps the object as given.
 * Identity is the username alone, compared ignoring case. The persistence delegate lets java.beans
 * XML encoding rebuild a user through the six-argument constructor.
 */
package com.solsadex.showcase.util;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.beans.DefaultPersistenceDelegate;
import java.beans.PersistenceDelegate;
import java.io.Serializable;
import java.util.Locale;
import java.util.Objects;

public class User implements Serializable {

	/**
	 * Property names in the order of the six-argument constructor's parameters;
	 * DefaultPersistenceDelegate reads them through the matching getters, with isManager and
	 * isSuperuser serving the boolean ones.
	 */
	private static final PersistenceDelegate PERSISTENCE_DELEGATE = new DefaultPersistenceDelegate(
		new String[] { "name", "company", "username", "manager", "superuser", "filterAsJson" }
	);

	private final String name;
	private final String company;
	private final String username;
	private final boolean manager;
	private final boolean superuser;
	private final String filterAsJson;
	/**
	 * JSON form returned by getJson; null only after the no-argument constructor.
	 */
	private final JsonObject json;

	/**
	 * Leaves every field null or false, so getJson returns null and this user equals no other
	 * user.
	 */
	public User() {
		this.name = null;
		this.company = null;
		this.username = null;
		this.manager = false;
		this.superuser = false;
		this.filterAsJson = null;
		this.json = null;
	}

	public User(final String name, final String company, final String username, final boolean manager, final boolean superuser, final String filterAsJson) {
		this.name = name;
		this.company = company;
		this.username = username;
		this.manager = manager;
		this.superuser = superuser;
		this.filterAsJson = filterAsJson;
		// JsonObjectBuilder.add throws NullPointerException for a null String value, so name,
		// company and username must be non-null here; filterAsJson must be null or the text of a
		// JSON object.
		final var job = Json.createObjectBuilder();
		job.add("name", this.name);
		job.add("company", this.company);
		job.add("username", this.username);
		job.add("manager", this.manager);
		job.add("superuser", this.superuser);
		job.add("filter", Util.getJsonObject(this.filterAsJson));
		this.json = job.build();
	}

	public User(final JsonObject userJO) {
		this.name = userJO.getString("name", null);
		this.company = userJO.getString("company", null);
		this.username = userJO.getString("username", null);
		this.manager = userJO.getBoolean("manager", false);
		this.superuser = userJO.getBoolean("superuser", false);
		final var filterJO = userJO.getJsonObject("filter");
		// With no "filter" member, filterAsJson stays null, which the six-argument constructor
		// takes as an empty object.
		this.filterAsJson = filterJO != null ? filterJO.toString() : null;
		// Keeps the given object, so getJson returns it as is, including any members other than
		// the six read above.
		this.json = userJO;
	}

	public String getName() {
		return this.name;
	}

	public String getCompany() {
		return this.company;
	}

	public String getUsername() {
		return this.username;
	}

	public boolean isManager() {
		return this.manager;
	}

	public boolean isSuperuser() {
		return this.superuser;
	}

	public String getFilterAsJson() {
		return this.filterAsJson;
	}

	public JsonObject getJson() {
		return this.json;
	}

	@Override
	public boolean equals(final Object left) {
		if(Objects.nonNull(left) && left instanceof User) {
			// Compares usernames ignoring case; a user without username equals no other user.
			return Objects.nonNull(this.username) && this.username.equalsIgnoreCase(User.class.cast(left).getUsername());
		} else {
			return false;
		}
	}

	public static PersistenceDelegate getPersistenceDelegate() {
		return PERSISTENCE_DELEGATE;
	}

	/**
	 * Users without a username all hash to 0; case is ignored, as in equals.
	 */
	@Override
	public int hashCode() {
		if(Objects.nonNull(this.username)) {
			return this.username.toLowerCase(Locale.ROOT).hashCode();
		} else {
			return 0;
		}
	}

}
