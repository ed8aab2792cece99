package com.norvivex.recorder.models;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.network.data.ResultConsumer;
import com.norvivex.recorder.network.execution.OperationExecutor;

/**
 * Asks the connected server whether it records (logger state) and whether the gate stores map
 * tool positions. The consumers are called off the FX thread.
 */
public class UserListNetworkManager {

    /**
     * The state of recording the dispatcher server at host:port, asked of Globals.SERVER.
     */
    public void requestLoggerState(String host, int port, ResultConsumer<String> resultConsumer) {
        Globals.EXECUTOR_SERVICE.execute(() ->
                createOperationExecutor(Globals.SERVER).executeGetLoggerState(host, port, resultConsumer));
    }

    public void requestMaptoolState(Server server, ResultConsumer<String> resultConsumer) {
        Globals.EXECUTOR_SERVICE.execute(() ->
                createOperationExecutor(server).executeGetMaptoolLoggerState(server, resultConsumer));
    }

    private OperationExecutor createOperationExecutor(Server server) {
        OperationExecutor operationExecutor = new OperationExecutor();
        operationExecutor.initialize(server);
        return operationExecutor;
    }
}
