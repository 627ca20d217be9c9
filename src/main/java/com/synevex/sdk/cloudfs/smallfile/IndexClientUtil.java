/*
 * Turns a host:port list and cluster name into an Elasticsearch transport config, builds a
 * CloudIndexClient from it and keeps both on the instance. getClient returns null until connection
 * or init succeeds, so one of them must run first.
 */
package com.synevex.sdk.cloudfs.smallfile;

import com.synevex.sdk.cloudindexdb.CloudIndexClient;
import com.synevex.sdk.cloudindexdb.CloudIndexClientConfig;
import com.synevex.sdk.cloudindexdb.ICloudIndexClient;
import com.synevex.sdk.cloudindexdb.exception.InitException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexClientUtil  {

    private static final Logger log = LoggerFactory.getLogger(IndexClientUtil.class);

    private static IndexClientUtil _instance;

    private CloudIndexClientConfig config;

    private ICloudIndexClient client;

    public void connection(String ips, String clusterName) throws Exception {
        init(buildConfig(ips, clusterName));
    }

    public ICloudIndexClient getClient() {
        return this.client;
    }


    /**
     * The config is stored before the client is built, so if construction fails, the config holds
     * the new value while the client keeps its old one. The failure is logged and rethrown as
     * InitException.
     */
    public void init(CloudIndexClientConfig config) throws Exception {
        try {
            this.config = config;

            this.client = new CloudIndexClient(config);
        } catch (final Exception e) {
            log.error("create elasticsearch's connection error.", e);
            throw new InitException("create elasticsearch's connection error.", e);
        }

    }


    // ips is a comma-separated list of host:port entries
    private CloudIndexClientConfig buildConfig(String ips, String clusterName) throws Exception {

        CloudIndexClientConfig config = new CloudIndexClientConfig();
        config.setClusterName(clusterName);
        String[] hosts = ips.split(",");
        List<InetSocketTransportAddress> addressList = new ArrayList<>();
        for (String host : hosts) {
            String[] ip = host.split(":");
            if (ip.length != 2) {
                throw new InitException("address[" + host + "] is invalid ");
            } else {
                addressList.add(new InetSocketTransportAddress(InetAddress.getByName(ip[0]),
                        Integer.parseInt(ip[1])));
            }
        }
        config.setHosts(addressList);
        config.setTransportSniff(true);

        return config;
    }

}
