/*
 * Builds a configuration data source once at init and keeps the property source it acquires, then
 * fetches a CORSConfig from that source on every request. The built-in filter-config source is
 * used unless cors.provider names another class, which ProviderFactory creates. Requests without
 * an Origin pass untouched. A disallowed origin, method or preflight header gets a 403. Preflights
 * are answered here with the allow headers, and other CORS requests get their headers before
 * continuing down the chain. destroy retires the acquired source.
 */
package org.garrera.web.cors;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet filter that answers CORS requests with the configuration of its data source.
 */
public class CORSFilter implements Filter
{
	/** The servlet context, for logging */
	private ServletContext context;

	/** The data source the configuration comes from */
	private IDataSource<IPropertySource> dataSource;

	/** The property source acquired from the data source */
	private IPropertySource source;

	/** Creates the data source and acquires its property source. */
	@Override
	@SuppressWarnings("unchecked")
	public void init(final FilterConfig filterConfig)
	throws ServletException
	{
		this.context = filterConfig.getServletContext();
		final String sProviderClassName = filterConfig.getInitParameter("cors.provider");
		try
		{
			// An absent parameter and the exact FilterConfigDataSource class name both select the
			// source that reads this filter's init parameters.
			if(sProviderClassName == null || FilterConfigDataSource.class.getName().equals(sProviderClassName))
			{
				this.dataSource = new FilterConfigDataSource(filterConfig);
			}
			else
			{
				// The factory receives the class name and the raw cors.provider.properties value;
				// its ProviderException becomes the ServletException below.
				this.dataSource = (IDataSource<IPropertySource>)new ProviderFactory(this.context).createProvider(
					sProviderClassName, filterConfig.getInitParameter("cors.provider.properties"));
			}
			// The source is acquired only once, and destroy retires it; if acquire throws, source
			// stays null.
			this.source = this.dataSource.acquire();
		}
		catch(final ProviderException | DataSourceException e)
		{
			throw new ServletException(e.getMessage(), e);
		}
	}

	/** Answers a preflight, refuses what is not allowed, or adds the CORS headers and passes on. */
	@Override
	public void doFilter(final ServletRequest req, final ServletResponse resp, final FilterChain chain)
	throws IOException, ServletException
	{
		final HttpServletRequest request = (HttpServletRequest)req;
		final HttpServletResponse response = (HttpServletResponse)resp;
		final CORSConfig config;
		try
		{
			// The configuration is not cached, so per-request failures, such as the max age "abc"
			// in the tests, surface as a 500.
			config = this.source.retrieveConfiguration();
		}
		catch(final DataSourceException e)
		{
			throw new ServletException(e.getMessage(), e);
		}

		final String origin = request.getHeader("Origin");
		if(origin == null)
		{
			chain.doFilter(req, resp);
			return;
		}

		final String requestMethod = request.getHeader("Access-Control-Request-Method");
		// Only an OPTIONS request carrying Access-Control-Request-Method counts as a preflight;
		// any other OPTIONS request is checked against the method list as OPTIONS.
		final boolean preflight = "OPTIONS".equals(request.getMethod()) && requestMethod != null;
		// Methods match case-sensitively, while headers match through the case-insensitive set, so
		// "content-type, x-requested-with" passes against Content-Type,X-Requested-With; an absent
		// request-headers header parses to an empty list and passes.
		if(!config.isOriginAllowed(origin)
			|| !config.allowedHttpMethods.contains(preflight ? requestMethod : request.getMethod())
			|| preflight && !config.allowedHttpHeaders.containsAll(
				CORSConfig.parseList(request.getHeader("Access-Control-Request-Headers"))))
		{
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		// The request's own origin is echoed, even when "*" allowed it.
		response.setHeader("Access-Control-Allow-Origin", origin);
		if(config.supportsCredentials)
		{
			response.setHeader("Access-Control-Allow-Credentials", "true");
		}
		if(preflight)
		{
			response.setHeader("Access-Control-Allow-Methods", String.join(",", config.allowedHttpMethods));
			if(!config.allowedHttpHeaders.isEmpty())
			{
				response.setHeader("Access-Control-Allow-Headers", String.join(",", config.allowedHttpHeaders));
			}
			if(config.preflightMaxAge != null)
			{
				response.setHeader("Access-Control-Max-Age", config.preflightMaxAge.toString());
			}
			// Returning without calling the chain keeps preflights from reaching the servlet.
			return;
		}
		if(!config.exposedHeaders.isEmpty())
		{
			response.setHeader("Access-Control-Expose-Headers", String.join(",", config.exposedHeaders));
		}
		chain.doFilter(req, resp);
	}

	/** Retires the property source, if one was acquired. */
	@Override
	public void destroy()
	{
		if(this.source == null)
		{
			return;
		}
		try
		{
			this.dataSource.retire(this.source);
		}
		catch(final DataSourceException e)
		{
			// A failed retire is logged rather than thrown, so shutdown carries on.
			this.context.log(e.getMessage(), e);
		}
	}
}
