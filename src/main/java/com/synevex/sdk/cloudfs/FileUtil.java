/*
 * Splits slash-separated paths in two. A path that ends in a slash, or has no usable slash, throws
 * a RuntimeException.
 */
package com.synevex.sdk.cloudfs;

public class FileUtil {

	/**
	 * 将路径分割为两部分
	 * @param path 要处理的路径
	 * @return String[],[0]为父目录，[1]为文件名
	 */
	public static String[] splitFilePath(String path) {
		if (path.endsWith("/"))
			throw new RuntimeException("dir is invaild.");
		int lindex = path.lastIndexOf("/");
		if (lindex == -1)
			throw new RuntimeException("dir is invaild.");
		// Splits at the last slash: /a/b/c.txt gives /a/b and c.txt, while /x gives an empty
		// parent.
		return new String[] { path.substring(0, lindex), path.substring(lindex + 1) };
	}

	/**
	 * 将路径分割为两部分
	 * @param path 要处理的路径
	 * @return String[],[0]为父目录，[1]为文件/目录路径
	 */
	public static String[] splitParentPath(String path) {
		if (path.endsWith("/"))
			throw new RuntimeException("dir is invaild.");
		// Skips a leading slash so that the first component stays whole: /a/b/c gives /a and b/c,
		// while /a alone throws.
		int lindex = path.startsWith("/") ? path.indexOf("/", 1) : path.indexOf("/");
		if (lindex == -1)
			throw new RuntimeException("dir is invaild.");
		return new String[] { path.substring(0, lindex), path.substring(lindex + 1) };
	}
}
