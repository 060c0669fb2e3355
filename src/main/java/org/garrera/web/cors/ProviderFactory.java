package org.garrera.web.cors;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * Factory to instantiate a IDataSource,
 * given the class name of a class implementing the IDataSource
 * interface and given the resource name for a properties file
 * that will be passed to the provider's constructor.
 *
 */
public class ProviderFactory
{
	/** The servlet context */
	private final ServletContext context;

	/**
	 * C'tor for ProviderFactory
	 * @param ctx the servlet context to use
	 */
	public ProviderFactory(final ServletContext ctx)
	{
		this.context = ctx;
	}

	/**
	 * Creates an instance of the desired provider.  This will pass
	 * the configuration properties to the provided class.  Failures
	 * early on will be thrown.
	 *
	 * @param sProviderClassName the full class name of the provider
	 * @param sPropsResourceName the resource name of the properties file (may be null)
	 * @return newly instantiated provider class with properties associated
	 * @throws ProviderException for errors
	 */
	public IDataSource<?> createProvider(
		final String sProviderClassName,
		final String sPropsResourceName)
	throws ProviderException
	{
		try
		{
			Class<?> clazzProvider = Class.forName(sProviderClassName);

			// Try to get a constructor with one props parameter
			try
			{
				// A public constructor taking Properties is preferred; if there is none,
				// NoSuchMethodException falls through to the public no-argument constructor.
				final Constructor<?> constructor =
					clazzProvider.getConstructor(Properties.class);

				// With no resource name, the Properties constructor is still used and receives
				// null.
				Properties properties = null;

				if(sPropsResourceName != null)
				{
					final InputStream in =
						this.context.getResourceAsStream(sPropsResourceName);

					// getResourceAsStream returns null for a missing resource instead of throwing.
					if(in == null)
					{
						throw new ProviderException(
							MessageFormat.format("Invalid CORS Data Source Provider: properties resource \"{0}\" not found",
							sPropsResourceName));
					}

					properties = new Properties();
					try
					{
						properties.load(in);
					}
					catch(final IOException e)
					{
						throw new ProviderException(
							MessageFormat.format("Invalid CORS Data Source Provider: failure loading properties \"{0}\", reason: {1}",
							sPropsResourceName, e.getLocalizedMessage()));
					}
					finally
					{
						if(in != null)
						{
							// Close failures are ignored so they cannot replace the loaded result
							// or the load error.
							try { in.close();} catch(final IOException e) {}
						}
					}
				}

				// Exceptions thrown by the provider's constructor arrive wrapped in
				// InvocationTargetException; the catch below passes on the original cause.
				return (IDataSource<?>)constructor.newInstance(properties);
			}
			catch(final NoSuchMethodException e) {}

			// If we get here, no props parameter - try instantiating with no parameters
			return (IDataSource<?>)clazzProvider.newInstance();
		}
		catch(final ClassNotFoundException e)
		{
			throw new ProviderException(
				MessageFormat.format("Invalid CORS Data Source Provider: provider class \"{0}\" not found",
				sProviderClassName));
		}
		catch(final InvocationTargetException e)
		{
			throw new ProviderException(e.getTargetException());
		}
		catch(final InstantiationException e)
		{
			throw new ProviderException(e);
		}
		catch(final IllegalAccessException e)
		{
			throw new ProviderException(
				MessageFormat.format("Invalid CORS Data Source Provider: Illegal access to instantiate provider \"{0}\"",
				sProviderClassName));
		}
		catch(final ClassCastException e)
		{
			// Raised by the cast when the class does not implement IDataSource.
			throw new ProviderException(
				MessageFormat.format("Invalid CORS Data Source Provider: Not a provider class \"{0}\"",
				sProviderClassName));
		}
	}
}
