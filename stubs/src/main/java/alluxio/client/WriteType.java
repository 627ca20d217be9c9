/*
 * Stand-in for the maker's multi-master fork of the Alluxio 1.x client, which no registry serves
 * and whose master does not run here: each master host:port has a store, the local folder
 * <synevex.stubs.dir, default java.io.tmpdir>/alluxio/<host_port>, made by the hosts' launcher.
 */
package alluxio.client;

public enum WriteType {
	/**
	 * Only THROUGH exists here. Alluxio also has MUST_CACHE, CACHE_THROUGH and ASYNC_THROUGH,
	 * among others.
	 */
	THROUGH
}
