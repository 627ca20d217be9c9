/*
 * Declares the raw storage operations on file contents and directories, addressed by path names,
 * returning file metadata maps from saves and exposing streams, byte arrays and a status report.
 */
package com.synevex.sdk.cloudfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Map;

public interface IFileSystemClient {


    Map<String, Object> saveFile(InputStream in, String fname) throws Exception;

    /**
     * Takes a region of a random-access file, given by a start position and a length, instead of a
     * whole stream.
     */
    Map<String, Object> saveFile(RandomAccessFile file, long inputPosIndex, long length, String fname) throws Exception;

    void deleteFile(String fname) throws Exception;

    void renameFile(String fname1, String fname2) throws Exception;

    boolean fetchFile(String fname, OutputStream out) throws Exception;

    byte[] fetchFileContent(String fname) throws Exception;

    String mkDirs(String path) throws IOException;

    String mkDir(String dir) throws IOException;

    String rmDir(String path) throws IOException;

    String renameDir(String path1, String path2) throws Exception;

    InputStream getInputStream(String fname)
            throws Exception;

    void close() throws IOException;

    FSStatus getStatus() throws IOException;


}
