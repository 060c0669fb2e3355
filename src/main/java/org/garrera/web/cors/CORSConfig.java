package org.garrera.web.cors;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * CORS configuration that the filter obeys.
 */
public class CORSConfig
{
	/** The allowed origins, "*" for any */
	private List<String> allowedOrigins;

	/** The allowed HTTP methods, compared as written */
	public List<String> allowedHttpMethods;

	/** The allowed HTTP headers, compared without regard to case */
	public Set<String> allowedHttpHeaders;

	/** The headers exposed to the client */
	public List<String> exposedHeaders;

	/** Whether credentials are supported */
	public boolean supportsCredentials;

	/** Preflight max age in seconds, null for none */
	public Long preflightMaxAge;

	/**
	 * Sets the configuration from the cors.* settings, each null when unset.
	 * @throws DataSourceException for a max age that is not a whole number
	 */
	public void initialize(
		final String allowedOrigins,
		final String allowedHttpMethods,
		final String allowedHttpHeaders,
		final String exposedHeaders,
		final String supportsCredentials,
		final String preflightMaxAge)
	throws DataSourceException
	{
		this.allowedOrigins = parseList(allowedOrigins);
		this.allowedHttpMethods = parseList(allowedHttpMethods);
		// Case-insensitive ordering lets "content-type" match "Content-Type". Names differing only
		// in case collapse into the first one added, and iteration runs in sorted order.
		this.allowedHttpHeaders = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		this.allowedHttpHeaders.addAll(parseList(allowedHttpHeaders));
		this.exposedHeaders = parseList(exposedHeaders);
		// Only "true" in any case gives true; null or any other text gives false.
		this.supportsCredentials = Boolean.parseBoolean(supportsCredentials);
		try
		{
			// Surrounding blanks are allowed, so " 1800 " gives 1800. An unset value sends no max
			// age.
			this.preflightMaxAge = preflightMaxAge == null ? null : Long.valueOf(preflightMaxAge.trim());
		}
		catch(final NumberFormatException e)
		{
			// Quotes the raw, untrimmed value. The NumberFormatException is not kept as a cause.
			throw new DataSourceException(
				MessageFormat.format("Invalid CORS configuration: preflight max age \"{0}\" is not a whole number",
				preflightMaxAge));
		}
	}

	/** Tells whether requests from an origin are allowed. */
	public boolean isOriginAllowed(final String origin)
	{
		// A "*" anywhere in the list allows every origin. Otherwise the origin must match an item
		// exactly, case included.
		return this.allowedOrigins.contains("*") || this.allowedOrigins.contains(origin);
	}

	/** Splits a comma-separated list (may be null), trimming items and dropping empty ones. */
	public static List<String> parseList(final String value)
	{
		final List<String> items = new ArrayList<String>();
		if(value != null)
		{
			// "a, ,b," gives [a, b]. Blank items are trimmed to empty and dropped, and split
			// discards the trailing empty one.
			for(final String item : value.split(","))
			{
				final String trimmed = item.trim();
				if(!trimmed.isEmpty())
				{
					items.add(trimmed);
				}
			}
		}
		// Never null: a null or blank value gives an empty, modifiable list.
		return items;
	}
}
