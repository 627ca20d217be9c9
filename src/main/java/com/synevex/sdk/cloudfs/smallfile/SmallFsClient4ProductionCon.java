/*
 * Stores small files by writing each file's bytes as a TFS object through DefaultTfsManager and
 * its metadata as an Elasticsearch document whose id is the full path. Directories exist only as
 * documents with an empty TFS name, and each document names its directory in "parent", which
 * listings and counts match on. Creates use external version 1, so a second create at a taken path
 * raises a version conflict that reSave settles by overwriting only soft-deleted entries.
 * Directory removal sets "delflag" instead of deleting documents, and most lookups treat flagged
 * entries as absent. setConfig must run first, since it builds the index client and configures the
 * TFS manager.
 */
package com.synevex.sdk.cloudfs.smallfile;

import static com.synevex.sdk.cloudfs.IndexClientImpl.escapeRegexp;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.taobao.common.tfs.DefaultTfsManager;
import com.taobao.common.tfs.packet.FileInfo;
import com.synevex.sdk.cloudfs.AbsCloudFsClient4Production;
import com.synevex.sdk.cloudfs.AbstractFsConfig;
import com.synevex.sdk.cloudfs.CloudFile;
import com.synevex.sdk.cloudfs.DigestUtils;
import com.synevex.sdk.cloudfs.FSStatus;
import com.synevex.sdk.cloudfs.IFsConfig;
import com.synevex.sdk.cloudfs.exception.DirExistException;
import com.synevex.sdk.cloudfs.exception.FileExistException;
import com.synevex.sdk.cloudfs.exception.FileNotExistException;
import com.synevex.sdk.cloudfs.exception.SaveFileException;
import com.synevex.sdk.cloudindexdb.ICloudIndexClient;
import com.synevex.sdk.cloudindexdb.exception.InitException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.elasticsearch.index.VersionType;
import org.elasticsearch.index.engine.VersionConflictEngineException;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.sort.SortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 小文件存储，用于存储小文件，文件内容存于TFS，文件索引存于elasticsearch
 */
public class SmallFsClient4ProductionCon extends AbsCloudFsClient4Production {

    /**
     * Command template run over SSH by getStatus; its last output line supplies the capacity
     * figure read by getTotal.
     */
    private static final String getServerCmd = "tfs/bin/ssm -s host -i 'server'";
    /**
     * Run on the same SSH session right after the server query; its last output line supplies the
     * used-space figure read by getUsed.
     */
    private static final String getBlockCmd = "tfs/bin/ssm -s host -i 'block'";

    private static final Logger log = LoggerFactory.getLogger(SmallFsClient.class);

    /**
     * External versioning: every create passes version 1, so Elasticsearch rejects it with
     * VersionConflictEngineException when a document with that path already exists, live or
     * soft-deleted, and each caller hands that case to reSave.
     */
    private static final VersionType vt = VersionType.EXTERNAL;
    /**
     * Set only by setConfig and null until then; getConfig exposes it for the index name and doc
     * type used by every query.
     */
    private SmallFileConfig config;

    private boolean useEs() {
        return config.isUseEs();
    }

    /**
     * close and reset both destroy this manager; reset then swaps in a new instance before
     * setConfig configures it.
     */
    private DefaultTfsManager tfsManager = new DefaultTfsManager();
    /**
     * Created and connected by setConfig; every index read and write goes through its client.
     */
    private IndexClientUtil indexClientUtil;

    /*
     * 功 能：根据文件路径获取文件信息 参 数：path：文件路径，name：文件名
     */
    @Override
    public CloudFile getFile(String path, String name) throws Exception {
        // Documents are keyed by full path; no slash normalisation happens here, so a path ending
        // in "/" produces an id with a double slash that will not match.
        String filePath = path + "/" + name;
        Map<String, Object> file = getIndexClientUtil().getClient().getDocByID(getConfig().getEsIndex(),
                getConfig().getEsDocType(), filePath);
        // A soft-deleted entry is reported as missing, the same as no document at all.
        if (file != null && (!(boolean) file.get("delflag"))) {
            return map2CloudFile(file);
        }
        return null;
    }

    /*
     * 功 能：保存文件到文件系统，不存在的目录自动创建 参 数：in 输入流，dst 目的路径
     */
    @Override
    public String saveFileWithDir(InputStream in, String dst) throws Exception {
        // fp[0] serves as the parent directory path and fp[1] as the file name for the rest of the
        // method.
        String[] fp = splitFilePath(dst);
        Map<String, Object> parentDir = getIndexClientUtil().getClient().getDocByID(getConfig().getEsIndex(),
                getConfig().getEsDocType(), fp[0]);
        String id = null;
        // A missing or soft-deleted parent takes the branch that creates directories first; a live
        // parent goes straight to saveFile at the end.
        if (parentDir == null || ((boolean) parentDir.get("delflag") == true)) {
            String parentId = null;
            if (fp[0] != null && !fp[0].isEmpty()) {
                try {
                    // DirExistException here means the parent counts as existing after all, so the
                    // plain saveFile route is used instead of failing the upload.
                    parentId = mkDirs(fp[0]);
                } catch (Exception e) {
                    if (e instanceof DirExistException) {
                        return saveFile(in, fp[1], fp[0]);
                    }
                    throw e;
                }
            }

            // The whole stream is buffered in memory, since both the TFS write and the MD5 token
            // need the complete bytes.
            byte[] bs = readBytes(in);
            // Empty input stores nothing and yields an empty TFS name, not null, so zero-length
            // files pass this check and are indexed with an empty tfsname.
            String tfsName = saveFile(bs);
            if (tfsName == null) {
                throw new SaveFileException("tfs save file error.");
            }
            // parentId is whatever mkDirs returned, or null when fp[0] was empty and no directory
            // was created.
            Map<String, Object> doc = buildDoc(dst, fp[1], parentId, tfsName, bs);
            try {
                // Create-only write without refresh; a path already present in the index raises a
                // version conflict, handled in the catch below.
                id = getIndexClientUtil().getClient().saveDoc(config.getEsIndex(), config.getEsDocType(), dst, doc,
                        false, vt, 1);
                if (id != null) {
                    return id;
                } else {
                    // A null id leaves no document pointing at the new TFS object, so it is
                    // unlinked and the method falls through to return null.
                    rmFile(tfsName);
                }
            } catch (Exception e) {
                if (e instanceof VersionConflictEngineException) {
                    try {
                        // reSave overwrites only a soft-deleted entry; a live one makes it return
                        // null, reported as FileExistException. Any failure in this branch unlinks
                        // the TFS object just written before rethrowing.
                        id = reSave(doc, false);
                        if (id == null) {
                            throw new FileExistException("file has exist.");
                        }
                        return id;
                    } catch (Exception e1) {
                        rmFile(tfsName);
                        throw e1;
                    }
                } else {
                    throw e;
                }
            }
        } else {
            // The parent is live, so the file is saved directly under it by name and directory.
            id = saveFile(in, fp[1], fp[0]);
        }
        return id;
    }

    /*
     * 功 能：保存文件到文件系统，不存在的目录自动创建 参 数：local 源文件，dst 目的路径
     */
    @Override
    public String saveFileWithDir(String local, String dst) throws Exception {
        // The stream is opened here and closed in finally whether saveFileWithDir returns or
        // throws.
        InputStream in = null;
        try {
            in = new FileInputStream(local);
            return saveFileWithDir(in, dst);
        } finally {
            if (in != null)
                in.close();
        }
    }

    /*
     * 功 能：向文件系统中某个路径写入文件，参数name为当前文件名称，不包含路径 参 数：dir 写入路径，name文件名称
     */
    @Override
    public String saveFile(InputStream in, String name, String dir) throws Exception {
        // Normalises dir to start and end with a slash, so "a/b" becomes "/a/b/", before it is
        // passed to buildFile.
        if (!dir.startsWith("/")) {
            dir = ("/" + dir);
        }
        if (!dir.endsWith("/")) {
            dir = (dir + "/");
        }
        Map<String, Object> doc = buildFile(name, dir);
        String id = null;
        // The TFS write comes first so the document can record its name; the branches below unlink
        // it when indexing yields null or the conflict cannot be resolved.
        byte[] bs = readBytes(in);
        String tfsName = saveFile(bs);
        if (tfsName == null) {
            throw new SaveFileException("tfs save file error.");
        }
        try {
            // Length, MD5 hex token and TFS name are added to the document from buildFile, whose
            // "path" entry then becomes the document id.
            doc.put("length", bs.length);
            doc.put("token", buildToken(bs));
            doc.put("tfsname", tfsName);
            id = getIndexClientUtil().getClient().saveDoc(config.getEsIndex(), config.getEsDocType(),
                    (String) doc.get("path"), doc, false, vt, 1);
            if (id != null) {
                return id;
            } else {
                rmFile(tfsName);
            }
        } catch (Exception e) {
            if (e instanceof VersionConflictEngineException) {
                try {
                    id = reSave(doc, false);
                    if (id == null) {
                        throw new FileExistException("file has exist.");
                    }
                    return id;
                } catch (Exception e1) {
                    rmFile(tfsName);
                    throw e1;
                }
            } else {
                throw e;
            }
        }
        // Reached only when saveDoc returned null, after the content was unlinked.
        return null;
    }

    /*
     * 功 能：分段写入文件 参 数：file 源文件，offset 起始位置，length 长度，name 文件名称，dir 写入路径
     */
    @Override
    public boolean write2Fs(RandomAccessFile file, long offset, long length, String name, String dir) throws Exception {
        // Same flow as saveFile(InputStream, String, String), except the bytes come from
        // readBytes(file, offset, length), dir is used without normalisation and success is
        // reported as a boolean instead of the id.
        Map<String, Object> doc = buildFile(name, dir);
        String id = null;
        byte[] bs = readBytes(file, offset, length);
        String tfsName = saveFile(bs);
        if (tfsName == null) {
            throw new SaveFileException("tfs save file error.");
        }
        try {
            doc.put("length", bs.length);
            doc.put("token", buildToken(bs));
            doc.put("tfsname", tfsName);
            id = getIndexClientUtil().getClient().saveDoc(config.getEsIndex(), config.getEsDocType(),
                    (String) doc.get("path"), doc, false, vt, 1);
            if (id != null) {
                return true;
            } else {
                rmFile(tfsName);
            }
        } catch (Exception e) {
            if (e instanceof VersionConflictEngineException) {
                try {
                    // A live entry at the same path makes reSave return null, turned into
                    // FileExistException; any failure here unlinks the stored content before
                    // rethrowing.
                    if (reSave(doc, false) == null) {
                        throw new FileExistException("file has exist.");
                    }
                    return true;
                } catch (Exception e1) {
                    rmFile(tfsName);
                    throw e1;
                }
            } else {
                throw e;
            }
        }
        // False only after saveDoc returned null and the TFS object was unlinked.
        return false;
    }

    /*
     * 功 能：获取所有子目录 递归全部子项 参 数：path（目录路径）
     */
    @Override
    public List<CloudFile> getDirs(String path) throws Exception {
        // Depth-first collection of directories only: direct children are added first, then each
        // child's descendants, so for /a with children /a/b and /a/c, where /a/b holds /a/b/d, the
        // result is [/a/b, /a/c, /a/b/d].
        List<CloudFile> resList = new ArrayList<CloudFile>();
        List<CloudFile> list = listDir(path);
        if (list != null && list.size() > 0) {
            resList.addAll(list);
            for (CloudFile cf : list) {
                // Recursion stops at directories with no live child directories; each level issues
                // one search.
                resList.addAll(getDirs(cf.getPath()));
            }
        }
        return resList;
    }

    /*
     * 功 能：上传文件,参数local为当前文件路径，dst为文件系统文件路径 参 数：local 源文件，dst 目的路径
     */
    @Override
    public String saveFile(String local, String dst) throws Exception {
        // try-with-resources closes the stream once saveFile has read it to the end.
        try (FileInputStream fin = new FileInputStream(local)) {
            String[] fp = splitFilePath(dst);
            return saveFile(fin, fp[1], fp[0]);
        }
    }

    /*
     * 功 能：根据路径删除文件系统中的文件 参 数：path（文件路径） 如：/temp/test/name.jpg
     */
    @Override
    public boolean deleteFile(String filePath) throws Exception {
        // filePath is used directly as the document id, without slash normalisation.
        Map<String, Object> fileMap = getIndexClientUtil().getClient().getDocByID(getConfig().getEsIndex(),
                getConfig().getEsDocType(), filePath);
        if (fileMap != null && !((boolean) fileMap.get("delflag"))) {
            // A document whose TFS object is already gone is removed outright; zero-length files
            // have an empty tfsname, which existTfs reports as absent, so they take this branch.
            // Otherwise the object is unlinked first and the document deleted only if that
            // succeeded, so a failed unlink returns false and keeps the entry.
            if (!existTfs((String) fileMap.get("tfsname").toString())) {
                return getIndexClientUtil().getClient().deleteDoc(getConfig().getEsIndex(), getConfig().getEsDocType(),
                        (String) fileMap.get("_index_id"), true);
            } else {
                if (rmFile((String) fileMap.get("tfsname").toString())) {
                    return getIndexClientUtil().getClient().deleteDoc(getConfig().getEsIndex(),
                            getConfig().getEsDocType(), (String) fileMap.get("_index_id"), true);
                }
            }
        }
        return false;
    }

    /*
     * 功 能：根据索引ID删除文件系统中的文件 参 数：id（索引ID）
     */
    @Override
    public boolean deleteFileById(String id) throws Exception {
        // Ids are document paths, so deleting by id is deleting by path.
        return deleteFile(id);
    }

    /*
     * 功 能：根据文件路径重命名文件系统中的文件 参 数：filePath（文件路径），fileName（文件名称）
     */
    @Override
    public boolean rename(String filePath, String fileName) throws Exception {
        // Path and id are the same key here, so renaming by path is renaming by id.
        return renameById(filePath, fileName);
    }

    /*
     * 功 能：根据ID命名文件系统中的文件 参 数：id（索引ID），fileName（文件名称）
     */
    @Override
    public boolean renameById(String id, String fileName) throws Exception {
        // Only a live entry is renamed; a missing or soft-deleted one returns false.
        Map<String, Object> fileMap = getIndexClientUtil().getClient().getDocByID(getConfig().getEsIndex(),
                getConfig().getEsDocType(), id);
        if (fileMap != null && ((boolean) fileMap.get("delflag") == false)) {
            return rename(fileName, fileMap);
        }
        return false;
    }

    /*
     * 功 能：更改名称 参 数：fileName新名称
     */
    private boolean rename(String fileName, Map<String, Object> file) throws Exception {
        // Because the id is the path, a rename is a save under a new id followed by deleting the
        // old one. "_index_id" is taken out of the map before the save, and its value is the old
        // path used for that final delete.
        file.put("name", fileName);
        String oldPath = (String) file.remove("_index_id");
        String[] fp = splitFilePath(oldPath);
        // The new path is fp[0] + "/" + fileName, keeping the same directory; the stored "parent"
        // field is left unchanged.
        String path = fp[0] + "/" + fileName;
        file.put("path", path);
        String id = null;
        try {
            // This write refreshes immediately, unlike file creation; a conflict means the new
            // path is taken, and reSave either overwrites a soft-deleted entry or returns null.
            id = getIndexClientUtil().getClient().saveDoc(config.getEsIndex(), config.getEsDocType(), path, file, true,
                    vt, 1);
        } catch (Exception e) {
            if (e instanceof VersionConflictEngineException) {
                try {
                    id = reSave(file, false);
                } catch (Exception e1) {
                    throw e1;
                }
            } else {
                throw e;
            }
        }
        // The old document is deleted only after the new one was saved; if the target path was
        // live, id is null and both entries stay as they were.
        if (id != null) {
            getIndexClientUtil().getClient().deleteDoc(config.getEsIndex(), config.getEsDocType(), oldPath, true);
            return true;
        }
        return false;
    }

    /*
     * 功 能：根据文件路径获取TFS中文件写入OutputStream 参 数：path（文件路径）
     */
    @Override
    public boolean fetchFile(String filePath, OutputStream fos) throws Exception {
        // Path and id are the same key, so both fetchFile overloads forward to fetchFileById.
        return fetchFileById(filePath, fos);
    }

    /*
     * 功 能：根据文件路径获取TFS中文件,文件写入LocalFile 参 数：path（文件路径）
     */
    @Override
    public boolean fetchFile(String filePath, String localFile) throws Exception {
        return fetchFileById(filePath, localFile);
    }

    /*
     * 功 能：根据索引ID获取TFS中文件,文件写入LocalFile 参 数：id（ID）
     */
    @Override
    public boolean fetchFileById(String id, String localFile) throws Exception {
        // The document is used whatever its delflag value; only a missing document returns false.
        try {
            Map<String, Object> file = indexClientUtil.getClient().getDocByID(config.getEsIndex(),
                    config.getEsDocType(), id);
            if (file == null) {
                return false;
            }
            // Zero-length files were indexed with an empty TFS name, so they are materialised by
            // creating or truncating the local file without calling TFS.
            if ((Integer) file.get("length") == 0 && (boolean) file.get("file")) {
                try (FileOutputStream fout = new FileOutputStream(new File(localFile));) {
                }
                return true;
            }
            String tfsName = (String) file.get("tfsname");
            // The TFS manager's own boolean result is returned as the method's result.
            return tfsManager.fetchFile(tfsName, null, localFile);
        } catch (Exception e) {
            throw e;
        }
    }

    /*
     * 功 能：根据索引ID获取TFS中文件写入OutputStream 参 数：id（索引ID）
     */
    @Override
    public boolean fetchFileById(String id, OutputStream fos) throws Exception {
        try {
            Map<String, Object> file = indexClientUtil.getClient().getDocByID(config.getEsIndex(),
                    config.getEsDocType(), id);
            if (file == null) {
                return false;
            }
            // An empty file writes nothing to fos and still reports success.
            if ((Integer) file.get("length") == 0 && (boolean) file.get("file")) {
                // 空文件
                return true;
            }
            String tfsName = (String) file.get("tfsname");
            return tfsManager.fetchFile(tfsName, null, fos);
        } catch (Exception e) {
            throw e;
        }
    }

    /*
     * 功 能：获取TFS中文件byte数组 参 数：path（文件路径）
     */
    @Override
    public byte[] fetchFileContent(String path) throws Exception {
        return fetchFileContentById(path);
    }

    /*
     * 功 能：根据索引ID获取TFS中文件byte数组 参 数：id（索引ID）
     */
    @Override
    public byte[] fetchFileContentById(String id) throws Exception {
        // The boolean result is ignored, so a missing document and an empty file both yield an
        // empty array.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        fetchFileById(id, baos);
        return baos.toByteArray();
    }

    /*
     * 功 能：根据文件名称全文检索文件系统相关文件信息 参 数：file文件名称 返 回：List<CloudFile>
     */
    @Override
    public List<CloudFile> listFiles(String file) throws Exception {
        // Without a name filter this returns every live file and directory; otherwise the name
        // must contain the text through a "*text*" wildcard, so "log" matches both "app.log" and
        // "logs".
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        if (file != null && !"".equals(file)) {
            qb.must(QueryBuilders.wildcardQuery("name", "*" + file + "*"));
        }
        qb.must(QueryBuilders.termQuery("delflag", false));
        SortBuilder sb = SortBuilders.fieldSort("path").order(SortOrder.ASC);
        List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(),
                config.getEsDocType(), qb, sb);
        return map2CloudFile(list);
    }

    /*
     * 功 能：根据文件路径下某个目录下的文件名称全文检索文件系统相关文件信息 参 数：path:文件路径，file：文件名称 返 回：List<CloudFile>
     */
    @Override
    public List<CloudFile> listFiles(String path, String file) throws Exception {
        // A null path falls back to the index-wide name search.
        if (path == null) {
            return listFiles(file);
        }
        // Normalises to a leading slash and no trailing slash, so "a/b/" becomes "/a/b", the form
        // used for directory ids and parent fields.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        Map<String, Object> fileMap = getIndexClientUtil().getClient().getDocByID(getConfig().getEsIndex(),
                getConfig().getEsDocType(), path);
        // The directory must exist and be live, otherwise null is returned rather than an empty
        // list; results include both files and subdirectories.
        if (fileMap != null && ((boolean) fileMap.get("delflag") == false)) {
            BoolQueryBuilder qb = QueryBuilders.boolQuery();
            qb.must(QueryBuilders.termQuery("delflag", false));
            qb.must(QueryBuilders.termQuery("parent", path));
            if (file != null && !"".equals(file)) {
                qb.must(QueryBuilders.wildcardQuery("name", "*" + file + "*"));
            }
            SortBuilder sb = SortBuilders.fieldSort("path").order(SortOrder.ASC);
            List<Map<String, Object>> files = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(),
                    config.getEsDocType(), qb, sb);
            return map2CloudFile(files);
        }
        return null;
    }

    /*
     * 功 能：根据文件名称全文检索文件系统相关文件信息,限制条数，可分页 参 数：file（文件名称） from:起始
     * size:从From偏移开始返回的记录数目 返 回：List<CloudFile>
     */
    @Override
    public List<CloudFile> listFiles(String file, int from, int size) throws Exception {
        // Unlike the unpaged search, an empty string still adds the wildcard "**", which matches
        // every name.
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        qb.must(QueryBuilders.termQuery("delflag", false));
        if (file != null) {
            qb.must(QueryBuilders.wildcardQuery("name", "*" + file + "*"));
        }
        SortBuilder sb = SortBuilders.fieldSort("path").order(SortOrder.ASC);
        // from and size go to the search as offset and page size; the path sort gives the pages a
        // fixed order.
        List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(),
                config.getEsDocType(), qb, from, size, sb);
        return map2CloudFile(list);
    }

    /*
     * 功 能：根据文件路径下某个目录下的文件名称全文检索文件系统相关文件信息 参 数：path：文件路径，file：文件名称
     * from:起始 size:从From偏移开始返回的记录数目 返 回：List<CloudFile>
     */
    @Override
    public List<CloudFile> listFiles(String path, String file, int from, int size) throws Exception {
        // Unlike the unpaged variant, this does not check that the directory exists and returns
        // files only, so a missing directory is simply a query that matches nothing.
        if (path == null) {
            return listFiles(file, from, size);
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        qb.must(QueryBuilders.termQuery("delflag", false));
        qb.must(QueryBuilders.termQuery("parent", path));
        if (file != null && !"".equals(file)) {
            qb.must(QueryBuilders.wildcardQuery("name", "*" + file + "*"));
        }
        qb.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISFILE));
        SortBuilder sb = SortBuilders.fieldSort("path").order(SortOrder.ASC);
        List<Map<String, Object>> files = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(),
                config.getEsDocType(), qb, from, size, sb);
        return map2CloudFile(files);
    }

    /*
     * 功 能：根据文件名称全文检索文件系统相关文件数目 参 数：path（文件路径），file（文件名称） 返 回：文件数目
     */
    @Override
    public long countFiles(String path, String file) throws Exception {
        // Counts live files only (file == true), optionally limited to one directory and a name
        // substring.
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        if (path != null && !"".equals(path)) {
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            Map<String, Object> fileMap = getIndexClientUtil().getClient().getDocByID(getConfig().getEsIndex(),
                    getConfig().getEsDocType(), path);
            // The parent term uses the directory's stored id, which is its normalised path.
            if (fileMap != null && (!(boolean) fileMap.get("delflag"))) {
                qb.must(QueryBuilders.termQuery("parent", fileMap.get("_index_id")));
            } else {
                // A missing directory counts as zero. Only "/" normalises to an empty path, and
                // that case counts documents whose parent is the empty string.
                if (!path.isEmpty()) {
                    return 0;
                }
                qb.must(QueryBuilders.termQuery("parent", path));
            }
        }
        if (file != null && !"".equals(file)) {
            qb.must(QueryBuilders.wildcardQuery("name", "*" + file + "*"));
        }
        qb.must(QueryBuilders.termQuery("delflag", false));
        qb.must(QueryBuilders.termQuery("file", true));
        return getIndexClientUtil().getClient().countByQuery(config.getEsIndex(), config.getEsDocType(), qb);
    }

    /*
     * 功 能：根据路径及文件名称全文检索文件系统相关文件目录数 参 数：path（文件路径），file（文件名称） 返 回：文件及目录数目
     */
    @Override
    public long count(String path, String file) throws Exception {
        // Counts files and directories together; a path that normalises to a missing or
        // soft-deleted directory returns 0 at once.
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        if (path != null && !"".equals(path)) {
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            Map<String, Object> fileMap = getIndexClientUtil().getClient().getDocByID(getConfig().getEsIndex(),
                    getConfig().getEsDocType(), path);
            if (fileMap != null && (boolean) fileMap.get("delflag") == false) {
                qb.must(QueryBuilders.termQuery("parent", path));
            } else {
                return 0;
            }
        }
        if (file != null && !"".equals(file)) {
            qb.must(QueryBuilders.wildcardQuery("name", "*" + file + "*"));
        }
        qb.must(QueryBuilders.termQuery("delflag", false));
        return getIndexClientUtil().getClient().countByQuery(config.getEsIndex(), config.getEsDocType(), qb);
    }

    /**
     * Copies a file by fetching its whole content and storing it as a new TFS object, so the copy
     * gets its own TFS name. The destination's parent must already exist and be live; no
     * directories are created, and false is returned otherwise.
     */
    @Override
    public boolean cpFile(String src, String dst) throws Exception {
        Map<String, Object> fileMap = getIndexClientUtil().getClient().getDocByID(getConfig().getEsIndex(),
                getConfig().getEsDocType(), src);
        if (fileMap != null && (boolean) fileMap.get("delflag") == false) {
            // The source's id is dropped; length and token carry over, while path, name, parent,
            // date and tfsname are replaced below.
            fileMap.remove("_index_id");
            String[] fp = splitFilePath(dst);
            Map<String, Object> parentMap = getIndexClientUtil().getClient().getDocByID(getConfig().getEsIndex(),
                    getConfig().getEsDocType(), fp[0]);
            if (parentMap != null && (boolean) parentMap.get("delflag") == false) {
                fileMap.put("path", dst);
                fileMap.put("name", fp[1]);
                fileMap.put("parent", fp[0]);
                fileMap.put("date", new Date());
                // fetchFileContent reads by the source path; an empty source gives an empty array,
                // which saveFile(byte[]) turns into an empty TFS name, matching how empty files
                // are stored.
                fileMap.put("tfsname", saveFile(fetchFileContent(src)));
                try {
                    String id = indexClientUtil.getClient().saveDoc(config.getEsIndex(), config.getEsDocType(), dst,
                            fileMap, false, vt, 1);
                    if (id != null) {
                        return true;
                    }
                } catch (Exception e) {
                    if (e instanceof VersionConflictEngineException) {
                        try {
                            // A live entry at the destination makes reSave return null, so the
                            // copy reports false.
                            return reSave(fileMap, false) != null;
                        } catch (Exception e1) {
                            throw e1;
                        }
                    } else {
                        throw e;
                    }
                }
            }
        }
        // Reached when the source or destination parent is missing or soft-deleted, or saveDoc
        // returned null.
        return false;
    }

    /*
     * 功 能：创建目录 包括不存在的父级目录 参 数：path（目录路径） 返 回：id（目录ID）
     */
    @Override
    public String mkDirs(String path) throws Exception {
        // Throws DirExistException when the target is already live; saveFileWithDir uses this to
        // detect a parent that turned out to exist.
        if (exist(path)) {
            throw new DirExistException("the dir " + path + " has exist!");
        }
        // path格式如 /temp/test，分段数大于2代表有父级目录，需要先创建父级目录
        if (!path.startsWith("/")) {
            path = ("/" + path);
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String id = null;
        Map<String, Object> doc = new HashMap<>();
        // split("/") on "/a/b" gives ["", "a", "b"], so more than two pieces means a parent below
        // the root. A live parent is linked by path; otherwise mkDirs recurses on it first, so
        // mkDirs("/x/y/z") with only /x present creates /x/y before /x/y/z.
        if (path.split("/").length > 2) {
            String[] ps = splitFilePath(path);
            String parentPath = ps[0];
            Map<String, Object> fileMap = getIndexClientUtil().getClient().getDocByID(getConfig().getEsIndex(),
                    getConfig().getEsDocType(), parentPath);
            if (fileMap != null && (boolean) fileMap.get("delflag") == false) {
                doc.put("parent", parentPath);
            } else {
                doc.put("parent", mkDirs(parentPath));
            }
        } else {
            // A single-segment path such as "/a" hangs off the root, whose parent value is "/".
            doc.put("parent", "/");
        }
        String[] fp = splitFilePath(path);
        doc.put("path", path);
        // Directories are stored with length "0", an empty TFS name and an empty token.
        doc.put("length", "0");
        doc.put("date", new Date());
        doc.put("file", CloudFile.FILE_ISDIR);
        doc.put("name", fp[1]);
        doc.put("tfsname", "");
        doc.put("token", "");
        doc.put("delflag", false);
        try {
            // Directory creation refreshes immediately, unlike file saves, and a version conflict
            // goes to reSave with refresh on.
            id = getIndexClientUtil().getClient().saveDoc(getConfig().getEsIndex(), getConfig().getEsDocType(), path,
                    doc, true, vt, 1);
        } catch (Exception e) {
            if (e instanceof VersionConflictEngineException) {
                try {
                    id = reSave(doc, true);
                } catch (Exception e1) {
                    throw e1;
                }
            } else {
                throw e;
            }
        }
        return id;
    }

    /*
     * 功 能：创建目录 参 数：path（目录路径）
     */
    @Override
    public String mkDir(String path) throws Exception {
        // Unlike mkDirs, the parent must already exist. "//" pairs are collapsed and a leading
        // slash added; then "/a" is created under the root, "/a/b" needs a live "/a", and "/"
        // (which splits into no pieces) is rejected as invalid.
        try {
            path = path.replaceAll("//", "/");
            if (!path.startsWith("/")) {
                path = ("/" + path);
            }
            if (exist(path)) {
                throw new DirExistException("the dir " + path + " has exist!");
            }
            int splen = path.split("/").length;
            if (splen == 2) {
                return mkDir(null, path);
            } else if (splen > 2) {
                String[] fp = splitFilePath(path);
                String parentId = "/";
                Map<String, Object> fileMap = getIndexClientUtil().getClient().getDocByID(getConfig().getEsIndex(),
                        getConfig().getEsDocType(), fp[0]);
                // The parent's stored id becomes the "parent" field; a missing parent other than
                // the root raises an error.
                if (fileMap != null && (boolean) fileMap.get("delflag") == false) {
                    parentId = (String) fileMap.get("_index_id");
                } else {
                    if (!"/".equals(fp[0])) {
                        throw new RuntimeException("this parent dir " + fp[0] + " is not exist.");
                    }
                }
                Map<String, Object> doc = new HashMap<String, Object>();
                doc.put("parent", parentId);
                doc.put("path", path);
                doc.put("length", "0");
                doc.put("date", new Date());
                doc.put("file", CloudFile.FILE_ISDIR);
                doc.put("name", fp[1]);
                doc.put("tfsname", "");
                doc.put("token", "");
                doc.put("delflag", false);
                try {
                    return getIndexClientUtil().getClient().saveDoc(getConfig().getEsIndex(),
                            getConfig().getEsDocType(), path, doc, true, vt, 1);
                } catch (Exception e) {
                    if (e instanceof VersionConflictEngineException) {
                        try {
                            return reSave(doc, true);
                        } catch (Exception e1) {
                            throw e1;
                        }
                    } else {
                        throw e;
                    }
                }
            } else {
                throw new RuntimeException("the dir [" + path + "] is invalid!");
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * With a parent id, the two are joined as parentId + "/" + dir and passed to mkDir(String),
     * which requires that parent to be live. Without one, dir becomes a root-level entry: "docs"
     * is stored at path "/docs" with name "docs".
     */
    @Override
    public String mkDir(String parentId, String dir) throws Exception {
        if (parentId != null) {
            return mkDir(parentId + "/" + dir);
        }
        String name = dir;
        if (dir.startsWith("/")) {
            name = dir.endsWith("/") ? dir.substring(1, dir.length() - 1) : dir.substring(1);
        } else {
            name = dir.endsWith("/") ? dir.substring(0, dir.length() - 1) : dir;
            dir = "/" + dir;
        }
        Map<String, Object> doc = new HashMap<String, Object>();
        // Root-level entries use "/" as parent, the value listDirById queries for a null id.
        doc.put("parent", "/");
        doc.put("path", dir);
        doc.put("length", "0");
        doc.put("date", new Date());
        doc.put("file", CloudFile.FILE_ISDIR);
        doc.put("name", name);
        doc.put("tfsname", "");
        doc.put("token", "");
        doc.put("delflag", false);
        try {
            // An existing entry at this path causes a version conflict; reSave overwrites it only
            // if soft-deleted and otherwise returns null.
            return getIndexClientUtil().getClient().saveDoc(getConfig().getEsIndex(), getConfig().getEsDocType(), dir,
                    doc, true, vt, 1);
        } catch (Exception e) {
            if (e instanceof VersionConflictEngineException) {
                try {
                    return reSave(doc, true);
                } catch (Exception e1) {
                    throw e1;
                }
            } else {
                throw e;
            }
        }
    }

    /*
     * 功 能：删除目录 参 数：path（目录路径）
     */
    @Override
    public void rmDir(String path) throws Exception {
        // Soft-deletes a directory and everything under it by setting delflag; no document is
        // removed and no TFS object is unlinked. A null path does nothing.
        if (path != null) {
            if (!path.startsWith("/")) {
                path = ("/" + path);
            }
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            BoolQueryBuilder qb = QueryBuilders.boolQuery();
            // Two should clauses: the regexp on the escaped path plus "/.*" matches descendants
            // only, so "/a" does not catch "/ab", and the term matches the directory itself.
            qb.should(QueryBuilders.regexpQuery("path", escapeRegexp(path) + "/" + ".*"));
            qb.should(QueryBuilders.termQuery("path", path));
            long count = getIndexClientUtil().getClient().countByQuery(config.getEsIndex(), config.getEsDocType(), qb);
            // Ceiling division into 1000-document pages: 2500 matches give 3 pages at offsets 0,
            // 1000 and 2000, and exactly 2000 give 2.
            int rqn = (int) (count % 1000 == 0 ? (count / 1000) : (count / 1000 + 1));
            for (int i = 0; i < rqn; i++) {
                List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(),
                        config.getEsDocType(), qb, i * 1000, 1000, new SortBuilder[0]);
                if (list != null && list.size() > 0) {
                    List<Map<String, Object>> requestList = new ArrayList<>();
                    for (Map<String, Object> m : list) {
                        Map<String, Object> req = new HashMap<>();
                        // Each update carries only the id and delflag, leaving the other fields as
                        // stored.
                        req.put("_index_id", m.get("_index_id"));
                        req.put("delflag", true);
                        requestList.add(req);
                    }
                    getIndexClientUtil().getClient().bulkUpdate(config.getEsIndex(), config.getEsDocType(),
                            requestList);
                }
            }
        }
    }

    /*
     * 功 能：根据ID删除目录 参 数：id（目录ID）
     */
    @Override
    public void rmDirById(String id) throws Exception {
        // Directory ids are paths, so removing by id is rmDir.
        rmDir(id);
    }

    /*
     * 功 能：查询所有目录
     */
    @Override
    public List<CloudFile> listAllDir() throws Exception {
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        // All live directories in the index, at any depth.
        qb.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISDIR));
        qb.must(QueryBuilders.termQuery("delflag", false));
        SortBuilder sb = SortBuilders.fieldSort("path").order(SortOrder.ASC);
        List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(),
                config.getEsDocType(), qb, sb);
        return map2CloudFile(list);
    }

    /*
     * 功 能：查询所有文件
     */
    @Override
    public List<CloudFile> listAllFiles() throws Exception {
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        qb.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISFILE));
        qb.must(QueryBuilders.termQuery("delflag", false));
        SortBuilder sb = SortBuilders.fieldSort("path").order(SortOrder.ASC);
        List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(),
                config.getEsDocType(), qb, sb);
        return map2CloudFile(list);
    }

    /*
     * 功 能：获取目录信息 参 数：path（目录路径）
     */
    @Override
    public List<CloudFile> listDir(String path) throws Exception {
        // Path and id coincide, so this lists by id.
        return listDirById(path);
    }

    /*
     * 功 能：获取目录信息 参 数：id：目录ID
     */
    @Override
    public List<CloudFile> listDirById(String id) throws Exception {
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        // A null id lists the root level, whose entries have parent "/"; only directories are
        // returned.
        if (id == null) {
            qb.must(QueryBuilders.termQuery("parent", "/"));
        } else {
            qb.must(QueryBuilders.termQuery("parent", id));
        }
        qb.must(QueryBuilders.termQuery("file", CloudFile.FILE_ISDIR));
        qb.must(QueryBuilders.termQuery("delflag", false));
        SortBuilder sb = SortBuilders.fieldSort("path").order(SortOrder.ASC);
        List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(),
                config.getEsDocType(), qb, sb);
        return map2CloudFile(list);
    }

    /*
     * 功 能：获取当前目录下的目录信息和文件信息 参 数：path目录
     */
    @Override
    public List<CloudFile> listFileAndDir(String path) throws Exception {
        return listFileAndDirById(path);
    }

    /*
     * 功 能：获取当前目录下的目录信息和文件信息 参 数：id：目录ID
     */
    @Override
    public List<CloudFile> listFileAndDirById(String id) throws Exception {
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        // No null handling here; the parent term is used as given, and both files and directories
        // match.
        qb.must(QueryBuilders.termQuery("parent", id));
        qb.must(QueryBuilders.termQuery("delflag", false));
        SortBuilder sb = SortBuilders.fieldSort("path").order(SortOrder.ASC);
        List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(),
                config.getEsDocType(), qb, sb);
        return map2CloudFile(list);
    }

    /*
     * 功 能：重命名目录 参 数：path（目录路径），name（新名称）
     */
    @Override
    public boolean renameDir(String path, String name) throws Exception {
        // Renames by building the new tree before removing the old one: the new directory is
        // created, every descendant is re-indexed under the new prefix, and only after all batches
        // succeed is the old tree deleted. If a batch fails, the partly built new tree is deleted
        // instead and false is returned.
        boolean flag = true;
        if (path != null) {
            if (!path.startsWith("/")) {
                path = ("/" + path);
            }
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            String[] fp = splitFilePath(path);
            // mkDir(fp[0], name) joins parent and name and goes through mkDir(String), so a live
            // entry already at the new path throws DirExistException and a missing parent raises
            // an error.
            String newPath = mkDir(fp[0], name);
            if (newPath == null) {
                return false;
            }
            BoolQueryBuilder qb = QueryBuilders.boolQuery();
            // Matches descendants only; the directory itself is not copied but replaced by the one
            // created above.
            qb.should(QueryBuilders.regexpQuery("path", escapeRegexp(path) + "/" + ".*"));
            long count = getIndexClientUtil().getClient().countByQuery(config.getEsIndex(), config.getEsDocType(), qb);
            // Same 1000-per-page ceiling division as rmDir.
            int rqn = (int) (count % 1000 == 0 ? (count / 1000) : (count / 1000 + 1));
            for (int i = 0; i < rqn; i++) {
                List<Map<String, Object>> list = getIndexClientUtil().getClient().searchByQuery(config.getEsIndex(),
                        config.getEsDocType(), qb, i * 1000, 1000, new SortBuilder[0]);
                if (list != null && list.size() > 0) {
                    String oldDir = path + "/";
                    String newDir = fp[0] + "/" + name + "/";
                    for (Map<String, Object> m : list) {
                        String p = (String) m.get("_index_id");
                        // The old prefix is swapped for the new one: with fp[0] as "/a", renaming
                        // "/a/b" to "x" turns "/a/b/c/d.txt" into "/a/x/c/d.txt" with parent
                        // "/a/x/c".
                        p = newDir + p.substring(oldDir.length());
                        m.put("_index_id", p);
                        m.put("path", p);
                        m.put("parent", p.substring(0, p.lastIndexOf("/")));
                    }
                    // Stops at the first batch that has a failed item.
                    if (!bulkSave(list)) {
                        flag = false;
                        break;
                    }
                }
            }
            if (flag) {
                // On success the old descendants and the old directory document are removed
                // outright, not soft-deleted.
                getIndexClientUtil().getClient().deleteDocByQuery(config.getEsIndex(), config.getEsDocType(), qb);
                getIndexClientUtil().getClient().deleteDoc(config.getEsIndex(), config.getEsDocType(), path);
            } else {
                // On failure the same query pattern under the new path removes what was written,
                // together with the new directory.
                path = fp[0] + "/" + name;
                qb = QueryBuilders.boolQuery();
                qb.should(QueryBuilders.regexpQuery("path", escapeRegexp(path) + "/" + ".*"));
                getIndexClientUtil().getClient().deleteDocByQuery(config.getEsIndex(), config.getEsDocType(), qb);
                getIndexClientUtil().getClient().deleteDoc(config.getEsIndex(), config.getEsDocType(), path);
            }
            return flag;
        }
        return false;
    }

    /**
     * Indexes the batch with the same create-only external version 1 as single saves; the result
     * maps each item to a success flag, and the loop stops at the first false. A null or empty
     * result counts as success.
     */
    private boolean bulkSave(List<Map<String, Object>> list) throws Exception {
        Map<Integer, Boolean> map = getIndexClientUtil().getClient().bulkIndex(config.getEsIndex(),
                config.getEsDocType(), list, false, vt, 1);
        boolean flag = true;
        if (map != null && map.size() > 0) {
            for (Iterator<Integer> iterator = map.keySet().iterator(); iterator.hasNext() && flag;) {
                int itemId = iterator.next();
                if (!map.get(itemId)) {
                    flag = false;
                }
            }
        }
        return flag;
    }

    /*
     * 功 能：根据ID重命名目录 参 数：id（目录ID），name（新名称）
     */
    @Override
    public boolean renameDirById(String id, String name) throws Exception {
        // Looks up the live directory by id and renames it by its stored path.
        Map<String, Object> map = getCloudIndexClient().getDocByID(config.getEsIndex(), config.getEsDocType(), id);
        if (map != null && (!(boolean) map.get("delflag"))) {
            return renameDir((String) map.get("path"), name);
        }
        return false;
    }

    /*
     * 功 能：判断文件是否存在 参 数：path:文件全路径 返 回：Boolean
     */
    @Override
    public boolean exist(String path) throws Exception {
        // Only a leading slash is added, so the id must otherwise match exactly; a soft-deleted
        // entry counts as absent.
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        Map<String, Object> fileMap = getIndexClientUtil().getClient().getDocByID(getConfig().getEsIndex(),
                getConfig().getEsDocType(), path);
        if (fileMap != null && !((boolean) fileMap.get("delflag"))) {
            return true;
        } else {
            return false;
        }

    }

    /*
     * 功 能：获取文件流 参 数：path:文件全路径 返 回：InputStream
     */
    @Override
    public InputStream getInputStream(String path) throws Exception {
        // Missing or soft-deleted entries return null; otherwise the whole TFS object is read into
        // memory and wrapped in a byte-array stream.
        Map<String, Object> fileMap = getIndexClientUtil().getClient().getDocByID(getConfig().getEsIndex(),
                getConfig().getEsDocType(), path);
        if (fileMap == null || (boolean) fileMap.get("delflag")) {
            return null;
        }
        String tfsName = (String) fileMap.get("tfsname");
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        tfsManager.fetchFile(tfsName, null, outputStream);
        byte[] bs = outputStream.toByteArray();
        return new ByteArrayInputStream(bs);
    }

    /*
     * 功 能：关闭操作
     */
    @Override
    public void close() throws IOException {
        // The index connection is closed before the TFS manager is destroyed; reset repeats these
        // two steps.
        getIndexClientUtil().getClient().getManager().close();
        tfsManager.destroy();
    }

    /*
     * 功 能：获取状态 返 回：FSStatus
     */
    @Override
    public FSStatus getStatus() throws IOException {
        // Each template has its "tfs" prefix replaced with the configured install directory and
        // "host" with the name server address.
        String serverCmd = getServerCmd.replace("tfs", config.getInstallDir()).replace("host", config.getNsip());
        String blockCmd = getBlockCmd.replace("tfs", config.getInstallDir()).replace("host", config.getNsip());
        FSStatus status = new FSStatus();
        Session session = null;
        try {
            // One SSH session serves both commands; each channel is disconnected after its output
            // is parsed, and the session is closed in finally.
            session = getSession();
            Channel ch = excuteCmd(serverCmd, session);
            status.setCapacity(getTotal(ch.getInputStream()));
            ch.disconnect();
            ch = excuteCmd(blockCmd, session);
            status.setUsed(getUsed(ch.getInputStream()));
            ch.disconnect();
        } catch (Exception e) {
            // Any failure, SSH or parsing, surfaces as this RuntimeException without the cause
            // attached.
            throw new RuntimeException("get tfs status error.");
        } finally {
            if (session != null) {
                session.disconnect();
            }
        }
        return status;
    }

    /*
     * 功 能：获取文件ID
     */
    @Override
    public String getFileId(String path) throws Exception {
        return null;
    }

    /**
     * 获取已用空间
     * 
     * @param in
     * @return
     * @throws IOException
     */
    private long getUsed(InputStream in) throws IOException {
        // Reads the output to the end and keeps the last non-empty line. Runs of spaces produce
        // empty tokens, which the counter skips, and the fourth real token goes to getSize: a last
        // line such as "n1 a b 12.5G" yields 12.5 × 1024³ = 13421772800.
        BufferedReader br = new BufferedReader(new InputStreamReader(in, Charset.forName("utf-8")));
        String tmp = br.readLine();
        String line = null;
        while (tmp != null) {
            if (!"".equals(tmp)) {
                line = tmp;
            }
            tmp = br.readLine();
        }
        String[] strs = line.split(" ");
        int i = 0;
        for (String str : strs) {
            if (str != null && !"".equals(str)) {
                i++;
            }
            if (i == 4) {
                return getSize(str);
            }
        }
        // Reached when the last line has fewer than four non-empty tokens.
        throw new RuntimeException(" parse tfs response error.");
    }

    /**
     * Password login with StrictHostKeyChecking set to "yes", so the server's host key must be
     * listed in ~/.ssh/known_hosts, which is loaded only when that file exists; otherwise connect
     * throws JSchException.
     */
    private Session getSession() throws JSchException {
        JSch jsch = new JSch();
        File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
        if (knownHosts.isFile()) {
            jsch.setKnownHosts(knownHosts.getPath());
        }
        Session session = jsch.getSession(config.getSshUser(), config.getSshServer(), config.getSshPort());
        session.setPassword(config.getSshPwd());
        Properties sshConfig = new Properties();
        sshConfig.put("StrictHostKeyChecking", "yes");
        session.setConfig(sshConfig);
        session.connect();
        return session;
    }

    /**
     * Runs cmd on an exec channel with no standard input and stderr sent to System.err, then
     * returns the connected channel; the caller reads its input stream and disconnects it.
     */
    private Channel excuteCmd(String cmd, Session session) throws JSchException, IOException {
        Channel channel = session.openChannel("exec");
        ((ChannelExec) channel).setCommand(cmd);

        channel.setInputStream(null);
        ((ChannelExec) channel).setErrStream(System.err);
        channel.connect();
        return channel;
    }

    /**
     * Same parsing as getUsed: last non-empty line, fourth non-empty token, converted by getSize.
     */
    private long getTotal(InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in, Charset.forName("utf-8")));
        String tmp = br.readLine();
        String line = null;
        while (tmp != null) {
            if (!"".equals(tmp)) {
                line = tmp;
            }
            tmp = br.readLine();
        }
        String[] strs = line.split(" ");
        int i = 0;
        for (String str : strs) {
            if (str != null && !"".equals(str)) {
                i++;
            }
            if (i == 4) {
                return getSize(str);
            }
        }
        throw new RuntimeException(" parse tfs response error.");
    }

    /**
     * The last character is always dropped as a unit suffix and the rest parsed as a double. T, G,
     * M and K in either case scale by powers of 1024, so "3t" is 3 × 1024⁴ = 3298534883328 and
     * "512K" is 524288; any other suffix leaves the value unscaled, and longValue truncates
     * fractions.
     */
    private long getSize(String str) {
        Double size = Double.parseDouble(str.substring(0, str.length() - 1));
        if (str.endsWith("T") || str.endsWith("t")) {
            size = size * 1024 * 1024 * 1024 * 1024;
        } else if (str.endsWith("G") || str.endsWith("g")) {
            size = size * 1024 * 1024 * 1024;
        } else if (str.endsWith("M") || str.endsWith("m")) {
            size = size * 1024 * 1024;
        } else if (str.endsWith("K") || str.endsWith("k")) {
            size = size * 1024;
        }
        return size.longValue();
    }

    /*
     * 功 能：关闭当前连接并按新配置重新初始化
     */
    @Override
    public void reset(IFsConfig config) throws InitException {
        // A fresh manager is created before setConfig, because setConfig only configures the
        // existing instance.
        getIndexClientUtil().getClient().getManager().close();
        tfsManager.destroy();
        tfsManager = new DefaultTfsManager();
        setConfig(config);
    }

    /*
     * 功 能：设置配置，初始化TFS及elasticsearch索引和映射
     */
    @Override
    public void setConfig(IFsConfig config) throws InitException {
        // Any other config type is rejected. Setup runs in order: name server, optional TFS
        // tuning, Elasticsearch connection, index, then mapping, and a failure part-way leaves the
        // earlier steps applied.
        if (config instanceof SmallFileConfig) {
            this.config = (SmallFileConfig) config;
            if (this.config.getNsip() == null) {
                throw new RuntimeException("config error, no nameserver's ip.");
            }
            // Tuning values are applied only when set, so unset ones keep the manager's defaults.
            tfsManager.setMasterIP(this.config.getNsip());
            if (this.config.getMaxCacheItemCount() != null) {
                tfsManager.setMaxCacheItemCount(this.config.getMaxCacheItemCount());
            }
            if (this.config.getMaxCacheTime() != null) {
                tfsManager.setMaxCacheTime(this.config.getMaxCacheTime());
            }
            if (this.config.getMaxWaitThread() != null) {
                tfsManager.setMaxWaitThread(this.config.getMaxWaitThread());
            }
            if (this.config.getTfsClusterIndex() != null) {
                tfsManager.setTfsClusterIndex(this.config.getTfsClusterIndex());
            }
            if (this.config.getTimeout() != null) {
                tfsManager.setTimeout(this.config.getTimeout());
            }
            // The index client is replaced before the Elasticsearch settings are checked, so a
            // config failing that check still discards the previous client.
            indexClientUtil = new IndexClientUtil();
            if (this.config.getEsHosts() == null || this.config.getEsClusterName() == null) {
                throw new RuntimeException("config error, no elasticsearch's settings.");
            }
            try {
                indexClientUtil.connection(this.config.getEsHosts(), this.config.getEsClusterName());
            } catch (Exception e) {
                log.error("init smallfsclient error!", e);
                throw new RuntimeException("init smallfsclient error!", e);
            }
            if (this.config.getEsIndex() == null) {
                throw new InitException("config error, no elasticsearch's indexname.");
            }
            // The index is created with the configured shard and replica counts only if absent; an
            // existing index keeps its settings.
            if (!indexClientUtil.getClient().getManager().existIndex(this.config.getEsIndex())) {
                try {
                    indexClientUtil.getClient().getManager().createIndex(this.config.getEsIndex(),
                            this.config.getShardsNumber(), this.config.getReplicasNumber());
                } catch (Exception e) {
                    throw new InitException("create index error.", e);
                }
            }
            // The mapping JSON comes from getMapping for the doc type and is applied only when no
            // mapping exists; any exception in this step, including the InitException thrown
            // inside, reaches the caller wrapped in RuntimeException.
            String json = getMapping(this.config.getEsDocType());
            try {
                if (!indexClientUtil.getClient().getManager().existMapping(this.config.getEsIndex(),
                        this.config.getEsDocType())) {
                    try {
                        indexClientUtil.getClient().getManager().createMapping(this.config.getEsIndex(),
                                this.config.getEsDocType(), json);
                    } catch (Exception e) {
                        throw new InitException("create mapping error.", e);
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new RuntimeException("config type error.");
        }
    }

    /**
     * 删除文件系统的文件，此实现为空
     */
    @Override
    public void deleteInFS(String path) {
    }

    /**
     * 功 能：创建文件系统目录，此实现返回空字符串 参 数：path：文件路径
     */
    @Override
    protected String mkDirInFs(String path) throws Exception {
        return "";
    }

    /**
     * 功 能：创建文件系统目录，此实现返回空字符串 参 数：parentId 父目录，dir 目录
     */
    @Override
    protected String mkDirInFs(String parentId, String dir) throws Exception {
        return "";
    }

    /**
     * 功 能：创建文件系统目录，此实现返回空字符串 参 数：path（目录路径）
     */
    @Override
    protected String mkDirsInFs(String path) {
        return "";
    }

    /**
     * Null or empty names, as stored for directories and empty files, count as absent without
     * asking TFS; otherwise a non-null statFile result means present.
     */
    @Override
    protected boolean existTfs(String tfsName) throws Exception {
        if (tfsName != null && tfsName.length() > 0) {
            FileInfo fileInfo = tfsManager.statFile(tfsName, null);
            if (fileInfo != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null or empty data is never sent to TFS; the empty string returned becomes the tfsname of
     * zero-length files, which the fetch methods recognise by length 0.
     */
    private String saveFile(byte[] data) {
        if (data != null && data.length > 0) {
            return tfsManager.saveFile(data, null, null);
        }
        return "";
    }

    private String saveFile(String file) {
        return tfsManager.saveFile(file, null, null);
    }

    /**
     * Copies the stream in 1 KB chunks until end of stream; the stream stays open for the caller
     * to close.
     */
    private byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] bs = new byte[1024];
        int len = -1;
        while ((len = in.read(bs)) != -1) {
            bos.write(bs, 0, len);
        }
        bs = bos.toByteArray();
        return bs;
    }

    private String buildToken(File file) throws IOException {
        try (FileInputStream fin = new FileInputStream(file);) {
            return DigestUtils.md5DigestAsHex(readBytes(fin));
        }
    }

    /**
     * The token is the MD5 digest of the content as a hex string.
     */
    private String buildToken(byte[] bs) throws IOException {
        return DigestUtils.md5DigestAsHex(bs);
    }

    // 删除服务器内的文件
    @Override
    protected boolean rmFile(String file) {
        // Unlinks the TFS object; deleteFile uses the boolean result to keep the index entry when
        // removal fails.
        return tfsManager.unlinkFile(file, null);
    }

    @Override
    public AbstractFsConfig getConfig() {
        return this.config;
    }

    @Override
    public IndexClientUtil getIndexClientUtil() {
        return indexClientUtil;
    }

    @Override
    public ICloudIndexClient getCloudIndexClient() {
        // Same client as getIndexClientUtil().getClient(); reSave and renameDirById use it.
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
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Unlike getInputStream, a failed fetch raises FileNotExistException naming the TFS name;
        // the content is fully buffered in memory.
        boolean flag = tfsManager.fetchFile(tfsName, null, outputStream);
        if (flag) {
            byte[] bs = outputStream.toByteArray();
            return new ByteArrayInputStream(bs);
        }
        throw new FileNotExistException("no exist:" + tfsName);
    }

    private Map<String, Object> buildDoc(String path, String name, String parent, String tfsName, byte[] data)
            throws IOException {
        // Builds a live file document; date is the save time and token the MD5 of data.
        HashMap<String, Object> doc = new HashMap<String, Object>();
        doc.put("path", path);
        doc.put("file", CloudFile.FILE_ISFILE);
        doc.put("date", new Date());
        doc.put("parent", parent);
        doc.put("name", name);
        doc.put("delflag", false);
        doc.put("length", data.length);
        doc.put("token", buildToken(data));
        doc.put("tfsname", tfsName);
        return doc;
    }

    /**
     * Settles a version conflict at the map's path: a live entry wins and null is returned; a
     * soft-deleted file entry has its TFS object unlinked and the document is overwritten without
     * external versioning. A missing entry is written the same way.
     */
    private String reSave(Map<String, Object> map, boolean refresh) throws Exception {
        String path = (String) map.get("path");
        Map<String, Object> file = getCloudIndexClient().getDocByID(config.getEsIndex(), config.getEsDocType(), path);
        boolean flag = true;
        if (file != null) {
            if (!(boolean) file.get("delflag")) {
                flag = false;
            } else {
                if ((boolean) file.get("file")) {
                    rmFile((String) file.get("tfsname"));
                }
            }
        }
        if (flag) {
            try {
                return indexClientUtil.getClient().saveDoc(config.getEsIndex(), config.getEsDocType(), path, map,
                        refresh);
            } catch (Exception e) {
                if (e instanceof VersionConflictEngineException) {
                    // A conflict on this plain save is reported as FileExistException.
                    throw new FileExistException(" file exist. ", e);
                }
                throw e;
            }
        } else {
            return null;
        }

    }
}
