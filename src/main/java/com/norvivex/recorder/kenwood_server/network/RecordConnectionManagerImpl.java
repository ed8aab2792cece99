/*
 * Runs record operations against one server without blocking the caller. Each public method hands
 * a task to a cached thread pool, and that task calls the shared OperationExecutor, which the
 * constructor bound to the server. Results come back only through the callbacks the caller passes
 * in, so every method returns before its work is done. For the record list, the raw JSON string
 * from the executor is turned into Record objects here, by a Gson instance that uses RecordAdapter
 * for each element.
 */
package com.norvivex.recorder.kenwood_server.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.kenwood_server.model.Record;
import com.norvivex.recorder.kenwood_server.network.gson.RecordAdapter;
import com.norvivex.recorder.network.data.ResultConsumer;
import com.norvivex.recorder.network.execution.OperationExecutor;

import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RecordConnectionManagerImpl implements RecordConnectionManager {
    private static final Logger LOGGER = LogManager.getLogger(RecordConnectionManagerImpl.class.getName());

    /**
     * Static and shared by all instances and pool threads; Gson instances are thread-safe.
     */
    private static final Gson gson = new GsonBuilder().registerTypeAdapter(Record.class, new RecordAdapter()).create();

    private OperationExecutor operationExecutor = new OperationExecutor();
    private Executor threadPool = Executors.newCachedThreadPool();

    public RecordConnectionManagerImpl(Server server) {
        operationExecutor.initialize(server);
    }

    @Override
    public void getAll(DateRange dateRange, ResultConsumer<List<Record>> consumer) {
        // Parse errors are caught inside the callback so the consumer is still told. On failure it
        // gets null together with the executor's exception if there was one, and otherwise the
        // parse error. On success it gets the list, which may be empty, together with whatever
        // exception the executor reported.
        threadPool.execute(() -> operationExecutor.executeGetRecordList(dateRange, (result, exception) -> {
            List<Record> recordList;
            try {
                recordList = processJson(result);
            } catch (RuntimeException e) {
                LOGGER.error("Unable to parse record list", e);
                consumer.accept(null, exception != null ? exception : e);
                return;
            }
            consumer.accept(recordList, exception);
        }));
    }

    @Override
    public void get(int recordId, OutputStream outputStreamWriter, Consumer<Exception> resultConsumer, boolean rawData) {
        threadPool.execute(() -> operationExecutor.executeGetRecord(recordId, outputStreamWriter, resultConsumer, rawData));
    }

    @Override
    public void startDecode(int recordId, Consumer<Exception> resultConsumer) {
        threadPool.execute(() -> operationExecutor.executeStartDecodeRecord(recordId, resultConsumer));
    }

    @Override
    public void stopDecode(int recordId, Consumer<Exception> resultConsumer) {
        threadPool.execute(() -> operationExecutor.executeStopDecodeRecord(recordId, resultConsumer));
    }

    private List<Record> processJson(String jsonResult) {
        List<Record> recordList = new ArrayList<>();

        // Yields an empty list when the body is null or empty or has no "call_records" array. A
        // body that is not a JSON object throws from getAsJsonObject.
        if (StringUtils.isNotEmpty(jsonResult)) {
            JsonObject jsonObject = new JsonParser().parse(jsonResult).getAsJsonObject();
            JsonArray jsonArray = jsonObject.has("call_records") ? jsonObject.getAsJsonArray("call_records") : null;
            if (jsonArray != null) {
                // The anonymous TypeToken subclass keeps the List<Record> element type at run
                // time, so Gson applies RecordAdapter to each array element.
                Type dataType = new TypeToken<List<Record>>() { }.getType();
                recordList = gson.fromJson(jsonArray, dataType);
            }
        }

        return recordList;
    }
}
