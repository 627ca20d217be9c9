/*
 * Bulk-imports local files into the small-file store from the command line. main builds a
 * SmallFileConfig from system properties, obtains a small-type client and makes sure the target
 * directory exists. It then walks the import directory two levels down and gives each second-level
 * directory to one of eight worker threads. Each worker saves the regular files directly inside
 * its directory, printing failures and progress instead of stopping.
 */
package com.synevex.sdk.cloudfs.smallfile;

import com.synevex.sdk.cloudfs.FsClientFactory;
import com.synevex.sdk.cloudfs.ICloudFsClient;
import com.synevex.sdk.cloudindexdb.exception.InitException;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmallFsImportTool {
    private ICloudFsClient client;
    private SmallFileConfig config;

    public SmallFsImportTool(ICloudFsClient client, SmallFileConfig config) {
        this.client = client;
        this.config = config;
    }

    public static void main(String[] args) throws Exception {
        // All settings come from -D system properties; RN, SN and DBPort must be integers, since
        // parseInt throws on a missing or malformed value.
        String clusterName = System.getProperty("ESClusterName");
        String esDocType = System.getProperty("ESDocType");
        String esHosts = System.getProperty("ESHosts");
        String esIndex = System.getProperty("ESIndex");
        String rn = System.getProperty("RN");
        String sn = System.getProperty("SN");
        String nsip = System.getProperty("NSIp");
        final String dir = System.getProperty("fsdir");
        String importPath = System.getProperty("import");


        final SmallFileConfig config = new SmallFileConfig();
        config.setUseEs(true);
        config.setEsClusterName(clusterName);
        config.setEsDocType(esDocType);
        config.setEsHosts(esHosts);
        config.setEsIndex(esIndex);
        config.setReplicasNumber(Integer.parseInt(rn));
        config.setShardsNumber(Integer.parseInt(sn));
        config.setNsip(nsip);
        config.setMaxWaitThread(100);
        config.setDbHosts(System.getProperty("DBHosts"));
        config.setDbPort(Integer.parseInt(System.getProperty("DBPort")));
        config.setDbName(System.getProperty("DBName"));
        config.setDbUser(System.getProperty("DBUser"));
        config.setDbPwd(System.getProperty("DBPwd"));

        final ICloudFsClient client = FsClientFactory.getClient(FsClientFactory.TYPE_SMALL);
        try {
            client.setConfig(config);
        } catch (InitException e) {
            throw e;
        }
        final SmallFsImportTool tool = new SmallFsImportTool(client, config);
        // If creating the target directory fails, the client is closed before rethrowing, while
        // nothing has been queued yet.
        try {
            tool.mkdir(dir);
        } catch (Exception e) {
            client.close();
            throw e;
        }
        ExecutorService pool = Executors.newFixedThreadPool(8);
        // importPath must name a readable directory, since listFiles returns null otherwise. Only
        // import/A/B-style entries become tasks; plain files at either level are skipped.
        File file = new File(importPath);
        File[] fs = file.listFiles();
        for(File f: fs) {
            if(!f.isDirectory()) {
                continue;
            }
            File[] fils = f.listFiles();
            for(final File fil: fils) {
                if(fil.isDirectory()) {
                    // fil and dir are final so the anonymous Runnable can capture them; up to
                    // eight threads use the shared tool and client at once.
                    pool.execute(new Runnable() {
                        @Override
                        public void run() {
                            tool.importData(fil, dir);
                        }
                    });
                }
            }
        }
        // let queued imports finish, then allow the JVM to exit
        pool.shutdown();
    }

    public void mkdir(String dir) throws Exception {
        // Creates the directory only when exist reports it missing, then pauses three seconds
        // before any task is queued.
        if(!client.exist(dir)) {
            System.out.println("+++++ mkdir : " + dir);
            client.mkDirs(dir);
            Thread.sleep(3000);
        }
    }

    public void importFile(File file, String dir) throws Exception {
        // The stream is closed in finally whether or not saveFile succeeds.
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            client.saveFile(fileInputStream, file.getName(), dir);
        } finally {
            fileInputStream.close();
        }
    }

    public void importData(File file, String dir) {
        // Subdirectories are not descended into, and an exception for one file is printed before
        // the loop moves on.
        if(!file.isDirectory()) {
            // 导入一个文件
            try {
                importFile(file, dir);
            } catch (Exception e) {
                System.out.println("====" + file.getPath() + "/" + file.getName() + " : import error.");
            }
        } else {
            // 导入一个文件夹
            File[] files = file.listFiles();
            System.out.println("import files total:" + files.length);
            for(int i=0;i<files.length;i++) {
                try {
                    if(!files[i].isDirectory()) {
                        importFile(files[i], dir);
                    }
                } catch (Exception e) {
                    System.out.println("====" + file.getPath() + "/" + file.getName() + " : import error.");
                }
                // Prints after every 10000 entries, e.g. i = 9999 prints 10000; counts include
                // skipped subdirectories.
                if((i+1)%10000 == 0) {
                    System.out.println("import files count:" + (i+1));
                }
            }
            System.out.println("total import files count:" + files.length);

        }
    }
}
