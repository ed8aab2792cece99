package com.norvivex.recorder.models;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.data.ResultConsumer;
import com.norvivex.recorder.network.execution.OperationExecutor;
import com.norvivex.recorder.network.operations.users.data.UserDataType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Loads a user's history and the individual calls. Each reply reaches the consumer, off the FX
 * thread, as the JSON array of the asked kind ("" when the request failed or has none). A user
 * reply holds one array per kind: {"gps":[..],"channel":[..],"name":[..],"connection":[..]}, where
 * a connection entry carries both its connect and its disconnect time.
 */
public class UserDataModel {

    private static final Map<UserDataType, String> ARRAY_KEYS = Map.of(
            UserDataType.Gps, "gps",
            UserDataType.Channel, "channel",
            UserDataType.Name, "name",
            UserDataType.Connected, "connection",
            UserDataType.Disconnected, "connection");

    public void getIndividualCalls(DataFilter dataFilter, DateRange dateRange, ResultConsumer<String> resultConsumer) {
        Globals.EXECUTOR_SERVICE.execute(() -> createExecutor(Globals.SERVER).executeGetIndividualCalls(dataFilter, dateRange,
                (result, exception) -> resultConsumer.accept(exception == null ? result : "", exception)));
    }

    public void getGpsData(Server server, User user, DateRange dateRange, ResultConsumer<String> resultConsumer) {
        getUserData(server, user, Collections.singletonList(UserDataType.Gps), dateRange, resultConsumer);
    }

    /**
     * The array of the first kind in includedData is handed on.
     */
    public void getUserData(Server server, User user, List<UserDataType> includedData, DateRange dateRange,
                            ResultConsumer<String> resultConsumer) {
        String arrayKey = ARRAY_KEYS.get(includedData.get(0));
        Globals.EXECUTOR_SERVICE.execute(() -> createExecutor(server).executeGetUserData(server.getPort(), user.getUserId(),
                includedData, (result, exception) -> {
                    if (exception != null) {
                        resultConsumer.accept("", exception);
                        return;
                    }
                    JSONObject userData = new JSONObject(result);
                    resultConsumer.accept(userData.has(arrayKey) ? userData.getJSONArray(arrayKey).toString() : "", null);
                }, dateRange));
    }

    private OperationExecutor createExecutor(Server server) {
        OperationExecutor operationExecutor = new OperationExecutor();
        operationExecutor.initialize(server);
        return operationExecutor;
    }
}
