/*
 * Abstract base for received JSON types; it adds nothing to ABaseResponse.
 */
package com.zalnotor.tokulibraryandroid.model.jsons.get;

import com.zalnotor.tokulibraryandroid.connection.ABaseResponse;

public abstract class ABaseGetJson extends ABaseResponse
{
	public ABaseGetJson()
	{
		super();
	}
}
