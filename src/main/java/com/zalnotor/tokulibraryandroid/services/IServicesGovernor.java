/*
 * Empty marker interface for services governors.
 */
package com.zalnotor.tokulibraryandroid.services;

public interface IServicesGovernor {

}
