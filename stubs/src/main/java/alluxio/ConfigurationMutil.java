/*
 * Stand-in for the maker's multi-master fork of the Alluxio 1.x client, which no registry serves
 * and whose master does not run here: each master host:port has a store, the local folder
 * <synevex.stubs.dir, default java.io.tmpdir>/alluxio/<host_port>, made by the hosts' launcher.
 */
package alluxio;

import java.util.Properties;

/**
 * The settings of one master's client.
 */
public class ConfigurationMutil {

	private final Properties properties;

	public ConfigurationMutil(Properties properties) {
		this.properties = properties;
	}

	public String get(String key) {
		Object value = properties.get(key);
		return value == null ? null : value.toString();
	}
}
