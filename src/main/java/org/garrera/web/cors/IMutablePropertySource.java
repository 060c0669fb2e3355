package org.garrera.web.cors;

/**
 * Property source whose configuration can be replaced.
 */
public interface IMutablePropertySource extends IPropertySource
{
	/**
	 * Replaces the configuration this source hands out with cfg.
	 */
	public void applyConfiguration(CORSConfig cfg);
}
