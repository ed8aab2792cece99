package com.norvivex.recorder.network.operations.records;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Record list of the record server, {"call_records":[...]}, updated within the period. The filter
 * is the one GetRecordListRequest sends: update_time between from and to, local time.
 */
public class GetRecordListOperation extends ApiGetOperation
{
	private final DateRange dateRange;

	public GetRecordListOperation(String url, DateRange dateRange)
	{
		super(url);
		this.dateRange = dateRange;
	}

	@Override
	protected ParameterList getNameValuePairs()
	{
		JSONObject range = new JSONObject();
		range.put("from", toLocal(dateRange.getStart()));
		range.put("to", toLocal(dateRange.getEnd()));
		JSONObject filter = new JSONObject();
		filter.put("field", "update_time");
		filter.put("bt", range);

		ParameterList urlParameters = new ParameterList();
		urlParameters.add(new BasicNameValuePair("filters", new JSONArray().put(filter).toString()));
		return urlParameters;
	}

	private static String toLocal(Date date)
	{
		return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).toString();
	}

	@Override
	protected String getMethodName()
	{
		return "api/call_records";
	}

	@Override
	public boolean isMicroservicesPoolOperation()
	{
		return true;
	}
}
