/*
 * Empty marker type for configurations passed to reset and setConfig.
 */
package com.synevex.sdk.cloudfs;

public interface IFsConfig {

}
