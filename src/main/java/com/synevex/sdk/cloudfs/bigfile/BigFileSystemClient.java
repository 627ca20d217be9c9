/*
 * Implements a file-system client on Alluxio's BaseFileSystemMulti. A constructor splits a master
 * URI into host and port, adds heartbeat, timeout and retry properties, builds a client context
 * and then a file-system context, and obtains the client from that. Each operation wraps its
 * string path in an AlluxioURI and calls the client, using the shared static option objects so
 * uploads are written through and reads bypass the cache. The private getStatus helper returns
 * null instead of throwing for a missing path, and several public methods use that null to report
 * absence. close releases the file-system context and nulls the client, so client-based operations
 * cannot follow it.
 */
package com.synevex.sdk.cloudfs.bigfile;

import alluxio.AlluxioURI;
import alluxio.ConfigurationMutil;
import alluxio.client.ClientContextMulti;
import alluxio.client.ReadType;
import alluxio.client.WriteType;
import alluxio.client.file.BaseFileSystemMulti;
import alluxio.client.file.FileInStreamMulti;
import alluxio.client.file.FileOutStreamMulti;
import alluxio.client.file.FileSystemContextMulti;
import alluxio.client.file.URIStatus;
import alluxio.client.file.options.CreateDirectoryOptions;
import alluxio.client.file.options.CreateFileOptions;
import alluxio.client.file.options.DeleteOptions;
import alluxio.client.file.options.ListStatusOptions;
import alluxio.client.file.options.OpenFileOptions;
import alluxio.exception.AlluxioException;
import alluxio.exception.FileDoesNotExistException;
import alluxio.wire.LoadMetadataType;

import com.synevex.sdk.cloudfs.FSStatus;
import com.synevex.sdk.cloudfs.FileUtil;
import com.synevex.sdk.cloudfs.IFileSystemClient;
import com.synevex.sdk.cloudfs.exception.FileNotExistException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigFileSystemClient implements IFileSystemClient{
    
	private final static Logger log = LoggerFactory.getLogger(BigFileSystemClient.class);
	
	private BaseFileSystemMulti client;
	private String masteruri;
	private ClientContextMulti uContext;
	private FileSystemContextMulti fsc;
	/**
	 * Recursive creation makes any missing parent directories of the target path.
	 */
	private static final CreateFileOptions createOptions = CreateFileOptions.defaults().setWriteType(WriteType.THROUGH).setRecursive(true);
	private static final OpenFileOptions readFileOptions = OpenFileOptions.defaults().setReadType(ReadType.NO_CACHE);
	private static final ListStatusOptions listOptions = ListStatusOptions.defaults().setLoadMetadataType(LoadMetadataType.Once);
	private static final DeleteOptions deleteOptions = DeleteOptions.defaults().setRecursive(true);
	/**
	 * allowExists lets an existing directory pass without error; recursive creates missing
	 * parents.
	 */
	private static final CreateDirectoryOptions mkdirOptions = CreateDirectoryOptions.defaults().setRecursive(true).setAllowExists(true).setWriteType(WriteType.THROUGH);
	
	public BigFileSystemClient(String masteruri) throws IOException, AlluxioException {
		 
		this.masteruri = masteruri;
		AlluxioURI alluxioURI = new AlluxioURI(masteruri);
		 Properties properties = new Properties();
	    	properties.put("alluxio.master.hostname", alluxioURI.getHost());
	    	properties.put("alluxio.master.port", Integer.toString(alluxioURI.getPort()));
	    	properties.put("alluxio.user.heartbeat.interval.ms", "10000");
	    	properties.put("alluxio.user.network.netty.timeout.ms", "10000");
	    	properties.put("alluxio.master.retry", "3");
	    	
	    	ConfigurationMutil conf = new ConfigurationMutil(properties);
	    	
	    	// The client context must exist before the file-system context, which the factory then
	    	// uses to create the client; close later releases fsc.
	    	uContext = new ClientContextMulti(conf);
		 fsc = new FileSystemContextMulti(uContext);
		
        client = BaseFileSystemMulti.Factory.get(fsc);
       
}
	
	
/**
 * Same setup as the string constructor, but heartbeat and timeout come from the config;
 * getMasteruri throws if neither masteruri nor host was set.
 */
public BigFileSystemClient(BigFileConfig config) throws IOException, AlluxioException {
		 
		this.masteruri = config.getMasteruri();
		AlluxioURI alluxioURI = new AlluxioURI(config.getMasteruri());
		 Properties properties = new Properties();
	    	properties.put("alluxio.master.hostname", alluxioURI.getHost());
	    	properties.put("alluxio.master.port", Integer.toString(alluxioURI.getPort()));
	    	properties.put("alluxio.user.heartbeat.interval.ms", config.getHeartbeatInterval());
	    	properties.put("alluxio.user.network.netty.timeout.ms", config.getNettyTimeout());
	    	properties.put("alluxio.master.retry", "3");
	    	
	    	ConfigurationMutil conf = new ConfigurationMutil(properties);
	    	
	    	uContext = new ClientContextMulti(conf);
		 fsc = new FileSystemContextMulti(uContext);
		
        client = BaseFileSystemMulti.Factory.get(fsc);
       
}
	
	
	
	public BaseFileSystemMulti getClient() {
		return client;
	}


	public void setClient(BaseFileSystemMulti client) {
		this.client = client;
	}


	/**
	 * Copies the stream into a new file at dst. If creating or writing fails, the partial file is
	 * deleted, any delete error is swallowed, and the original exception is rethrown; if close
	 * fails, the file is deleted too. On success the status is re-read and turned into a result
	 * map, or null if the path is not found.
	 */
	@Override
	public Map<String, Object> saveFile(InputStream in, String dst)
			throws Exception {
		
		AlluxioURI tpath = new AlluxioURI(dst);
		 
		 long id = -1;
		 FileOutStreamMulti os = null;
		 try {
			os = getClient().createFile(tpath, createOptions);
			write(in,os);
		} catch (Exception e) {
			try {
				getClient().delete(tpath);
			} catch (Exception e1) {
			}
			throw e;
		}finally{
			if (os!=null) {
				try {
					os.close();
				} catch (Exception el) {
					getClient().delete(tpath);
					throw el;
				}				
			}
		}
				
		 URIStatus status = getStatus(tpath);
		 
		 if (status != null) {
			 return createMap(status,id);
		 }
		
		return null;
	}

	/**
	 * Same flow as the stream version, but copies exactly length bytes starting at offset in the
	 * random-access file.
	 */
	@Override
	public Map<String, Object> saveFile(RandomAccessFile file, long offset,
			long length, String dst) throws Exception {
		
		AlluxioURI tpath = new AlluxioURI(dst);
		 
		 long id = -1;
		 FileOutStreamMulti os = null;
		 try {
			os = getClient().createFile(tpath, createOptions);
			write(file,offset,length,os);
		} catch (Exception e) {
			try {
				getClient().delete(tpath);
			} catch (Exception e1) {
			}
			throw e;
		}finally{
			if (os!=null) {
				try {
					os.close();
				} catch (Exception el) {
					getClient().delete(tpath);
					throw el;
				}				
			}
		}
				
		 URIStatus status = getStatus(tpath);
		 
		 if (status != null) {
			 return createMap(status,id);
		 }
		
		return null;
	}
	
	
	/**
	 * Same map as the URIStatus overload below, with the status looked up by path here.
	 */
	private Map<String,Object> createMap(AlluxioURI uri,Long id) throws AlluxioException, IOException{
		Map<String,Object> map = new HashMap<>();
		URIStatus status = getStatus(uri);
		map.put("path", status.getPath());
		map.put("file", true);
		map.put("name", status.getName());
		map.put("length", status.getLength());
		map.put("token", "");
		map.put("tfsname", status.getPath());
		map.put("date", new Date());
		
		return map;
	}
	
	/**
	 * Builds the result map for both saveFile overloads: path is also stored as tfsname, token is
	 * empty, and date is the time of this call rather than a file timestamp.
	 */
	private Map<String,Object> createMap(URIStatus status,Long id) throws AlluxioException, IOException{
		Map<String,Object> map = new HashMap<>();
		map.put("path", status.getPath());
		map.put("file", true);
		map.put("name", status.getName());
		map.put("length", status.getLength());
		map.put("token", "");
		map.put("tfsname", status.getPath());
		map.put("date", new Date());
		
		return map;
	}
	
	

	/**
	 * The id is used directly as the path, and the default delete options are used rather than the
	 * recursive deleteOptions used by rmDir.
	 */
	@Override
	public void deleteFile(String id) throws Exception {
		getClient().delete(new AlluxioURI(id));
	}

	/**
	 * The target is element 0 of FileUtil.splitParentPath(path), a slash, then fileName; nothing
	 * happens if the path does not exist.
	 */
	@Override
	public void renameFile(String id, String fileName) throws Exception {
		AlluxioURI uri = new AlluxioURI(id);
		URIStatus status = this.getStatus(uri);
		
		if (status != null) {
			String path = status.getPath();
			
			String []parent = FileUtil.splitParentPath(path);
			
			AlluxioURI dst = new AlluxioURI(parent[0]+"/"+fileName);
			getClient().rename(uri, dst);
			
		}else{
			return;
		}
		
	}

	/**
	 * Streams the file into os in 1 KB chunks and returns false without touching os when the path
	 * is missing. The input stream is closed in finally, but os stays open for the caller.
	 */
	@Override
	public boolean fetchFile(String id, OutputStream os) throws Exception {
		AlluxioURI uri = new AlluxioURI(id);		
        URIStatus status = this.getStatus(uri);
        int len = 0;
        
		if(status != null) {
			FileInStreamMulti in = getClient().openFile(uri, readFileOptions);	
			try {
				byte []bs = new byte[1024];
				
				while ((len = in.read(bs))>0) {
					os.write(bs,0,len);
				}
			} finally {
				in.close();
			}
			
			return true;
		}else{
			return false;
		}
				
	}

	/**
	 * Buffers the whole file in memory; a missing path yields an empty array, since fetchFile then
	 * writes nothing.
	 */
	@Override
	public byte[] fetchFileContent(String path) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		this.fetchFile(path, os);
		byte []bs = os.toByteArray();
		os.close();
		
		return bs;
	}

	/**
	 * Creates the directory and any missing parents, accepting one that already exists, then
	 * returns its file id as a string, or null if the status lookup finds nothing.
	 */
	@Override
	public String mkDirs(String path) throws IOException {
		
		AlluxioURI uri = new AlluxioURI(path);
		
		boolean flag = true;
		try {
			getClient().createDirectory(uri, mkdirOptions);
		} catch (Exception e) {
			// Any failure, Alluxio or otherwise, is wrapped, so callers see only IOException.
			throw new IOException(e);
		}
		if (flag) {
			try {
				URIStatus status = getStatus(uri);
				if (status == null) {
					return null;
				}else{
					return String.valueOf(status.getFileId());
				}
				
			} catch (AlluxioException e) {
				throw new IOException(e);
			}
				
		}
		
		return null;
	}

	/**
	 * The local non-recursive options shadow the shared field, so the parent directory must
	 * already exist; only AlluxioException is wrapped here.
	 */
	@Override
	public String mkDir(String path) throws IOException {
		
		CreateDirectoryOptions mkdirOptions = CreateDirectoryOptions.defaults().setRecursive(false).setAllowExists(true).setWriteType(WriteType.THROUGH);
		
		AlluxioURI uri = new AlluxioURI(path);
		
		boolean flag = true;
		try {
			getClient().createDirectory(uri, mkdirOptions);
		} catch (AlluxioException e) {
			throw new IOException(e);
		}
		
		if (flag) {
			try {
				URIStatus status = getStatus(uri);
				if (status == null) {
					return null;
				}else{
					return String.valueOf(status.getFileId());
				}
				
			} catch (AlluxioException e) {
				throw new IOException(e);
			}
				
		}
		
		return null;
	}

	/**
	 * Deletes recursively with the shared deleteOptions and returns null on success.
	 */
	@Override
	public String rmDir(String path) throws IOException {
		try {
			AlluxioURI uri = new AlluxioURI(path);
			getClient().delete(uri, deleteOptions);
			return null;
		} catch (AlluxioException e) {
			throw new IOException(e);
		}
		
	}

	/**
	 * The target is element 0 of FileUtil.splitFilePath(path) joined to name with a slash; a
	 * missing path is left alone, and null is returned either way.
	 */
	@Override
	public String renameDir(String path, String name) throws Exception {
		AlluxioURI uri = new AlluxioURI(path);		
        URIStatus status = this.getStatus(uri);
    
		if(status != null) {
			
			String []fp = FileUtil.splitFilePath(path);			
			String dstPath = fp[0] + "/" + name;
			getClient().rename(uri, new AlluxioURI(dstPath));
			
		}
		
		return null;
	}

	/**
	 * Existence is checked first, so a missing path surfaces as FileNotExistException; the
	 * returned stream is left open for the caller to close.
	 */
	@Override
	public InputStream getInputStream(String tfsName) throws Exception {
		AlluxioURI uri = new AlluxioURI(tfsName);		   
        URIStatus status = this.getStatus(uri);
    
		if(status == null) throw new FileNotExistException("no exist:"+tfsName);
			
		FileInStreamMulti in = getClient().openFile(uri, readFileOptions);
		return in;
	}

	@Override
	public void close() throws IOException {
		// Nulling client makes a second call a no-op.
		if (client != null && fsc !=null) {			
			fsc.close();
			client = null;
		}		
	}

	/**
	 * Queries capacity and usage through Hadoop's FileSystem API with fs.default.name pointed at
	 * the master URI, not through the Alluxio client.
	 */
	@Override
	public FSStatus getStatus() throws IOException {
			FSStatus status = new FSStatus();
			
			Configuration config = new Configuration();
			config.set("fs.default.name", masteruri);
			FileSystem fs = FileSystem.get(config);
			status.setCapacity(fs.getStatus().getCapacity());
			status.setUsed(fs.getStatus().getUsed());
			return status;
		
	}
	
	
	/**
	 * Copies until read returns 0 or -1; any exception, including unchecked ones, is rethrown as
	 * IOException. Neither stream is closed here.
	 */
	private void write(InputStream in, FileOutStreamMulti os)
			throws IOException {
		try {
			byte[] bs = new byte[1024];
			int len = 0;
			while ((len = in.read(bs)) > 0) {
				os.write(bs, 0, len);
			}
		} catch (Exception e) {
			throw new IOException(e);
		}	
	}
	
	/**
	 * Seeks only for a non-zero offset, so offset 0 copies from the file's current pointer. Copies
	 * in 1024-byte blocks, e.g. length 2500 gives two full blocks and then a 452-byte tail;
	 * readFully throws EOFException if the file ends first.
	 */
	private void write(RandomAccessFile file, long offset,
			long length, FileOutStreamMulti os) throws IOException {
		if (offset != 0)
			file.seek(offset);
		byte[] bs = new byte[1024];
		long len = length;
		while (len > 0) {
			if(len > 1024){
				file.readFully(bs);
				os.write(bs);
				len -= 1024;
			}else{
				file.readFully(bs, 0, (int)len);
				os.write(bs, 0, (int)len);
				len = 0;
			}
		}
	}
	
	/**
	 * Returns null for a missing path, logging only at debug level; other Alluxio and I/O errors
	 * propagate.
	 */
	private URIStatus getStatus(AlluxioURI uri) throws AlluxioException, IOException{
		URIStatus status = null;
		try {
			status = getClient().getStatus(uri);
		} catch (FileDoesNotExistException e) {
			if (log.isDebugEnabled()) {
				log.debug(e.getMessage(),e);
			}
		} catch (AlluxioException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		}
		
		return status;
	}

	
}
