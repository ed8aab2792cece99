package com.norvivex.recorder.network.operations.messages;

import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;

/**
 * The file attached to a message, as raw bytes, e.g. "download/file/64738/12.json".
 */
public class GetMessageFileOperation extends ApiGetOperation
{
	private final int serverId;
	private final int messageId;

	public GetMessageFileOperation(String url, int serverId, int messageId)
	{
		super(url);
		this.serverId = serverId;
		this.messageId = messageId;
	}

	@Override
	protected ParameterList getNameValuePairs()
	{
		return new ParameterList();
	}

	@Override
	protected String getMethodName()
	{
		return String.format("download/file/%d/%d.json", serverId, messageId);
	}
}
