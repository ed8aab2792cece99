package com.norvivex.recorder.network;

import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.data.EmergencyCallFilter;
import com.norvivex.recorder.network.data.MessageFilter;
import com.norvivex.recorder.network.data.ResultConsumer;
import com.norvivex.recorder.network.execution.OperationExecutor;
import com.norvivex.recorder.network.operations.calls.GetCallRecord;
import com.norvivex.recorder.network.operations.calls.data.CallDataType;
import com.norvivex.recorder.network.operations.emergency.data.EmergencyCallDataType;
import com.norvivex.recorder.network.operations.messages.data.MessageDataType;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Runs each request on a pooled thread, so callers are never blocked and consumers are called off
 * the FX thread. The server's key and gate token are read once, here.
 */
public class ConnectionManagerImpl implements ConnectionManager {
    private final OperationExecutor operationExecutor = new OperationExecutor();
    private final Executor threadPool = Executors.newCachedThreadPool();

    public ConnectionManagerImpl(Server server) {
        operationExecutor.initialize(server);
    }

    @Override
    public void getOwnServers(ResultConsumer<String> resultConsumer) {
        threadPool.execute(() -> operationExecutor.executeGetOwnServers(resultConsumer));
    }

    @Override
    public void getGateAuthToken(ResultConsumer<String> resultConsumer) {
        threadPool.execute(() -> operationExecutor.executegetGateAuthToken(resultConsumer));
    }

    @Override
    public void getVersion(ResultConsumer<String> resultConsumer) {
        threadPool.execute(() -> operationExecutor.executeGetVersion(resultConsumer));
    }

    @Override
    public void abort(Object owner) {
        operationExecutor.abort(owner);
    }

    @Override
    public void getGpsData(int serverId, List<Integer> users, DateRange dateRange, ResultConsumer<String> resultConsumer) {
        threadPool.execute(() -> operationExecutor.executeGetGpsData(serverId, users, resultConsumer, dateRange));
    }

    @Override
    public void getGroupCall(int port, int callId, List<CallDataType> includedData, ResultConsumer<String> resultConsumer) {
        threadPool.execute(() -> operationExecutor.executeGetGroupCall(port, callId, includedData, resultConsumer));
    }

    @Override
    public void getGroupCalls(DataFilter dataFilter, DateRange dateRange, List<CallDataType> includedData,
                              ResultConsumer<String> resultConsumer) {
        threadPool.execute(() -> operationExecutor.executeGetGroupCallList(dataFilter, dateRange, includedData, resultConsumer));
    }

    @Override
    public void getJournalList(DataFilter dataFilter, DateRange dateRange, ResultConsumer<String> resultConsumer) {
        threadPool.execute(() -> operationExecutor.executeGetJournalList(dataFilter, dateRange, resultConsumer));
    }

    @Override
    public void getMessageList(MessageFilter messageFilter, List<MessageDataType> dataTypes, DateRange dateRange,
                               ResultConsumer<String> resultConsumer) {
        threadPool.execute(() -> operationExecutor.executeGetMessageList(messageFilter, dataTypes, dateRange, resultConsumer));
    }

    @Override
    public void getEmergencyCallList(EmergencyCallFilter dataFilter, List<EmergencyCallDataType> dataTypes,
                                     DateRange dateRange, ResultConsumer<String> resultConsumer) {
        threadPool.execute(() -> operationExecutor.executeGetEmergencyCallList(dataFilter, dataTypes, dateRange, resultConsumer));
    }

    @Override
    public void getCallRecord(int port, int callId, OutputStream outputStream, GetCallRecord.DownloadType downloadType,
                              Consumer<Exception> resultConsumer, Consumer<Double> progressConsumer) {
        threadPool.execute(() -> operationExecutor.executeGetCallRecord(port, callId, outputStream, downloadType,
                resultConsumer, progressConsumer));
    }
}
