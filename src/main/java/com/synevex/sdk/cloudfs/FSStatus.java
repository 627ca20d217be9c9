/*
 * Carries a file system's total capacity and used space, in bytes.
 */
package com.synevex.sdk.cloudfs;

/**
 * 文件系统的容量和已用空间（字节）
 */
public class FSStatus {

	private long capacity;

	private long used;

	public long getCapacity() {
		return capacity;
	}

	public void setCapacity(long capacity) {
		this.capacity = capacity;
	}

	public long getUsed() {
		return used;
	}

	public void setUsed(long used) {
		this.used = used;
	}
}
