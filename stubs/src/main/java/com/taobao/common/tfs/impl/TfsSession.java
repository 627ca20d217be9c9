/*
 * Stand-in for TFS's session with a nameserver (see DefaultTfsManager).
 */
package com.taobao.common.tfs.impl;

public class TfsSession {

	private final char tfsClusterIndex;

	public TfsSession(char tfsClusterIndex) {
		this.tfsClusterIndex = tfsClusterIndex;
	}

	/** @return the nameserver's cluster index, '0' when it can't be reached */
	public char getTfsClusterIndex() {
		return tfsClusterIndex;
	}
}
