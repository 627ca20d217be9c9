/*
 * Holds the settings that IgfsClient.setConfig uses to build an Ignite client node and its IGFS
 * file system in code rather than from a Spring XML file. These are the ZooKeeper discovery
 * address, the metadata and data cache settings, the block size, the file-system name and the URI
 * of the secondary Hadoop file system. It is a plain mutable bean whose setters do no checks, so
 * unset names and URIs stay null until setConfig passes them on.
 */
package com.synevex.sdk.cloudfs.ignite;

import com.alibaba.fastjson.JSON;
import com.synevex.sdk.cloudfs.IFsConfig;

import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.CacheMode;

public class IgfsApiConfig implements IFsConfig {
	
	/**
	 * Given to the ZooKeeper IP finder that the client node uses to discover the cluster.
	 */
	private String zkConnectionString;
	/**
	 * The metadata cache defaults to transactional atomicity and is replicated to every node.
	 */
	private CacheAtomicityMode metaCacheAtomicityMode = CacheAtomicityMode.TRANSACTIONAL;
	private CacheMode metaCacheMode = CacheMode.REPLICATED;
	private String metaCacheName;
	
	private CacheAtomicityMode dataCacheAtomicityMode = CacheAtomicityMode.TRANSACTIONAL;
	/**
	 * This value and dataCacheMaxBlocks become the two limits of the per-block LRU eviction policy
	 * on the data cache. The defaults are 1024 * 1024 = 1,048,576 bytes, which equals one default
	 * block, and 1024 * 128 = 131,072 blocks.
	 */
	private long dataCacheMaxSize = (long)(1024 * 1024);
	private int dataCacheMaxBlocks = 1024 * 128;
	private String dataCacheName;
	
	/**
	 * Block size in bytes for the file system, 1,048,576 by default.
	 */
	private int blockSize = 1024 * 1024;
	private String igfsName;
	/**
	 * Passed to CachingHadoopFileSystemFactory as the URI of the secondary file system.
	 */
	private String hdfsUri;

	public String getZkConnectionString() {
		return zkConnectionString;
	}

	public void setZkConnectionString(String zkConnectionString) {
		this.zkConnectionString = zkConnectionString;
	}

	public CacheAtomicityMode getMetaCacheAtomicityMode() {
		return metaCacheAtomicityMode;
	}

	public void setMetaCacheAtomicityMode(CacheAtomicityMode metaCacheAtomicityMode) {
		this.metaCacheAtomicityMode = metaCacheAtomicityMode;
	}

	public CacheMode getMetaCacheMode() {
		return metaCacheMode;
	}

	public void setMetaCacheMode(CacheMode metaCacheMode) {
		this.metaCacheMode = metaCacheMode;
	}

	public String getMetaCacheName() {
		return metaCacheName;
	}

	public void setMetaCacheName(String metaCacheName) {
		this.metaCacheName = metaCacheName;
	}

	public CacheAtomicityMode getDataCacheAtomicityMode() {
		return dataCacheAtomicityMode;
	}

	public void setDataCacheAtomicityMode(CacheAtomicityMode dataCacheAtomicityMode) {
		this.dataCacheAtomicityMode = dataCacheAtomicityMode;
	}

	public long getDataCacheMaxSize() {
		return dataCacheMaxSize;
	}

	public void setDataCacheMaxSize(long dataCacheMaxSize) {
		this.dataCacheMaxSize = dataCacheMaxSize;
	}

	public int getDataCacheMaxBlocks() {
		return dataCacheMaxBlocks;
	}

	public void setDataCacheMaxBlocks(int dataCacheMaxBlocks) {
		this.dataCacheMaxBlocks = dataCacheMaxBlocks;
	}

	public String getDataCacheName() {
		return dataCacheName;
	}

	public void setDataCacheName(String dataCacheName) {
		this.dataCacheName = dataCacheName;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public String getIgfsName() {
		return igfsName;
	}

	public void setIgfsName(String igfsName) {
		this.igfsName = igfsName;
	}

	public String getHdfsUri() {
		return hdfsUri;
	}

	public void setHdfsUri(String hdfsUri) {
		this.hdfsUri = hdfsUri;
	}
	
	/**
	 * fastjson serializes through the getters, so every setting shows up in the init error
	 * messages that IgfsClient builds from this object.
	 */
	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}

}
