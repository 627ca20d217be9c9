/*
 * Removes a directory from three backends in order: the database, the search index, then the file
 * store. Reset closes the index and database clients and re-runs the parent's init. If the
 * file-store removal fails, the index entries captured beforehand are saved back before the error
 * is rethrown.
 */
package com.synevex.sdk.cloudfs.bigfile;

import com.synevex.sdk.cloudfs.FileSystemClient;
import com.synevex.sdk.cloudfs.IFsConfig;
import com.synevex.sdk.cloudfs.exception.DeleteFileException;
import com.synevex.sdk.cloudindexdb.exception.InitException;

import java.util.List;
import java.util.Map;

public class BigFsClient extends FileSystemClient {

	@Override
	public void reset(IFsConfig config) throws InitException {
		super.getIndexClient().close();
		super.getDatabaseClient().close();
		setConfig(config);
	}

	@Override
	public void setConfig(IFsConfig config) throws InitException {
		try {
			super.init(config, false);
		} catch (Exception e) {
			// Any init failure is wrapped as InitException.
			throw new InitException(e);
		}
	}

	@Override
	public String getFileId(String path) throws Exception {
		return null;
	}

	@Override
	public void rmDir(String path) throws Exception {
		Map<String, Object> map =findByPath(path);
		rmDir(map);
	}

	@Override
	public void rmDirById(String id) throws Exception {
		Map<String, Object> map =findById(id);
		rmDir(map);
	}
	
    /**
     * Both public rmDir variants resolve to this map first; it must hold a "path" entry.
     */
    private void rmDir(Map<String, Object> dir) throws Exception{
		String path = (String) dir.get("path");
		//remove db file
		try {
			super.getDatabaseClient().deleteDir(path);
		} catch (Exception e) {
			throw new DeleteFileException("",e);
		}
		
		//remove index file
		//remove es dir and backup file
		List<Map<String,Object>>  list = super.getIndexClient().listDir(path);
		// The directory's own entry joins its listed children so a restore covers it too.
		Map<String, Object> m = super.getIndexClient().getByPath(path);
		list.add(m);
		try {
			super.getIndexClient().rmDir(path);
		} catch (Exception e) {
			throw new DeleteFileException("",e);
		}
		
		try {
			super.getFileSystemClient().rmDir(path);
		} catch (Exception e) {
			//////back es 
			for(Map<String, Object> doc:list){
				// The id is removed so it is passed as the document key rather than stored in the
				// body.
				Object docId = doc.remove("id");
				super.getIndexClient().saveFile(docId.toString(),doc);
			}
			throw new DeleteFileException("",e);
		}
	}

}
