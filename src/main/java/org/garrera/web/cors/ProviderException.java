package org.garrera.web.cors;

/**
 * Thrown when a data source provider cannot be created.
 */
public class ProviderException extends Exception
{
	/** C'tor from a message. */
	public ProviderException(final String message)
	{
		super(message);
	}

	/** C'tor from the failure that stopped the provider. */
	public ProviderException(final Throwable cause)
	{
		// The message becomes the cause's toString, or null without cause.
		super(cause);
	}
}
