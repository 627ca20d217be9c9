/*
 * Holds the settings for the small-file store, on top of the base config: the name-server address,
 * cache, wait-thread, timeout and cluster-index tuning values, SSH login details, and an index
 * document type that defaults to "smallfile". All fields are plain values set through the
 * constructor or setters, with no validation.
 */
package com.synevex.sdk.cloudfs.smallfile;

import com.synevex.sdk.cloudfs.AbstractFsConfig;

public class SmallFileConfig extends AbstractFsConfig {
    /**
     * Boxed fields stay null until set, so an unset value can be told apart from zero.
     */
    private Integer maxWaitThread;
    private Integer timeout;
    private String nsip;
    private Character tfsClusterIndex;
    private Integer maxCacheItemCount;
    private Integer maxCacheTime;
    private String sshServer;
    private Integer sshPort;
    private String sshUser;
    private String sshPwd;

    /**
     * Defaults to "smallfile"; the overridden getEsDocType and setEsDocType read and write this
     * field, so the base class sees this value.
     */
    protected String esDocType = "smallfile";

    public SmallFileConfig() {}
    /**
     * Leaves the SSH fields, every base-class setting and esDocType at their defaults.
     */
    public SmallFileConfig(Integer maxWaitThread, Integer timeout, String nsip, Character tfsClusterIndex, Integer maxCacheItemCount, Integer maxCacheTime) {
        this.maxWaitThread = maxWaitThread;
        this.timeout = timeout;
        this.nsip = nsip;
        this.tfsClusterIndex = tfsClusterIndex;
        this.maxCacheItemCount = maxCacheItemCount;
        this.maxCacheTime = maxCacheTime;
    }

    public Integer getMaxWaitThread() {
        return maxWaitThread;
    }

    public void setMaxWaitThread(Integer maxWaitThread) {
        this.maxWaitThread = maxWaitThread;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public String getNsip() {
        return nsip;
    }

    public void setNsip(String nsip) {
        this.nsip = nsip;
    }

    public Character getTfsClusterIndex() {
        return tfsClusterIndex;
    }

    public void setTfsClusterIndex(Character tfsClusterIndex) {
        this.tfsClusterIndex = tfsClusterIndex;
    }

    public Integer getMaxCacheItemCount() {
        return maxCacheItemCount;
    }

    public void setMaxCacheItemCount(Integer maxCacheItemCount) {
        this.maxCacheItemCount = maxCacheItemCount;
    }

    public Integer getMaxCacheTime() {
        return maxCacheTime;
    }

    public void setMaxCacheTime(Integer maxCacheTime) {
        this.maxCacheTime = maxCacheTime;
    }

    @Override
    public String getEsDocType() {
        return esDocType;
    }

    @Override
    public void setEsDocType(String esDocType){
        this.esDocType = esDocType;
    }

    public String getSshServer() {
        return sshServer;
    }

    public void setSshServer(String sshServer) {
        this.sshServer = sshServer;
    }

    public Integer getSshPort() {
        return sshPort;
    }

    public void setSshPort(Integer sshPort) {
        this.sshPort = sshPort;
    }

    public String getSshUser() {
        return sshUser;
    }

    public void setSshUser(String sshUser) {
        this.sshUser = sshUser;
    }

    public String getSshPwd() {
        return sshPwd;
    }

    public void setSshPwd(String sshPwd) {
        this.sshPwd = sshPwd;
    }
}
