package com.synevex.sdk.cloudindexdb;

import java.util.Map;

import org.elasticsearch.client.Client;

/**
 * Index-level operations take only an index name, while mapping operations also take a type, so a
 * mapping is addressed by index and type together. The Elasticsearch Client is supplied through
 * setClient, and closeClient receives a client as an argument, separately from close().
 * getMappings takes varargs, so callers may pass several index names or none.
 */
public interface ICloudIndexManager {

	/**
	 *获取服务端索引结构
	 * @param indexName 索引名
	 */
	Map<String,Object> getMapping(String indexName, String type)throws Exception;

	/**
	 * 根据分片数和副本数来创建索引
	 * @param indexName 索引名
	 * @param shards 分片数
	 * @param replicas 副本数
	 * @return true或者false
	 * @throws Exception
	 */
	boolean createIndex(String indexName, int shards, int replicas)throws Exception;

	/**
	 * 根据提供的文档结构来创建索引结构
	 * @param indexName 索引名
	 * @param mappingsMap 文档结构
	 * @return true或者false
	 * @throws Exception
	 */
	boolean createMapping(String indexName, String type, final Map<String, Object> mappingsMap)throws Exception;

	/**
	 * 根据提供的文档结构来创建索引结构
	 * @param indexName 索引名
	 * @param mappingsMap 文档结构
	 * @return true或者false
	 * @throws Exception
	 */
	boolean createMapping(String indexName, String type, final String mappingsMap)throws Exception;
	
	/**
	 * 删除索引（索引）
	 * @param indexName 索引名
	 * @return true or false
	 * @throws Exception
	 */
	boolean deleteIndex(String indexName)throws Exception;
	
	/**
	 * 删除索引结构（索引）
	 * @param indexName 索引名
	 * @return true or false
	 * @throws Exception
	 */
	boolean deleteMapping(String indexName, String type)throws Exception;

	/**
	 *关闭client
	 */
	void closeClient(Client client);
	
	/**
	 * 关闭
	 */
	void close();
	
	/**
	 * 设置client
	 */
	void setClient(Client client)throws Exception;
	
	/**
	 * 获取指定索引指定字段的mapping
	 * @param indexName 索引名
	 * @param field 字段名
	 * @return 字段名为key,值为字段定义
	 * @throws Exception
	 */
	Map<String, Object> getFiledMapping(String indexName, String type,String field)throws Exception;
	
	/**
	 * 判断索引是否存在
	 * @param indexName 索引名
	 * @return true or false
	 */
	boolean existIndex(String indexName);
	
	/**
	 * 判断索引结构是否存在
	 * @param indexName 索引名
	 * @return true or false
	 * @throws Exception
	 */
	boolean existMapping(String indexName, String type) throws Exception;
	
	/**
	 * 查询所有的索引
	 */
	String[] getIndexs();

	/**
	 * 查询指定索引的索引结构
	 */
	Map<String, String[]> getMappings(String... indexName);
	
	/**
	 * 更新索引设置
	 */
	void updateSetting(Map<String, String> map,String indexName);
}
