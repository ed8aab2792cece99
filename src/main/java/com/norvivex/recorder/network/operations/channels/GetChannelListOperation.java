package com.norvivex.recorder.network.operations.channels;

import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;
import com.norvivex.recorder.network.operations.OperationUtils;

/**
 * Channels that have recorded calls, {"channels":[{"id":..,"name":..}]}.
 */
public class GetChannelListOperation extends ApiGetOperation
{
	private final DataFilter dataFilter;

	public GetChannelListOperation(String url, DataFilter dataFilter)
	{
		super(url);
		this.dataFilter = dataFilter;
	}

	@Override
	protected ParameterList getNameValuePairs()
	{
		ParameterList urlParameters = new ParameterList();
		if (dataFilter != null)
			OperationUtils.parseDataFilter(urlParameters, dataFilter);
		return urlParameters;
	}

	@Override
	protected String getMethodName()
	{
		return "channels.json";
	}
}
