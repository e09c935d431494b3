/*
 * Abstract base for received XML types; it adds nothing to ABaseResponse.
 */
package com.zalnotor.tokulibraryandroid.model.xml.get;

import com.zalnotor.tokulibraryandroid.connection.ABaseResponse;

public abstract class ABaseGetXml extends ABaseResponse
{
	public ABaseGetXml()
	{
		super();
	}
}
