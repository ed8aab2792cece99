/*
 * Builds a PUT request that switches GPS storing on or off by sending a small JSON body to
 * api/config/maptool/store_gps. It keeps its own copy of the base URL to build the URI. It adds no
 * query parameters and ignores addParameter, and it is marked for the microservices pool.
 */
package com.norvivex.recorder.network.operations.recording;

import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiOperation;
import com.norvivex.recorder.network.operations.OperationUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.jetbrains.annotations.NotNull;

public class ActivateMaptoolRecorderOperation extends HttpPut implements ApiOperation
{
	private String url;

	public ActivateMaptoolRecorderOperation(String url, boolean activate)
	{
		super(url);
		this.url=url;
                HttpEntity entity = null;
                try {
                    // An activate value of true gives the body {"value":"true"}, so the boolean is
                    // sent as a quoted string.
                    String s = "{\"value\":\"" + activate + "\"}";
                    entity = new StringEntity(s);
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
                setEntity(entity);
	}
	
	@Override
	public boolean isMicroservicesPoolOperation() {
		return true;
	}

	@Override
	public URI getURI()
	{
		return OperationUtils.buildApiOperationUri(new ParameterList(), buildBaseUri(url), new ParameterList());
	}

	@Override
	public void addParameter(String key, String value)
	{
		// do nothing
	}
    
    protected String getMethodName()
    {
        return "api/config/maptool/store_gps";
    }
  

	@NotNull
	private URI buildBaseUri(String url)
	{
		// Joins the base URL and the method path with one slash, so a url that ends in a slash
		// gives a double slash.
		return URI.create(String.format("%s/%s", url, getMethodName()));
	}

}
