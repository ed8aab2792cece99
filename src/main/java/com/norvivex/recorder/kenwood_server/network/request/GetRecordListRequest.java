/*
 * Fetches the record list for a time window. The constructor folds the window into a URL-encoded
 * filters query parameter, and the base Request sends it. onResponseReceived then turns the
 * call_records array of a 200 response into Records via RecordAdapter. Success and each kind of
 * failure are reported through the result consumer, so it must be set before the request executes.
 */
package com.norvivex.recorder.kenwood_server.network.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.kenwood_server.network.gson.RecordAdapter;
import com.norvivex.recorder.network.data.ResultConsumer;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.dc.common.ExceptionUtils;

public class GetRecordListRequest extends Request {
    private static final Logger logger = LogManager.getLogger(GetRecordListRequest.class.getName());

    private static final Gson gson = new GsonBuilder().registerTypeAdapter(Record.class, new RecordAdapter()).create();

    private ResultConsumer<List<Record>> resultConsumer;

    public GetRecordListRequest(Method method, String url, String key, LocalDateTime from, LocalDateTime to) {
        // buildUrl is static because it runs as an argument to super, before the instance exists.
        super(method, buildUrl(url, from, to), key);
    }

    /**
     * Builds the value [{"field":"update_time","bt":{"from":F,"to":T}}], with F and T in
     * LocalDateTime's ISO-8601 text, then URL-encodes it and appends it as ?filters=. Key order
     * inside each object follows HashMap iteration and is not fixed.
     */
    private static String buildUrl(String url, LocalDateTime from, LocalDateTime to) {
        Map<String, Object> filterMap = new HashMap<>();
        filterMap.put("field", "update_time");
        Map<String, String> rangeMap = new HashMap<>();
        rangeMap.put("from", from.toString());
        rangeMap.put("to", to.toString());
        filterMap.put("bt", rangeMap);

        String params = "";
        // UTF-8 is a charset every Java platform must support, so the catch branch is not reached
        // in practice.
        try {
            params = URLEncoder.encode(gson.toJson(Collections.singletonList(filterMap)),"UTF-8");
            return String.format("%s?filters=%s", url, params);
        } catch (UnsupportedEncodingException e) {
            return String.format("%s?filters=%s", url, params);
        }
    }

    @Override
    protected void onBeforeSend() {

    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse) {
        try {
            List<Record> recordList = null;

            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
            // Any status other than 200, including other 2xx codes, is reported as an error with
            // the code in the message. Unlike processJson in the connection manager, a body
            // without call_records is also an error here.
            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                Reader reader = new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8");
                Type dataType = new TypeToken<List<Record>>() { }.getType();
                JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                JsonArray jsonArray = jsonObject.has("call_records") ? jsonObject.getAsJsonArray("call_records") : null;
                if (jsonArray != null) {
                    recordList = gson.fromJson(jsonArray, dataType);
                    resultConsumer.accept(recordList, null);
                } else {
                    resultConsumer.accept(null, new RuntimeException("Response has no call_records"));
                }
            } else {
                resultConsumer.accept(null, new RuntimeException("Response status code: " + httpStatusCode));
            }
        } catch (Exception exception) {
            logger.error(ExceptionUtils.buildStackTrace(exception));
            resultConsumer.accept(null, exception);
        }
    }

    @Override
    protected void onError() {
        resultConsumer.accept(null, new RuntimeException("Error on creating request"));
    }

    public void setResultConsumer(ResultConsumer<List<Record>> resultConsumer) {
        this.resultConsumer = resultConsumer;
    }
}
