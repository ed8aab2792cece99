/*
 * Describes a GET request for a single call record in the microservices pool. The method name is
 * the record path with the numeric id filled in. The query gets one "pcm" parameter with an empty
 * value, and only when raw data was requested.
 */
package com.norvivex.recorder.network.operations.records;

import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;

import org.apache.http.message.BasicNameValuePair;

public class GetRecordOperation extends ApiGetOperation {

    private int recordId;
    private boolean rawData;

    public GetRecordOperation(String recordUrl, int recordId, boolean rawData) {
        super(recordUrl);
        this.recordId = recordId;
        this.rawData = rawData;
    }

    @Override
    protected ParameterList getNameValuePairs() {
        // A new list is built on each call, so it holds either nothing or the single pcm pair;
        // with rawData false the list is empty.
        ParameterList urlParameters = new ParameterList();
        if (rawData) {
            BasicNameValuePair nameValuePair = new BasicNameValuePair("pcm", "");
            urlParameters.add(nameValuePair);
        }
        return urlParameters;
    }

    @Override
    protected String getMethodName() {
        String METHOD_NAME = "api/call_records/%d";
        // For recordId 42 this gives api/call_records/42.
        return String.format(METHOD_NAME, recordId);
    }

    @Override
    public boolean isMicroservicesPoolOperation() {
        return true;
    }
}
