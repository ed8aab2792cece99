/*
 * Base class for POST operations aimed at a server's recorder. The header carries the recorder
 * port, and the JSON body's connection_info holds the server's host, port and password. Subclasses
 * supply only the path, through getMethodName. Query parameters come only from addParameter and
 * are appended when getURI builds url/methodName.
 */
package com.norvivex.recorder.network.operations.recording;

import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiOperation;
import com.norvivex.recorder.network.operations.OperationUtils;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public abstract class RecordingOperation extends HttpPost implements ApiOperation
{
	private final String url;
	private ParameterList extraParametersList = new ParameterList();

	public RecordingOperation(String url, Server server)
	{
		this.url=url;
		// The header uses getRecorderPort while the body uses getPort, so the two ports can
		// differ.
		setHeader("Norvivex-Logger-Connection-Port", String.valueOf(server.getRecorderPort()));

		JSONObject serverObject = new JSONObject();

		serverObject.put("connection_info", buildConnectionInfoObject(server));

		// getBytes turns the JSON text into bytes with the platform default charset.
		HttpEntity entity = new ByteArrayEntity(serverObject.toString().getBytes());

		setEntity(entity);
	}

	@Override
	public URI getURI()
	{
		return OperationUtils.buildApiOperationUri(extraParametersList, buildBaseUri(url), new ParameterList());
	}

	@Override
	public void addParameter(String key, String value)
	{
		// Parameters build up in call order and are included in every later getURI call.
		extraParametersList.add(new BasicNameValuePair(key, value));
	}

	protected abstract String getMethodName();


	@NotNull
	private URI buildBaseUri(String url)
	{
		// getMethodName is called again on every URI build, so the path always reflects what the
		// subclass returns at that moment.
		return URI.create(String.format("%s/%s", url, getMethodName()));
	}

	@NotNull
	private JSONObject buildConnectionInfoObject(Server server)
	{
		JSONObject connectionInfoObject = new JSONObject();
		connectionInfoObject.put("host", server.getHost());
		connectionInfoObject.put("port", server.getPort());
		connectionInfoObject.put("password", server.getPassword());
		return connectionInfoObject;
	}

}
