/*
 * Small-file variant of FileSystemClient whose configuration runs the base init(config, true),
 * wrapping any failure in InitException.
 */
package com.synevex.sdk.cloudfs.smallfile;

import com.synevex.sdk.cloudfs.FileSystemClient;
import com.synevex.sdk.cloudfs.IFsConfig;
import com.synevex.sdk.cloudindexdb.exception.InitException;

import java.io.IOException;

public class SmallFsClient extends FileSystemClient {

    @Override
    public void reset(IFsConfig config) throws InitException {
        // The index, database and file-system clients are closed before re-initialising; an
        // IOException from the last is only printed, so reset still proceeds.
        getIndexClient().close();
        getDatabaseClient().close();
        try {
            getFileSystemClient().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setConfig(config);
    }

    @Override
    public void setConfig(IFsConfig config) throws InitException {
        try {
            super.init(config, true);
        } catch (Exception e) {
            throw new InitException(e);
        }
    }

    @Override
    public String getFileId(String path) throws Exception {
        return null;
    }
}
