package com.synevex.sdk.cloudfs.bigfile;

import com.synevex.sdk.cloudfs.FSStatus;
import com.synevex.sdk.cloudfs.FileUtil;
import com.synevex.sdk.cloudfs.IFileSystemClient;
import com.synevex.sdk.cloudfs.exception.FileNotExistException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;

import tachyon.TachyonURI;
import tachyon.client.ClientContext;
import tachyon.client.ClientContextMulti;
import tachyon.client.TachyonStorageType;
import tachyon.client.UnderStorageType;
import tachyon.client.WriteType;
import tachyon.client.file.FileInStreamMulti;
import tachyon.client.file.FileOutStreamMulti;
import tachyon.client.file.TachyonFile;
import tachyon.client.file.TachyonFileSystemMulti;
import tachyon.client.file.options.DeleteOptions;
import tachyon.client.file.options.MkdirOptions;
import tachyon.client.file.options.OutStreamOptions;
import tachyon.conf.TachyonConf;
import tachyon.exception.TachyonException;
import tachyon.thrift.FileInfo;

public class BigFileSystemClient implements IFileSystemClient {

	private TachyonFileSystemMulti client;
	private String masteruri; //以SCHEME为开头的，如： tachyon://localhost:19998
	private TachyonConf conf;
	private ClientContextMulti uContext;
	private static final OutStreamOptions mWriteOptions = new OutStreamOptions.Builder(ClientContext.getConf())
	.setTachyonStorageType(TachyonStorageType.NO_STORE)
	.setUnderStorageType(UnderStorageType.SYNC_PERSIST)
	.setWriteType(WriteType.THROUGH)
	.build();

	private static final MkdirOptions mo = new MkdirOptions.Builder(ClientContext.getConf()).setRecursive(true).build();
	

	public BigFileSystemClient(String masteruri) throws IOException, TachyonException {
		
		TachyonURI tachyonURI = new TachyonURI(masteruri);

		InetSocketAddress netAddr = new InetSocketAddress(tachyonURI.getHost(),tachyonURI.getPort());
		TachyonConf conf = new TachyonConf();
		conf.set("tachyon.master.hostname", tachyonURI.getHost());
		conf.set("tachyon.master.port", Integer.toString(tachyonURI.getPort()));
		
		
		conf.set("tachyon.user.heartbeat.interval.ms", "10000");
		conf.set("tachyon.user.network.netty.timeout.ms", "10000");
		conf.set("tachyon.master.retry", "3");
		ClientContextMulti uContext = new ClientContextMulti(netAddr, conf);
		client = TachyonFileSystemMulti.TachyonFileSystemFactory.get(uContext);
		client.openIfExists(new TachyonURI("/"));
		
		this.masteruri = masteruri;
		this.conf = conf;
		this.uContext = uContext;
	}
	
	public BigFileSystemClient(BigFileConfig config) throws IOException, TachyonException {
		
		TachyonURI tachyonURI = new TachyonURI(config.getMasteruri());

		InetSocketAddress netAddr = new InetSocketAddress(tachyonURI.getHost(),tachyonURI.getPort());
		TachyonConf conf = new TachyonConf();
		conf.set("tachyon.master.hostname", tachyonURI.getHost());
		conf.set("tachyon.master.port", Integer.toString(tachyonURI.getPort()));
		
		
		conf.set("tachyon.user.heartbeat.interval.ms", config.getHeartbeatInterval());
		conf.set("tachyon.user.network.netty.timeout.ms", config.getNettyTimeout());
		conf.set("tachyon.master.retry", "3");
		ClientContextMulti uContext = new ClientContextMulti(netAddr, conf);
		client = TachyonFileSystemMulti.TachyonFileSystemFactory.get(uContext);
		client.openIfExists(new TachyonURI("/"));
		
		this.masteruri = config.getMasteruri();
		this.conf = conf;
		this.uContext = uContext;
	}

	public TachyonFileSystemMulti getClient() {
		return client;
	}

	public void setClient(TachyonFileSystemMulti client) {
		this.client = client;
	}

	@Override
	public Map<String, Object> saveFile(InputStream in, String dst) throws Exception {
		 new TachyonURI(dst);
		 long id = -1;
		 TachyonFile tf =null;
		 FileOutStreamMulti os = null;
		 try {
			tf = getClient().create(new TachyonURI(dst));
			 id = tf.getFileId();
			 os = new FileOutStreamMulti(id, mWriteOptions, uContext);
			 write(in,os);
		} catch (Exception e) {
			try {
				getClient().delete(tf);
			} catch (Exception e1) {
			}
			throw e;
		}finally{
			if(os!=null){
				try {
					os.close();
				} catch (Exception el) {
					getClient().delete(tf);
				   throw el;
				}
			}
		}
		 
		 if(tf!=null){
			 return createMap(tf, id);
		 }
		 
		return null;
	}
	
	@Override
	public Map<String, Object> saveFile(RandomAccessFile file, long offset, long length, String dst) throws Exception {
		new TachyonURI(dst);
		long id = -1;
		
		TachyonFile tf =null;
		FileOutStreamMulti os = null;
		try {
			tf = getClient().create(new TachyonURI(dst));
			id = tf.getFileId();
			os = new FileOutStreamMulti(id, mWriteOptions, uContext);
			write(file,offset,length,os);
		} catch (Exception e) {
			try {
				getClient().delete(tf);
			} catch (Exception e1) {
			}
			throw e;
		}finally{
			if(os!=null){
				try {
					os.close();
				} catch (Exception el) {
					getClient().delete(tf);
				   throw el;
				}
			}
		}
		 
		 if(tf!=null){
			 return createMap(tf, id);
		 }
		 
		return null;
	}
	


	private Map<String, Object> createMap(TachyonFile tf, Long id) throws TachyonException, IOException {
		Map<String, Object> map = new HashMap<String, Object>();
		String idStr = String.valueOf(id);
		FileInfo status = getClient().getInfo(tf);
		map.put("path", status.getPath());
		map.put("file", true);
		map.put("name", status.getName());
		map.put("length", status.getLength());
		map.put("token", "");
		map.put("tfsname", idStr);
		map.put("date", new Date());
		return map;
	}

	@Override
	public void deleteFile(String id) throws Exception {
		getClient().delete(new TachyonFile(Long.parseLong(id)));
	}

	@Override
	public void renameFile(String id, String fileName) throws Exception {
		TachyonFile tf = new TachyonFile(Long.parseLong(id));
		FileInfo file = getClient().getInfo(tf);
		String path =file.getPath();
		String[] parent = FileUtil.splitParentPath(path);
		TachyonURI url = new TachyonURI(parent[0]+"/"+fileName);
		getClient().rename(tf, url);
	}

	@Override
	public boolean fetchFile(String id, OutputStream os) throws Exception {
		
		TachyonFile tf = new TachyonFile(Long.parseLong(id));
		FileInfo fi =getClient().getInfo(tf);
		if(fi!=null){
			FileInStreamMulti in = getClient().getInStream(tf,uContext);
			int len = 0;
			byte[] bs = new byte[1024];
			while((len=in.read(bs))>0){
				os.write(bs,0,len);
			}
			in.close();
			return true;
		}
		return false;
	}

	@Override
	public byte[] fetchFileContent(String path) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		this.fetchFile(path, os);
		byte[] bs = os.toByteArray();
		os.close();
		return bs;
	}

	@Override
	public String mkDirs(String path) throws IOException {
		boolean flag = false;
		try {
			flag = getClient().mkdir(new TachyonURI(path), mo);
		} catch (TachyonException e) {
			throw new IOException(e);
		}
		if(flag){
			try {
				TachyonFile tf = getClient().open(new TachyonURI(path));
				return String.valueOf(tf.getFileId());
			} catch (TachyonException e) {
				throw new IOException(e);
			}
		}
		return null;
	}
	

	@Override
	public String mkDir(String path) throws IOException {
		MkdirOptions mo = new MkdirOptions.Builder(ClientContext.getConf()).setRecursive(false).build();
		boolean flag = false;
		try {
			flag = getClient().mkdir(new TachyonURI(path), mo);
		} catch (TachyonException e) {
			throw new IOException(e);
		}
		if(flag){
			try {
				TachyonFile tf = getClient().open(new TachyonURI(path));
				return String.valueOf(tf.getFileId());
			} catch (TachyonException e) {
				throw new IOException(e);
			}
		}
		return null;
	}

	@Override
	public String rmDir(String path) throws IOException {
		try {
			TachyonFile tf = getClient().open(new TachyonURI(path));
			DeleteOptions dop = new DeleteOptions.Builder(ClientContext.getConf()).setRecursive(true).build();
			getClient().delete(tf, dop);
		} catch (TachyonException e) {
			throw new IOException(e);
		}
		return null;
	}

	@Override
	public String renameDir(String path, String name) throws Exception {
		TachyonFile file = getClient().open(new TachyonURI(path));
		if(file!=null){
			String[] fp = FileUtil.splitFilePath(path);
			String dstPath = fp[0]+"/"+name;
			getClient().rename(file, new TachyonURI(dstPath));
		}
		return null;
	}

	@Override
	public InputStream getInputStream(String tfsName) throws Exception {
		TachyonFile tf = new TachyonFile(Long.parseLong(tfsName));
		FileInfo file = getClient().getInfo(tf);
		if(file==null){
			throw new FileNotExistException("no exist:"+tfsName);
		}
		FileInStreamMulti in = getClient().getInStream(tf,uContext);
		return in;
	}



	@Override
	public void close() throws IOException {
		if(uContext !=null){
			uContext.getmContext().closeFileSystemMasterClientPool();
			uContext.getmContextb().closeBlockMasterClientPool();
		}
	}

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

	private void write(InputStream in, FileOutStreamMulti os) throws IOException {
		try {
			byte[] bs = new byte[1024];
			int len =0;
			while((len=in.read(bs))>0){
				os.write(bs,0,len);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void write(RandomAccessFile file, long offset, long length, FileOutStreamMulti os) throws IOException {
		if(offset!=0){
			file.seek(offset);
		}
		byte[] bs = new byte[1024];
		long len = length;
		while(len>0){
			if(len>1024){
				file.readFully(bs);
				os.write(bs);
				len-=1024;
			}else{
				file.readFully(bs,0,(int)len);
				os.write(bs,0,(int)len);
				len-=len;
			}
		}
	}

}
