package com.norvivex.recorder.models;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.data.User;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.ResultConsumer;
import com.norvivex.recorder.network.execution.OperationExecutor;
import com.norvivex.recorder.operations.GetUsers;

import java.util.Collections;

import javafx.collections.ObservableList;

/**
 * Loads the users of a server. The consumer is called off the FX thread.
 */
public class UserListModel {

    public void getUserList(Server server, DateRange dateRange, ResultConsumer<ObservableList<User>> resultConsumer) {
        Globals.EXECUTOR_SERVICE.execute(() -> {
            OperationExecutor operationExecutor = new OperationExecutor();
            operationExecutor.initialize(server);
            operationExecutor.executeGetUserListData(null, Collections.emptyList(), (result, exception) ->
                    resultConsumer.accept(exception == null ? new GetUsers().getUsers(result) : null, exception),
                    dateRange);
        });
    }
}
