package com.synevex.sdk.cloudfs.bigfile;

import com.synevex.esplugin.distinct.DistinctBuilder;
import com.synevex.esplugin.distinct.DistinctResponse;
import com.synevex.sdk.cloudfs.AbsCloudFsClient4Production;
import com.synevex.sdk.cloudfs.AbstractFsConfig;
import com.synevex.sdk.cloudfs.CloudFile;
import com.synevex.sdk.cloudfs.FSStatus;
import com.synevex.sdk.cloudfs.FileUtil;
import com.synevex.sdk.cloudfs.IFsConfig;
import com.synevex.sdk.cloudfs.exception.FileNotExistException;
import com.synevex.sdk.cloudfs.exception.UndoExcpetion;
import com.synevex.sdk.cloudfs.smallfile.IndexClientUtil;
import com.synevex.sdk.cloudindexdb.CloudIndexClient;
import com.synevex.sdk.cloudindexdb.ICloudIndexClient;
import com.synevex.sdk.cloudindexdb.exception.InitException;
import com.synevex.sdk.util.RankUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
import tachyon.client.file.options.CreateOptions;
import tachyon.client.file.options.DeleteOptions;
import tachyon.client.file.options.MkdirOptions;
import tachyon.client.file.options.OutStreamOptions;
import tachyon.conf.TachyonConf;
import tachyon.exception.FileDoesNotExistException;
import tachyon.exception.TachyonException;
import tachyon.thrift.FileInfo;

/**
 * 无虚拟目录处理大文件
 *
 */
public class BigFsClient4ProductionNoDir extends AbsCloudFsClient4Production {

    private static Logger log = LoggerFactory.getLogger(BigFsClient.class);

    private final static OutStreamOptions mWriteOptions = new OutStreamOptions.Builder(
            ClientContext.getConf()).setTachyonStorageType(TachyonStorageType.NO_STORE)
            .setUnderStorageType(UnderStorageType.SYNC_PERSIST)
            .setWriteType(WriteType.THROUGH).build();
    private final static CreateOptions createOptions = new CreateOptions.Builder(ClientContext.getConf()).setRecursive(true).build();
    private static final MkdirOptions mo = new MkdirOptions.Builder(ClientContext.getConf())
            .setRecursive(true).build();
    private static final DeleteOptions delOptions = new DeleteOptions.Builder(ClientContext.getConf())
            .setRecursive(true).build();

    private BigFileConfig config;

    private TachyonFileSystemMulti client;

    private IndexClientUtil indexClientUtil;

    private TachyonConf conf;
    
    private Boolean ifConnected = false;
    private ClientContextMulti uContext;

    @Override
    public CloudFile getFile(String path, String name) throws Exception {
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        qb.must(QueryBuilders.termQuery("path", path + "/" + name));
        qb.must(QueryBuilders.termQuery("delflag", false));
        List<Map<String, Object>> dirsMap = getIndexClientUtil().getClient()
                .searchByQuery(getConfig().getEsIndex(),
                        getConfig().getEsDocType(), qb, 1);
        if (dirsMap != null && dirsMap.size() > 0) {
            return map2CloudFile(dirsMap.get(0));
        }
        return null;
    }

    @Override
    public String saveFileWithDir(InputStream in, String dst) throws Exception {
        String[] fp = splitFilePath(dst);
        return saveFile(in, fp[1], fp[0]);
    }

    @Override
    public String saveFileWithDir(String local, String dst) throws Exception {
        return saveFile(local, dst);
    }

    @Override
    public String saveFile(InputStream in, String name, String dir)
            throws Exception {
        if (!dir.startsWith("/")) {
            dir = "/" + dir;
        }
        if (dir != null && dir.length() > 0) {
            mkDirsInFs(dir);
        }
        if (!dir.endsWith("/")) {
            dir += "/";
        }
        HashMap<String, Object> doc = buildFile(name, dir);
        if (exist((String) doc.get("path"))) {
            throw new RuntimeException("file has exist.");
        }
        String path = dir + name;

        TachyonURI tpath = new TachyonURI(path);
        long id = -1;
        TachyonFile tf = null;
        FileOutStreamMulti os = null;
        try {
            tf = getClient().create(tpath, createOptions);
            id = tf.getFileId();
            os = new FileOutStreamMulti(id, mWriteOptions, uContext);
            write(in, os);
        } catch (Exception e) {
            try {
                getClient().delete(tf);
            } catch (Exception e1) {
            }
            throw e;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception el) {
                    try {
                        getClient().delete(tf);
                    } catch (Exception e) {
                    }
                    throw el;
                }
            }
        }
        String idStr = String.valueOf(id);

        if (config.isUseEs()) {
            FileInfo status = getClient().getInfo(tf);
            doc.put("length", status.getLength());
            doc.put("token", "");
            doc.put("tfsname", status.getFileId());
            getIndexClientUtil().getClient()
                    .saveDoc(config.getEsIndex(), config.getEsDocType(), idStr,
                            doc);
        }
        return idStr;
    }

    @Override
    public boolean write2Fs(RandomAccessFile file, long offset, long length,
                            String name, String dir) throws Exception {

        if (dir != null && dir.length() > 0) {
            mkDirsInFs(dir);
        }
        HashMap<String, Object> doc = buildFile(name, dir);
        if (exist((String) doc.get("path"))) {
            throw new RuntimeException("file has exist.");
        }
        String path = dir + "/" + name;

        TachyonURI tpath = new TachyonURI(path);
        long id = -1;
        TachyonFile tf = null;
        FileOutStreamMulti os = null;
        try {

            tf = getClient().create(tpath, createOptions);
            id = tf.getFileId();
            os = new FileOutStreamMulti(id, mWriteOptions, uContext);
            write(file, offset, length, os);

        } catch (Exception e) {
            try {
                getClient().delete(tf);
            } catch (Exception e1) {
            }
            throw e;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception el) {
                    getClient().delete(tf);
                    throw el;
                }
            }
        }
        String idStr = String.valueOf(id);
        if (config.isUseEs()) {
            FileInfo status = getClient().getInfo(tf);
            doc.put("length", status.getLength());
            doc.put("token", "");
            doc.put("tfsname", status.getFileId());
            getIndexClientUtil().getClient()
                    .saveDoc(config.getEsIndex(), config.getEsDocType(), idStr,
                            doc);
        }
        return true;
    }

    @Override
    public List<CloudFile> getDirs(String path) throws Exception {
        return null;
    }

    @Override
    public String saveFile(String local, String dst) throws Exception {
        String[] fp = splitFilePath(dst);
        InputStream in = null;
        try {

            in = new FileInputStream(local);
            return saveFile(in, fp[1], fp[0]);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    private void write(InputStream in, FileOutStreamMulti os)
            throws IOException {
        byte[] bs = new byte[1024 * 1024];
        int len = 0;
        while ((len = in.read(bs)) > 0) {
            os.write(bs, 0, len);
        }
    }

    @Override
    public boolean rename(String filePath, String fileName) throws Exception {
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        qb.must(QueryBuilders.termQuery("path", filePath));
        List<Map<String, Object>> filesMap = getIndexClientUtil().getClient()
                .searchByQuery(config.getEsIndex(), config.getEsDocType(), qb,
                        1);
        if (filesMap != null && filesMap.size() > 0) {
            Map<String, Object> fileMap = filesMap.get(0);
            TachyonFile tf = new TachyonFile(Long.parseLong((String) fileMap.get("_index_id")));
            FileInfo file = getFileInfo(tf);
            if (file == null)
                return false;
            String path = file.getPath();
            String[] fp = splitFilePath(path);
            String dstPath = fp[0] + "/" + fileName;
            boolean flag = getClient().rename(tf, new TachyonURI(dstPath));
            if (flag) {
                return rename(fileName, fileMap);
            } else {
                getClient().rename(tf, new TachyonURI(path));
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean renameById(String id, String fileName) throws Exception {
        TachyonFile tf = new TachyonFile(Long.parseLong(id));
        FileInfo file = getFileInfo(tf);
        if (file == null)
            return false;
        String path = file.getPath();
        String[] fp = splitFilePath(path);
        String dstPath = fp[0] + "/" + fileName;

        boolean flag = getClient().rename(tf, new TachyonURI(dstPath));
        if (flag) {
            Map<String, Object> fmap =
                    indexClientUtil.getClient().getDocByID(
                            config.getEsIndex(),
                            config.getEsDocType(), id);
            return rename(fileName, fmap);
        }
        return flag;
    }

    private boolean rename(String fileName, Map<String, Object> file)
            throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("name", fileName);
        String path = (String) file.get("path");
        String[] fp = splitFilePath(path);
        map.put("path", fp[0] + "/" + fileName);
        String id = (String) file.get("_index_id");
        return indexClientUtil.getClient()
                .updateDoc(config.getEsIndex(), config.getEsDocType(),
                        id, map);
    }

    @Override
    public boolean fetchFile(String filePath, OutputStream os) throws Exception {

        TachyonFile file = getClient().openIfExists(
                new TachyonURI(filePath));
        if (file == null) {
            return false;
        }
        FileInStreamMulti in = getClient().getInStream(file, uContext);
        int len = 0;
        byte[] bs = new byte[1024];
        while ((len = in.read(bs)) > 0) {
            os.write(bs, 0, len);
        }
        in.close();
        return true;
    }

    @Override
    public boolean fetchFile(String filePath, String localFile) throws Exception {
        OutputStream os = new FileOutputStream(localFile);
        boolean flag = false;
        try {
            flag = fetchFile(filePath, os);
        } finally {
            os.close();
        }
        return flag;
    }

    @Override
    public boolean fetchFileById(String id, String localFile) throws Exception {
        OutputStream os = new FileOutputStream(localFile);
        boolean flag = false;
        try {
            flag = fetchFileById(id, os);
        } finally {
            os.close();
        }
        return flag;
    }

    private FileInfo getFileInfo(TachyonFile tf) throws Exception {
        try {
            return getClient().getInfo(tf);
        } catch (Exception e) {
            if (e instanceof FileDoesNotExistException) {
                return null;
            }
            throw e;
        }
    }

    @Override
    protected String saveDirIndex(String parentId, String dir, String tfs) throws Exception {
        return super.saveDirIndex(parentId, dir, tfs);
    }

    @Override
    public boolean fetchFileById(String id, OutputStream os) throws Exception {
        TachyonFile tf = new TachyonFile(Long.parseLong(id));
        FileInfo fi = getFileInfo(tf);
        if (fi == null) {
            return false;
        }
        FileInStreamMulti in = getClient().getInStream(tf, uContext);
        int len = 0;
        byte[] bs = new byte[1024];
        while ((len = in.read(bs)) > 0) {
            os.write(bs, 0, len);
        }
        in.close();
        return true;
    }

    @Override
    public byte[] fetchFileContent(String path) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        fetchFile(path, os);
        byte[] bs = os.toByteArray();
        os.close();
        return bs;
    }

    @Override
    public byte[] fetchFileContentById(String id) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        fetchFileById(id, os);
        byte[] bs = os.toByteArray();
        os.close();
        return bs;
    }

    @Override
    public List<CloudFile> listFiles(String file) throws Exception {
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        if (file != null && !"".equals(file)) {
            qb.must(QueryBuilders.wildcardQuery("name", "*" + file + "*"));
        }
        qb.must(QueryBuilders.termQuery("delflag", false));
        SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(SortOrder.ASC);
        List<Map<String, Object>> list = getIndexClientUtil().getClient()
                .searchByQuery(config.getEsIndex(),
                        config.getEsDocType(), qb, sortBuilder);
        return map2CloudFile(list);
    }

    @Override
    public List<CloudFile> listFiles(String path, String file) throws Exception {
        if (path == null) {
            return listFiles(file);
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        if (!path.endsWith("/")) {
            path += "/";
        }
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        qb.must(QueryBuilders.termQuery("delflag", false));
        qb.must(QueryBuilders.regexpQuery("path", path + "([^/]+)"));
        if (file != null && !"".equals(file)) {
            qb.must(QueryBuilders.wildcardQuery("name", "?*" + file + "?*"));
        }

        SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(
                SortOrder.ASC);
        List<Map<String, Object>> list = getIndexClientUtil().getClient()
                .searchByQuery(config.getEsIndex(),
                        config.getEsDocType(), qb, sortBuilder);
        return map2CloudFile(list);
    }

    @Override
    public List<CloudFile> listFiles(String file, int from, int size)
            throws Exception {

        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        qb.must(QueryBuilders.termQuery("delflag", false));
        if (file != null) {
            qb.must(QueryBuilders.wildcardQuery("name", "?*" + file + "?*"));
        }

        SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(
                SortOrder.ASC);
        List<Map<String, Object>> list = getIndexClientUtil().getClient()
                .searchByQuery(config.getEsIndex(),
                        config.getEsDocType(), qb, from, size,
                        new SortBuilder[]{sortBuilder});
        return map2CloudFile(list);
    }

    @Override
    public List<CloudFile> listFiles(String path, String file, int from, int size)
            throws Exception {
        String id = "";
        if (path == null) {
            return listFiles(file, from, size);
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        if (!path.endsWith("/")) {
            path += "/";
        }
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        qb.must(QueryBuilders.termQuery("delflag", false));
        qb.must(QueryBuilders.regexpQuery("path", path + "([^/]+)"));
        if (file != null && !"".equals(file)) {
            qb.must(QueryBuilders.wildcardQuery("name", "*" + file + "*"));
        }

        SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(
                SortOrder.ASC);
        List<Map<String, Object>> list = indexClientUtil.getClient()
                .searchByQuery(config.getEsIndex(),
                        config.getEsDocType(), qb, from, size,
                        new SortBuilder[]{sortBuilder});
        return map2CloudFile(list);
    }

    @Override
    public long countFiles(String path, String file)
            throws Exception {
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        qb.must(QueryBuilders.termQuery("delflag", false));
        if (path != null && !"".equals(path)) {
            if (!path.startsWith("/")) {
                path = "/" + path;
            }

            if (!path.endsWith("/")) {
                path += "/";
            }
            qb.must(QueryBuilders.regexpQuery("path", path + "([^/]+)"));
        }
        if (file != null && !"".equals(file)) {
            qb.must(QueryBuilders.wildcardQuery("name", "*" + file + "*"));
        }
        return indexClientUtil.getClient().countByQuery(
                config.getEsIndex(), config.getEsDocType(), qb);
    }

    @Override
    public long count(String path, String file)
            throws Exception {
        List<CloudFile> list = listDir(path);
        int i = 0;
        if (list != null) {
            i = list.size();
        }
        return i + countFiles(path, file);
    }

    @Override
    public boolean cpFile(String src, String dst) throws Exception {
        throw new UndoExcpetion();
    }

    @Override
    public String mkDirs(String path) throws Exception {
        throw new UndoExcpetion();
    }

    @Override
    public String mkDir(String path) throws Exception {

        throw new UndoExcpetion();
    }

    @Override
    public String mkDir(String parentId, String dir) throws Exception {
        throw new UndoExcpetion();
    }

    @Override
    public void deleteInFS(String path) throws IOException {

        try {
            TachyonFile tf = getClient().openIfExists(new TachyonURI(path));
            DeleteOptions  dop = new DeleteOptions.Builder(ClientContext.getConf()).setRecursive(true).build();
            getClient().delete(tf,dop);
        } catch (TachyonException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected String mkDirsInFs(String path) throws IOException {
        boolean flag = false;
        try {
            if (!"/".equals(path)) {
                flag = getClient().mkdir(new TachyonURI(path),mo);
            }
        } catch (TachyonException e) {
            throw new IOException(e);
        }
        if (flag) {
            try {
                TachyonFile tf = getClient().openIfExists(new TachyonURI(path));
                return String.valueOf(tf.getFileId());
            } catch (TachyonException e) {
                throw new IOException(e);
            }
        }
        return null;
    }

    @Override
    protected String mkDirInFs(String path) throws Exception {
        MkdirOptions mo = new MkdirOptions.Builder(ClientContext.getConf())
                .setRecursive(false).build();
        boolean flag = false;
        try {
            flag = getClient().mkdir(new TachyonURI(path),mo);
        } catch (TachyonException e) {
            throw new IOException(e);
        }
        if (flag) {
            try {
                TachyonFile tf = getClient().openIfExists(new TachyonURI(path));
                return String.valueOf(tf.getFileId());
            } catch (TachyonException e) {
                throw new IOException(e);
            }
        }
        return null;
    }

    @Override
    protected String mkDirInFs(String parentId, String dir) throws Exception {
        MkdirOptions mo = new MkdirOptions.Builder(ClientContext.getConf())
                .setRecursive(false).build();
        boolean flag = false;
        String path = null;
        try {
            path =  getClient().getInfo(new TachyonFile(Long.parseLong(parentId))).getPath();
            String[] pp = FileUtil.splitParentPath(path);
            flag = getClient().mkdir(new TachyonURI(pp[0] + "/" + dir),mo);
        } catch (TachyonException e) {
            throw new IOException(e);
        }
        if (flag) {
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
    public void rmDir(String path) throws Exception {
        if (path != null) {
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            QueryBuilder qb = QueryBuilders.regexpQuery("path", path + "/" + ".*");
            List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb);
            if (list != null && list.size() > 0) {
                List<Map<String, Object>> requestList = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> m : list) {
                    Map<String, Object> req = new HashMap<String, Object>();
                    req.put("_index_id", m.get("_index_id"));
                    req.put("delflag", true);
                    requestList.add(req);
                }
                getIndexClientUtil().getClient().bulkUpdate(config.getEsIndex(), config.getEsDocType(), requestList);
            }
            try {
                TachyonFile tf = getClient().open(new TachyonURI(path));
                DeleteOptions  dop = new DeleteOptions.Builder(ClientContext.getConf()).setRecursive(true).build();
                getClient().delete(tf,dop);
            } catch (TachyonException e) {
                throw new IOException(e);
            }
        }
    }

    @Override
    public void rmDirById(String id) throws Exception {
        throw new UndoExcpetion();
    }

    @Override
    public List<CloudFile> listAllDir() throws Exception {
        throw new UndoExcpetion();
    }

    @Override
    public List<CloudFile> listAllFiles() throws Exception {

        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        qb.must(QueryBuilders.termQuery("delflag", false));
        SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(SortOrder.ASC);
        List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(),config.getEsDocType(), qb, sortBuilder);
        return map2CloudFile(list);
    }

    @Override
    public List<CloudFile> listDir(String path) throws Exception {
        if (path == null) {
            path = "";
        }
        List<CloudFile> res = new ArrayList<CloudFile>();
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        if (!path.endsWith("/")) {
            path += "/";
        }
        Client client = ((CloudIndexClient) getIndexClientUtil().getClient()).getClient();

        // 目录由文件路径中的下一级名称去重得到
        DistinctResponse response = new DistinctBuilder(client).setIndices(getConfig().getEsIndex()).setType(getConfig().getEsDocType()).setField("path").setReg(path + "([^/]+)/.*").get();
        List<String> list = response.getList();
        for (String pn : list) {
            CloudFile cf = buildCloudFile(pn, path + pn);
            if (!res.contains(cf)) {
                cf.setFile(false);
                res.add(cf);
            }
        }

        RankUtil rankUtil = new RankUtil();
        CloudFile[] files = new CloudFile[res.size()];
        res.toArray(files);
        rankUtil.quick(files);
        return Arrays.asList(files);
    }

    @Override
    public List<CloudFile> listDirById(String id) throws Exception {
        List<CloudFile> resList = new ArrayList<CloudFile>();
        TachyonFile tf = new TachyonFile(Long.parseLong(id));
        List<FileInfo>  list = getClient().listStatus(tf);
        if (list != null && list.size() > 0) {
            for (FileInfo  cfi : list) {
                if (cfi.isIsFolder()) {
                    CloudFile cloudFile = new CloudFile();
                    cloudFile.setFile(false);
                    cloudFile.setLength(cfi.getLength());
                    cloudFile.setDate(new Date(cfi.getCreationTimeMs()));
                    cloudFile.setPath(cfi.getPath());
                    cloudFile.setId(String.valueOf(cfi.getFileId()));
                    cloudFile.setName(cfi.getName());
                    cloudFile.setParent(String.valueOf(cfi.getTtl()));
                    resList.add(cloudFile);
                }
            }
        }
        return resList;
    }

    @Override
    public List<CloudFile> listFileAndDir(String path) throws Exception {
        if (path != null) {
            if (!path.startsWith("/")) {
                path = "/" + path;
            }

            if (!path.endsWith("/")) {
                path += "/";
            }
            BoolQueryBuilder qb = QueryBuilders.boolQuery();
            qb.must(QueryBuilders.termQuery("delflag", false));
            qb.must(QueryBuilders.regexpQuery("path", path + "([^/]+)"));
            SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(SortOrder.ASC);
            List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(), getConfig().getEsDocType(), qb, sortBuilder);
            List<CloudFile> res = map2CloudFile(list);
            res.addAll(listDir(path));
            return res;
        }
		throw new RuntimeException("path can't be null.");
    }

    @Override
    public List<CloudFile> listFileAndDirById(String id) throws Exception {
        throw new UndoExcpetion();
    }

    @Override
    public boolean renameDir(String path, String name) throws Exception {
        throw new UndoExcpetion();
    }

    @Override
    public boolean renameDirById(String id, String name) throws Exception {
        throw new UndoExcpetion();
    }

    @Override
    public void reset(IFsConfig conf) throws InitException {
        getIndexClientUtil().getClient().getManager().close();
        setConfig(conf);
    }

    @Override
    public synchronized void setConfig(final IFsConfig config)
            throws InitException {
        this.config = (BigFileConfig) config;
        try {
            TachyonURI tachyonURI = new TachyonURI(this.config.getMasteruri());
            InetSocketAddress netAddr = new InetSocketAddress(tachyonURI.getHost(), tachyonURI.getPort());
            TachyonConf conf = new TachyonConf();
            conf.set("tachyon.master.hostname", tachyonURI.getHost());
            conf.set("tachyon.master.port", Integer.toString(tachyonURI.getPort()));
            conf.set("tachyon.user.heartbeat.interval.ms", this.config.getHeartbeatInterval());
            conf.set("tachyon.user.network.netty.timeout.ms", this.config.getNettyTimeout());
            uContext = new ClientContextMulti(netAddr, conf);
            client = TachyonFileSystemMulti.TachyonFileSystemFactory.get(uContext);
            //访问根目录以检查连接
            client.openIfExists(new TachyonURI("/"));
            this.conf = conf;
        } catch (Exception e) {
            throw new RuntimeException("bigfs client init error.");
        }
        if (getConfig().isUseEs()) {
            indexClientUtil = new IndexClientUtil();
            if (this.config.getEsHosts() == null || this.config.getEsClusterName() == null) {
                throw new RuntimeException("config error, no elasticsearch's settings.");
            }
            try {
                getIndexClientUtil().connection(this.config.getEsHosts(), this.config.getEsClusterName());
            } catch (Exception e) {
                log.error("init smallfsclient error!", e);
                throw new RuntimeException("init smallfsclient error!", e);
            }
            if (this.config.getEsIndex() == null) {
                throw new InitException("config error, no elasticsearch's indexname.");
            }
            if (!getIndexClientUtil().getClient().getManager().existIndex(this.config.getEsIndex())) {
                try {
                    getIndexClientUtil().getClient().getManager().createIndex(this.config.getEsIndex(), this.config.getShardsNumber(), this.config.getReplicasNumber());
                } catch (Exception e) {
                    throw new InitException("create index error.", e);
                }
            }
            String json = getMapping(this.config.getEsDocType());
            Boolean flag = null;
            try {
                flag = getIndexClientUtil().getClient().getManager().existMapping(this.config.getEsIndex(), this.config.getEsDocType());
                if (!flag) {
                    try {
                        getIndexClientUtil().getClient().getManager().createMapping(this.config.getEsIndex(), this.config.getEsDocType(), json);
                    } catch (Exception e) {
                        throw new InitException("create mapping error.", e);
                    }
                }
            } catch (Exception e1) {
                throw new RuntimeException(e1);
            }
        }
    }

    @Override
    public boolean exist(String path) throws Exception {
        TachyonFile tf = getClient().openIfExists(new TachyonURI(path));
        return tf != null;
    }

    @Override
    public InputStream getInputStream(String path) throws Exception {
        TachyonFile tf = getClient().openIfExists(new TachyonURI(path));
        if (tf != null) {
            FileInStreamMulti in = getClient().getInStream(tf, uContext);
            return in;
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        getIndexClientUtil().getClient().getManager().close();
        ClientContext.getExecutorService().shutdown();
        if (uContext != null) {
            uContext.getmContext().closeFileSystemMasterClientPool();
            uContext.getmContextb().closeBlockMasterClientPool();
        }
    }

    @Override
    public FSStatus getStatus() throws IOException {
        FSStatus status = new FSStatus();
        Configuration config=new Configuration();
        config.set("fs.default.name", uContext.getmContext().acquireMasterClient().getUfsAddress());
        FileSystem fs = FileSystem.get(config);
        //内容的容量
        status.setCapacity(fs.getStatus().getCapacity());
        status.setUsed(fs.getStatus().getUsed());
        return status;
    }

    @Override
    public String getFileId(String path) throws Exception {
        TachyonURI uri = new TachyonURI(path);
        TachyonFile file = client.open(uri);
        long id = file.getFileId();
        return id+"";
    }

    private TachyonFileSystemMulti getClient() {
        return client;
    }

    @Override
    public AbstractFsConfig getConfig() {
        return config;
    }

    @Override
    public IndexClientUtil getIndexClientUtil() {
        return indexClientUtil;
    }

    @Override
    protected boolean existTfs(String tfsName) throws Exception {
        try {
            getClient().getInfo(new TachyonFile(Long.parseLong(tfsName)));
            return true;
        } catch (Exception e) {
            if (e instanceof FileDoesNotExistException) {
                return false;
            }
            throw e;
        }
    }

    @Override
    protected boolean rmFile(String file) throws IOException {
        try {
            getClient().delete(new TachyonFile(Long.parseLong(file)));
            return true;
        } catch (TachyonException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected HashMap<String, Object> buildFile(String file, String dir) throws Exception {
        HashMap<String, Object> doc = new HashMap<String, Object>();
        doc.put("path", dir + file);
        doc.put("file", CloudFile.FILE_ISFILE);
        doc.put("date", new Date());
        doc.put("parent", 0);
        doc.put("name", file);
        doc.put("delflag", false);
        return doc;
    }

    @Override
    public ICloudIndexClient getCloudIndexClient() {
        return indexClientUtil.getClient();
    }

    @Override
    public String getCloudIndexName() {

        return config.getEsIndex();
    }

    @Override
    public String getCloudIndexDocType() {
        return config.esDocType;
    }

    @Override
    public InputStream getInputStreamFromFs(String tfsName) throws Exception {
        TachyonFile tf = new TachyonFile(Long.parseLong(tfsName));
        FileInfo file = getClient().getInfo(tf);
        if (file == null) {
            throw new FileNotExistException("no exist:" + tfsName);
        }
        FileInStreamMulti in = getClient().getInStream(tf, uContext);
        return in;
    }

}
