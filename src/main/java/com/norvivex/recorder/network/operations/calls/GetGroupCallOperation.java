package com.norvivex.recorder.network.operations.calls;

import com.norvivex.recorder.network.operations.calls.data.CallDataType;

import java.util.List;

/**
 * One group call, {"group_call":{...}}, of the dispatcher server on the given port.
 */
public class GetGroupCallOperation extends GroupCallOperation
{
	private final int port;
	private final int callId;

	public GetGroupCallOperation(String url, int port, int callId, List<CallDataType> includedData)
	{
		super(url, includedData);
		this.port = port;
		this.callId = callId;
	}

	@Override
	protected String getMethodEnd()
	{
		return String.format("group/%d/%d.json", port, callId);
	}
}
