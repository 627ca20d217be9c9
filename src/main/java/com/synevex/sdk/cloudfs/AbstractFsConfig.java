/*
 * Gathers the settings that the file-system clients share: where the Elasticsearch index lives and
 * how it is shaped, whether it is used at all, the install directory and the database login.
 * Subclasses add their own settings on top. Every field here is read and written through a plain
 * getter and setter pair that checks nothing.
 */
package com.synevex.sdk.cloudfs;

/**
 * 客户端共用的配置：索引（Elasticsearch）、数据库和安装目录
 */
public abstract class AbstractFsConfig implements IFsConfig {

	private String esHosts;
	private String esClusterName;
	private String esIndex;
	private String esDocType;
	/**
	 * Shard and replica counts start at 5 and 1. A caller that wants a single-node index sets them
	 * lower, for example 1 and 0.
	 */
	private int shardsNumber = 5;
	private int replicasNumber = 1;
	/**
	 * False unless set, since a boolean field starts false.
	 */
	private boolean useEs;
	private String installDir;
	private String dbHosts;
	/**
	 * Boxed, so an unset port reads as null rather than 0.
	 */
	private Integer dbPort;
	private String dbName;
	private String dbUser;
	private String dbPwd;

	public String getEsHosts() {
		return esHosts;
	}

	public void setEsHosts(String esHosts) {
		this.esHosts = esHosts;
	}

	public String getEsClusterName() {
		return esClusterName;
	}

	public void setEsClusterName(String esClusterName) {
		this.esClusterName = esClusterName;
	}

	public String getEsIndex() {
		return esIndex;
	}

	public void setEsIndex(String esIndex) {
		this.esIndex = esIndex;
	}

	public String getEsDocType() {
		return esDocType;
	}

	public void setEsDocType(String esDocType) {
		this.esDocType = esDocType;
	}

	public int getShardsNumber() {
		return shardsNumber;
	}

	public void setShardsNumber(int shardsNumber) {
		this.shardsNumber = shardsNumber;
	}

	public int getReplicasNumber() {
		return replicasNumber;
	}

	public void setReplicasNumber(int replicasNumber) {
		this.replicasNumber = replicasNumber;
	}

	public boolean isUseEs() {
		return useEs;
	}

	public void setUseEs(boolean useEs) {
		this.useEs = useEs;
	}

	public String getInstallDir() {
		return installDir;
	}

	public void setInstallDir(String installDir) {
		this.installDir = installDir;
	}

	public String getDbHosts() {
		return dbHosts;
	}

	public void setDbHosts(String dbHosts) {
		this.dbHosts = dbHosts;
	}

	public Integer getDbPort() {
		return dbPort;
	}

	public void setDbPort(Integer dbPort) {
		this.dbPort = dbPort;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getDbUser() {
		return dbUser;
	}

	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}

	public String getDbPwd() {
		return dbPwd;
	}

	public void setDbPwd(String dbPwd) {
		this.dbPwd = dbPwd;
	}
}
