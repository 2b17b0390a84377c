/*
 * Checks DefaultNamedUserManagerImpl against a leases XML file. It keeps one lease per user across
 * two adds, and a new instance reading the same file sees the lease. A purge at 0 days keeps a
 * lease made today. The test then overwrites the file with a lease written directly by XMLEncoder,
 * dated 40 days back, and checks that a 30-day purge removes that user.
 */
package com.solsadex.showcase.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsadex.showcase.util.User;

import java.beans.XMLEncoder;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NamedUserLeasesTest {

    @TempDir
    Path root;

    @Test
    void leasesAreKeptPerUserPersistedAndPurged() throws Exception {
        final Path leases = root.resolve("leases.xml");
        final DefaultNamedUserManagerImpl manager = new DefaultNamedUserManagerImpl(leases);
        manager.add(new User("Ann", "acme", "ann", false, false, "{\"brand\":\"x\"}"));
        // This user differs from the first only in the letter case of the third argument and in
        // the last two, yet the count stays 1.
        manager.add(new User("Ann", "acme", "ANN", false, false, null));
        assertEquals(1, manager.nbUsersRegistered());

        final DefaultNamedUserManagerImpl reloaded = new DefaultNamedUserManagerImpl(leases);
        // This probe differs in its first two arguments and matches the stored user only by its
        // third, ignoring case.
        assertTrue(reloaded.isRegistered(new User("A", "b", "Ann", false, false, null)));
        reloaded.purgeLeases(0);
        assertEquals(1, reloaded.nbUsersRegistered());

        // a lease of 40 days ago goes with a 30 days purge
        final List<NamedUserLease> old = new ArrayList<>(List.of(new NamedUserLease(LocalDate.now().minusDays(40),
            new User("Old", "acme", "old", false, false, null))));
        // Writes the file in the form the manager reads back: a list of NamedUserLease built from
        // the "localDate" and "user" constructor properties, with User's own delegate.
        try (XMLEncoder encoder = new XMLEncoder(new FileOutputStream(leases.toFile()))) {
            encoder.setPersistenceDelegate(User.class, User.getPersistenceDelegate());
            encoder.setPersistenceDelegate(NamedUserLease.class, new java.beans.DefaultPersistenceDelegate(new String[] {"localDate", "user"}));
            encoder.setPersistenceDelegate(LocalDate.class, new java.beans.PersistenceDelegate() {
                @Override
                protected java.beans.Expression instantiate(final Object date, final java.beans.Encoder out) {
                    // The date is rebuilt on reading as LocalDate.parse of its ISO text, since the
                    // default delegate cannot rebuild a LocalDate.
                    return new java.beans.Expression(date, LocalDate.class, "parse", new Object[] {date.toString()});
                }
            });
            encoder.writeObject(old);
        }
        // A new instance is needed so the overwritten file is read rather than the previous one's
        // memory.
        final DefaultNamedUserManagerImpl withOld = new DefaultNamedUserManagerImpl(leases);
        assertTrue(withOld.isRegistered(new User("Old", "acme", "old", false, false, null)));
        // 40 days exceeds the 30-day limit, so this lease is dropped.
        withOld.purgeLeases(30);
        assertFalse(withOld.isRegistered(new User("Old", "acme", "old", false, false, null)));
    }
}
