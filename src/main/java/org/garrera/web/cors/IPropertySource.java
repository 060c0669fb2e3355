package org.garrera.web.cors;

/**
 * Property source is a proxy to implementing classes for 
 * accessing the different kind of DataSource implementations.
 *
 */
public interface IPropertySource
{
	/**
	 * Gets the configuration from the underlying filter.
	 * @return configuration with parameter values
	 * @throws DataSourceException for errors
	 */
	public CORSConfig retrieveConfiguration() throws DataSourceException;
}
