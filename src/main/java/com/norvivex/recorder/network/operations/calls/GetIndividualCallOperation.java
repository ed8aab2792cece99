package com.norvivex.recorder.network.operations.calls;

import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;

/**
 * One individual call, {"individual_call":{...}}, of the dispatcher server on the given port.
 */
public class GetIndividualCallOperation extends ApiGetOperation
{
	private final int port;
	private final int callId;

	public GetIndividualCallOperation(String url, int port, int callId)
	{
		super(url);
		this.port = port;
		this.callId = callId;
	}

	@Override
	protected ParameterList getNameValuePairs()
	{
		return new ParameterList();
	}

	@Override
	protected String getMethodName()
	{
		return String.format("calls/individual/%d/%d.json", port, callId);
	}
}
