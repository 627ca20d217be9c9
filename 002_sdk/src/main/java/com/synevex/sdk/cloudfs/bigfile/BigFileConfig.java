package com.synevex.sdk.cloudfs.bigfile;

import com.synevex.sdk.cloudfs.AbstractFsConfig;

public class BigFileConfig extends AbstractFsConfig {
	
	protected String esDocType = "bigfile";

	//bigfile client需要的内容========================
	private static final String SCHEME = "tachyon";

	private String host;
	
	private String masteruri; //以SCHEME为开头的，如： tachyon://localhost:19998
	
	private String heartbeatInterval="10000";
	private String nettyTimeout="10000";
	
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getMasteruri() {
		if(masteruri ==null){
			if(host ==null){
				throw new RuntimeException("setting error,not found host config.");
			}
			masteruri = SCHEME+"://" + host;
		}
		
		return masteruri;
	}

	public void setMasteruri(String masteruri) {
		this.masteruri = masteruri;
	}

	public String getEsDocType() {
		return esDocType;
	}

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
