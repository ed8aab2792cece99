package com.norvivex.recorder.network.operations.version;

import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;

public class GetVersionOperation extends ApiGetOperation
{
	public GetVersionOperation(String url)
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
		return "version.json";
	}
}
