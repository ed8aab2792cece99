/*
 * Turns typed requests from the rest of the application into API operation objects and hands them
 * to one HttpOperationExecutor. initialize must run first: it builds the recorder and gate base
 * URLs from a Server and creates the executor with that server's key and gate token. Each execute
 * method builds one operation against either the recorder URL or the gate URL and runs it on the
 * calling thread, which blocks until the callback has fired. Results come back in three forms: a
 * String through ResultConsumer, null or an exception through Consumer<Exception>, or bytes
 * written to a caller's OutputStream.
 */
package com.norvivex.recorder.network.execution;

import com.norvivex.recorder.data.Server;
import com.norvivex.recorder.gui.date.DateRange;
import com.norvivex.recorder.network.HttpClientFactory;
import com.norvivex.recorder.network.data.DataFilter;
import com.norvivex.recorder.network.data.EmergencyCallFilter;
import com.norvivex.recorder.network.data.MessageFilter;
import com.norvivex.recorder.network.data.ResultConsumer;
import com.norvivex.recorder.network.operations.GetGateAuthTokenOperation;
import com.norvivex.recorder.network.operations.GetOwnServersOperation;
import com.norvivex.recorder.network.operations.calls.GetCallRecord;
import com.norvivex.recorder.network.operations.calls.GetGroupCallListOperation;
import com.norvivex.recorder.network.operations.calls.GetGroupCallOperation;
import com.norvivex.recorder.network.operations.calls.GetIndividualCallListOperation;
import com.norvivex.recorder.network.operations.calls.GetIndividualCallOperation;
import com.norvivex.recorder.network.operations.calls.data.CallDataType;
import com.norvivex.recorder.network.operations.channels.GetChannelListOperation;
import com.norvivex.recorder.network.operations.emergency.GetEmergencyCallListOperation;
import com.norvivex.recorder.network.operations.emergency.data.EmergencyCallDataType;
import com.norvivex.recorder.network.operations.gps.GetGpsOperation;
import com.norvivex.recorder.network.operations.journal.GetJournalOperation;
import com.norvivex.recorder.network.operations.messages.GetMessageFileOperation;
import com.norvivex.recorder.network.operations.messages.GetMessageListOperation;
import com.norvivex.recorder.network.operations.messages.GetMessageOperation;
import com.norvivex.recorder.network.operations.messages.data.MessageDataType;
import com.norvivex.recorder.network.operations.recording.ActivateMaptoolRecorderOperation;
import com.norvivex.recorder.network.operations.recording.ActivateRecorderOperation;
import com.norvivex.recorder.network.operations.recording.DeactivateRecorderOperation;
import com.norvivex.recorder.network.operations.recording.GetLoggerStateOperation;
import com.norvivex.recorder.network.operations.recording.GetMaptoolLoggerStateOperation;
import com.norvivex.recorder.network.operations.records.GetRecordListOperation;
import com.norvivex.recorder.network.operations.records.GetRecordOperation;
import com.norvivex.recorder.network.operations.records.StartDecodeOperation;
import com.norvivex.recorder.network.operations.records.StopDecodeOperation;
import com.norvivex.recorder.network.operations.users.GetUserListOperation;
import com.norvivex.recorder.network.operations.users.GetUserOperation;
import com.norvivex.recorder.network.operations.users.data.UserDataFilter;
import com.norvivex.recorder.network.operations.users.data.UserDataType;
import com.norvivex.recorder.network.operations.version.GetVersionOperation;

import java.io.OutputStream;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * API operation executor implementation. API operation is a set of java commands to get data from
 * server's REST API.
 */
public class OperationExecutor {
  /**
   * Created in initialize, and dereferenced by abort and every execute method, so calling any of
   * them earlier throws NullPointerException.
   */
  private HttpOperationExecutor httpExecutor;
  /**
   * Recorder base URL; gateUrl is the base used by the GPS, journal, maptool and gate token
   * operations, and gateAuth is sent only with the gate token request.
   */
  private String url;
  private String gateAuth;
  private String gateUrl;

  /**
   * The key and gate token are read once and kept inside the new executor, so a new gate token
   * takes effect only after initialize runs again with a Server that returns it. Each call also
   * builds a fresh HttpClient and replaces the executor, so abort can no longer reach operations
   * started before.
   */
  public void initialize(Server server) {
    url = buildUrlFromServer(server);
    gateUrl = buildGateUrlFromServer(server);
    gateAuth = server.getGateAuth();
    httpExecutor = new HttpOperationExecutor(
        server.getKey(),
        server.getGateAuthToken(),
        HttpClientFactory.getInstance().build());
  }

  /**
   * @return url to api operations
   */
  @NotNull
  private String buildUrlFromServer(Server server) {
    return String.format(
        "https://%s:%d",
        server.getRecorderHost(),
        server.getRecorderPort());
  }

  private String buildGateUrlFromServer(Server server) {
    // The gate port is inserted with %s, so its string form is used whatever its type; a null port
    // would appear as "null".
    return String.format(
        "https://%s:%s",
        server.getGateHost(),
        server.getGatePort());
  }

  /**
   * Cancels the in-flight operation whose owner equals the given object; among the operations
   * built here, only the owner overload of executeGetUserData passes an owner explicitly.
   */
  public void abort(Object owner) {
    httpExecutor.abort(owner);
  }

  /**
   * Fetches one individual call from the recorder URL; the callback receives the body as a String
   * or the failure as an exception.
   */
  public void executeGetIndividualCall(
      int port,
      int callId,
      ResultConsumer<String> resultConsumer) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        new GetIndividualCallOperation(
            url,
            port,
            callId));
  }

  /**
   * List query bounded by the filter and date range, answered as one string.
   */
  public void executeGetIndividualCalls(
      DataFilter dataFilter,
      DateRange dateRange,
      ResultConsumer<String> resultConsumer) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        new GetIndividualCallListOperation(
            url,
            dataFilter,
            dateRange));
  }

  public void executeGetGroupCall(
      int port,
      int callId,
      List<CallDataType> includedData,
      ResultConsumer<String> resultConsumer) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        new GetGroupCallOperation(
            url,
            port,
            callId,
            includedData));
  }

  public void executeGetGroupCallList(
      DataFilter dataFilter,
      DateRange dateRange,
      List<CallDataType> includedData,
      ResultConsumer<String> resultConsumer) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        new GetGroupCallListOperation(
            url,
            dataFilter,
            dateRange,
            includedData));
  }

  /**
   * The overload below passes an owner so that abort(owner) can find this request.
   */
  public void executeGetUserData(int port, int userId, List<UserDataType> includedData,
      ResultConsumer<String> resultConsumer, DateRange dateRange) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        new GetUserOperation(url, port, userId, includedData, dateRange));
  }

  public void executeGetUserData(int port, int userId, List<UserDataType> includedData,
      ResultConsumer<String> resultConsumer, DateRange dateRange, Object owner) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        new GetUserOperation(url, port, userId, includedData, dateRange, owner));
  }

  /**
   * Goes to the gate URL rather than the recorder and is addressed by server id and a list of user
   * ids instead of a port.
   */
  public void executeGetGpsData(int serverId, List<Integer> users,
      ResultConsumer<String> resultConsumer, DateRange dateRange) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        new GetGpsOperation(gateUrl, serverId, users, dateRange));
  }

  public void executeGetUserListData(
      UserDataFilter userDataFilter,
      List<UserDataType> includedData,
      ResultConsumer<String> resultConsumer,
      DateRange dateRange) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        new GetUserListOperation(
            url, userDataFilter, includedData, dateRange));
  }

  /**
   * Streams the response bytes into outputStreamWriter and reports progress between 0 and 1 when
   * the length is known. The executor flushes and closes the stream only once a response arrived,
   * otherwise the caller must close it.
   */
  public void executeGetCallRecord(
      int port,
      int callId,
      OutputStream outputStreamWriter,
      GetCallRecord.DownloadType downloadType,
      Consumer<Exception> resultConsumer,
      Consumer<Double> progressConsumer) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        outputStreamWriter,
        new GetCallRecord(
            url,
            port,
            callId,
            downloadType),
        progressConsumer);
  }

  /**
   * A command whose body is ignored: the callback receives null on success or the exception.
   */
  public void executeActivateRecording(Server server, Consumer<Exception> resultConsumer) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        new ActivateRecorderOperation(
            url,
            server));
  }

  public void executeDeactivateRecording(Server server, Consumer<Exception> resultConsumer) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        new DeactivateRecorderOperation(
            url,
            server));
  }

  /**
   * Both maptool toggles use the same operation class against the gate URL and differ only in the
   * boolean.
   */
  public void executeActivateMaptoolRecording(Consumer<Exception> resultConsumer) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        new ActivateMaptoolRecorderOperation(gateUrl, true));
  }

  public void executeDeactivateMaptoolRecording(Consumer<Exception> resultConsumer) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        new ActivateMaptoolRecorderOperation(gateUrl, false));
  }

  /**
   * The constructor takes includedData before the two ids, unlike this method's parameter order.
   */
  public void executeGetMessage(
      int serverId,
      int messageId,
      List<MessageDataType> includedData,
      ResultConsumer<String> resultConsumer) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        new GetMessageOperation(
            url,
            includedData,
            serverId,
            messageId));
  }

  /**
   * Writes the file attached to the message into the stream, which the executor closes once a
   * response arrives.
   */
  public void executeGetMessageFile(int serverId, int messageId, OutputStream outputStream,
      Consumer<Exception> resultConsumer) {
    // The null progress consumer means no progress is reported for this download.
    httpExecutor.executeApiOperation(
        resultConsumer,
        outputStream,
        new GetMessageFileOperation(url, serverId, messageId),
        null);
  }

  /**
   * The filter arrives as includedData and the selected data as dataTypes, and the constructor
   * takes dataTypes first.
   */
  public void executeGetMessageList(
      MessageFilter includedData,
      List<MessageDataType> dataTypes,
      DateRange dateRange,
      ResultConsumer<String> resultConsumer) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        new GetMessageListOperation(
            url,
            dataTypes,
            includedData,
            dateRange));
  }

  public void executeGetChannelList(
      DataFilter dataFilter,
      ResultConsumer<String> resultConsumer) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        new GetChannelListOperation(url, dataFilter));
  }

  public void executeGetEmergencyCallList(EmergencyCallFilter dataFilter,
      List<EmergencyCallDataType> dataTypes,
      DateRange dateRange,
      ResultConsumer<String> resultConsumer) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        new GetEmergencyCallListOperation(
            url, dataFilter, dataTypes, dateRange));
  }

  /**
   * Journal queries go to the gate URL, not the recorder.
   */
  public void executeGetJournalList(
      DataFilter dataFilter,
      DateRange dateRange,
      ResultConsumer<String> resultConsumer) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        new GetJournalOperation(
            this.gateUrl, dataFilter, dateRange));
  }

  /**
   * host and port are forwarded to the operation, while the request itself goes to the recorder
   * URL.
   */
  public void executeGetLoggerState(String host, int port,
      ResultConsumer<String> resultConsumer) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        new GetLoggerStateOperation(url, host, port));
  }

  public void executeGetMaptoolLoggerState(Server server,
    ResultConsumer<String> resultConsumer) {
    // The state request goes to the gate URL.
    httpExecutor.executeApiOperation(
            resultConsumer,
            new GetMaptoolLoggerStateOperation(gateUrl));
  }

 public void executeGetVersion(
     ResultConsumer<String> resultConsumer) {
   httpExecutor.executeApiOperation(
       resultConsumer,
       new GetVersionOperation(url));
  }

  public void executeGetOwnServers(
      ResultConsumer<String> resultConsumer) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        new GetOwnServersOperation(url));
  }

  /**
   * Sends gateAuth to the gate URL; this is the operation whose 201 response the executor accepts
   * as success.
   */
  public void executegetGateAuthToken(ResultConsumer<String> resultConsumer) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        new GetGateAuthTokenOperation(gateUrl, gateAuth));
  }

  /**
   * Record operations go to the recorder URL.
   */
  public void executeGetRecordList(DateRange dateRange,
      ResultConsumer<String> resultConsumer) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        new GetRecordListOperation(this.url, dateRange));
  }

  /**
   * Start and stop decoding only report success or failure; no body is returned.
   */
  public void executeStartDecodeRecord(int recordId, Consumer<Exception> resultConsumer) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        new StartDecodeOperation(url, recordId));
  }

  public void executeStopDecodeRecord(int recordId, Consumer<Exception> resultConsumer) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        new StopDecodeOperation(url, recordId));
  }

  /**
   * rawData is forwarded to the operation; bytes go to the stream without progress, and the
   * executor closes the stream only once a response arrived.
   */
  public void executeGetRecord(int recordId, OutputStream outputStreamWriter,
      Consumer<Exception> resultConsumer, boolean rawData) {
    httpExecutor.executeApiOperation(
        resultConsumer,
        outputStreamWriter,
        new GetRecordOperation(
            this.url,
            recordId,
            rawData),
        null);
  }
}
