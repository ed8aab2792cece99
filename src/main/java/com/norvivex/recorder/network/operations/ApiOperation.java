package com.norvivex.recorder.network.operations;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * A request to the recorder or gate REST API. The executor authorizes it: pool operations get the
 * gate token as a header, all others the key as a parameter.
 */
public interface ApiOperation extends HttpUriRequest
{
	void addParameter(String key, String value);

	default boolean isMicroservicesPoolOperation()
	{
		return false;
	}

	/**
	 * The object a running operation can be aborted by, or null.
	 */
	default Object getOwner()
	{
		return null;
	}
}
