/*
 * Holds what the index client needs in order to reach an Elasticsearch cluster: the cluster name,
 * the node addresses and the transportSniff flag.
 */
package com.synevex.sdk.cloudindexdb;

import java.util.List;

import org.elasticsearch.common.transport.InetSocketTransportAddress;

/**
 * 索引客户端配置
 */
public class CloudIndexClientConfig {

	private String clusterName;

	/**
	 * Elasticsearch transport addresses, each a host and port.
	 */
	private List<InetSocketTransportAddress> hosts;

	private boolean transportSniff;

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	public List<InetSocketTransportAddress> getHosts() {
		return hosts;
	}

	public void setHosts(List<InetSocketTransportAddress> hosts) {
		this.hosts = hosts;
	}

	public boolean isTransportSniff() {
		return transportSniff;
	}

	public void setTransportSniff(boolean transportSniff) {
		this.transportSniff = transportSniff;
	}
}
