/*
 * Keeps file and directory records in a "files" table behind a pooled data source, handing rows to
 * callers as maps keyed by lowercase column names. Every query runs on the Connection bound to the
 * calling thread, so newConnection or setConnection must come first in that thread or
 * getConnection yields null. New ids come from a database sequence. Directory delete and rename
 * act on the directory's own row and on every row whose path starts with the directory path plus a
 * slash. Statements and result sets are closed here, but the connection is not; only close shuts
 * down the pool.
 */
package com.synevex.sdk.cloudfs;

import com.alibaba.druid.pool.DruidDataSource;
import com.synevex.sdk.clouddb.DataBasesConfig;
import com.synevex.sdk.cloudfs.exception.DirExistException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DatabaseClient implements IDatabaseClient
{
	/**
	 * JDBC driver class passed into the config that the pool is built from.
	 */
	private static String driver = "com.pivotal.jdbc.GreenplumDriver";

	private DruidDataSource dataSource;
	private DataBasesConfig config;
	/**
	 * Holds one connection per thread, so concurrent callers each work on their own connection and
	 * transaction.
	 */
	private ThreadLocal<Connection> connection = new ThreadLocal<Connection>();

	@Override
	public Map<String,Object> findByPath(String p) throws SQLException {
		Map<String,Object> map = null;
		PreparedStatement statement = null;
		ResultSet rs = null;
		try {
			statement = getConnection().prepareStatement("select * from files where path = ?");
			statement.setString(1, p);
			rs = statement.executeQuery();
			boolean flag = true;
			// The flag stops the loop after the first row, so only one matching row is mapped; the
			// result stays null when no row has this path.
			while(flag && rs.next()){
				map = rs2map(rs);
				flag = false;
			}
		} finally{
            close(rs, statement);
        }

		return map;
	}

	@Override
	public String saveFile(Map<String, Object> file) throws SQLException {
		PreparedStatement statement = null;
		// The id is drawn from the sequence before the insert runs, so a failed insert still uses
		// up that sequence value.
		Long id = getId();

		try{

			Object parentId = file.get("parent");

			statement = getConnection().prepareStatement("insert into files(NAME,TFSNAME,PATH,PARENT,LENGTH,DATE,FILE,TOKEN,ID) values(?,?,?,?,?,?,?,?,?)");
			statement.setString(1, (String)file.get("name"));
			statement.setString(2, (String)file.get("tfsname"));
			statement.setString(3, (String)file.get("path"));
			// The parent, length, date and file entries must be a Long, Date and Boolean; a
			// missing entry makes the unboxing or getTime call throw NullPointerException.
			statement.setLong(4, (Long)parentId);
			statement.setLong(5, (Long)file.get("length"));
			long time = ((Date)file.get("date")).getTime();
			statement.setTimestamp(6, new Timestamp(time));
			statement.setBoolean(7, (Boolean)file.get("file"));
			statement.setString(8, (String)file.get("token"));
			statement.setLong(9,id);

			try{
				statement.executeUpdate();
			}catch(SQLException e){
				// A constraint violation, such as a second row with an existing unique key, is
				// reported as DirExistException; any other SQL error is rethrown unchanged.
				if(e instanceof SQLIntegrityConstraintViolationException){
					throw new DirExistException("dir or file has exist.", e);
				}else{
					throw e;
				}
			}

		}finally{
            close(statement);
        }
		return id.toString();
	}

	@Override
	public boolean deleteFile(String id) throws SQLException {
		PreparedStatement preparedStatement = null;
		int i = 0;
		try{
			preparedStatement = getConnection().prepareStatement("delete from files where id = ? ");
			// The id must be numeric text, otherwise Long.parseLong throws NumberFormatException
			// before any delete runs.
			preparedStatement.setLong(1, Long.parseLong(id));
			i = preparedStatement.executeUpdate();
		} finally{
            close(preparedStatement);
        }
		return i > 0;
	}

	@Override
	public boolean deleteDir(String path) throws SQLException {
		PreparedStatement preparedStatement = null;
		int i = 0;
		try{
			// Matches the directory row itself and its descendants: for "/a/b" the pattern
			// "/a/b/%" catches "/a/b/x" but not "/a/bc".
			preparedStatement = getConnection().prepareStatement("delete from files where path = ? or path like ?");
			preparedStatement.setString(1, path);
			preparedStatement.setString(2, path+"/%");
			i = preparedStatement.executeUpdate();
		} finally{
            close(preparedStatement);
        }
		return i > 0;
	}

	@Override
	public Map<String,Object> findById(String id) throws SQLException{
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		Map<String,Object> map = null;
		try{
			preparedStatement = getConnection().prepareStatement("select * from files where id = ?");
			preparedStatement.setLong(1,Long.parseLong(id));
			rs = preparedStatement.executeQuery();
			boolean flag = true;
			// Same single-row rule as findByPath: null when no row has this id.
			while(rs.next() && flag){
				map = rs2map(rs);
				flag = false;
			}
		} finally{
            close(rs, preparedStatement);
        }
		return map;
	}

	@Override
	public boolean updateFile(Map<String,Object> map) throws SQLException {
		PreparedStatement preparedStatement = null;
		int i = 0;

		try{

			// Only name, path and tfsname change; the id entry must be a Long.
			preparedStatement = getConnection().prepareStatement("update files set NAME = ?, PATH = ?, TFSNAME = ? WHERE ID = ?");
			preparedStatement.setString(1, (String)map.get("name"));
			preparedStatement.setString(2, (String)map.get("path"));
			preparedStatement.setString(3, (String)map.get("tfsname"));
			preparedStatement.setLong(4, (Long)map.get("id"));
			i = preparedStatement.executeUpdate();
		}finally{
            close(preparedStatement);
        }
		return i > 0;
	}

	@Override
	public boolean updateDir(String path, String name) throws SQLException {
		PreparedStatement preparedStatement = null;
		int i = 0;

		String[] fp = FileUtil.splitFilePath(path);
		String dPath = fp[0]+"/"+name+"/";
		try{
			// Rewrites descendant rows first. substr is 1-based, so start position path.length()+2
			// skips the old path and its slash: for path "/a/b" (length 4) it is 6, and "/a/b/x"
			// keeps "x", becoming dPath + "x". tfsname is rewritten the same way only in rows
			// where it equals the row's path.
			preparedStatement = getConnection().prepareStatement("update files set PATH = ? || substr(path,?), TFSNAME = case when tfsname = path then ? || substr(path,?) else tfsname end where path like ?");
			preparedStatement.setString(1, dPath);
			preparedStatement.setInt(2, path.length()+2);
			preparedStatement.setString(3, dPath);
			preparedStatement.setInt(4, path.length()+2);
			preparedStatement.setString(5,path+"/"+"%");
			i = preparedStatement.executeUpdate();
		}finally{
            close(preparedStatement);
        }

		try{
			preparedStatement = getConnection().prepareStatement("UPDATE files set path = ?,name=? where path=?");
			// the directory's own path is stored without a trailing slash
			preparedStatement.setString(1, fp[0]+"/"+name);
			preparedStatement.setString(2, name);
			preparedStatement.setString(3, path);
			// The count adds to the descendants' count, so the method returns true when either
			// statement changed a row.
			i+= preparedStatement.executeUpdate();
		}finally{
            close(preparedStatement);
        }
		return i > 0;
	}

	@Override
	public void close(){
		// Closes the whole pool, not just the current thread's connection.
		dataSource.close();
	}

	private long getId() throws SQLException{
		Statement statement = null;
		ResultSet rs = null;
		try{
			statement = getConnection().createStatement();
			// Id for the next inserted row, taken from the files_id_seq sequence on the thread's
			// connection.
			rs = statement.executeQuery("select nextval('files_id_seq')");
			rs.next();
			return rs.getLong(1);
		}finally{
            close(rs, statement);
        }
	}

	/**
	 * Closes the result set before its statement; errors are only printed, so a failed close
	 * inside a finally block never hides the exception that caused it.
	 */
	private void close(ResultSet rs, Statement statement){
		if(rs != null){
			try {
				rs.close();
			} catch (Exception e) {
				e.printStackTrace();
				rs = null;
			}
		}
		if(statement != null){
			try {
				statement.close();
			} catch (Exception e) {
				e.printStackTrace();
				statement = null;
			}
		}
	}

	private void close(Statement statement){
		if(statement != null){
			try {
				statement.close();
			} catch (Exception e) {
				statement = null;
				e.printStackTrace();
			}
		}
	}

	/**
	 * JDBC getLong and getBoolean return 0 and false for SQL NULL, so a null parent or length
	 * reads back as 0L. The keys match the ones saveFile and updateFile read, so a map from here
	 * can be passed back to updateFile.
	 */
	private Map<String,Object> rs2map(ResultSet rs) throws SQLException{
		Long id = rs.getLong("id");
		String name = rs.getString("name");
		String tfsname = rs.getString("tfsname");
		String path = rs.getString("path");
		Long parent = rs.getLong("parent");
		Long length = rs.getLong("length");
		Date date = rs.getTimestamp("date");
		Boolean file = rs.getBoolean("file");
		String token = rs.getString("token");

		Map<String,Object> map = new HashMap<>();
		map.put("id", id);
		map.put("name", name);
		map.put("tfsname", tfsname);
		map.put("path", path);
		map.put("parent", parent);
		map.put("length", length);
		map.put("date", date);
		map.put("file", file);
		map.put("token", token);

		return map;
	}

	@Override
	public Connection getConnection(){
		// Returns null if this thread has not bound a connection yet.
		return connection.get();
	}

	@Override
	public void setConnection(Connection con){
		connection.set(con);
	}

	@Override
	public Connection newConnection() throws SQLException{
		// Borrows a pooled connection and binds it to the current thread; the caller owns it and
		// must close it to return it to the pool.
		Connection con = dataSource.getConnection();
		setConnection(con);
		return con;
	}

	public DatabaseClient(String hosts, Integer port, String dbname, String userName, String pwd){
		String url = "jdbc:pivotal:greenplum://"+hosts+":" + port + ";DatabaseName="+dbname;
		// The hosts string goes straight into the URL, and port is concatenated as text, so a null
		// port appears as "null".
		config = buildConfig(url, userName, pwd, driver);
		dataSource = buildDataSource(config);
	}

	private DataBasesConfig buildConfig(String url, String userName, String pwd, String driver){
		DataBasesConfig config = new DataBasesConfig();
		config.setJdbcUrl(url);
		config.setDriverClass(driver);
		config.setUsername(userName);
		config.setPassword(pwd);
		return config;
	}

	private  DruidDataSource buildDataSource(DataBasesConfig config){
		DruidDataSource dataSource = new DruidDataSource();
		dataSource.setUsername(config.getUsername());
		dataSource.setPassword(config.getPassword());
		dataSource.setUrl(config.getJdbcUrl());
		dataSource.setDriverClassName(config.getDriverClass());
		//configuration
		dataSource.setInitialSize(config.getInitialSize());
		dataSource.setMaxActive(config.getMaxActive());
		dataSource.setMinIdle(config.getMinIdle());
		dataSource.setMaxWait(config.getMaxWait());
		// Query the pool runs to check a connection when borrow, return or idle testing is
		// enabled.
		dataSource.setValidationQuery("select version()");
		dataSource.setTestOnBorrow(config.isTestOnBorrow());
		dataSource.setTestOnReturn(config.isTestOnReturn());
		dataSource.setTestWhileIdle(config.isTestWhileIdle());
		dataSource.setMaxPoolPreparedStatementPerConnectionSize(config.getMaxPoolPreparedStatementPerConnectionSize());
		dataSource.setTimeBetweenEvictionRunsMillis(config.getTimeBetweenEvictionRunsMillis());
		dataSource.setMinEvictableIdleTimeMillis(config.getMinEvictableIdleTimeMillis());
		return dataSource;
	}
}
