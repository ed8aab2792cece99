package com.norvivex.recorder.network.operations.users;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;
import com.norvivex.recorder.network.operations.OperationUtils;
import com.norvivex.recorder.network.operations.users.data.UserDataType;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * User request with the data kinds to include and the period they are limited to.
 */
public abstract class UserOperation extends ApiGetOperation
{
	private final List<UserDataType> includedData;
	private final DateRange dateRange;

	public UserOperation(String url, List<UserDataType> includedData, DateRange dateRange)
	{
		super(url);
		this.includedData = includedData;
		this.dateRange = dateRange;
	}

	@Override
	protected ParameterList getNameValuePairs()
	{
		ParameterList urlParameters = new ParameterList();
		if (includedData != null && !includedData.isEmpty())
			urlParameters.add(OperationUtils.buildIncluded(includedData));
		BasicNameValuePair time = OperationUtils.buildTime(dateRange);
		if (time != null)
			urlParameters.add(time);
		return urlParameters;
	}
}
