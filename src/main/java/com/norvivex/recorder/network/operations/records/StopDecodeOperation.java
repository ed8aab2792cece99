/*
 * Builds a POST that stops conversion of one call record. Its URI is computed on every getURI call
 * from the microservice base URL and the record id, not from a stored request URI. The
 * addParameter hook takes no action here.
 */
package com.norvivex.recorder.network.operations.records;

import com.norvivex.recorder.network.operations.ApiOperation;

import java.net.URI;

import org.apache.http.client.methods.HttpPost;
import org.jetbrains.annotations.NotNull;

public class StopDecodeOperation extends HttpPost implements ApiOperation {

    private static final String PATH = "actions/call_records/convert/%d/stop";
    private final String url;
    private int recordId;

    public StopDecodeOperation(String microservice_url, int recordId) {
        this.url = microservice_url;
        this.recordId = recordId;
    }

    @Override
    public URI getURI() {
        // getURI is overridden, so the URI always reflects the url and recordId fields given to
        // the constructor.
        return buildBaseUri(url);
    }

    @Override
    public void addParameter(String key, String authorizationKey) {

    }

    protected String getMethodName() {
        return String.format(PATH, recordId);
    }

    @Override
    public boolean isMicroservicesPoolOperation() {
        return true;
    }

    @NotNull
    private URI buildBaseUri(String url) {
        // Joins base and path with one slash, e.g. base "base" and id 7 give
        // base/actions/call_records/convert/7/stop; URI.create throws IllegalArgumentException if
        // the joined text is not a valid URI.
        return URI.create(String.format("%s/%s", url, getMethodName()));
    }
}
