/*
 * Runs each proxied ICloudFsClient call within a database connection owned by the wrapped client's
 * database client. Calls named setConfig or toString skip that handling. Otherwise an existing
 * connection is reused as is, or a new one is opened with auto-commit off for write methods,
 * committed after a successful write, rolled back on an exception when auto-commit is off, and
 * closed at the end. The database client's original connection is put back after every call.
 */
package com.synevex.sdk.cloudfs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FsClientInvocationHandler implements InvocationHandler {

    private static final Logger logger = LoggerFactory
            .getLogger(FsClientInvocationHandler.class);

    private ICloudFsClient cloudFsClient;

    public FsClientInvocationHandler(ICloudFsClient cloudFsClient) {
        this.cloudFsClient = cloudFsClient;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {

        if (logger.isDebugEnabled()) {
            logger.debug(method.getName() + " in proxy");
        }

        if (method.getName().equals("setConfig") || method.getName().equals("toString")) {
            return method.invoke(cloudFsClient, args);
        }

        Object result = null;

        // Every call past this point requires the wrapped client to be a FileSystemClient,
        // otherwise the cast throws ClassCastException.
        FileSystemClient fsc = (FileSystemClient) cloudFsClient;

        boolean flag = true;

        // Write detection is by name prefix only, so rmDir and cpFile get a transaction while
        // listFiles keeps auto-commit on.
        if (method.getName().startsWith("rename") || method.getName().startsWith("rm")
                || method.getName().startsWith("save") || method.getName().startsWith("mk")
                || method.getName().startsWith("delete") || method.getName().startsWith("cp")) {
            flag = false;
        }

        Connection pcon = fsc.getDatabaseClient().getConnection();

        //获得DB连接

        Connection ncon = null;
        if (pcon == null) {
            ncon = fsc.getDatabaseClient().newConnection();
        } else {
            ncon = pcon;
        }

        if (pcon == null) {
            ncon.setAutoCommit(flag);
        }

        try {
            result = method.invoke(cloudFsClient, args);

            if (pcon == null) {//本地事务
                if (!flag) {
                    ncon.commit();
                }
            }

        } catch (Exception e) {
            if (!ncon.getAutoCommit()) {
                ncon.rollback();
            }
            throw e;
        } finally {
            fsc.getDatabaseClient().setConnection(pcon);//此客户端只做一个事务
            if (pcon == null) {
                ncon.close();
            }

        }

        return result;
    }

}
