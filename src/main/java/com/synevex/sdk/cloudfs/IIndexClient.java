/*
 * Declares lookups and updates of file and directory records in an index service, each record
 * being a string-keyed map. Records are reached by id, path or parent, listed by directory name
 * with an optional filter and offset/limit paging, and counted. It also exposes the underlying
 * ICloudIndexClient with its index name and document type.
 */
package com.synevex.sdk.cloudfs;

import com.synevex.sdk.cloudindexdb.ICloudIndexClient;

import java.util.List;
import java.util.Map;

public interface IIndexClient {

    Map<String, Object> getById(final String id) throws Exception;

    Map<String, Object> getByPath(final String fname) throws Exception;

    List<Map<String, Object>> getByParent(final String parentId) throws Exception;

    String saveFile(String id, Map<String, Object> fileMap) throws Exception;

    boolean deleteFile(String id) throws Exception;

    boolean updateFile(Map<String, Object> fileMap) throws Exception;

    List<Map<String, Object>> listFiles(String dName) throws Exception;

    List<Map<String, Object>> listFiles(String dName, String fName) throws Exception;

    /**
     * Paging takes an offset and a limit, whereas ICloudFsClient.listFiles takes a page and a row
     * count.
     */
    List<Map<String, Object>> listFiles(String dName, int offset, int limit) throws Exception;

    /**
     * @param dName
     * @param filter   CollectionUtils.isEmpty 默认查询条件fName  REGEX 正则表达式  >=  大于等于
     * @return
     * @throws Exception
     */
    List<Map<String, Object>> listFiles(String dName, String filter, int offset, int limit) throws Exception;

    /**
     * Takes a filter string in the same position as the filtered listFiles overload.
     */
    long countFiles(String dName, String filter) throws Exception;

    long count(String dName, String filter) throws Exception;


    List<Map<String, Object>> listAllDir() throws Exception;

    /**
     * 查询指定目录下的所有目录
     *
     * @param dName
     * @return
     * @throws Exception
     */
    List<Map<String, Object>> listDir(String dName) throws Exception;

    /**
     * The parent directory is given by id rather than by directory name as in listDir.
     */
    List<Map<String, Object>> listDirById(String fileId) throws Exception;

    /**
     * 获取指定目录下的所有文件/文件夹，按文件夹在前文件在后的顺序排序
     *
     * @param dName
     * @return
     */
    List<Map<String, Object>> listFileAndDir(String dName) throws Exception;

    List<Map<String, Object>> listFileAndDirById(String id) throws Exception;

    boolean updateDir(String path, String name) throws Exception;

    void close();

    boolean rmDir(String path) throws Exception;

    ICloudIndexClient getCloudIndexClient();

    String getIndex();

    String getDocType();

    List<Map<String, Object>> listAllFiles() throws Exception;
}
