package com.norvivex.recorder.network.operations.calls;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;
import com.norvivex.recorder.network.operations.OperationUtils;

import org.apache.http.message.BasicNameValuePair;

/**
 * Individual calls as a JSON array, narrowed by the filter and the period.
 */
public class GetIndividualCallListOperation extends ApiGetOperation
{
	private final DataFilter dataFilter;
	private final DateRange dateRange;

	public GetIndividualCallListOperation(String url, DataFilter dataFilter, DateRange dateRange)
	{
		super(url);
		this.dataFilter = dataFilter;
		this.dateRange = dateRange;
	}

	@Override
	protected ParameterList getNameValuePairs()
	{
		ParameterList urlParameters = new ParameterList();
		if (dataFilter != null)
			OperationUtils.parseDataFilter(urlParameters, dataFilter);
		BasicNameValuePair time = OperationUtils.buildTime(dateRange);
		if (time != null)
			urlParameters.add(time);
		return urlParameters;
	}

	@Override
	protected String getMethodName()
	{
		return "calls/individual.json";
	}
}
