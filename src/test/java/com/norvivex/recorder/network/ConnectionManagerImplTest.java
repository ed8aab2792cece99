package com.norvivex.recorder.network;

import com.norvivex.recorder.StandIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.data.ResultConsumer;
import com.norvivex.recorder.network.execution.NoAuthException;
import com.norvivex.recorder.network.execution.OperationExecutor;
import com.norvivex.recorder.network.operations.calls.data.CallDataType;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.RecorderServer;

class ConnectionManagerImplTest {
    private static RecorderServer recorderServer;
    private static int port;

    @BeforeAll
    static void startStandIn() throws Exception {
        recorderServer = StandIn.recorderServer();
        port = recorderServer.start(0);
    }

    @AfterAll
    static void stopStandIn() {
        recorderServer.stop();
    }

    private static Server server(String key) {
        return StandIn.server(port, key);
    }

    private static String await(Consumer<ResultConsumer<String>> request) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        request.accept((value, exception) -> {
            if (exception != null) {
                result.completeExceptionally(exception);
            } else {
                result.complete(value);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    void connectChainLogsInToTheGateAndReadsUsersAndCalls() throws Exception {
        // The steps WindowManager runs on connect: own servers, gate token, version.
        Server server = server("demo-key");
        JSONObject own = new JSONObject(await(new ConnectionManagerImpl(server)::getOwnServers))
                .getJSONArray("servers").getJSONObject(0);
        server.setServerId(own.getInt("id"));
        server.setUserId(own.getJSONObject("user").getInt("id"));
        server.setPassword(own.getJSONObject("user").getString("password"));
        server.setGateAuthToken("Bearer "
                + new JSONObject(await(new ConnectionManagerImpl(server)::getGateAuthToken)).getString("token"));
        ConnectionManager connectionManager = new ConnectionManagerImpl(server);
        assertEquals("2.1.0", new JSONObject(await(connectionManager::getVersion)).getString("version"));

        OperationExecutor operationExecutor = new OperationExecutor();
        operationExecutor.initialize(server);
        JSONArray users = new JSONObject(await(consumer ->
                operationExecutor.executeGetUserListData(null, List.of(), consumer, DateRange.EMPTY))).getJSONArray("users");
        assertEquals(5, users.length());

        DataFilter journalFilter = new DataFilter();
        journalFilter.setServerId(own.getInt("id"));
        JSONArray journal = new JSONObject(await(consumer ->
                connectionManager.getJournalList(journalFilter, DateRange.EMPTY, consumer))).getJSONArray("entries");
        assertEquals(2, journal.length(), "the gate accepts the token");

        DataFilter callFilter = new DataFilter();
        callFilter.setServerId(server.getPort());
        callFilter.setUserId(9);
        DateRange range = new DateRange(Date.from(Instant.parse("2024-05-01T09:00:00Z")),
                Date.from(Instant.parse("2024-05-01T09:45:00Z")));
        JSONArray calls = new JSONObject(await(consumer -> connectionManager.getGroupCalls(callFilter, range,
                List.of(CallDataType.All), consumer))).getJSONArray("group_calls");
        assertEquals(List.of(21, 22), List.of(calls.getJSONObject(0).getInt("call_id"),
                calls.getJSONObject(1).getInt("call_id")));
        assertEquals(2, calls.length(), "user and period narrow the calls");
    }

    @Test
    void wrongKeyOrTokenGivesNoAuth() {
        ExecutionException wrongKey = assertThrows(ExecutionException.class,
                () -> await(new ConnectionManagerImpl(server("wrong-key"))::getOwnServers));
        assertInstanceOf(NoAuthException.class, wrongKey.getCause());

        Server server = server("demo-key");
        server.setGateAuthToken("Bearer forged");
        DataFilter filter = new DataFilter();
        filter.setServerId(1);
        ExecutionException wrongToken = assertThrows(ExecutionException.class,
                () -> await(consumer -> new ConnectionManagerImpl(server).getJournalList(filter, DateRange.EMPTY, consumer)));
        assertInstanceOf(NoAuthException.class, wrongToken.getCause());
    }
}
