/*
 * The hosts' launcher: starts, on 127.0.0.1, the servers the SDK's jobs reach, in this process.
 * Elasticsearch 5.6: a real node (transport-netty4, painless), transport port
 * "hosts.es.port" (default 9300), cluster name "hosts.es.cluster" (default "synevex").
 * Its main starts them all and keeps them up until the process is stopped.
 */
package com.synevex.hosts;

import alluxio.client.file.FileSystemContextMulti;

import com.synevex.sdk.cloudfs.ignite.IgfsApiConfig;
import com.taobao.common.tfs.DefaultTfsManager;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Collection;

import org.apache.curator.test.TestingServer;
import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.eviction.igfs.IgfsPerBlockLruEvictionPolicy;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.DataRegionConfiguration;
import org.apache.ignite.configuration.DataStorageConfiguration;
import org.apache.ignite.configuration.FileSystemConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.igfs.secondary.local.LocalIgfsSecondaryFileSystem;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.zk.TcpDiscoveryZookeeperIpFinder;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.painless.PainlessPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.transport.Netty4Plugin;

public class Hosts implements Closeable {

	public static final String HOST = "127.0.0.1";

	public final int esPort = Integer.getInteger("hosts.es.port", 9300);

	public final String esCluster = System.getProperty("hosts.es.cluster", "synevex");

	public final int tfsPort = Integer.getInteger("hosts.tfs.port", 8108);

	public final int alluxioPort = Integer.getInteger("hosts.alluxio.port", 19998);

	public final int sshPort = Integer.getInteger("hosts.ssh.port", 2222);

	public final String sshUser = System.getProperty("hosts.ssh.user", "synevex");

	public final String sshPassword = System.getProperty("hosts.ssh.password", "synevex");

	public final int zkPort = Integer.getInteger("hosts.zk.port", 2181);

	public final String igfsName = System.getProperty("hosts.igfs.name", "igfs");

	public final String igfsApiName = System.getProperty("hosts.igfs.api.name", "igfs-api");

	private final Path home;

	private TestingServer zk;

	private Ignite ignite;

	private SshServer ssh;

	private Node node;

	public Hosts() throws IOException {
		home = Files.createTempDirectory("synevex-hosts");
	}

	/** @return "127.0.0.1:port" of the Elasticsearch node's transport */
	public String esAddress() {
		return HOST + ":" + esPort;
	}

	/** @return "127.0.0.1:port" of the TFS stand-in's nameserver */
	public String tfsAddress() {
		return HOST + ":" + tfsPort;
	}

	/** @return "127.0.0.1:port" of the Alluxio stand-in's master */
	public String alluxioAddress() {
		return HOST + ":" + alluxioPort;
	}

	/** @return the line of known_hosts that names the SSH host's key */
	public String knownHostsLine() throws Exception {
		KeyPair key = ssh.getKeyPairProvider().loadKeys(null).iterator().next();
		return "[" + HOST + "]:" + sshPort + " " + PublicKeyEntry.toString(key.getPublic());
	}

	/** @return the number of sessions open on the SSH host */
	public int sshSessions() {
		return ssh.getActiveSessions().size();
	}

	/** @return "127.0.0.1:port" of ZooKeeper */
	public String zkAddress() {
		return HOST + ":" + zkPort;
	}

	public Hosts start() throws Exception {
		try {
			startElasticsearch();
			startSsh();
			startIgnite();
		} catch (Exception e) {
			close();
			throw e;
		}
		Files.createDirectories(DefaultTfsManager.storeOf(tfsAddress()));
		Files.createDirectories(FileSystemContextMulti.storeOf(alluxioAddress()));
		return this;
	}

	private void startElasticsearch() throws Exception {
		Settings settings = Settings.builder()
				.put("cluster.name", esCluster)
				.put("node.name", "synevex-es")
				.put("path.home", home.resolve("es").toString())
				.put("transport.type", "netty4")
				.put("http.enabled", false)
				.put("network.host", HOST)
				.put("transport.tcp.port", esPort)
				.put("discovery.type", "single-node")
				.build();
		node = new PluginNode(settings, Arrays.<Class<? extends Plugin>>asList(Netty4Plugin.class, PainlessPlugin.class));
		node.start();
		node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
	}

	private void startSsh() throws IOException {
		final String stores = System.getProperty("synevex.stubs.dir", System.getProperty("java.io.tmpdir"));
		ssh = SshServer.setUpDefaultServer();
		ssh.setHost(HOST);
		ssh.setPort(sshPort);
		ssh.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(home.resolve("ssh-host-key")));
		ssh.setPasswordAuthenticator((user, password, session) -> sshUser.equals(user) && sshPassword.equals(password));
		ssh.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c",
				"SYNEVEX_STUBS_DIR='" + stores + "'; export SYNEVEX_STUBS_DIR; " + command).createShell(channel));
		ssh.start();
	}

	private void startIgnite() throws Exception {
		zk = new TestingServer(zkPort, home.resolve("zk").toFile());
		TcpDiscoveryZookeeperIpFinder finder = new TcpDiscoveryZookeeperIpFinder();
		finder.setZkConnectionString(zkAddress());
		IgniteConfiguration cfg = new IgniteConfiguration()
				.setIgniteInstanceName("synevex-igfs")
				.setWorkDirectory(home.resolve("ignite").toString())
				.setLocalHost(HOST)
				.setDiscoverySpi(new TcpDiscoverySpi().setIpFinder(finder))
				.setDataStorageConfiguration(new DataStorageConfiguration().setDefaultDataRegionConfiguration(
						new DataRegionConfiguration().setInitialSize(64L << 20).setMaxSize(256L << 20)))
				.setFileSystemConfiguration(new FileSystemConfiguration().setName(igfsName), igfsApi());
		ignite = Ignition.start(cfg);
	}

	/**
	 * The IGFS for IgfsApiConfig clients, set up as such a client of the defaults sets up its own (the
	 * nodes must agree); its secondary file system is the Alluxio master's store, which the clients
	 * reach as hdfsUri alluxio://host:port/.
	 */
	private FileSystemConfiguration igfsApi() {
		IgfsApiConfig api = new IgfsApiConfig();
		LocalIgfsSecondaryFileSystem store = new LocalIgfsSecondaryFileSystem();
		store.setWorkDirectory(FileSystemContextMulti.storeOf(alluxioAddress()).toString());
		return new FileSystemConfiguration().setName(igfsApiName).setBlockSize(api.getBlockSize()).setSecondaryFileSystem(store)
				.setMetaCacheConfiguration(new CacheConfiguration<Object, Object>()
						.setAtomicityMode(api.getMetaCacheAtomicityMode()).setCacheMode(api.getMetaCacheMode()))
				.setDataCacheConfiguration(new CacheConfiguration<Object, Object>()
						.setAtomicityMode(api.getDataCacheAtomicityMode()).setOnheapCacheEnabled(true)
						.setEvictionPolicy(new IgfsPerBlockLruEvictionPolicy(api.getDataCacheMaxSize(), api.getDataCacheMaxBlocks())));
	}

	@Override
	public void close() throws IOException {
		if (ignite != null) {
			ignite.close();
		}
		if (zk != null) {
			zk.close();
		}
		if (ssh != null) {
			ssh.stop();
		}
		if (node != null) {
			node.close();
		}
	}

	private static class PluginNode extends Node {
		PluginNode(Settings settings, Collection<Class<? extends Plugin>> plugins) {
			super(InternalSettingsPreparer.prepareEnvironment(settings, null), plugins);
		}
	}

	public static void main(String[] args) throws Exception {
		final Hosts hosts = new Hosts().start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				try {
					hosts.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		System.out.println("elasticsearch " + hosts.esAddress() + " cluster " + hosts.esCluster);
		System.out.println("tfs nameserver " + hosts.tfsAddress() + ", alluxio master " + hosts.alluxioAddress());
		System.out.println("zookeeper " + hosts.zkAddress() + ", igfs " + hosts.igfsName + " and " + hosts.igfsApiName);
		System.out.println("ssh " + Hosts.HOST + ":" + hosts.sshPort + ", known_hosts line: " + hosts.knownHostsLine());
		Thread.currentThread().join();
	}
}
