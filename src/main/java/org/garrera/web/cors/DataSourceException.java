package org.garrera.web.cors;

/**
 * Thrown when a data source or its configuration fails.
 */
public class DataSourceException extends Exception
{
	/** C'tor from a message. */
	public DataSourceException(final String message)
	{
		// Carries only a message; no cause is kept.
		super(message);
	}
}
