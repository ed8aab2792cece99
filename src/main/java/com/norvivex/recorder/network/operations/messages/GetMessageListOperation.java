package com.norvivex.recorder.network.operations.messages;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.MessageFilter;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;
import com.norvivex.recorder.network.operations.OperationUtils;
import com.norvivex.recorder.network.operations.messages.data.MessageDataType;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Messages, {"messages":[...]}, narrowed by server, the user who sent or got them, and period.
 */
public class GetMessageListOperation extends ApiGetOperation
{
	private final List<MessageDataType> dataTypes;
	private final MessageFilter messageFilter;
	private final DateRange dateRange;

	public GetMessageListOperation(String url, List<MessageDataType> dataTypes, MessageFilter messageFilter,
			DateRange dateRange)
	{
		super(url);
		this.dataTypes = dataTypes;
		this.messageFilter = messageFilter;
		this.dateRange = dateRange;
	}

	@Override
	protected ParameterList getNameValuePairs()
	{
		ParameterList urlParameters = new ParameterList();
		if (dataTypes != null && !dataTypes.isEmpty())
			urlParameters.add(OperationUtils.buildIncluded(dataTypes));
		if (messageFilter != null)
		{
			OperationUtils.parseDataFilter(urlParameters, messageFilter);
			if (messageFilter.getSenderOrUserId() != null)
				urlParameters.add(new BasicNameValuePair("sender_or_user_id",
						String.valueOf(messageFilter.getSenderOrUserId())));
		}
		BasicNameValuePair time = OperationUtils.buildTime(dateRange);
		if (time != null)
			urlParameters.add(time);
		return urlParameters;
	}

	@Override
	protected String getMethodName()
	{
		return "messages.json";
	}
}
