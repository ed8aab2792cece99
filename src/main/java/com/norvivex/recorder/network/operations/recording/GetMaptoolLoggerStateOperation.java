package com.norvivex.recorder.network.operations.recording;

import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;

/**
 * Whether the gate stores the map tool's GPS positions, {"value":true|false}. The same setting
 * ActivateMaptoolRecorderOperation changes.
 */
public class GetMaptoolLoggerStateOperation extends ApiGetOperation
{
	public GetMaptoolLoggerStateOperation(String url)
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
		return "api/config/maptool/store_gps";
	}

	@Override
	public boolean isMicroservicesPoolOperation()
	{
		return true;
	}
}
