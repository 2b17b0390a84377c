/*
 * Tracks named users as leases, each pairing a user with the date it was first added, and persists
 * the whole list as java.beans XML in dbfile. The constructor loads any existing file; add and
 * purgeLeases change the in-memory list and then rewrite the entire file through save. Users are
 * matched by username, ignoring case.
 */
package com.solsadex.showcase.application;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.showcase.session.NamedUserManagerIF;
import com.solsadex.showcase.util.User;

import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

class DefaultNamedUserManagerImpl implements NamedUserManagerIF {

	private static final LoggerIF LOGGER = Logger.getLogger(DefaultNamedUserManagerImpl.class);

	// LocalDate is persisted through LocalDate.parse(String)
	private static final PersistenceDelegate localDatePersistenceDelegate = new PersistenceDelegate() {
		// LocalDate has no public no-argument constructor or setters, so the default delegate
		// would have nothing to call when rebuilding it.
		@Override
		protected Expression instantiate(Object localDate, Encoder encdr) {
			return new Expression(localDate, LocalDate.class, "parse",
					new Object[]{localDate.toString()});
		}
	};

	private final Path dbfile;

	private final List<NamedUserLease> leases;

	@SuppressWarnings("unchecked")
	private void load() {
		LOGGER.debug(String.format("Loading leases from %s", dbfile.toString()));
		// A missing file leaves the list empty; an IOException is only logged.
		if (Files.exists(dbfile)) {
			try (FileInputStream fis = new FileInputStream(dbfile.toFile());
					BufferedInputStream bis = new BufferedInputStream(fis);
					XMLDecoder decoder = new XMLDecoder(bis);) {
				List<NamedUserLease> loadedLeases = (ArrayList<NamedUserLease>)decoder.readObject();
				leases.addAll(loadedLeases);
				leases.forEach(lease -> LOGGER.debug(String.format("User %-20s : lease date %s", lease.getUser().getUsername(),
						DateTimeFormatter.ISO_LOCAL_DATE.format(lease.getLocalDate()))));
			} catch(IOException ex) {
				LOGGER.warn(String.format("Unable to load data from %s", dbfile.toString()), ex);
			}

		}		
	}

	private void save() {
		try (FileOutputStream fos = new FileOutputStream(dbfile.toFile());
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				XMLEncoder encoder = new XMLEncoder(bos);) {
			encoder.setPersistenceDelegate(User.class, User.getPersistenceDelegate());
			// Rebuilt through the two-argument constructor from the localDate and user properties
			// read via the getters; the name order must match the constructor's parameter order.
			encoder.setPersistenceDelegate(NamedUserLease.class, new DefaultPersistenceDelegate(new String[] {"localDate", "user"}));
			encoder.setPersistenceDelegate(LocalDate.class, localDatePersistenceDelegate);
			// FileOutputStream truncates the file first, so each save replaces the stored list
			// wholesale.
			encoder.writeObject(leases);
		} catch (IOException ex) {
			LOGGER.warn(String.format("Unable to save data into %s", dbfile.toString()), ex);
		}
	}

	public DefaultNamedUserManagerImpl(Path dbfile) {
		this.dbfile = dbfile;
		leases = new ArrayList<>();
		load();
	}

	@Override
	public void purgeLeases(int nbDays) {
		LocalDate limit = LocalDate.now().minus(nbDays, ChronoUnit.DAYS);
		int nbLeaseBeforePurge = leases.size();
		// Only leases dated strictly before the limit are removed: with nbDays 30, a lease from
		// exactly 30 days ago equals the limit and stays, one from 31 days ago goes.
		leases.removeIf(lease -> lease.getLocalDate().isBefore(limit));
		LOGGER.debug(String.format("Purging leases older than %-3ddays: %d purged on %d", nbDays, nbLeaseBeforePurge - leases.size(), nbLeaseBeforePurge));
		// The file is rewritten even when nothing was purged.
		save();
	}

	@Override
	public int nbUsersRegistered() {
		return leases.size();
	}

	@Override
	public boolean isRegistered(User user) {
		return leases.stream().anyMatch(lease -> lease.getUser().getUsername().equalsIgnoreCase(user.getUsername()));
	}

	@Override
	public void add(User user) {
		// A username already present, in any letter case, is a no-op with no save, so the lease
		// keeps its original date instead of being renewed.
		if (!isRegistered(user)) {
			LocalDate now = LocalDate.now();
			NamedUserLease lease = new NamedUserLease(now, user);
			leases.add(lease);
			LOGGER.debug(String.format("User %s added", user.getUsername()));
			save();
		}
	}

}
