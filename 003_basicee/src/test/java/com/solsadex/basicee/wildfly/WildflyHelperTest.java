package com.solsadex.basicee.wildfly;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import jakarta.enterprise.concurrent.ManagedScheduledExecutorService;

import javax.naming.Context;
import javax.naming.NameNotFoundException;

import org.junit.jupiter.api.Test;

/**
 * Checks WildflyHelper's lookup against a mocked JNDI Context. The bound scheduler comes back as
 * the same instance, a name bound to a String fails the typed cast with ClassCastException, and
 * NameNotFoundException from the context passes through unchanged.
 */
class WildflyHelperTest {

    @Test
    void looksUpTheSchedulerByName() throws Exception {
        final Context context = mock(Context.class);
        final ManagedScheduledExecutorService scheduler = mock(ManagedScheduledExecutorService.class);
        when(context.lookup(Constants.DEFAULT_MANAGED_SCHEDULER_EXECUTOR)).thenReturn(scheduler);
        when(context.lookup("java:/wrong")).thenReturn("not a scheduler");
        // thenThrow accepts this checked exception because Context.lookup declares
        // NamingException, its supertype.
        when(context.lookup("java:/missing")).thenThrow(new NameNotFoundException());

        assertSame(scheduler, WildflyHelper.getManagedScheduledExecutorService(context, Constants.DEFAULT_MANAGED_SCHEDULER_EXECUTOR));
        assertThrows(ClassCastException.class, () -> WildflyHelper.getManagedScheduledExecutorService(context, "java:/wrong"));
        assertThrows(NameNotFoundException.class, () -> WildflyHelper.getManagedScheduledExecutorService(context, "java:/missing"));
    }
}
