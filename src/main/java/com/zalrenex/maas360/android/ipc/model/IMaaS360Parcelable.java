package com.zalrenex.maas360.android.ipc.model;

/**
 * A model passed over IPC with the MaaS360 App: written to bytes and read back per IPC version.
 */
public interface IMaaS360Parcelable {

    void readFromString(byte[] data, int ipcVersion) throws Exception;

    byte[] writeToString();
}
