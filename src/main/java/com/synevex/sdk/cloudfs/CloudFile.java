/*
 * Models one file or directory record as the index stores it, and bases identity on the path
 * alone. The file flag and the deletion flag are boxed Booleans, so besides matching the constants
 * they may also be null.
 */
package com.synevex.sdk.cloudfs;

import java.util.Date;

/**
 * 文件或目录的索引记录
 */
public class CloudFile {

	/**
	 * The file flag is TRUE for a file and FALSE for a directory.
	 */
	public static final Boolean FILE_ISFILE = Boolean.TRUE;

	public static final Boolean FILE_ISDIR = Boolean.FALSE;

	public static final Boolean DELFLAG_TRUE = Boolean.TRUE;

	private String id;
	private String name;
	private String path;
	private String parent;
	private long length;
	private Date date;
	/**
	 * Compared against FILE_ISFILE or FILE_ISDIR; null when never set.
	 */
	private Boolean file;
	private String tfsname;
	private String token;
	private Boolean delflag;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Boolean getFile() {
		return file;
	}

	public void setFile(Boolean file) {
		this.file = file;
	}

	public String getTfsname() {
		return tfsname;
	}

	public void setTfsname(String tfsname) {
		this.tfsname = tfsname;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Boolean getDelflag() {
		return delflag;
	}

	public void setDelflag(Boolean delflag) {
		this.delflag = delflag;
	}

	/**
	 * Two records are equal when their paths match, whatever their ids, names or lengths. Two
	 * records whose paths are both null are also equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CloudFile)) {
			return false;
		}
		String other = ((CloudFile) obj).path;
		return path == null ? other == null : path.equals(other);
	}

	/**
	 * Hashes only the path, to match equals; a null path hashes to 0.
	 */
	@Override
	public int hashCode() {
		return path == null ? 0 : path.hashCode();
	}
}
