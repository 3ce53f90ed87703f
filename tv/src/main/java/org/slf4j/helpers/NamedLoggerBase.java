package org.slf4j.helpers;

import java.io.ObjectStreamException;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for named loggers. On deserialization the logger is resolved to the
 * logger registered under the same name in the {@link LoggerFactory}.
 */
public abstract class NamedLoggerBase implements Logger, Serializable {

	public static final long serialVersionUID = 7535258609338176893L;

	public String name;

	public String getName() {
		return name;
	}

	/**
	 * Java serialization calls this after reading; it returns the factory's logger for the stored
	 * name instead of the deserialized copy.
	 */
	public Object readResolve() throws ObjectStreamException {
		return LoggerFactory.getLogger(getName());
	}
}
