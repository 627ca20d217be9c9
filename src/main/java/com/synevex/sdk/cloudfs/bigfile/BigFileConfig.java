/*
 * Holds connection settings for a file-system client: a host, an optional master URI, and
 * heartbeat and network timeout values kept as strings. When no master URI is set explicitly, it
 * is built from the host, so setHost must come before the first getMasteruri unless setMasteruri
 * was called.
 */
package com.synevex.sdk.cloudfs.bigfile;

import com.synevex.sdk.cloudfs.AbstractFsConfig;

public class BigFileConfig extends AbstractFsConfig{

	protected String esDocType="bigfile";
	

	private static final String SCHEME = "alluxio";
	
	private String host;    
	private String masteruri;
	/**
	 * Both defaults are passed unchanged as property values by BigFileSystemClient's config
	 * constructor.
	 */
	private String heartbeatInterval = "10000";
	private String nettyTimeout = "10000";
	
	public String getHost() {
		return host;
	}
	
	
	public void setHost(String host) {
		this.host = host;
	}
	
	
	public String getMasteruri() {
		if (masteruri == null) {
			if (host == null) {
				throw new RuntimeException("setting error,not found host config.");
			} else {
				masteruri = SCHEME + "://" + host;
			}
		}
		return masteruri;
	}
	
	public void setMasteruri(String masteruri) {
		this.masteruri = masteruri;
	}
	

	@Override
	public String getEsDocType() {
		return esDocType;
	}
	
	
	@Override
	public void setEsDocType(String esDocType) {
		this.esDocType = esDocType;
	}


	public String getHeartbeatInterval() {
		return heartbeatInterval;
	}


	public void setHeartbeatInterval(String heartbeatInterval) {
		this.heartbeatInterval = heartbeatInterval;
	}


	public String getNettyTimeout() {
		return nettyTimeout;
	}


	public void setNettyTimeout(String nettyTimeout) {
		this.nettyTimeout = nettyTimeout;
	}
}
