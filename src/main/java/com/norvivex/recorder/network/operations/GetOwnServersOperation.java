package com.norvivex.recorder.network.operations;

import com.norvivex.recorder.network.data.ParameterList;

/**
 * The dispatcher servers the key gives access to, each with the user the recorder logs in as.
 */
public class GetOwnServersOperation extends ApiGetOperation
{
	public GetOwnServersOperation(String url)
	{
		super(url);
	}

	@Override
	protected ParameterList getNameValuePairs()
	{
		return new ParameterList();
	}

	@Override
	protected String getMethodName()
	{
		return "own_servers.json";
	}
}
