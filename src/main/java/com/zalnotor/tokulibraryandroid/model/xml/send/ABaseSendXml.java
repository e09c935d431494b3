/*
 * Abstract base for outgoing XML types, which must serialize themselves to a string through toXml.
 */
package com.zalnotor.tokulibraryandroid.model.xml.send;

import com.zalnotor.tokulibraryandroid.connection.ABaseRequest;

public abstract class ABaseSendXml extends ABaseRequest
{
	public ABaseSendXml()
	{
		super();
	}
	
	public abstract String toXml();
}
