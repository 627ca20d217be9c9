package com.synevex.sdk.cloudfs;

import com.synevex.sdk.cloudindexdb.exception.InitException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Every method except getConfig declares a checked exception, so callers must catch or propagate
 * it. Most operations come in a path form and a ById form.
 */
public interface ICloudFsClient {

    /**
     * Interface fields are implicitly public static final. Despite the CSV name, the separator is
     * a tab, so a value containing a tab would shift columns.
     */
    String CSV_SEPARATOR = "\t";

    /**
     * Lines end with a bare LF, not CRLF.
     */
    String CSV_LINE_END = "\n";

    /**
     * 根据文件ID，查询文件信息
     *
     * @param fileId
     * @return
     * @throws Exception
     */
    CloudFile getFileById(String fileId) throws Exception;

    /**
     * 根据文件名称、目录，查询文件信息
     *
     * @param dir
     * @param name
     * @return
     * @throws Exception
     */
    CloudFile getFile(String dir, String name) throws Exception;

    String saveFileWithDir(InputStream in, String fname) throws Exception;

    String saveFileWithDir(String localpath, String path) throws Exception;

    
    /**
     * 存储文件，拥有相同的上级目录
     * @param in
     * @param path
     * @return
     * @throws Exception
     */
    String saveFile(InputStream in, String path, String replicaFileName) throws Exception;
    

    /**
     * 存储文件，拥有相同的上级目录
     * @param localpath
     * @param path
     * @return
     * @throws Exception
     */
    String saveFile(String localpath, String path) throws Exception;

    /**
     * 删除存储的文件
     *
     * @param fname
     * @return
     */
    boolean deleteFile(String fname) throws Exception;

    boolean deleteFileById(String fname) throws Exception;

    boolean rename(String path, String newName) throws Exception;

    boolean renameById(String fname, String newName) throws Exception;

    /**
     * 下载文件，存储至out，写操作，请关闭流
     *
     * @param fname
     * @param out
     * @return
     */
    boolean fetchFile(String fname, OutputStream out) throws Exception;

    /**
     * 下载文件至本地
     * @param fname
     * @param localName
     * @return
     * @throws Exception
     */
    boolean fetchFile(String fname, String localName) throws Exception;
    /**
     * 下载文件至本地
     * @param fname
     * @param localName
     * @return
     * @throws Exception
     */
    boolean fetchFileById(String fname, String localName) throws Exception;

    boolean fetchFileById(String fname, OutputStream out) throws Exception;

    byte[] fetchFileContent(String fname) throws Exception;

    byte[] fetchFileContentById(String fname) throws Exception;

    /**
     * 获取指定目录下的全部文件
     * 此方法需要根据相应的索引服务做相应的翻页大小调整
     *
     * @param dir
     * @return
     */
    List<CloudFile> listFiles(String dir) throws Exception;

    /**
     * 根据名称过滤文件
     *
     * @param dir
     * @param fname
     * @return
     */
    List<CloudFile> listFiles(String dir, String fname) throws Exception;

    /**
     * 根据limit过滤文件
     *
     * @param dir
     * @return
     */
    List<CloudFile> listFiles(String dir, int page, int rows) throws Exception;

    /**
     * 根据名称过滤文件,带分页
     *
     * @param dir
     * @param fname
     * @return
     */
    List<CloudFile> listFiles(String dir, String fname, int page, int rows) throws Exception;


    long countFiles(String dir, String fname) throws Exception;

    long count(String dir, String fname) throws Exception;

    /**
     * 拷贝文件
     *
     * @param src
     * @param dest
     * @return
     */
    boolean cpFile(String src, String dest) throws Exception;

    /**
     * 创建多级目录
     *
     * @param dir
     * @return
     */
    String mkDirs(String dir) throws Exception;

    /**
     * 创建目录
     *
     * @param dir
     * @return 目录ID
     */
    String mkDir(String dir) throws Exception;

    /**
     * 创建目录,带参数
     *
     * @param parent 0/1/2
     * @param dir
     * @return 目录ID
     */
    String mkDir(String parent, String dir) throws Exception;

    /**
     * 删除空目录
     *
     * @param dir
     * @throws Exception
     */
    void rmDir(String dir) throws Exception;

    void rmDirById(String fname) throws Exception;

    /**
     * 查询所有的目录
     *
     * @return
     * @throws Exception
     */
    List<CloudFile> listAllDir() throws Exception;

    List<CloudFile> listAllFiles() throws Exception;

    /**
     * 查询指定目录下的所有目录
     *
     * @param parent 指定目录ID
     * @return
     * @throws Exception
     */
    List<CloudFile> listDir(String parent) throws Exception;

    List<CloudFile> listDirById(String fname) throws Exception;

    /**
     * 获取指定目录下的所有文件/文件夹，按文件夹在前文件在后的顺序排序
     *
     * @param dir
     * @return
     */
    List<CloudFile> listFileAndDir(String dir) throws Exception;

    List<CloudFile> listFileAndDirById(String fname) throws Exception;

    /**
     * 更改目录名称
     *
     * @param dir
     * @param name
     * @return
     * @throws Exception
     */
    boolean renameDir(String dir, String name) throws Exception;


    boolean renameDirById(String dir, String name) throws Exception;

    /**
     * Configuration failures surface as InitException rather than the general Exception used
     * elsewhere.
     */
    void reset(IFsConfig config) throws InitException;

    void setConfig(IFsConfig config) throws InitException;

    boolean exist(String path) throws Exception;

    InputStream getInputStream(String path) throws Exception;

    /**
     * The interface does not extend Closeable or AutoCloseable, so instances cannot be used in
     * try-with-resources and close must be called explicitly.
     */
    void close() throws IOException;

    FSStatus getStatus() throws IOException;

    Result exportFiles(String dir, String path) throws Exception;

    Result exportErrorFiles(String dir, String path) throws Exception;

    Result importFiles(String dir, String path) throws Exception;

    Result importErrors(String dir, String path) throws Exception;

    /**
     * scroll and scrollDel page with a long scroll id and a limit, unlike the page/rows form of
     * listFiles.
     */
    ScrollFiles scroll(String dir, long scrollId, int limit) throws Exception;

    ScrollFiles scrollDel(long scrollId, int limit) throws Exception;

    /**
     * The whole batch is passed as one String, and the result maps each key to its own Boolean
     * outcome.
     */
    Map<String, Boolean> bulkSave(String path, String data, boolean isDir) throws Exception;

    String getFileId(String path) throws Exception;

    /**
     * This is the only method here that declares no exception.
     */
    IFsConfig getConfig();

}
