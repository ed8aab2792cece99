package com.norvivex.recorder.network.operations;

import java.net.URI;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Logs in to the gate with the login JSON and gets {"token":...} back (status 201). It carries
 * its own credentials, so the recorder key is not added.
 */
public class GetGateAuthTokenOperation extends HttpPost implements ApiOperation
{
	private final String url;

	public GetGateAuthTokenOperation(String url, String gateAuth)
	{
		this.url = url;
		setEntity(new StringEntity(gateAuth, ContentType.APPLICATION_JSON));
	}

	@Override
	public URI getURI()
	{
		return URI.create(url + "/api/auth/token");
	}

	@Override
	public void addParameter(String key, String value)
	{
		// do nothing
	}
}
