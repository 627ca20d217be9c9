/*
 * Stores and reads whole files in a TFS cluster through a DefaultTfsManager, and reports cluster
 * capacity by running the cluster's ssm tool over SSH. Saves read the entire content into memory,
 * hand the bytes to the manager and return a metadata map holding the TFS name the manager
 * assigned; reads and deletes take that TFS name back. The constructor configures the manager,
 * while getStatus also needs setSSH and setInstallPath called beforehand.
 */
package com.synevex.sdk.cloudfs.smallfile;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.taobao.common.tfs.DefaultTfsManager;
import com.synevex.sdk.cloudfs.DigestUtils;
import com.synevex.sdk.cloudfs.FSStatus;
import com.synevex.sdk.cloudfs.FileUtil;
import com.synevex.sdk.cloudfs.IFileSystemClient;
import com.synevex.sdk.cloudfs.exception.FileNotExistException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class SmallFileSystemClient implements IFileSystemClient {

    /**
     * Every file operation goes through getTfsManager, so a manager set via setTfsManager replaces
     * this default for all later calls, and close destroys whichever is current.
     */
    private DefaultTfsManager tfsManager = new DefaultTfsManager();
    private String nsip;
    private String installPath;
    private String sshHost;
    private int sshPort;
    private String sshUser;
    private String sshPwd;
    /**
     * Templates for getStatus: "tfs" becomes installPath and "host" becomes nsip, e.g. install
     * path P and name server N give "P/bin/ssm -s N -i 'server'".
     */
    private static final String getServerCmd = "tfs/bin/ssm -s host -i 'server'";
    private static final String getBlockCmd = "tfs/bin/ssm -s host -i 'block'";

    /**
     * Without a name-server address this throws before configuring anything; each tuning value is
     * applied only when non-null, so null keeps the manager's own default.
     */
    public SmallFileSystemClient(String nsip, Integer maxItemCount, Integer maxTime, Integer maxWaitThread, Character tfsClusterIndex, Integer timeout) {
        if(nsip != null) {
            this.nsip = nsip;
            tfsManager.setMasterIP(nsip);
            if(maxItemCount != null) {
                tfsManager.setMaxCacheItemCount(maxItemCount);
            }
            if(maxTime != null) {
                tfsManager.setMaxCacheTime(maxTime);
            }
            if(maxWaitThread != null) {
                tfsManager.setMaxWaitThread(maxWaitThread);
            }
            if(tfsClusterIndex != null) {
                tfsManager.setTfsClusterIndex(tfsClusterIndex);
            }
            if(timeout != null) {
                tfsManager.setTimeout(timeout);
            }
        } else {
            throw new RuntimeException("config error, no nameserver's ip.");
        }
    }

    public DefaultTfsManager getTfsManager() {
        return tfsManager;
    }

    public void setTfsManager(DefaultTfsManager tfsManager) {
        this.tfsManager = tfsManager;
    }

    @Override
    public Map<String, Object> saveFile(InputStream in, String dst) throws Exception {
        byte[] bs = readBytes(in);
        // The returned name is what deleteFile, fetchFile and getInputStream expect later.
        String tfsName = getTfsManager().saveFile(bs, null, null);
        return createMap(dst, bs, tfsName);
    }

    @Override
    public Map<String, Object> saveFile(RandomAccessFile file, long offset, long length, String dst) throws Exception {
        byte[] bs = readBytes(file, offset, length);
        String tfsName = getTfsManager().saveFile(bs, null, null);
        return createMap(dst, bs, tfsName);
    }

    /**
     * The "name" entry is the second element of FileUtil.splitFilePath(dst), "length" is the byte
     * count as a long, and "date" is when the map is built, after the upload.
     */
    private Map<String, Object> createMap(String dst, byte[] bs, String tfsName) throws IOException {
        String[] fp = FileUtil.splitFilePath(dst);
        Map<String, Object> map = new HashMap<>();
        map.put("path", dst);
        map.put("file", true);
        map.put("name", fp[1]);
        map.put("length", (long) bs.length);
        map.put("token", buildToken(bs));
        map.put("tfsname", tfsName);
        map.put("date", new Date());

        return map;
    }

    /**
     * Digest of the full content, so identical contents give identical tokens.
     */
    private String buildToken(byte[] bs) throws IOException {
        return DigestUtils.md5DigestAsHex(bs);
    }

    @Override
    public void deleteFile(String tfsName) throws Exception {
        getTfsManager().unlinkFile(tfsName, null);
    }

    @Override
    public void renameFile(String tfsName, String fileName) throws Exception {
        //TODO:  tfs 没有实现， 需要实现该功能
    }

    @Override
    public boolean fetchFile(String tfsName, OutputStream os) throws Exception {
        // Writes the content into os and returns the manager's success flag; os is not closed
        // here.
        return getTfsManager().fetchFile(tfsName, null, os);
    }

    @Override
    public byte[] fetchFileContent(String path) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        fetchFile(path, os);
        byte[] bs = os.toByteArray();
        os.close();
        return bs;
    }

    @Override
    public String mkDirs(String path) throws IOException {
        return null;
    }

    @Override
    public String mkDir(String path) throws IOException {
        return null;
    }

    @Override
    public String rmDir(String path) throws IOException {
        return null;
    }

    @Override
    public String renameDir(String path, String name) throws Exception {
        return null;
    }

    @Override
    public InputStream getInputStream(String tfsName) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // A false result becomes FileNotExistException; on success the buffered bytes are wrapped,
        // so reading the returned stream needs no further remote call.
        boolean flag = getTfsManager().fetchFile(tfsName, null, outputStream);
        if(flag) {
            byte[] bs = outputStream.toByteArray();
            return new ByteArrayInputStream(bs);
        }
        throw new FileNotExistException("no exist:" + tfsName);
    }

    @Override
    public void close() throws IOException {
        getTfsManager().destroy();
    }

    @Override
    public FSStatus getStatus() throws IOException {
        String serverCmd = getServerCmd.replace("tfs", installPath).replace("host",nsip);
        String blockCmd = getBlockCmd.replace("tfs", installPath).replace("host",nsip);
        FSStatus status = new FSStatus();
        Session session = null;
        try {
            // One SSH session serves both commands, run in order; any failure, including a parse
            // error, is rethrown as a RuntimeException, and the finally block disconnects the
            // session in every case.
            session = getSession();
            Channel ch = excuteCmd(serverCmd, session);
            status.setCapacity(getTotal(ch.getInputStream()));    //总容量
            // Each channel is disconnected once its output is parsed, before the next command
            // opens its own channel.
            ch.disconnect();
            ch = excuteCmd(blockCmd, session);
            status.setUsed(getUsed(ch.getInputStream()));    //已使用容量
            ch.disconnect();
            return status;
        } catch (Exception e) {
            throw new RuntimeException("get tfs status error.", e);
        } finally {
            if (session != null) {
                session.disconnect();
            }
        }
    }

    /**
     * Reads in 1024-byte chunks until end of stream; the stream is left open for the caller.
     */
    private byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] bs = new byte[1024];
        int len = -1;
        while((len = in.read(bs)) != -1) {
            bos.write(bs, 0, len);
        }
        bs = bos.toByteArray();
        return bs;
    }

    /**
     * Reads exactly length bytes, and readFully throws EOFException if the file ends first. An
     * offset of 0 skips the seek, so the read then starts at the file's current pointer.
     */
    private byte[] readBytes(RandomAccessFile file, long offset, long length) throws IOException {
        byte[] bs = new byte[(int) length];
        if(offset != 0) {
            file.seek(offset);
        }
        file.readFully(bs);
        return bs;
    }

    /**
     * Keeps the last non-empty line, splits it on single spaces and converts the fourth non-empty
     * token; e.g. "a  b c 2.5G" yields "2.5G", since the empty token between the two spaces is not
     * counted. Fewer than four tokens ends in the parse RuntimeException.
     */
    private long getUsed(InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in, Charset.forName("utf-8")));
        String tmp; String line = null;
        for(tmp = br.readLine(); tmp != null; tmp = br.readLine()){
            if(!"".equals(tmp)) {
                line = tmp;
            }
        }
        String[] strs = line.split(" ");
        int i=0;
        for(String str: strs){
            if(str != null && !"".equals(str)){
                i++;
            }
            if(i == 4){
                return getSize(str);
            }
        }
        throw new RuntimeException(" parse tfs response error.");
    }

    /**
     * Logs in by password and checks the host against ~/.ssh/known_hosts; with
     * StrictHostKeyChecking set to yes, connect fails unless the host's key is already listed
     * there.
     */
    private Session getSession() throws JSchException {
        JSch jsch = new JSch();
        File knownHosts = new File(new File(System.getProperty("user.home"), ".ssh"), "known_hosts");
        jsch.setKnownHosts(knownHosts.getPath());
        Session session = jsch.getSession(sshUser, sshHost, sshPort);
        session.setPassword(sshPwd);
        Properties sshConfig = new Properties();
        sshConfig.put("StrictHostKeyChecking", "yes");
        session.setConfig(sshConfig);
        session.connect();
        return session;
    }

    /**
     * Runs the command with no standard input and stderr sent to System.err, connecting before
     * returning so the caller can read its output.
     */
    private Channel excuteCmd(String cmd, Session session) throws JSchException, IOException {
        Channel channel;
        channel = session.openChannel("exec");
        ((ChannelExec) channel).setCommand(cmd);
        channel.setInputStream(null);
        ((ChannelExec) channel).setErrStream(System.err);
        channel.connect();
        return channel;
    }

    /**
     * Same parsing as getUsed, applied to the server listing.
     */
    private long getTotal(InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in, Charset.forName("utf-8")));
        String tmp; String line = null;
        for(tmp = br.readLine(); tmp != null; tmp = br.readLine()){
            if(!"".equals(tmp)) {
                line = tmp;
            }
        }
        String[] strs = line.split(" ");
        int i=0;
        for(String str: strs){
            if(str != null && !"".equals(str)){
                i++;
            }
            if(i == 4){
                return getSize(str);
            }
        }
        throw new RuntimeException(" parse tfs response error.");
    }

    /**
     * Drops the last character as a unit suffix and scales by powers of 1024 for T, G, M or K in
     * either case, e.g. "2.5G" gives 2.5 × 1073741824 = 2684354560. Any other final character is
     * still dropped but not scaled, so "512B" gives 512; the double is truncated to long.
     */
    private long getSize(String str) {
        Double size = Double.parseDouble(str.substring(0, str.length() - 1));
        if(str.endsWith("T")  || str.endsWith("t")) {
            size = size*1024*1024*1024*1024;
        } else if(str.endsWith("G") || str.endsWith("g")) {
            size = size*1024*1024*1024;
        } else if(str.endsWith("M") || str.endsWith("m")) {
            size = size*1024*1024;
        } else if(str.endsWith("K") || str.endsWith("k")) {
            size = size*1024;
        }
        return size.longValue();
    }

    /**
     * Must be called before getStatus, which opens its SSH session with these values.
     */
    public void setSSH(String user, String pwd, String sshHost, int port) {
        sshPort = port;
        sshPwd = pwd;
        sshUser = user;
        this.sshHost = sshHost;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }
}
