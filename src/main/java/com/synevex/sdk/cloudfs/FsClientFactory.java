/*
 * Turns an integer type code into an ICloudFsClient and checks whether a storage master can be
 * reached. Types 0 and 1 return a dynamic proxy whose calls pass through FsClientInvocationHandler
 * before reaching the wrapped client, while the other known codes return the client itself. An
 * unknown code throws. checkConn creates a short-lived Alluxio or TFS client, tries it and
 * releases it before returning.
 */
package com.synevex.sdk.cloudfs;

import alluxio.ConfigurationMutil;
import alluxio.client.ClientContextMulti;
import alluxio.client.file.BaseFileSystemMulti;
import alluxio.client.file.FileSystemContextMulti;

import com.taobao.common.tfs.DefaultTfsManager;
import com.taobao.common.tfs.impl.TfsSession;
import com.synevex.sdk.cloudfs.bigfile.BigFsClient;
import com.synevex.sdk.cloudfs.bigfile.BigFsClient4Production;
import com.synevex.sdk.cloudfs.bigfile.BigFsClient4ProductionNoDir;
import com.synevex.sdk.cloudfs.ignite.IgfsClient;
import com.synevex.sdk.cloudfs.smallfile.SmallFsClient;
import com.synevex.sdk.cloudfs.smallfile.SmallFsClient4Production;
import com.synevex.sdk.cloudfs.smallfile.SmallFsClient4ProductionCon;
import com.synevex.sdk.cloudfs.smallfile.SmallFsClient4ProductionNoDir;

import java.lang.reflect.Proxy;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FsClientFactory {

	private static Logger log = LoggerFactory.getLogger(FsClientFactory.class);
	
	/**
	 * Type codes for getClient. Code 2 gives the NoDir small client and code 5 the client with
	 * directories.
	 */
	public static final int TYPE_SMALL = 0;
	public static final int TYPE_BIG = 1;
	public static final int TYPE_SMALL4PRODUCTION = 2;
	public static final int TYPE_BIG4PRODUCTION = 3;
	public static final int TYPE_BIG4PRODUCTIONNODIR = 4;
	public static final int TYPE_SMALL4PRODUCTIONWITHDIR = 5;
	public static final int TYPE_SMALL4PRODUCTIONCON = 6;
	public static final int TYPE_IGFS = 7;
	
	public static ICloudFsClient getClient(int type){
		ICloudFsClient client = null;
		if( type == TYPE_SMALL ){
			// The proxy only exposes ICloudFsClient, so callers can't cast it back to
			// SmallFsClient or BigFsClient.
			client = (ICloudFsClient) Proxy.newProxyInstance(FsClientFactory.class.getClassLoader(), new Class[]{ICloudFsClient.class}, new FsClientInvocationHandler(new SmallFsClient()));
		}
		else if( type == TYPE_BIG ){
			client = (ICloudFsClient) Proxy.newProxyInstance(FsClientFactory.class.getClassLoader(), new Class[]{ICloudFsClient.class}, new FsClientInvocationHandler(new BigFsClient()));
		}
		else if( type == TYPE_SMALL4PRODUCTION ){
			client = new SmallFsClient4ProductionNoDir();
		}
		else if( type == TYPE_SMALL4PRODUCTIONWITHDIR ){
			client = new SmallFsClient4Production();
		}
		else if( type == TYPE_BIG4PRODUCTION ){
			client = new BigFsClient4Production();
		}
		else if( type == TYPE_BIG4PRODUCTIONNODIR ){
			client = new BigFsClient4ProductionNoDir();
		}
		else if( type == TYPE_SMALL4PRODUCTIONCON ){
			client = new SmallFsClient4ProductionCon();
		}
		else if( type == TYPE_IGFS ){
			client = new IgfsClient();
		}
		else {
			throw new RuntimeException("fs client type invalid.");
		}
		
		return client;
	}
	
	/**
	 * 检测Alluxio(type为1时)或TFS连接
	 */
	public static boolean checkConn(String ip, String port, int type) throws Exception {
		boolean isConnected = false;
		if (TYPE_BIG == type) {
			Properties properties = new Properties();
			properties.put("alluxio.master.hostname", ip);
			properties.put("alluxio.master.port", port);
			// Values are put as Integers, not Strings; the keys set a 10000 ms heartbeat and a 3
			// ms netty timeout for this probe.
			properties.put("alluxio.user.heartbeat.interval.ms", 10000);
			properties.put("alluxio.user.network.netty.timeout.ms", 3);
			ConfigurationMutil conf = new ConfigurationMutil(properties);
			ClientContextMulti uContext = new ClientContextMulti(conf);
			FileSystemContextMulti fsc = null;
			BaseFileSystemMulti client = null;
			try {
				fsc = new FileSystemContextMulti(uContext);
				client = BaseFileSystemMulti.Factory.get(fsc);
				// Reaching this line means only that the context and file-system objects were
				// created without an exception.
				isConnected = true;
			} catch (Exception e) {
				isConnected = false;
			} finally {
				// The context is closed whenever it was created, so the probe releases its
				// resources whether or not the factory call succeeded.
				if (client != null || fsc != null) {
					if (fsc != null) {
						fsc.close();
						client = null;
					}
				}
			}
		} else {
			// Every code other than TYPE_BIG, including 0, is probed as TFS, and the address is
			// given as "ip:port".
			DefaultTfsManager client = new DefaultTfsManager(false);
			try {
				client.setMasterIP(ip + ":" + port);
				TfsSession ts = client.getTfsSession();
				// A cluster index of 0 counts as not connected; exceptions here are not caught,
				// unlike the Alluxio branch, but destroy still runs.
				if ("0".equals(String.valueOf(ts.getTfsClusterIndex()))) {
					isConnected = false;
				} else {
					isConnected = true;
				}
			} finally {
				client.destroy();
			}
		}
		return isConnected;
	}
	
	/**
	 * Alluxio shell command strings; as a non-static inner class its constants are reached through
	 * the class name.
	 */
	public class FsConstants{
	    //文件操作常量
	    public static final String ALLUXIO_CMD_MKDIR = "alluxio fs mkdir";
	    public static final String ALLUXIO_CMD_COPYFROMLOCAL = "alluxio fs copyFromLocal";
	    public static final String ALLUXIO_CMD_COPYTOLOCAL = "alluxio fs copyToLocal";
	}
}
