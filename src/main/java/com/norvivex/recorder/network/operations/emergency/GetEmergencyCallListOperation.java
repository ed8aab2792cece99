package com.norvivex.recorder.network.operations.emergency;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.EmergencyCallFilter;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;
import com.norvivex.recorder.network.operations.OperationUtils;
import com.norvivex.recorder.network.operations.emergency.data.EmergencyCallDataType;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * Emergencies, {"emergencies":[...]}, narrowed by server, sender and period.
 */
public class GetEmergencyCallListOperation extends ApiGetOperation
{
	private final EmergencyCallFilter dataFilter;
	private final List<EmergencyCallDataType> dataTypes;
	private final DateRange dateRange;

	public GetEmergencyCallListOperation(String url, EmergencyCallFilter dataFilter,
			List<EmergencyCallDataType> dataTypes, DateRange dateRange)
	{
		super(url);
		this.dataFilter = dataFilter;
		this.dataTypes = dataTypes;
		this.dateRange = dateRange;
	}

	@Override
	protected ParameterList getNameValuePairs()
	{
		ParameterList urlParameters = new ParameterList();
		if (dataTypes != null && !dataTypes.isEmpty())
			urlParameters.add(OperationUtils.buildIncluded(dataTypes));
		if (dataFilter != null)
		{
			OperationUtils.parseDataFilter(urlParameters, dataFilter);
			if (dataFilter.getSenderId() != null)
				urlParameters.add(new BasicNameValuePair("sender_id", String.valueOf(dataFilter.getSenderId())));
		}
		BasicNameValuePair time = OperationUtils.buildTime(dateRange);
		if (time != null)
			urlParameters.add(time);
		return urlParameters;
	}

	@Override
	protected String getMethodName()
	{
		return "emergencies.json";
	}
}
