/*
 * Wraps a ScrollResult and converts each batch of maps it yields into CloudFile objects, copying
 * entries onto matching properties and taking the id from _index_id.
 */
package com.synevex.sdk.cloudfs;

import com.synevex.sdk.cloudindexdb.ScrollResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;

public class ScrollFiles {
	private ScrollResult scrollResult;
	
	public ScrollFiles(ScrollResult scrollResult){
		this.scrollResult = scrollResult;
	}
	
	public List<CloudFile> next() throws Exception{
		List<Map<String, Object>> list = scrollResult.next();
		if(list!=null){
			return map2CloudFile(list);
		}
		// A null batch from the scroll passes through as null, not an empty list.
		return null;
	}
	private List<CloudFile> map2CloudFile(List<Map<String, Object>> maps) throws Exception{
		List<CloudFile> list = new ArrayList<CloudFile>() ;
		for(Map<String,Object> map : maps){
			list.add(map2CloudFile(map));
		}
		return list;
	}
	private CloudFile map2CloudFile(Map<String, Object> map) throws Exception{
		CloudFile cf = new CloudFile();
		BeanUtils.populate(cf, map);
		// A map without _index_id makes toString throw here.
		cf.setId(map.get("_index_id").toString());
		return cf;
	}

	
}
