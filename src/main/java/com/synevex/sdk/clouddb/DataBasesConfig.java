/*
 * Holds JDBC connection details and connection-pool limits as a plain bean. The URL, driver class,
 * user name and password can be set. The pool fields have getters only, so in this class every
 * instance keeps the defaults given where they are declared.
 */
package com.synevex.sdk.clouddb;

/**
 * 数据库连接及连接池配置
 */
public class DataBasesConfig {

	private String jdbcUrl;
	private String driverClass;
	private String username;
	private String password;
	/**
	 * Pool defaults: one connection opened at start and one kept idle, at most 20 active, a wait
	 * limit of 60000, and idle connections tested instead of on borrow or return. Up to 20
	 * prepared statements are cached per connection, eviction runs every 60000 ms, and an idle
	 * connection becomes evictable after 300000 ms.
	 */
	private int initialSize = 1;
	private int maxActive = 20;
	private int minIdle = 1;
	private long maxWait = 60000;
	private boolean testOnBorrow = false;
	private boolean testOnReturn = false;
	private boolean testWhileIdle = true;
	private int maxPoolPreparedStatementPerConnectionSize = 20;
	private long timeBetweenEvictionRunsMillis = 60000;
	private long minEvictableIdleTimeMillis = 300000;

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	public String getDriverClass() {
		return driverClass;
	}

	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getInitialSize() {
		return initialSize;
	}

	public int getMaxActive() {
		return maxActive;
	}

	public int getMinIdle() {
		return minIdle;
	}

	public long getMaxWait() {
		return maxWait;
	}

	public boolean isTestOnBorrow() {
		return testOnBorrow;
	}

	public boolean isTestOnReturn() {
		return testOnReturn;
	}

	public boolean isTestWhileIdle() {
		return testWhileIdle;
	}

	public int getMaxPoolPreparedStatementPerConnectionSize() {
		return maxPoolPreparedStatementPerConnectionSize;
	}

	public long getTimeBetweenEvictionRunsMillis() {
		return timeBetweenEvictionRunsMillis;
	}

	public long getMinEvictableIdleTimeMillis() {
		return minEvictableIdleTimeMillis;
	}
}
