package com.norvivex.recorder.network.operations.messages;

import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;
import com.norvivex.recorder.network.operations.OperationUtils;
import com.norvivex.recorder.network.operations.messages.data.MessageDataType;

import java.util.List;

/**
 * One message, {"message":{...}}, e.g. "messages/64738/12.json".
 */
public class GetMessageOperation extends ApiGetOperation
{
	private final List<MessageDataType> includedData;
	private final int serverId;
	private final int messageId;

	public GetMessageOperation(String url, List<MessageDataType> includedData, int serverId, int messageId)
	{
		super(url);
		this.includedData = includedData;
		this.serverId = serverId;
		this.messageId = messageId;
	}

	@Override
	protected ParameterList getNameValuePairs()
	{
		ParameterList urlParameters = new ParameterList();
		if (includedData != null && !includedData.isEmpty())
			urlParameters.add(OperationUtils.buildIncluded(includedData));
		return urlParameters;
	}

	@Override
	protected String getMethodName()
	{
		return String.format("messages/%d/%d.json", serverId, messageId);
	}
}
