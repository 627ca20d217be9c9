/*
 * Names a Spring XML file, the IgniteConfiguration bean inside it, and the IGFS file system that
 * IgfsClient.setConfig opens after starting a client node from that bean. Setters do no checks.
 */
package com.synevex.sdk.cloudfs.ignite;

import com.synevex.sdk.cloudfs.IFsConfig;

public class IgfsConfig implements IFsConfig {
	
	private String springXmlPath;
	private String beanName;
	private String igfsName;

	public String getSpringXmlPath() {
		return springXmlPath;
	}

	public void setSpringXmlPath(String springXmlPath) {
		this.springXmlPath = springXmlPath;
	}

	public String getBeanName() {
		return beanName;
	}

	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	public String getIgfsName() {
		return igfsName;
	}

	public void setIgfsName(String igfsName) {
		this.igfsName = igfsName;
	}

}
