/*
 * Sorts an array of file records in place, by name.
 */
package com.synevex.sdk.util;

import com.synevex.sdk.cloudfs.CloudFile;

import java.util.Arrays;
import java.util.Comparator;

/**
 * 文件排序
 */
public class RankUtil {

	/**
	 * 按名称升序排列（原地）
	 */
	public void quick(CloudFile[] files) {
		Arrays.sort(files, new Comparator<CloudFile>() {
			@Override
			public int compare(CloudFile a, CloudFile b) {
				// String.valueOf turns a null name into the text null, so such a record sorts as
				// if it were named null instead of throwing.
				return String.valueOf(a.getName()).compareTo(String.valueOf(b.getName()));
			}
		});
	}
}
