package org.garrera.web.cors;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Map;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletTester;
import org.junit.After;
import org.junit.Test;

/** Runs the real CORSFilter in Jetty in front of a servlet. */
public class CORSFilterTest
{
	/** Servlet behind the filter. */
	public static class Reached extends HttpServlet
	{
		/** Answers "reached". */
		@Override
		protected void service(final HttpServletRequest req, final HttpServletResponse resp)
		throws IOException
		{
			// This body shows the request got past the filter.
			resp.getWriter().print("reached");
		}
	}

	/** Provider of the test's own: settings from a properties resource, replaceable. */
	public static class PropertiesProvider implements IDataSource<PropertiesProvider>, IMutablePropertySource
	{
		/** The last provider acquired. */
		static PropertiesProvider acquired;

		/** The configuration in force. */
		private CORSConfig cfg = new CORSConfig();

		/** C'tor from the settings. */
		public PropertiesProvider(final Properties props)
		throws DataSourceException
		{
			// Only origins and methods come from the properties, so no headers are allowed,
			// credentials are off and no max age is sent.
			cfg.initialize(props.getProperty("cors.allowed.origins"), props.getProperty("cors.allowed.methods"),
				null, null, null, null);
		}

		/** @see IDataSource */
		@Override
		public PropertiesProvider acquire()
		{
			// Keeps the instance the filter holds, so the test can replace its configuration while
			// Jetty runs.
			return acquired = this;
		}

		/** @see IDataSource */
		@Override
		public PropertiesProvider connect(final Map<String,String> params)
		{
			return this;
		}

		/** @see IDataSource */
		@Override
		public void retire(final PropertiesProvider handle)
		{
		}

		/** @see IPropertySource */
		@Override
		public CORSConfig retrieveConfiguration()
		{
			return cfg;
		}

		/** @see IMutablePropertySource */
		@Override
		public void applyConfiguration(final CORSConfig config)
		{
			// The filter retrieves the configuration per request, so this applies from the next
			// request.
			cfg = config;
		}
	}

	/** Origin header of the allowed origin. */
	private static final String ORIGIN = "Origin: http://www.example.com";

	/** The running Jetty. */
	private ServletTester tester;

	/** Starts Jetty with the filter and its init params, names and values in turn. */
	private void start(final String... params)
	throws Exception
	{
		tester = new ServletTester();
		tester.setResourceBase("src/test/resources");
		final FilterHolder holder = tester.addFilter(CORSFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		// Parameters come as name/value pairs. An odd count throws ArrayIndexOutOfBoundsException.
		for(int i = 0; i < params.length; i += 2)
		{
			holder.setInitParameter(params[i], params[i + 1]);
		}
		tester.addServlet(Reached.class, "/*");
		tester.start();
	}

	/** Starts Jetty with settings like the example's. */
	private void startExample()
	throws Exception
	{
		// "TRUE" checks that the credentials flag ignores case.
		start("cors.provider", FilterConfigDataSource.class.getName(),
			"cors.allowed.origins", "http://www.example.com", "cors.allowed.methods", "GET,POST",
			"cors.allowed.headers", "Content-Type,X-Requested-With", "cors.exposed.headers", "X-Total",
			"cors.support.credentials", "TRUE", "cors.preflight.maxage", "1800");
	}

	/** Sends a request with header lines and returns the raw response. */
	private String send(final String method, final String... headers)
	throws Exception
	{
		// "Connection: close" makes the server end the exchange after one response.
		return tester.getResponses(method + " / HTTP/1.1\r\nHost: test\r\nConnection: close\r\n"
			+ String.join("\r\n", headers) + "\r\n\r\n");
	}

	/** Asserts that a response holds each part. */
	private static void has(final String response, final String... parts)
	{
		for(final String part : parts)
		{
			assertTrue(response, response.contains(part));
		}
	}

	/** Stops Jetty. */
	@After
	public void stop()
	throws Exception
	{
		tester.stop();
	}

	/** Simple requests: allowed, not CORS, refused. */
	@Test
	public void simpleRequest()
	throws Exception
	{
		startExample();
		has(send("GET", ORIGIN), "200 OK", "reached",
			"Access-Control-Allow-Origin: http://www.example.com", "Access-Control-Allow-Credentials: true",
			"Access-Control-Expose-Headers: X-Total");
		final String r = send("GET");
		has(r, "200 OK", "reached");
		// Without Origin, not even Access-Control-Allow-Origin may appear.
		assertFalse(r.contains("Access-Control"));
		has(send("GET", "Origin: http://evil.example.com"), "403");
		// The origin is allowed but PUT is not among GET and POST.
		has(send("PUT", ORIGIN), "403");
	}

	/** Preflights: answered by the filter, or refused for a method or header. */
	@Test
	public void preflight()
	throws Exception
	{
		startExample();
		// Lowercase requested headers must match the configured spellings without regard to case.
		final String r = send("OPTIONS", ORIGIN, "Access-Control-Request-Method: POST",
			"Access-Control-Request-Headers: content-type, x-requested-with");
		has(r, "200 OK", "Access-Control-Allow-Origin: http://www.example.com", "Access-Control-Allow-Methods: GET,POST",
			"Access-Control-Allow-Headers: Content-Type,X-Requested-With", "Access-Control-Max-Age: 1800",
			"Access-Control-Allow-Credentials: true");
		assertFalse(r.contains("reached"));
		has(send("OPTIONS", ORIGIN, "Access-Control-Request-Method: DELETE"), "403");
		// GET is allowed, so the refusal comes from the header alone.
		has(send("OPTIONS", ORIGIN, "Access-Control-Request-Method: GET",
			"Access-Control-Request-Headers: X-Other"), "403");
	}

	/** A provider of the test's own, with settings from a file, whose configuration is replaced. */
	@Test
	public void provider()
	throws Exception
	{
		start("cors.provider", PropertiesProvider.class.getName(), "cors.provider.properties", "/cors.properties");
		// The properties resource must allow this origin and PUT, but not GET.
		has(send("PUT", "Origin: http://any.example.com"), "200 OK", "reached");
		has(send("GET", "Origin: http://any.example.com"), "403");

		final CORSConfig cfg = new CORSConfig();
		// Lowercase "get" checks that methods are compared as written.
		cfg.initialize("http://www.example.com", "get", null, null, null, null);
		PropertiesProvider.acquired.applyConfiguration(cfg);
		has(send("PUT", ORIGIN), "403");
		has(send("get", ORIGIN), "200 OK", "reached");
	}

	/** Errors: unknown provider, missing properties, bad max age. */
	@Test
	public void errors()
	throws Exception
	{
		// A provider class that cannot be found fails init, and so fails start.
		has(assertThrows(ServletException.class, () -> start("cors.provider", "org.example.Missing")).getMessage(),
			"provider class \"org.example.Missing\" not found");
		has(assertThrows(ServletException.class, () -> start("cors.provider", PropertiesProvider.class.getName(),
			"cors.provider.properties", "/none")).getMessage(), "properties resource \"/none\" not found");
		// A bad max age passes init and fails each request with 500. Jetty's error page escapes
		// the quotes as &quot;.
		start("cors.preflight.maxage", "abc");
		has(send("GET", ORIGIN), "500", "max age &quot;abc&quot; is not a whole number");
	}
}
