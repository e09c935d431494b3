/*
 * Abstract base for outgoing JSON types; it adds nothing to ABaseRequest.
 */
package com.zalnotor.tokulibraryandroid.model.jsons.send;

import com.zalnotor.tokulibraryandroid.connection.ABaseRequest;

public abstract class ABaseSendJson extends ABaseRequest
{
	public ABaseSendJson()
	{
		super();
	}
}
