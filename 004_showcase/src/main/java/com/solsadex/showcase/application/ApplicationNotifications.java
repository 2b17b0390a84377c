/*
 * Static JMS helper that looks up a connection factory and topic destination once, then builds and
 * publishes messages through short-lived JMS contexts.
 */
package com.solsadex.showcase.application;

import com.solsadex.basic.naming.NamingUtil;
import com.solsadex.basicee.wildfly.Constants;

import jakarta.jms.BytesMessage;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.Destination;
import jakarta.jms.JMSContext;
import jakarta.jms.JMSException;
import jakarta.jms.Message;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class ApplicationNotifications {

    /**
     * Both stay null until initialize runs, which ApplicationInfos does only when notifications
     * are enabled.
     */
    private static ConnectionFactory connectionFactory;
    private static Destination destination;
    
    private ApplicationNotifications() {
    }

    /**
     * JNDI lookup failures are rethrown as an AssertionError carrying the NamingException as its
     * cause.
     */
    public static void initialize(String destinationTopic) throws AssertionError {
        try {
            Context context = new InitialContext();
            connectionFactory = NamingUtil.lookup(context, Constants.CONNECTION_FACTORY, ConnectionFactory.class);
            destination = NamingUtil.lookup(context, destinationTopic, Destination.class);
        } catch (NamingException ex) {
            throw new AssertionError("Unable to initialize application notification", ex);
        }
    }

    /**
     * Each call opens a new context, which the caller must close.
     */
    public static JMSContext getJMSContext() {
        return connectionFactory.createContext();
    }
    
    public static BytesMessage createBytesMessage() {
        try (JMSContext jmsContext = getJMSContext()) {
            return jmsContext.createBytesMessage();
        }
    }
    
    public static void send(Message message, String messageName) throws JMSException {
        try (JMSContext jmsContext = getJMSContext()) {
            // The messageName string property is set on the message before it goes to the
            // destination; a new producer is made for each send, and the context is closed
            // afterwards.
            message.setStringProperty("messageName", messageName);
            jmsContext.createProducer().send(destination, message);
        }
    }
    
}
