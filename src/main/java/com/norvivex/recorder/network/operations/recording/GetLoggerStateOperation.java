/*
 * Builds a GET request for the logger state. The logger's host and port go in custom headers
 * rather than in parameters, and the path is logger_state.json with no query parameters.
 */
package com.norvivex.recorder.network.operations.recording;

import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;

import org.apache.http.message.BasicHeader;

public class GetLoggerStateOperation extends ApiGetOperation
{
	public GetLoggerStateOperation(String url, String host, int port)
	{
		super(url);
		setHeader(new BasicHeader("Norvivex-Logger-Connection-Host", host));
		setHeader(new BasicHeader("Norvivex-Logger-Connection-Port", String.valueOf(port)));
	}
	@Override
	protected ParameterList getNameValuePairs()
	{
		return new ParameterList();
	}

	@Override
	protected String getMethodName()
	{
		return "logger_state.json";
	}

}
