/*
 * Forwards Log4j events to native code as "logger - message" text, picking one native call by
 * level. A static switch shared by every instance gates all forwarding, so enable() must run
 * before anything is passed on.
 */
package com.solsadex.junon.impl;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

public class Log4jAdaAppender extends AppenderSkeleton {
	
	/**
	 * Static, so one switch covers every instance; it starts off, so events are dropped until
	 * enable() is called.
	 */
	private static boolean enabled = false;
	
	public static void enable() {
		Log4jAdaAppender.enabled = true;
	}
	
	public static void disable() {
		Log4jAdaAppender.enabled = false;
	}
	
	// Implemented on the native side; each receives the formatted log line.
	private native void appendInfoNative(String message);
    private native void appendWarnNative(String message);
    private native void appendErrorNative(String message);
    private native void appendDebugNative(String message);
    private native void appendFatalNative(String message);

	@Override
	protected void append(LoggingEvent le) {
		if (enabled == false) {
			return;
		}
		// With logger "db" and message "up" the text is "db - up"; with no logger name it is just
		// "up".
		StringBuilder sb = new StringBuilder();
		if (le.getLoggerName() != null) {
			sb.append(le.getLoggerName()).append(" - ");
		}

		String renderedMessage = le.getRenderedMessage();
		sb.append(renderedMessage);
		
		Level level = le.getLevel();
		// Each level matches at most one branch; a level outside these, such as OFF, sends
		// nothing.
		if (level != null) {
            if (Level.FATAL.equals(level)) {
                appendFatalNative(
                		sb.toString());
            }
            if (Level.ERROR.equals(level)) {
                appendErrorNative(
                		sb.toString());
            }
            if (Level.WARN.equals(level)) {
                appendWarnNative(
                		sb.toString());
            }
            if (Level.INFO.equals(level)) {
                appendInfoNative(
                		sb.toString());
            }
            // TRACE and ALL also go to the debug call.
            if (
            		Level.DEBUG.equals(level) ||
            		Level.TRACE.equals(level) ||
            		Level.ALL.equals(level)
            		) {
                appendDebugNative(
                		sb.toString());
            }
		} else {
			// Events without a level are logged as info.
			appendInfoNative(
					sb.toString());
		}
    }

    @Override
    public void close() {
	}

	@Override
	public boolean requiresLayout() {
		// No layout is used because the text is built here from the logger name and rendered
		// message.
		return false;
	}
}
