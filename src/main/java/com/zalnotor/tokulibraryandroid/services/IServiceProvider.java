/*
 * Empty marker interface for objects that provide services.
 */
package com.zalnotor.tokulibraryandroid.services;

public interface IServiceProvider {
}
