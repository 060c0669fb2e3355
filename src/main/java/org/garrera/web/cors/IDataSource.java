package org.garrera.web.cors;

import java.util.Map;

/**
 * Data source implementation that holds a CORS configuration to be used when filtering requests.<br/>
 * Each filter typically takes in a generic concrete IDataSource implementation that is typically 
 * not tied to a particular technology. These concrete data sources can be retrieved from: 
 * <ul>
 * <li>In-memory cache
 * <li>Web container via FilterConfig
 * (see {@link org.garrera.web.cors.FilterConfigDataSource})
 * <li>Database via jdbc
 * <li>Config files
 * </ul>
 *
 */
public interface IDataSource<T extends IPropertySource>
{
	/**
	 * Acquires access to this data source to allow the filter to make queries.
	 * Filters should invoke this prior to making any configuration calls and
	 * retire when they have completed operations.
	 *
	 * @return a handle that is used as a proxy to the underlying configuration
	 * @throws DataSourceException for errors
	 */
	T acquire() throws DataSourceException;

	/**
	 * Connect to a source of data but don't call any processing functions.  
	 * This will allow you to pre-create the connection.  This does not allow
	 * polling of any kind.
	 *
	 * @param params contains generic configuration parameters
	 * @return a handle that is used as a proxy to the underlying configuration
	 * @throws DataSourceException for errors
	 */
	T connect(Map<String,String> params) throws DataSourceException;

	/**
	 * Cease access to the underlying configuration. This will allow any 
	 * provider to cleanup as necessary.
	 *
	 * @param handle handle previously retrieved from acquire/connect
	 * @throws DataSourceException for errors
	 */
	void retire(T handle) throws DataSourceException;
}
