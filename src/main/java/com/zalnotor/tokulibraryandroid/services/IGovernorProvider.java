/*
 * Empty marker interface for objects that provide governors.
 */
package com.zalnotor.tokulibraryandroid.services;

public interface IGovernorProvider {
}
