/*
 * Declares the metadata store operations for files and directories, keyed by id or path, with file
 * records passed as maps, plus access to the current JDBC connection.
 */
package com.synevex.sdk.cloudfs;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public interface IDatabaseClient {

    Map<String, Object> findByPath(final String fname) throws SQLException;

    String saveFile(Map<String, Object> fileMap) throws SQLException;

    boolean deleteFile(final String id) throws SQLException;

    boolean deleteDir(final String path) throws SQLException;

    Map<String, Object> findById(String id) throws SQLException;

    boolean updateFile(Map<String, Object> fileMap) throws SQLException;

    boolean updateDir(final String path, String name) throws SQLException;

    void close();

    /**
     * A null result makes the proxy handler open its own connection through newConnection.
     */
    Connection getConnection();

    void setConnection(Connection connection);

    Connection newConnection() throws SQLException;
}
