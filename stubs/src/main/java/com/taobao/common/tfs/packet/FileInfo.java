/*
 * Stand-in for TFS's file information (see DefaultTfsManager): statFile answers one for a file
 * that is there.
 */
package com.taobao.common.tfs.packet;

public class FileInfo {
}
