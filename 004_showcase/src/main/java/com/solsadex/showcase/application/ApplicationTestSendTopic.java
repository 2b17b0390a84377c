/*
 * Periodically publishes a fixed byte payload to a JMS destination as a notification test mode.
 * start decodes the Base64 constant once into byteArrayImage, looks up the destination and the
 * server's managed scheduler through JNDI, and schedules a SendTopic task; stop cancels that task.
 * The static fields are shared between start, stop and every task run, so start must precede stop.
 */
package com.solsadex.showcase.application;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.basic.naming.NamingUtil;
import com.solsadex.basicee.wildfly.Constants;
import com.solsadex.basicee.wildfly.WildflyHelper;

import jakarta.enterprise.concurrent.ManagedScheduledExecutorService;
import jakarta.jms.BytesMessage;
import jakarta.jms.Destination;
import jakarta.jms.JMSContext;
import jakarta.jms.JMSException;
import jakarta.jms.JMSProducer;

import java.util.Base64;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class ApplicationTestSendTopic {

	private static final LoggerIF LOGGER = Logger.getLogger(ApplicationTestSendTopic.class);
			
	private ApplicationTestSendTopic() { }
	
	private static byte[] byteArrayImage;
    private static ManagedScheduledExecutorService scheduler;
    private static ScheduledFuture<?> sendTopicTask;
    /**
     * Decoded once in start; each message carries the decoded bytes, not this text.
     */
    private static final String LOGO = "iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAYAAADgdz34AAADaElEQVR4XsWVW0iTYRjH7SKKbmfz2/bNqR3WzHIVRt50IcHcNDMPUDG1C/NQ2UVBV90F0V0ISXQgKko/mQpq1BLPFEWpRCE0NKdTi7Lzyazs3/O827cy52FUJDx8G3O/3/N/3sMiIv7XX59N1nhs+ocemwx6Bkq8LnubIf9ZWwSxMfRxqgHvsuPwOXeZqNG0aCEaSDd96krRConPveZKWDaPXR/DEJ/DIKAfs2KCxe8/ZMfiwZYo9KQs7R3uWZ/ucyfAW2feOW8JCSYG7D/h7zOjg4LxnDi8yJAx6ohCb4oWzzsTMda2Fl6XGRN3rHM7+uzyQu7+U45JQH+Hj6XrCS7hqUOPlwdjAG8ycD8JgyTwuiyH5jT022VbX6oxOBpVML7dBBXOgtFUCV87NgD9G/Gtez3GrlpEiqGmNbM7PHZ516CdBFm0qJk0eyp+/WqbUXSu1osjcQSn7gOC7zfXYbCGBC5z+ayGp5tNK0fSZNw6bMLRahkXTkbDm2fEczEWf7FksisJk56NfsE9K6VZi9e82JTC12BeEFKSr0iL8lySq+yiDiVt0ShplsWzqMWA8tMy7u+WhOjNsRWi+ymCtgRwiiFK4XOZa6YInJX6SKci3XVWSshXdChyG7G3mQRNJOAnV1ss9rQacfy8jN7bVqBv0xTBBAk4xccWNYVlSVAiwNU67G0yooxADA8KSKK+589KW2OQ16hDQ+dKMR51RKpApKjltbB0BQUF1YY5wfsJXHjNgFxFi+xKLSpbl08TqJJxSiPWos4cJSR5VToSBEbCYwl0zR3va6GOGwzIqfKD1ZpNwCmG61bRWlhGZxUUuWXk/AKdj0BN8aXDKlJ4680JIRNwosLr8pSuwxFwipH6VfDSeswoKA5TwLtILRaMXV0tUoQlyFUkWmgJSjvvIj7JyeKqYDBDJ9qteNZo8d9NvJtqLc6IULuIR/R7AgbvcEnIuhSFE0oshukm5Rp0x/vnzXcRQQn8iA5bga81cC+FOge/CtSud7gMyDgXCUeFBrYKTQvvkCedifSDk7DIeyN+5iuIBFqqbvUkl9JJ5i1a3GQS42Dw1jN+sOMUVYXmwK7Lujlv5mn/QILFTkVfw6KCKgMK6vVIP/0TvLVCkx0+NcQ3SBCRr+jLqUvudjzz7NKkvwL+V5AfoNGT9fn2bakAAAAkdEVYdENvcHlyaWdodABDb3B5cmlnaHQgMjAxNSBJTkNPUlMgR21iSHqG3TYAAAAASUVORK5CYII=";

	public static void start() {
		LOGGER.info("Starting send topic test");
		
        String jmsDestination = ApplicationInfos.getNotificationTestModeDestination();
        // Used as the period in minutes; scheduleAtFixedRate throws IllegalArgumentException when
        // it is zero or negative.
        int delay = ApplicationInfos.getNotificationTestModeDelay();
        
        try {
            byteArrayImage = Base64.getDecoder().decode(LOGO);
            
            Context initialContext = new InitialContext();
            // A naming failure here or in the scheduler lookup becomes an AssertionError, so start
            // either schedules the task or fails outright.
            Destination topicDestination = NamingUtil.lookup(initialContext, jmsDestination, Destination.class);
            scheduler = WildflyHelper.getManagedScheduledExecutorService(initialContext, Constants.DEFAULT_MANAGED_SCHEDULER_EXECUTOR);
            // The first send happens one minute after start, then every delay minutes; with delay
            // 5, sends occur at minutes 1, 6, 11 and so on. A second start replaces the stored
            // handle, so stop then cancels only the latest task.
            sendTopicTask = scheduler.scheduleAtFixedRate(new SendTopic(topicDestination), 1, delay, TimeUnit.MINUTES);

            LOGGER.info(String.format("Send topic test started on %s every %d minutes", jmsDestination, delay));
        } catch(NamingException ex) {
        	throw new AssertionError("Unable to get Executor service", ex);
        }
		
	}
	
	public static void stop() {
		LOGGER.info("Shutdown send topic test");
		// Only valid after start; the task stays null until then. The managed scheduler belongs to
		// the server, which refuses to have it shut down, so only the task is cancelled.
		sendTopicTask.cancel(true);
	}
	
    private static class SendTopic implements Runnable {

        private final Destination destination;
        /**
         * Per-task count; fixed-rate runs of one task never overlap, so successive messages carry
         * 1, 2, 3 and so on.
         */
        private int counter = 0;

        public SendTopic(Destination destination) {
            this.destination = destination;
        }

        @Override
        public void run() {
            // A new JMSContext is opened and closed by try-with-resources on every run rather than
            // kept between runs.
            try (JMSContext context = ApplicationNotifications.getJMSContext();) {
                counter++;
                BytesMessage message = context.createBytesMessage();
                message.setIntProperty("count", counter);
                message.writeBytes(byteArrayImage);
                JMSProducer producer = context.createProducer();
                producer.send(destination, message);
                LOGGER.info("Topic Misc sent");
            } catch (JMSException ex) {
            	// Only JMSException, thrown by the message setters, is caught; any other exception
            	// escaping run stops further runs of this task, as scheduleAtFixedRate specifies.
            	LOGGER.error("Error while sending topic", ex);
            }
        }
    }
	
	
}
