package com.norvivex.recorder.network.operations.records;

import com.google.gson.Gson;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.ParameterList;
import com.norvivex.recorder.network.operations.ApiGetOperation;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * Request for the records updated within a time range, sent to the microservices pool. The range
 * goes as one "filters" value: a JSON array with an update_time filter between "from" and "to",
 * UTC date-times without zone.
 */
public class GetRecordListOperation extends ApiGetOperation {

    private static final Gson gson = new Gson();

    private final DateRange dateRange;

    public GetRecordListOperation(String recordUrl, DateRange dateRange) {
        super(recordUrl);
        this.dateRange = dateRange;
    }

    @Override
    protected ParameterList getNameValuePairs() {
        Map<String, String> rangeMap = new HashMap<>();
        rangeMap.put("from", toDateTime(dateRange.getStart()));
        rangeMap.put("to", toDateTime(dateRange.getEnd()));
        Map<String, Object> filterMap = new HashMap<>();
        filterMap.put("field", "update_time");
        filterMap.put("bt", rangeMap);

        ParameterList urlParameters = new ParameterList();
        urlParameters.add(new BasicNameValuePair("filters", gson.toJson(Collections.singletonList(filterMap))));
        return urlParameters;
    }

    @Override
    protected String getMethodName() {
        return "api/call_records";
    }

    @Override
    public boolean isMicroservicesPoolOperation() {
        return true;
    }

    private static String toDateTime(Date date) {
        return LocalDateTime.ofInstant(date.toInstant(), ZoneOffset.UTC).toString();
    }
}
