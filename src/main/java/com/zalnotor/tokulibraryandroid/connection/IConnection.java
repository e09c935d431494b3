package com.zalnotor.tokulibraryandroid.connection;

/**
 * Marker interface for connection utilities
 */
public interface IConnection {
}
