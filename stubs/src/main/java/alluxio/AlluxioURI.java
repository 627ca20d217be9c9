/*
 * Stand-in for the maker's multi-master fork of the Alluxio 1.x client, which no registry serves
 * and whose master does not run here: each master host:port has a store, the local folder
 * <synevex.stubs.dir, default java.io.tmpdir>/alluxio/<host_port>, made by the hosts' launcher.
 */
package alluxio;

/**
 * An Alluxio path ("/dir/file") or master address ("alluxio://host:port").
 */
public class AlluxioURI {

	private String host;

	private int port = -1;

	private final String path;

	/**
	 * The path is kept as given in this stub. Alluxio's AlluxioURI also folds "//" and drops a
	 * trailing slash.
	 */
	public AlluxioURI(String uri) {
		int scheme = uri.indexOf("://");
		if (scheme < 0) {
			path = uri;
			return;
		}
		String rest = uri.substring(scheme + 3);
		int slash = rest.indexOf('/');
		String authority = slash < 0 ? rest : rest.substring(0, slash);
		path = slash < 0 ? "/" : rest.substring(slash);
		int colon = authority.lastIndexOf(':');
		host = colon < 0 ? authority : authority.substring(0, colon);
		if (colon >= 0) {
			port = Integer.parseInt(authority.substring(colon + 1));
		}
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return host == null ? path : "alluxio://" + host + ":" + port + path;
	}
}
