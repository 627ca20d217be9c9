package com.synevex.sdk.cloudfs;

import com.taobao.common.tfs.DefaultTfsManager;
import com.taobao.common.tfs.impl.TfsSession;
import com.synevex.sdk.cloudfs.bigfile.BigFsClient;
import com.synevex.sdk.cloudfs.bigfile.BigFsClient4Production;
import com.synevex.sdk.cloudfs.bigfile.BigFsClient4ProductionNoDir;
import com.synevex.sdk.cloudfs.smallfile.SmallFsClient;
import com.synevex.sdk.cloudfs.smallfile.SmallFsClient4Production;
import com.synevex.sdk.cloudfs.smallfile.SmallFsClient4ProductionCon;
import com.synevex.sdk.cloudfs.smallfile.SmallFsClient4ProductionNoDir;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tachyon.TachyonURI;
import tachyon.client.ClientContextMulti;
import tachyon.client.file.TachyonFileSystemMulti;
import tachyon.conf.TachyonConf;

/**
 * 创建文件云存储操作客户端工厂类
 */
public class FsClientFactory {
	
	private static Logger log = LoggerFactory.getLogger(FsClientFactory.class);
	
    public class FsConstants {
        /**
         * 创建alluxio的文件夹
         */
        public static final String ALLUXIO_CMD_MKDIR = "tachyon tfs mkdir";
        /**
         * 上传文件至alluxio
         */
        public static final String ALLUXIO_CMD_COPYFROMLOCAL = "tachyon tfs copyFromLocal";
        /**
         * 下载文件至本地
         */
        public static final String ALLUXIO_CMD_COPYTOLOCAL = "tachyon tfs copyToLocal";
    }

    public static final int TYPE_SMALL = 0;

    public static final int TYPE_BIG = 1;

    public static final int TYPE_SMALL4PRODUCTION = 2;

    public static final int TYPE_BIG4PRODUCTION = 3;

    public static final int TYPE_BIG4PRODUCTIONNODIR = 4;

    public static final int TYPE_SMALL4PRODUCTIONWITHDIR = 5;
    /**
     * 连续路径存储
     */
    public static final int TYPE_SMALL4PRODUCTIONCON = 6;


    public static ICloudFsClient getClient(int type) {

        ICloudFsClient client = null;

        if (type == TYPE_SMALL) {
            client = (ICloudFsClient) Proxy.newProxyInstance(
                    FsClientFactory.class.getClassLoader(),
                    new Class[]{ICloudFsClient.class},
                    new FsClientInvocationHandler(new SmallFsClient()));

        } else if (type == TYPE_BIG) {
            client = (ICloudFsClient) Proxy.newProxyInstance(
                    FsClientFactory.class.getClassLoader(),
                    new Class[]{ICloudFsClient.class},
                    new FsClientInvocationHandler(new BigFsClient()));
        } else if (type == TYPE_SMALL4PRODUCTION) {
            client = new SmallFsClient4ProductionNoDir();
        } else if (type == TYPE_SMALL4PRODUCTIONWITHDIR) {
            client = new SmallFsClient4Production();
        } else if (type == TYPE_BIG4PRODUCTION) {
            client = new BigFsClient4Production();
        } else if (type == TYPE_BIG4PRODUCTIONNODIR) {
            client = new BigFsClient4ProductionNoDir();
        } else if (type == TYPE_SMALL4PRODUCTIONCON) {
            client = new SmallFsClient4ProductionCon();
        } else {
            throw new RuntimeException("fs client type invalid.");
        }

        return client;
    }

    /**
     * 检测与tfs/tachyon服务器连接
     *
     * @param ip
     * @param type 0 tfs  1 tachyon
     * @return
     */
    public static boolean checkConn(String ip, String port, int type) throws Exception {
        boolean isConnected = false;
        if (1 == type) {
        	InetSocketAddress netAddr = new InetSocketAddress(ip, Integer.parseInt(port));
            TachyonConf conf = new TachyonConf();
            conf.set("tachyon.master.hostname", ip);
            conf.set("tachyon.master.port", port);
            conf.set("tachyon.master.address", "tachyon://" + ip + ":" + port);
            conf.set("tachyon.master.retry", "3");
            ClientContextMulti uContext = new ClientContextMulti(netAddr, conf);
            TachyonFileSystemMulti client = TachyonFileSystemMulti.TachyonFileSystemFactory.get(uContext);
            isConnected = client.getConnect(new TachyonURI("/"), 1);
        } else {
            DefaultTfsManager client = new DefaultTfsManager(false);
            client.setMasterIP(ip + ":" + port);
            TfsSession ts = client.getTfsSession();
            if ("0".equals(String.valueOf(ts.getTfsClusterIndex()))) {
                isConnected = false;
            } else {
                isConnected = true;
            }
            client.destroy();
        }
        return isConnected;
    }
}
