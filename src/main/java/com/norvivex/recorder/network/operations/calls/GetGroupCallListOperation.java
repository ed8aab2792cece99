/*
 * Builds a GET request for a list of group calls. It extends the parameters from
 * GroupCallOperation with an optional data filter and an optional time range, and it ends the
 * request path with group.json.
 */
package com.norvivex.recorder.network.operations.calls;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.OperationUtils;
import com.norvivex.recorder.network.operations.calls.data.CallDataType;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class GetGroupCallListOperation extends GroupCallOperation
{

	private DataFilter dataFilter;
	private DateRange dateRange;

	public GetGroupCallListOperation(String url, DataFilter dataFilter, DateRange dateRange,
			List<CallDataType> includedData)
	{
		super(url, includedData);
		this.dataFilter = dataFilter;
		this.dateRange = dateRange;
	}

	@Override
	protected ParameterList getNameValuePairs()
	{
		// Starts from the parent's parameters so their entries are kept, and appends the filter
		// and time parameters after them. A null filter or a null range adds nothing.
		ParameterList urlParameters = super.getNameValuePairs();
		if(dataFilter != null)
			OperationUtils.parseDataFilter(urlParameters, dataFilter);
		if(dateRange != null)
			parseDateRange(urlParameters);
		return urlParameters;
	}

	private void parseDateRange(ParameterList urlParameters)
	{
		BasicNameValuePair urlParameter = OperationUtils.buildTime(dateRange);
		// buildTime can return null, and then no time parameter is added.
		if(urlParameter != null)
			urlParameters.add(urlParameter);
	}

	@Override
	protected String getMethodEnd()
	{
		return "group.json";
	}
}
