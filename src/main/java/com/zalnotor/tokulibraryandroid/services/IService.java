package com.zalnotor.tokulibraryandroid.services;

/**
 * Base interface for all application services
 *
 */
public interface IService {

}
