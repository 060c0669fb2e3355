package org.garrera.web.cors;

import java.util.Map;

import javax.servlet.FilterConfig;

/**
 * Custom {@link IDataSource} implementation that is backed by a 
 * {@link FilterConfig} and properties within the filter configuration itself.
 * The filter configuration will be implemented by the container
 * anyway, so we'll use it instead.
 *<pre>
 *&lt;init-param&gt;
 *  &lt;param-name&gt;cors.provider&lt;/param-name&gt;
 *  &lt;param-value&gt;org.garrera.web.cors.FilterConfigDataSource&lt;/param-value&gt;
 *&lt;/init-param&gt;
 *&lt;init-param&gt;
 *  &lt;param-name&gt;cors.allowed.origins&lt;/param-name&gt;
 *  &lt;param-value&gt;http://www.example.com&lt;/param-value&gt;
 *&lt;/init-param&gt;
 *&lt;init-param&gt;
 *  &lt;param-name&gt;cors.allowed.methods&lt;/param-name&gt;
 *  &lt;param-value&gt;GET,POST&lt;/param-value&gt;
 *&lt;/init-param&gt;
 *&lt;init-param&gt;
 *  &lt;param-name&gt;cors.support.credentials&lt;/param-name&gt;
 *  &lt;param-value&gt;true&lt;/param-value&gt;
 *&lt;/init-param&gt;
 *</pre>
 */
public class FilterConfigDataSource implements IDataSource<IPropertySource>
{
	/** The FilterConfig being used */
	public final FilterConfig config;

	/** Property access implementation */
	private final PropertyAccess properties = new PropertyAccess();

	/**
	 * C'tor.
	 * @param config the configuration to use
	 */
	public FilterConfigDataSource(final FilterConfig config)
	{
		this.config = config;
	}

	/** @see IDataSource */
	@Override
	public IPropertySource acquire()
	throws DataSourceException
	{
		// acquire and connect both hand out the one shared PropertyAccess, which holds no state of
		// its own, so retire has nothing to release.
		return properties;
	}

	/** @see IDataSource */
	@Override
	public IPropertySource connect(final Map<String,String> params)
	{
		return properties;
	}

	/** @see IDataSource */
	@Override
	public void retire(final IPropertySource source)
	{
	}

	/**
	 * PropertyAccess proxy to access the underlying configuration.
	 *
	 */
	private class PropertyAccess implements IPropertySource
	{
		/** @see IPropertySource */
		@Override
		public CORSConfig retrieveConfiguration()
		throws DataSourceException
		{
			// Reads the FilterConfig on every call, so each call builds a fresh CORSConfig from
			// the current init parameters instead of caching one.
			final FilterConfig configIn = FilterConfigDataSource.this.config;

			final CORSConfig configOut = new CORSConfig();

			// getInitParameter returns null for any parameter not declared; such nulls are passed
			// to initialize unchanged.
			final String configAllowedOrigins =
				configIn.getInitParameter("cors.allowed.origins");
				
			final String configAllowedHttpMethods =
				configIn.getInitParameter("cors.allowed.methods");

			final String configAllowedHttpHeaders =
				configIn.getInitParameter("cors.allowed.headers");

			final String configExposedHeaders =
				configIn.getInitParameter("cors.exposed.headers");

			final String configSupportsCredentials =
				configIn.getInitParameter("cors.support.credentials");

			final String configPreflightMaxAge =
				configIn.getInitParameter("cors.preflight.maxage");

			// Arguments must follow initialize's parameter order; all six are strings, so a swap
			// still compiles.
			configOut.initialize(
				configAllowedOrigins,
				configAllowedHttpMethods,
				configAllowedHttpHeaders,
				configExposedHeaders,
				configSupportsCredentials,
				configPreflightMaxAge);

			return configOut;
		}
	}
}
