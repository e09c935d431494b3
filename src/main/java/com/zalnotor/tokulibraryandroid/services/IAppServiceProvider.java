/*
 * Service provider that hands out an application service typed by its user item.
 */
package com.zalnotor.tokulibraryandroid.services;

public interface IAppServiceProvider<CurrentUserItem> extends IServiceProvider {

    public IAppService<CurrentUserItem> getAppService();
}
