/*
 * Base class for one HTTP call to the server. The constructor turns the method and URL into an
 * HttpClient request. execute then runs a fixed sequence: build a client, add default headers,
 * call the subclass's onBeforeSend hook, send, and call the onResponseReceived hook. After that it
 * closes the response and the client. An exception anywhere in that sequence is logged and turned
 * into a call to onError. Subclasses use addHeaders and setData from onBeforeSend to shape the
 * request before it is sent.
 */
package com.norvivex.recorder.kenwood_server.network.request;

import com.norvivex.recorder.network.HttpClientFactory;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.dc.common.ExceptionUtils;

public abstract class Request {
    private static final Logger LOGGER = LogManager.getLogger(Request.class.getName());

    private static final String API_VERSION = "0.3";

    private final Method method;
    private final String url;
    private final String key;
    private final HttpUriRequest httpUriRequest;
    private CloseableHttpClient httpClient;
    private CloseableHttpResponse httpResponse;

    public Request(Method method, String url) {
        this(method, url, null);
    }

    public Request(Method method, String url, String key) {
        this.method = method;
        this.url = url;
        this.key = key;
        // The request is built here in the constructor, so subclass constructors must hand the
        // final URL to super.
        this.httpUriRequest = buildHttpUriRequest();
    }

    public void execute() {
        try {
            httpClient = HttpClientFactory.getInstance().build();

            try {
                addDefaultHeaders();

                onBeforeSend();

                httpResponse = httpClient.execute(httpUriRequest);

                onResponseReceived(httpResponse);
            } catch (Exception exception) {
                LOGGER.error(exception);
                onError();
            }

            // This runs after the inner catch, so the response and client are closed whether the
            // call succeeded or failed. If building the client itself throws, only the outer catch
            // runs and nothing is closed.
            closeConnection();
        } catch (Exception exception) {
            LOGGER.error(exception.getMessage());
        }
    }

    public void closeConnection() {
        try {
            if (httpResponse != null) {
                httpResponse.close();
            }
        } catch (Exception exception) {
            LOGGER.error(ExceptionUtils.buildStackTrace(exception));
        }

        // If execute was never called or the client build failed, httpClient is null and this
        // close throws; the exception is caught and logged.
        try {
            httpClient.close();
        } catch (Exception exception) {
            LOGGER.error(exception);
        }
    }

    protected abstract void onBeforeSend();
    protected abstract void onResponseReceived(HttpResponse httpResponse);
    protected abstract void onError();

    protected void addHeaders(Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            httpUriRequest.setHeader(header.getKey(), header.getValue());
        }
    }

    protected void setData(String data) {
        // In HttpClient only POST and PUT requests can carry a body; for GET and DELETE the data
        // is not attached.
        if (httpUriRequest instanceof HttpEntityEnclosingRequestBase) {
            try {
                StringEntity entity = new StringEntity(data, Charset.forName("UTF-8"));
                HttpEntityEnclosingRequestBase entityHttpUriRequest = (HttpEntityEnclosingRequestBase) httpUriRequest;
                entityHttpUriRequest.setEntity(entity);
            } catch (Exception exception) {
                LOGGER.error(ExceptionUtils.buildStackTrace(exception));
            }
        }
    }

    private void addDefaultHeaders() {
        Map<String, String> defaultHeaders = new HashMap<>();

        // Every request asks for API version 0.3. The Authorization header, "Internal <key>", is
        // sent only when a non-blank key was given; the two-argument constructor leaves key null,
        // so it sends none.
        defaultHeaders.put("Accept", "application/json;version=" + API_VERSION);
        defaultHeaders.put("Content-Type", "application/json");
        if (StringUtils.isNotBlank(key)) {
            defaultHeaders.put("Authorization", String.format("Internal %s", key));
        }

        addHeaders(defaultHeaders);
    }

    private HttpUriRequest buildHttpUriRequest() {
        try {
            switch (method) {
                case GET:
                    return new HttpGet(url);
                case POST:
                    return new HttpPost(url);
                case PUT:
                    return new HttpPut(url);
                case DELETE:
                    return new HttpDelete(url);
                // A method outside these four yields a null request; execute then fails when it
                // sets the first header and reaches onError.
                default:
                    return null;
            }
        } catch (Exception exception) {
            LOGGER.error(ExceptionUtils.buildStackTrace(exception));
        }

        return null;
    }

}
