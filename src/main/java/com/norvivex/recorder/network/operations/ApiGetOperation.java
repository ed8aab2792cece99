package com.norvivex.recorder.network.operations;

import com.norvivex.recorder.network.data.ParameterList;

import java.net.URI;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;

/**
 * GET operation whose URI is built on every getURI() call from the base url, the method name and
 * the parameters: the operation's own ones first, then those added with addParameter.
 */
public abstract class ApiGetOperation extends HttpGet implements ApiOperation
{
	protected final String url;
	protected final ParameterList extraParametersList = new ParameterList();

	public ApiGetOperation(String url)
	{
		this.url = url;
	}

	@Override
	public URI getURI()
	{
		return OperationUtils.buildApiOperationUri(extraParametersList, buildBaseUri(url), getNameValuePairs());
	}

	@Override
	public void addParameter(String key, String value)
	{
		extraParametersList.add(new BasicNameValuePair(key, value));
	}

	/**
	 * Joined to the url with a slash, e.g. url "base" and name "x.json" give "base/x.json".
	 */
	@NotNull
	protected URI buildBaseUri(String url)
	{
		return URI.create(String.format("%s/%s", url, getMethodName()));
	}

	protected abstract ParameterList getNameValuePairs();

	protected abstract String getMethodName();
}
