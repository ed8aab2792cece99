package com.norvivex.recorder.network.operations.calls;

import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;
import com.norvivex.recorder.network.operations.OperationUtils;
import com.norvivex.recorder.network.operations.calls.data.CallDataType;

import java.util.List;

/**
 * Group call request under "calls/", with the data kinds to include.
 */
public abstract class GroupCallOperation extends ApiGetOperation
{
	private final List<CallDataType> includedData;

	public GroupCallOperation(String url, List<CallDataType> includedData)
	{
		super(url);
		this.includedData = includedData;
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
		return "calls/" + getMethodEnd();
	}

	protected abstract String getMethodEnd();
}
