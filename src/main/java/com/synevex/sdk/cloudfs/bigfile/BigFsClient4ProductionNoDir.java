/*
 * Stores file content in an Alluxio file system and, when the config enables the index, records
 * each stored file as an Elasticsearch document whose id is the Alluxio file id. setConfig has to
 * run before any other call: it builds the Alluxio context and client and, with the index on,
 * connects the index client and creates the index and mapping if they are missing. Writes go from
 * path normalization to directory creation, file creation, streaming and a status read, and then
 * the index document is written. Reads resolve a path, or an id via getFileById, and open an
 * Alluxio stream. Listings and counts query the index for documents with delflag false, and
 * listDir builds directory entries from distinct path prefixes; several directory operations throw
 * UndoExcpetion.
 */
package com.synevex.sdk.cloudfs.bigfile;

import static com.synevex.sdk.cloudfs.IndexClientImpl.escapeRegexp;

import alluxio.AlluxioURI;
import alluxio.ConfigurationMutil;
import alluxio.client.ClientContextMulti;
import alluxio.client.ReadType;
import alluxio.client.WriteType;
import alluxio.client.file.BaseFileSystemMulti;
import alluxio.client.file.FileInStreamMulti;
import alluxio.client.file.FileOutStreamMulti;
import alluxio.client.file.FileSystemContextMulti;
import alluxio.client.file.FileSystemMasterClient;
import alluxio.client.file.URIStatus;
import alluxio.client.file.options.CreateDirectoryOptions;
import alluxio.client.file.options.CreateFileOptions;
import alluxio.client.file.options.DeleteOptions;
import alluxio.client.file.options.ListStatusOptions;
import alluxio.client.file.options.OpenFileOptions;
import alluxio.exception.AlluxioException;
import alluxio.exception.FileAlreadyExistsException;
import alluxio.exception.FileDoesNotExistException;
import alluxio.exception.InvalidPathException;
import alluxio.wire.LoadMetadataType;

import com.synevex.esplugin.distinct.DistinctBuilder;
import com.synevex.esplugin.distinct.DistinctResponse;
import com.synevex.sdk.cloudfs.AbsCloudFsClient4Production;
import com.synevex.sdk.cloudfs.AbstractFsConfig;
import com.synevex.sdk.cloudfs.CloudFile;
import com.synevex.sdk.cloudfs.FSStatus;
import com.synevex.sdk.cloudfs.IFsConfig;
import com.synevex.sdk.cloudfs.exception.DirNotExistException;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.thrift.TException;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigFsClient4ProductionNoDir extends AbsCloudFsClient4Production {
    private static Logger log = LoggerFactory.getLogger(BigFsClient.class);
    /**
     * THROUGH writes the file to Alluxio's under storage as it is written, and recursive lets
     * createFile make any missing parent directories.
     */
    private static final CreateFileOptions createOptions = CreateFileOptions.defaults().setWriteType(WriteType.THROUGH).setRecursive(true);
    /**
     * NO_CACHE reads file content without keeping a copy in Alluxio's cache.
     */
    private static final OpenFileOptions readFileOptions = OpenFileOptions.defaults().setReadType(ReadType.NO_CACHE);
    /**
     * Once makes Alluxio load metadata from the under storage a single time for a path it has not
     * seen.
     */
    private static final ListStatusOptions listOptions = ListStatusOptions.defaults().setLoadMetadataType(LoadMetadataType.Once);
    /**
     * Recursive delete, so removing a directory also removes everything below it.
     */
    private static final DeleteOptions deleteOptions = DeleteOptions.defaults().setRecursive(true);
    /**
     * allowExists keeps createDirectory from failing when the directory is already there, which
     * lets mkDirsInFs be called before every save.
     */
    private static final CreateDirectoryOptions mkdirOptions = CreateDirectoryOptions.defaults().setRecursive(true).setAllowExists(true)
            .setWriteType(WriteType.THROUGH);
    /**
     * Set by setConfig, which casts the incoming IFsConfig to BigFileConfig.
     */
    private BigFileConfig config;
    /**
     * Built in setConfig from fsc and set to null by close; each file operation goes through
     * getClient and needs setConfig to have run first.
     */
    private BaseFileSystemMulti client;
    /**
     * Only created by setConfig when the config enables the index; otherwise it stays null, and
     * index queries through getIndexClientUtil fail.
     */
    private IndexClientUtil indexClientUtil;
    /**
     * Owns the Alluxio connection resources; close closes it and getStatus() borrows a master
     * client from it.
     */
    private FileSystemContextMulti fsc;

    /**
     * 获取文件信息
     *
     * @param path
     * @param name
     * @return
     * @throws Exception
     */
    @Override
    public CloudFile getFile(String path, String name) throws Exception {
        // Finds the index document by exact term on the full path, so for path "/a" and name
        // "b.txt" the term is "/a/b.txt"; only documents with delflag false count.
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        qb.must(QueryBuilders.termQuery("path", path + "/" + name));
        qb.must(QueryBuilders.termQuery("delflag", false));
        // At most one hit is requested, and the first hit is converted to a CloudFile; with no hit
        // the method returns null.
        List<Map<String, Object>> dirsMap = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(), getConfig().getEsDocType(), qb, 1);
        if (dirsMap != null && dirsMap.size() > 0) {
            // 有数据
            return map2CloudFile(dirsMap.get(0));
        }
        return null;
    }

    @Override
    public String saveFileWithDir(InputStream in, String dst) throws Exception {
        // Element 0 of the split is used as the directory and element 1 as the file name.
        String[] fp = splitFilePath(dst);
        return saveFile(in, fp[1], fp[0]);
    }

    /**
     * 往tfs中保存一个文件
     *
     * @param local
     * @param dst
     * @return
     * @throws Exception
     */
    @Override
    public String saveFileWithDir(String local, String dst) throws Exception {
        // Opens the local file through saveFile(String, String), which closes it again.
        return saveFile(local, dst);
    }

    @Override
    public String saveFile(InputStream in, String name, String dir) throws Exception {
        // Gives the directory a leading slash, so "docs" becomes "/docs" before it is used as an
        // Alluxio path.
        if (!dir.startsWith("/")) {
            dir = "/" + dir;
        }
        // Creates the whole directory chain first; mkDirsInFs uses recursive, allow-exists
        // options, so an existing directory is not an error.
        if (dir != null && dir.length() > 0) {
            mkDirsInFs(dir);
        }
        // A trailing slash lets dir + name form the full path, for example "/docs/" + "a.txt"
        // gives "/docs/a.txt".
        if (!dir.endsWith("/")) {
            dir = dir + "/";
        }
        HashMap<String, Object> doc = buildFile(name, dir);
        // The existence check uses the same path that the index document will hold, so a duplicate
        // is rejected before anything is written.
        if (exist((String) doc.get("path"))) {
            throw new RuntimeException("file has exist.");
        }
        String path = dir + name;
        AlluxioURI tpath = new AlluxioURI(path);
        FileOutStreamMulti os = null;
        // If creation or copying fails, the partial file is deleted and errors from that delete
        // are ignored, so the original exception is the one that reaches the caller.
        try {
            os = getClient().createFile(tpath, createOptions);
            write(in, os);
        } catch (Exception e) {
            try {
                getClient().delete(tpath);
            } catch (Exception e1) {
            }
            throw e;
        } finally {
            // Closing the stream completes the file in Alluxio; if close itself fails, the file is
            // deleted and the close exception is rethrown.
            if (os != null) {
                try {
                    os.close();
                } catch (Exception el) {
                    try {
                        getClient().delete(tpath);
                    } catch (Exception e) {
                    }
                    throw el;
                }
            }
        }

        // Status is read after close so that the length stored in the index is the final length.
        URIStatus status = getStatus(tpath);
        if (status != null) {
            // The Alluxio file id, as a string, becomes both the return value and the index
            // document id, so a later lookup by this id finds this document.
            String idStr = String.valueOf(status.getFileId());
            // With the index disabled, the id is still returned but no document is written.
            if (config.isUseEs()) {
                doc.put("length", status.getLength());
                doc.put("token", "");
                doc.put("tfsname", status.getFileId());
                getIndexClientUtil().getClient().saveDoc(config.getEsIndex(), config.getEsDocType(), idStr, doc);
            }
            return idStr;
        }
        // Returns null only when the file cannot be found right after writing it.
        return null;
    }

    @Override
    public boolean write2Fs(RandomAccessFile file, long offset, long length, String name, String dir) throws Exception {
        if (dir != null && dir.length() > 0) {
            mkDirsInFs(dir);
        }
        if (!dir.endsWith("/")) {
            dir = dir + "/";
        }
        HashMap<String, Object> doc = buildFile(name, dir);
        // Refuses to overwrite: an existing Alluxio file at dir + name raises a RuntimeException
        // before any stream is opened.
        if (exist((String) doc.get("path"))) {
            throw new RuntimeException("file has exist.");
        }
        String path = dir + name;
        AlluxioURI tpath = new AlluxioURI(path);
        FileOutStreamMulti os = null;
        try {
            os = getClient().createFile(tpath, createOptions);
            write(file, offset, length, os);
        } catch (Exception e) {
            // Removes the partially written file and ignores any delete error, so the write error
            // is the one that gets rethrown.
            try {
                getClient().delete(tpath);
            } catch (Exception e1) {
            }
            throw e;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception el) {
                    // A failed close also removes the file; here an error from the delete would
                    // replace the close exception.
                    getClient().delete(tpath);
                    throw el;
                }
            }
        }

        URIStatus status = getStatus(tpath);
        // As in saveFile, the file id string is used as the index document id.
        String idStr = String.valueOf(status.getFileId());
        if (config.isUseEs()) {
            doc.put("length", status.getLength());
            doc.put("token", "");
            doc.put("tfsname", status.getFileId());
            getIndexClientUtil().getClient().saveDoc(config.getEsIndex(), config.getEsDocType(), idStr, doc);
        }
        // Returns true once the file is stored and, if enabled, indexed; failures arrive as
        // exceptions rather than false.
        return true;
    }

    @Override
    public List<CloudFile> getDirs(String path) throws Exception {
        // Returns null for every path.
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

    private void write(InputStream in, FileOutStreamMulti os) throws IOException {
        // Copies in 1 MiB chunks until read returns 0 or -1; the input stream is left open for the
        // caller to close.
        byte[] bs = new byte[1024 * 1024];
        int len = 0;
        while ((len = in.read(bs)) > 0) {
            os.write(bs, 0, len);
        }
    }

    @Override
    public boolean rename(String filePath, String fileName) throws Exception {

        // A missing source returns false without touching Alluxio or the index.
        AlluxioURI srcUri = new AlluxioURI(filePath);
        URIStatus status = getStatus(srcUri);
        if (status == null) {
            return false;
        }
        // Keeps the directory of the old path and swaps in the new name, so "/a/b.txt" renamed to
        // "c.txt" becomes "/a/c.txt".
        String[] fp = splitFilePath(filePath);
        String dstPath = fp[0];
        if (!dstPath.endsWith("/")) {
            dstPath = dstPath + "/";
        }
        dstPath = dstPath + fileName;
        if (!dstPath.startsWith("/")) {
            dstPath = "/" + dstPath;
        }
        // The Alluxio rename happens before the index update, so a failure here leaves the index
        // unchanged.
        getClient().rename(srcUri, new AlluxioURI(dstPath));

        //更新索引中的文件信息
        if (config.isUseEs()) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("name", fileName);
            map.put("path", dstPath);
            // The document is found by the file id read before the rename, which is the id
            // saveFile used as the document id.
            String id = String.valueOf(status.getFileId());
            // The result of the index update becomes the method's result.
            return getIndexClientUtil().getClient().updateDoc(config.getEsIndex(), config.getEsDocType(), id, map, true);
        }
        return true;
    }

    @Override
    public boolean renameById(String id, String fileName) throws Exception {
        // Resolves the id to a path through the index, then renames by that path.
        CloudFile cloudFile = getFileById(id);
        return rename(cloudFile.getPath(), fileName);
    }

    /**
     * 通过文件路径获取文件内容
     *
     * @param filePath
     * @param os
     * @return
     * @throws Exception
     */
    @Override
    public boolean fetchFile(String filePath, OutputStream os) throws Exception {
        // Returns false for a missing file without writing anything to os.
        AlluxioURI uri = new AlluxioURI(filePath);
        URIStatus status = getStatus(uri);
        if (status == null) {
            return false;
        }
        // Copies in 1 KiB chunks; only the Alluxio input stream is closed, and os stays open for
        // the caller.
        FileInStreamMulti in = getClient().openFile(uri, readFileOptions);
        try {
            int len = 0;
            byte[] bs = new byte[1024];
            while ((len = in.read(bs)) > 0) {
                os.write(bs, 0, len);
            }
        } finally {
            in.close();
        }
        return true;
    }

    /**
     * 通过文件路径下载到一个本地文件中
     *
     * @param filePath
     * @param localFile
     * @return
     * @throws Exception
     */
    @Override
    public boolean fetchFile(String filePath, String localFile) throws Exception {
        // The local file is created or truncated before the remote file is checked, so it exists,
        // empty, even when the method returns false.
        OutputStream os = new FileOutputStream(localFile);
        boolean flag = false;
        try {
            flag = fetchFile(filePath, os);
        } finally {
            os.close();
        }
        return flag;
    }

    /**
     * 通过文件id下载到一个本地文件中
     *
     * @param id
     * @param localFile
     * @return
     * @throws Exception
     */
    @Override
    public boolean fetchFileById(String id, String localFile) throws Exception {
        // The local file is opened before the id lookup and closed in finally, whether or not the
        // fetch succeeds.
        OutputStream os = new FileOutputStream(localFile);
        boolean flag = false;
        try {
            flag = fetchFileById(id, os);
        } finally {
            os.close();
        }
        return flag;
    }

    @Override
    protected String saveDirIndex(String parentId, String dir, String tfs) throws Exception {
        // Passes straight through to the inherited implementation.
        return super.saveDirIndex(parentId, dir, tfs);
    }

    @Override
    public boolean fetchFileById(String id, OutputStream os) throws Exception {
        // The id is resolved to a path through the index, and the Alluxio status then decides
        // whether the file is present.
        CloudFile file = getFileById(id);
        AlluxioURI uri = new AlluxioURI(file.getPath());
        URIStatus fi = getStatus(uri);
        if (fi == null) {
            return false;
        }

        // Opens with the client's default read options, not the NO_CACHE readFileOptions used by
        // fetchFile.
        FileInStreamMulti in = getClient().openFile(uri);
        try {
            int len = 0;
            byte[] bs = new byte[1024];
            while ((len = in.read(bs)) > 0) {
                os.write(bs, 0, len);
            }
        } finally {
            in.close();
        }
        return true;
    }

    @Override
    public byte[] fetchFileContent(String path) throws Exception {
        // Buffers the whole file in memory; a missing file gives an empty array because fetchFile
        // writes nothing in that case.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        fetchFile(path, os);
        byte[] bs = os.toByteArray();
        os.close();
        return bs;
    }

    @Override
    public byte[] fetchFileContentById(String id) throws Exception {
        // Buffers the whole file in memory and returns an empty array when the Alluxio file is
        // missing.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        fetchFileById(id, os);
        byte[] bs = os.toByteArray();
        os.close();
        return bs;
    }

    /**
     * 列出文件索引
     *
     * @param file
     * @return
     * @throws Exception
     */
    @Override
    public List<CloudFile> listFiles(String file) throws Exception {
        // Searches the whole index: a non-empty file string becomes a contains match on name, for
        // example "rep" matches "report.txt"; null or empty lists every document not marked
        // deleted.
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        if (file != null && !"".equals(file)) {
            qb.must(QueryBuilders.wildcardQuery("name", "*" + file + "*"));
        }
        qb.must(QueryBuilders.termQuery("delflag", false));
        // Results come back ordered by path in ascending order.
        SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(SortOrder.ASC);
        List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb,
                sortBuilder);
        return map2CloudFile(list);
    }

    /**
     * 列出path下符合条件的文件，不含子文件中的文件。
     *
     * @param path
     * @param file
     * @return
     * @throws Exception
     */
    @Override
    public List<CloudFile> listFiles(String path, String file) throws Exception {
        // Without a path, this is the same as searching by name across the whole index.
        if (path == null) {
            return listFiles(file);
        }
        // The path gets a leading and a trailing slash so the child pattern below matches just
        // below it, for example "a" becomes "/a/".
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        qb.must(QueryBuilders.termQuery("delflag", false));
        // The path goes through escapeRegexp, and then one segment with no slash is appended, so
        // for "/a/" the pattern matches "/a/x.txt" but not "/a/b/x.txt": direct children only.
        qb.must(QueryBuilders.regexpQuery("path", escapeRegexp(path) + "([^/]+)"));
        if (file != null && !"".equals(file)) {
            qb.must(QueryBuilders.wildcardQuery("name", "*" + file + "*"));
        }
        SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(SortOrder.ASC);
        List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb,
                sortBuilder);
        return map2CloudFile(list);
    }

    @Override
    public List<CloudFile> listFiles(String file, int from, int size) throws Exception {
        // Paged form of listFiles(String): from is the offset and size the page length, applied
        // after sorting by path.
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        qb.must(QueryBuilders.termQuery("delflag", false));
        if (file != null) {
            qb.must(QueryBuilders.wildcardQuery("name", "*" + file + "*"));
        }
        SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(SortOrder.ASC);
        List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb,
                from, size, sortBuilder);
        return map2CloudFile(list);
    }

    @Override
    public List<CloudFile> listFiles(String path, String file, int from, int size) throws Exception {
        String id = "";
        // With a null path, this falls back to the name-only paged search.
        if (path == null) {
            return listFiles(file, from, size);
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        qb.must(QueryBuilders.termQuery("delflag", false));
        // Same direct-child pattern as listFiles(String, String), with paging added.
        qb.must(QueryBuilders.regexpQuery("path", escapeRegexp(path) + "([^/]+)"));
        if (file != null && !"".equals(file)) {
            qb.must(QueryBuilders.wildcardQuery("name", "*" + file + "*"));
        }
        SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(SortOrder.ASC);
        List<Map<String, Object>> list = indexClientUtil.getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb, from,
                size, sortBuilder);
        return map2CloudFile(list);
    }

    @Override
    public long countFiles(String path, String file) throws Exception {
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        qb.must(QueryBuilders.termQuery("delflag", false));
        if (path != null && !"".equals(path)) {
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            if (!path.endsWith("/")) {
                path = path + "/";
            }
            qb.must(QueryBuilders.regexpQuery("path", escapeRegexp(path) + "([^/]+)"));
        }
        if (file != null && !"".equals(file)) {
            qb.must(QueryBuilders.wildcardQuery("name", "*" + file + "*"));
        }
        return indexClientUtil.getClient().countByQuery(config.getEsIndex(), config.getEsDocType(), qb);
    }

    /**
     * 获取目录下符合条件的文件数量
     *
     * @param path
     * @param file
     * @return
     * @throws Exception
     * @throws IOException
     */
    @Override
    public long count(String path, String file) throws Exception {
        // Adds the number of subdirectories from listDir to the number of matching files, for
        // example 2 directories and 5 files give 7; the file filter only affects the file part.
        List<CloudFile> list = listDir(path);
        int i = 0;
        if (list != null) {
            i = list.size();
        }
        return i + countFiles(path, file);
    }

    /**
     * File copying and the directory create/rename/remove-by-id operations below throw
     * UndoExcpetion.
     */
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

    /**
     * 在分布式文件系统中删除文件
     *
     * @param path
     * @throws IOException
     */
    @Override
    public void deleteInFS(String path) throws IOException {
        // A missing path is ignored, so deleting something that does not exist succeeds; any
        // Alluxio failure is wrapped in an IOException, and the index is not touched.
        try {
            AlluxioURI uri = new AlluxioURI(path);
            URIStatus status = getStatus(uri);
            if (status != null) {
                getClient().delete(uri, deleteOptions);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    protected String mkDirsInFs(String path) throws IOException {
        // The root is never created, but its status is still read below so its id can be returned.
        AlluxioURI uri = new AlluxioURI(path);
        try {
            if (!"/".equals(path)) {
                getClient().createDirectory(uri, mkdirOptions);
            }
        } catch (FileAlreadyExistsException e) {
            e.printStackTrace();
        } catch (InvalidPathException e) {
            e.printStackTrace();
        } catch (AlluxioException e) {
            e.printStackTrace();
        }

        URIStatus tf;
        try {
            // Returns the directory's file id as a string, or null when reading the status throws
            // an AlluxioException.
            tf = getStatus(uri);
            return String.valueOf(tf.getFileId());
        } catch (AlluxioException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected String mkDirInFs(String path) throws Exception {
        AlluxioURI uri = new AlluxioURI(path);
        // Non-recursive: the parent directory has to exist already; creation errors are printed
        // and the status is read regardless.
        CreateDirectoryOptions mkdirOptions = CreateDirectoryOptions.defaults().setRecursive(false).setAllowExists(true)
                .setWriteType(WriteType.THROUGH);
        try {
            getClient().createDirectory(uri, mkdirOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
        URIStatus status = getStatus(uri);
        return String.valueOf(status.getFileId());
    }

    @Override
    protected String mkDirInFs(String parentId, String dir) throws Exception {
        // The parent is found by index id and the child path is built as parent path + "/" + dir;
        // a missing parent raises DirNotExistException.
        CreateDirectoryOptions mkdirOptions = CreateDirectoryOptions.defaults().setRecursive(false).setAllowExists(true)
                .setWriteType(WriteType.THROUGH);
        AlluxioURI uri = null;
        try {
            CloudFile file = getFileById(parentId);
            if (file == null) {
                throw new DirNotExistException("id :" + parentId);
            }
            String path = file.getPath();
            uri = new AlluxioURI(path + "/" + dir);
            getClient().createDirectory(uri, mkdirOptions);
        } catch (AlluxioException e) {
            throw new IOException(e);
        }
        URIStatus status;
        try {
            status = getStatus(uri);
        } catch (Exception e) {
            throw new IOException(e);
        }
        // Returns null when the new directory cannot be found afterwards.
        if (status == null) {
            return null;
        }
        return String.valueOf(status.getFileId());
    }

    @Override
    public void rmDir(String path) throws Exception {
        // A null path does nothing.
        AlluxioURI uri = null;
        if (path != null) {
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            uri = new AlluxioURI(path);
            // Matches every indexed path below the directory at any depth, for example for "/a"
            // both "/a/x" and "/a/b/y", but not the directory path itself.
            QueryBuilder qb = QueryBuilders.regexpQuery("path", escapeRegexp(path) + "/" + ".*");
            List<Map<String, Object>> list = getIndexClientUtil().getClient()
                    .searchByQuery(config.getEsIndex(), config.getEsDocType(), qb);
            if (list != null && list.size() > 0) {
                // Documents are marked deleted (delflag true) by their "_index_id" in one bulk
                // update instead of being removed, which hides them from every delflag-filtered
                // query.
                List<Map<String, Object>> requestList = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> m : list) {
                    Map<String, Object> req = new HashMap<String, Object>();
                    req.put("_index_id", m.get("_index_id"));
                    req.put("delflag", true);
                    requestList.add(req);
                }
                getIndexClientUtil().getClient().bulkUpdate(config.getEsIndex(), config.getEsDocType(), requestList);
            }
            // The index is marked first and the Alluxio tree is deleted recursively afterwards; if
            // the delete fails, the documents stay marked deleted.
            if (uri != null) {
                try {
                    URIStatus status = getStatus(uri);
                    if (status != null) {
                        getClient().delete(uri, deleteOptions);
                    }
                } catch (Exception e) {
                    throw new IOException(e);
                }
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
        // Lists every document not marked deleted, ordered by path.
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        qb.must(QueryBuilders.termQuery("delflag", false));
        SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(SortOrder.ASC);
        List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(), config.getEsDocType(), qb,
                sortBuilder);
        return map2CloudFile(list);
    }

    @Override
    public List<CloudFile> listDir(String path) throws Exception {
        // A null path means the root; after normalization it is "/".
        if (path == null) {
            path = "";
        }
        List<CloudFile> res = new ArrayList<CloudFile>();
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (!path.endsWith("/")) {
            path = path + "/";
        }

        // The distinct query runs on the underlying Elasticsearch client, so getClient must return
        // a CloudIndexClient for the cast to work.
        Client client = ((CloudIndexClient) getIndexClientUtil().getClient()).getClient();
        DistinctResponse response = new DistinctBuilder(client).setIndices(getConfig().getEsIndex()).setType(getConfig().getEsDocType())
                .setField("path").setReg(escapeRegexp(path) + "([^/]+)/.*").get();
        List<String> list = response.getList();
        for (String pn : list) {
            // Each distinct name becomes a directory entry whose path is path + name; duplicates
            // are skipped through res.contains, which depends on CloudFile equality.
            CloudFile cf = this.buildCloudFile(pn, path + pn);
            if (!res.contains(cf)) {
                cf.setFile(false);
                res.add(cf);
            }
        }
        RankUtil rankUtil = new RankUtil();
        CloudFile[] files = new CloudFile[res.size()];
        res.toArray(files);
        // Sorts with RankUtil.quick; the returned list comes from Arrays.asList, so it has a fixed
        // size.
        rankUtil.quick(files);
        return Arrays.asList(files);
    }

    @Override
    public List<CloudFile> listDirById(String id) throws Exception {
        // Unlike listDir, this lists Alluxio directly under the resolved path and keeps only
        // folders; an unknown id gives an empty list.
        List<CloudFile> resList = new ArrayList<CloudFile>();
        CloudFile file = getFileById(id);
        if (file != null) {
            AlluxioURI uri = new AlluxioURI(file.getPath());
            List<URIStatus> list = getClient().listStatus(uri);
            if (list != null && list.size() > 0) {
                for (URIStatus status : list) {
                    if (status.isFolder()) {
                        CloudFile cloudFile = new CloudFile();
                        cloudFile.setFile(false);
                        cloudFile.setLength(status.getLength());
                        cloudFile.setDate(new Date(status.getCreationTimeMs()));
                        cloudFile.setPath(status.getPath());
                        cloudFile.setId(String.valueOf(status.getFileId()));
                        cloudFile.setName(status.getName());
                        cloudFile.setParent(String.valueOf(status.getTtl()));
                        resList.add(cloudFile);
                    }
                }
            }
        }
        return resList;
    }

    @Override
    public List<CloudFile> listFileAndDir(String path) throws Exception {
        // A null path raises a RuntimeException instead of defaulting to the root.
        if (path != null) {
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            if (!path.endsWith("/")) {
                path = path + "/";
            }
            BoolQueryBuilder qb = QueryBuilders.boolQuery();
            qb.must(QueryBuilders.termQuery("delflag", false));
            qb.must(QueryBuilders.regexpQuery("path", escapeRegexp(path) + "([^/]+)"));
            SortBuilder sortBuilder = SortBuilders.fieldSort("path").order(SortOrder.ASC);
            List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(getConfig().getEsIndex(),
                    getConfig().getEsDocType(), qb, sortBuilder);
            // Files directly under path come first, ordered by path, and the subdirectories from
            // listDir follow.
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
    public void reset(IFsConfig config) throws InitException {
        // Closes the previous index manager before setConfig opens a new connection; the Alluxio
        // context is replaced by setConfig, not closed here.
        if (indexClientUtil != null) {
            getIndexClientUtil().getClient().getManager().close();
        }
        this.setConfig(config);
    }

    @Override
    public synchronized void setConfig(IFsConfig config) throws InitException {
        // The config is stored before the client is built, so getConfig returns the new config
        // even when initialization fails.
        this.config = (BigFileConfig) config;
        try {
            Properties properties = new Properties();
            String hostStr = ((BigFileConfig) config).getHost();
            // The host is expected as "host:port", for example "master:19998" gives hostname
            // "master" and port "19998".
            String[] hosts = hostStr.split(":");
            properties.put("alluxio.master.hostname", hosts[0]);
            properties.put("alluxio.master.port", hosts[1]);
            properties.put("alluxio.user.heartbeat.interval.ms", this.config.getHeartbeatInterval());
            properties.put("alluxio.user.network.netty.timeout.ms", this.config.getNettyTimeout());

            ConfigurationMutil conf = new ConfigurationMutil(properties);
            ClientContextMulti uContext = new ClientContextMulti(conf);
            fsc = new FileSystemContextMulti(uContext);
            client = BaseFileSystemMulti.Factory.get(fsc);
        } catch (Exception e) {
            throw new RuntimeException("bigfs client init error.");
        }
        if (getConfig().isUseEs()) {
            indexClientUtil = new IndexClientUtil();
            // With the index enabled, hosts and cluster name are required before connecting, and
            // an index name is required after.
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

            // Creates the index with the configured shard and replica counts only when it does not
            // exist yet.
            if (!getIndexClientUtil().getClient().getManager().existIndex(this.config.getEsIndex())) {
                try {
                    getIndexClientUtil().getClient().getManager().createIndex(this.config.getEsIndex(), this.config.getShardsNumber(),
                            this.config.getReplicasNumber());
                } catch (Exception e) {
                    throw new InitException("create index error.", e);
                }
            }
            String json = this.getMapping(this.config.getEsDocType());
            try {
                // The mapping for the doc type is created only when missing; an InitException from
                // it is wrapped in a RuntimeException by the outer catch.
                if (!getIndexClientUtil().getClient().getManager().existMapping(this.config.getEsIndex(), this.config.getEsDocType())) {
                    try {
                        getIndexClientUtil().getClient().getManager().createMapping(this.config.getEsIndex(), this.config.getEsDocType(),
                                json);
                    } catch (Exception e) {
                        throw new InitException("create mapping error.", e);
                    }

                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public boolean exist(String path) throws Exception {
        // Checks Alluxio only, not the index; getStatus turns a missing file into null.
        URIStatus status = getStatus(new AlluxioURI(path));
        return status != null;
    }

    /**
     * 从FS中获取文件的输入流，文件不存在时返回null。
     *
     * @param path
     * @return
     * @throws Exception
     */
    @Override
    public InputStream getInputStream(String path) throws Exception {
        AlluxioURI uri = new AlluxioURI(path);
        URIStatus status = getStatus(uri);
        if (status != null) {
            // The caller owns the returned stream and must close it; a missing file gives null.
            FileInStreamMulti in = getClient().openFile(uri, readFileOptions);
            return in;
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        // Releases the index connection and then the Alluxio context; client is cleared so the
        // file operations can no longer be used.
        if (indexClientUtil != null) {
            getIndexClientUtil().getClient().getManager().close();
            getIndexClientUtil().getClient().getManager().close();
        }
        if (client != null && fsc != null) {
            fsc.close();
            client = null;
        }
    }

    @Override
    public FSStatus getStatus() throws IOException {
        FSStatus status = new FSStatus();
        Configuration config = new Configuration();
        // Asks the master for the under-storage address, and the master client is released in
        // finally even if the call fails.
        FileSystemMasterClient fsmc = fsc.acquireMasterClient();
        try {
            config.set("fs.default.name", fsmc.getUfsAddress());
        } catch (TException e) {
            throw new IOException(e);
        } finally {
            fsc.releaseMasterClient(fsmc);
        }
        // Capacity and used space come from a Hadoop FileSystem opened on that address, so they
        // describe the under storage.
        FileSystem fs = FileSystem.get(config);
        status.setCapacity(fs.getStatus().getCapacity());
        status.setUsed(fs.getStatus().getUsed());
        return status;
    }

    @Override
    public String getFileId(String path) throws Exception {
        // Returns the Alluxio file id of path as a decimal string.
        AlluxioURI uri = new AlluxioURI(path);
        URIStatus status = getStatus(uri);
        long id = status.getFileId();
        return id + "";
    }

    private BaseFileSystemMulti getClient() {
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
        // tfsName is treated as an index id; only FileDoesNotExistException means false, and any
        // other failure is rethrown.
        try {
            CloudFile file = this.getFileById(tfsName);
            // Calls the client directly instead of the getStatus wrapper so that a missing file
            // shows up as an exception.
            getClient().getStatus(new AlluxioURI(file.getPath()));
        } catch (Exception e) {
            if (e instanceof FileDoesNotExistException) {
                return false;
            }
            throw e;
        }
        return true;
    }

    @Override
    protected boolean rmFile(String file) throws IOException {
        // Deletes the Alluxio file found through the index id with default delete options; the
        // index document is left as it is, and any failure becomes a RuntimeException.
        try {
            CloudFile cf = getFileById(file);
            getClient().delete(new AlluxioURI(cf.getPath()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    @Override
    protected HashMap<String, Object> buildFile(String file, String dir) throws Exception {
        // Base index document: parent is always 0 and delflag starts false so listings include it;
        // saveFile and write2Fs add length, token and tfsname once the file is written.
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
        // Reads the doc type field directly from the config.
        return config.esDocType;
    }

    @Override
    public InputStream getInputStreamFromFs(String tfsName) throws Exception {
        // Both a missing index entry and a missing Alluxio file raise FileNotExistException; the
        // caller must close the returned stream.
        CloudFile file = this.getFileById(tfsName);
        if (file == null) {
            throw new FileNotExistException("no exist:" + tfsName);
        }
        AlluxioURI uri = new AlluxioURI(file.getPath());
        URIStatus status = getStatus(uri);
        if (status == null) {
            throw new FileNotExistException("no exist:" + tfsName);
        }
        FileInStreamMulti in = getClient().openFile(uri, readFileOptions);
        return in;
    }

    /**
     * Turns FileDoesNotExistException into a null result, logged only at debug level; other
     * Alluxio and IO errors propagate, and most callers treat null as "not found".
     */
    private URIStatus getStatus(AlluxioURI uri) throws AlluxioException, IOException {
        URIStatus status = null;
        try {
            status = getClient().getStatus(uri);
        } catch (FileDoesNotExistException e) {
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage(), e);
            }
        }
        return status;
    }

}
