package com.norvivex.recorder.network;

import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.data.EmergencyCallFilter;
import com.norvivex.recorder.network.data.MessageFilter;
import com.norvivex.recorder.network.data.ResultConsumer;
import com.norvivex.recorder.network.operations.calls.GetCallRecord;
import com.norvivex.recorder.network.operations.calls.data.CallDataType;
import com.norvivex.recorder.network.operations.emergency.data.EmergencyCallDataType;
import com.norvivex.recorder.network.operations.messages.data.MessageDataType;

import java.io.OutputStream;
import java.util.List;
import java.util.function.Consumer;

/**
 * Requests to one recorder server and its gate. Every method returns at once; the result reaches
 * the consumer later on another thread.
 */
public interface ConnectionManager {
    void getOwnServers(ResultConsumer<String> resultConsumer);

    void getGateAuthToken(ResultConsumer<String> resultConsumer);

    void getVersion(ResultConsumer<String> resultConsumer);

    /**
     * Aborts the running request started for the owner.
     */
    void abort(Object owner);

    void getGpsData(int serverId, List<Integer> users, DateRange dateRange, ResultConsumer<String> resultConsumer);

    void getGroupCall(int port, int callId, List<CallDataType> includedData, ResultConsumer<String> resultConsumer);

    void getGroupCalls(DataFilter dataFilter, DateRange dateRange, List<CallDataType> includedData,
                       ResultConsumer<String> resultConsumer);

    void getJournalList(DataFilter dataFilter, DateRange dateRange, ResultConsumer<String> resultConsumer);

    void getMessageList(MessageFilter messageFilter, List<MessageDataType> dataTypes, DateRange dateRange,
                        ResultConsumer<String> resultConsumer);

    void getEmergencyCallList(EmergencyCallFilter dataFilter, List<EmergencyCallDataType> dataTypes,
                              DateRange dateRange, ResultConsumer<String> resultConsumer);

    /**
     * Writes the record into the stream and closes it; progress goes from 0 to 1.
     */
    void getCallRecord(int port, int callId, OutputStream outputStream, GetCallRecord.DownloadType downloadType,
                       Consumer<Exception> resultConsumer, Consumer<Double> progressConsumer);
}
