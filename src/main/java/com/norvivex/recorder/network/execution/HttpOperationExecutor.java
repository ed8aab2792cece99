/*
 * Runs REST API operations through one shared HttpClient and reports each outcome to a callback
 * instead of throwing it. Each entry point first registers the operation in the live list and
 * attaches the credential. It then sends the request, retrying once on an I/O failure, and checks
 * the status code. Depending on the variant, it copies the body to a stream, returns it as a
 * string, or only signals success. In every case it then removes the operation and closes the
 * response. The live list is what abort searches, so another thread can cancel a request by its
 * owner while the executing thread is blocked in the client.
 */
package com.norvivex.recorder.network.execution;

import com.norvivex.recorder.network.data.ResultConsumer;
import com.norvivex.recorder.network.operations.ApiOperation;
import com.norvivex.recorder.network.operations.GetGateAuthTokenOperation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * HTTP operation executor implementation. Running HTTP operations are stored so they can be
 * aborted.
 */
class HttpOperationExecutor {
  /**
   * Prefix for the logged I/O errors and for the message of the status-code exception, so these
   * failures read alike.
   */
  private static final String EXECUTING_ERROR_START = "An error appeared while executing API " +
      "operation. ";
  /**
   * 200 is success for any operation, 201 only for the gate token request, and 401 gets its own
   * exception.
   */
  private static final int CODE_OK = 200;
  private static final int CODE_SESSION_CREATED = 201;
  private static final int CODE_NO_AUTH = 401;
  private static final Logger LOGGER =
      Logger.getLogger(HttpOperationExecutor.class.getName());
  /**
   * Sent as the "key" query parameter on ordinary operations, while gateKey goes into the
   * Authorization header of microservices pool operations; both are fixed at construction.
   */
  private String authorizationKey;
  private String gateKey;
  private HttpClient httpClient;
  /**
   * Operations currently in flight; the copy-on-write list lets abort iterate while executing
   * threads add and remove entries without locking.
   */
  private List<ApiOperation> operations = new CopyOnWriteArrayList<>();

  HttpOperationExecutor(
      String authorizationKey,
      String gateKey,
      HttpClient httpClient) {
    this.authorizationKey = authorizationKey;
    this.gateKey = gateKey;
    this.httpClient = httpClient;
  }

  /**
   * Copies the response body into resultStream while reporting progress, then calls resultConsumer
   * with null on success or with the caught exception. The stream is flushed and closed here only
   * when a response was received, so if sending or the status check fails the caller still holds
   * an open stream.
   */
  public void executeApiOperation(
      Consumer<Exception> resultConsumer,
      OutputStream resultStream,
      ApiOperation operation,
      Consumer<Double> progressConsumer) {
    LOGGER.config("Executing API operation.");
    // A null operation is rejected before it is registered, so nothing needs removing.
    if (operation == null) {
      throw new NullPointerException();
    }
    CloseableHttpResponse response = null;
    try {
      addOperation(operation);
      response = executeAsHttpOperation(operation);
      writeResultFromResponse(response, resultStream, progressConsumer);
      resultConsumer.accept(null);
      LOGGER.config("API operation was successfully executed.");
    } catch (IOException e) {
      LOGGER.severe(String.format("%s %s", EXECUTING_ERROR_START, e.getMessage()));
      resultConsumer.accept(e);
    } catch (IllegalStateException e) {
      resultConsumer.accept(e);
    } finally {
      // Runs on every exit, including after an abort, so a finished operation does not stay in the
      // live list.
      removeOperation(operation);
      // without a response there is nothing to close here
      if (response != null) {
        try {
          response.close();
          // Flushing before closing makes the bytes buffered by writeResultFromResponse reach
          // their destination.
          resultStream.flush();
          resultStream.close();
        } catch (IOException ex) {
          LOGGER.severe(ex.getMessage());
        }
      }
    }
  }

  /**
   * Same flow for commands whose body is not needed: the response is closed unread and only null
   * or the exception reaches the callback.
   */
  void executeApiOperation(
      Consumer<Exception> resultConsumer,
      ApiOperation operation) {
    LOGGER.config("Executing API operation.");
    if (operation == null) {
      throw new NullPointerException();
    }
    CloseableHttpResponse response = null;
    try {
      addOperation(operation);
      response = executeAsHttpOperation(operation);
      resultConsumer.accept(null);
      LOGGER.config("API operation was successfully executed.");
    } catch (IOException e) {
      LOGGER.severe(String.format("%s %s", EXECUTING_ERROR_START, e.getMessage()));
      resultConsumer.accept(e);
    } catch (IllegalStateException e) {
      resultConsumer.accept(e);
    } finally {
      removeOperation(operation);
      // without a response there is nothing to close here
      if (response != null) {
        try {
          response.close();
        } catch (IOException ex) {
          LOGGER.severe(ex.getMessage());
        }
      }
    }
  }

  /**
   * Reads the whole body as a string and passes (content, null) on success or (null, exception) on
   * failure, logging the operation to identify the failed request; unlike the other two variants
   * it also routes IllegalArgumentException to the callback.
   */
  void executeApiOperation(
      ResultConsumer<String> resultConsumer,
      ApiOperation operation) {
    LOGGER.config("Executing API operation.");
    if (operation == null) {
      throw new NullPointerException();
    }
    CloseableHttpResponse response = null;
    try {
      addOperation(operation);
      response = executeAsHttpOperation(operation);
      resultConsumer.accept(getResponseContent(response), null);
      LOGGER.config("API operation was successfully executed.");
    } catch (IOException e) {
      LOGGER.severe(String.format("%s %s", EXECUTING_ERROR_START, e.getMessage()));
      LOGGER.severe(operation.toString());
      resultConsumer.accept(null, e);
    } catch (IllegalStateException e) {
      resultConsumer.accept(null, e);
      LOGGER.severe(operation.toString());
    } catch (IllegalArgumentException e) {
      resultConsumer.accept(null, e);
      LOGGER.severe(operation.toString());
    } finally {
      removeOperation(operation);
      // without a response there is nothing to close here
      if (response != null) {
        try {
          response.close();
        } catch (IOException ex) {
          LOGGER.severe(ex.getMessage());
        }
      }
    }
  }

  /**
   * Aborts the in-flight operation whose owner equals the given object; with several matches the
   * last one in the list wins, and a null owner matches nothing. Exceptions from aborting are
   * swallowed, and the executing thread's finally block later removes the operation again, which
   * does nothing once it is gone.
   */
  void abort(Object owner) {
    ApiOperation operation = null;
    for (ApiOperation op : operations) {
      if (owner != null && owner.equals(op.getOwner())) {
        operation = op;
      }
    }
    if (operation != null && !operation.isAborted()) {
      try {
        operation.abort();
        removeOperation(operation);
      } catch (Exception ignored) {
      }
    }
  }

  private void addOperation(ApiOperation operation) {
    operations.add(operation);
  }

  private void removeOperation(ApiOperation operation) {
    operations.remove(operation);
  }

  /**
   * Retries exactly once when the first attempt throws IOException; an IOException from the second
   * attempt propagates. A success response is returned open for the caller to read and close,
   * while every other response is closed here before the exception is thrown.
   */
  private CloseableHttpResponse executeHttpOperation(HttpUriRequest operation)
      throws IOException {
    LOGGER.info("HttpOperationExecutor.executeHttpOperation: " + operation.getURI() +
          " , " + operation.getMethod());
    CloseableHttpResponse response;
    try {
      response = (CloseableHttpResponse) httpClient.execute(operation);
    } catch (IOException ex) {
      LOGGER.warning("Warning: '" + ex.getMessage() + "' ,  second attempt..");
      response = (CloseableHttpResponse) httpClient.execute(operation);
      LOGGER.warning(".. success");
    }
    // Example: status 201 passes for a GetGateAuthTokenOperation but sends any other operation to
    // the generic error branch.
    int statusCode = response.getStatusLine().getStatusCode();
    boolean success;
    if (statusCode == CODE_OK) {
      success = true;
    } else if ((statusCode == CODE_SESSION_CREATED)
        && (operation instanceof GetGateAuthTokenOperation)) {
      success = true;
    } else {
      success = false;
    }
    if (success) {
      return response;
    } else if (statusCode == CODE_NO_AUTH) {
      LOGGER.severe("Error response status code " +
          CODE_NO_AUTH + ": no auth.");
      response.close();
      throw new NoAuthException();
    } else {
      // The body is read into the message before the finally closes the response; if that read
      // fails, its IOException propagates instead. Example: status 404 gives "... Response status
      // call is 404 instead of 200." followed by the body.
      String errorString;
      try {
        errorString =
            String.format("%s Response status call is %d instead of %d. %s", EXECUTING_ERROR_START, statusCode, CODE_OK,
                getResponseContent(response));
      } finally {
        response.close();
      }
      throw new IllegalStateException(errorString);
    }
  }

  private void writeResultFromResponse(
      HttpResponse response,
      OutputStream outputStream,
      Consumer<Double> progressConsumer) throws IOException {
    // A content length of -1 means the length is unknown, and then no progress is reported.
    InputStream inputStream = response.getEntity().getContent();
    long contentLength = response.getEntity().getContentLength();
    long readBytesCount = 0;
    int inByte;
    // Copies byte by byte, and progress is the fraction read so far: 250 of 1000 bytes gives 0.25.
    while ((inByte = inputStream.read()) != -1) {
      outputStream.write(inByte);
      if (progressConsumer != null && contentLength != -1) {
        readBytesCount++;
        progressConsumer.accept((double) readBytesCount / contentLength);
      }
    }
  }

  /**
   * readLine drops line terminators, so lines are joined with nothing between them: a body of "a",
   * a newline, then "b" becomes "ab". The reader uses the platform default charset.
   */
  private String getResponseContent(HttpResponse response) throws IOException {
    InputStreamReader inputStreamReader = new InputStreamReader(response.getEntity().getContent());
    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
    StringBuilder stringBuilder = new StringBuilder();
    String line;
    while ((line = bufferedReader.readLine()) != null) {
      stringBuilder.append(line);
    }
    return stringBuilder.toString();
  }

  /**
   * Adds the credential to the operation object itself just before sending, as a header or as a
   * query parameter depending on the operation kind.
   */
  private CloseableHttpResponse executeAsHttpOperation(ApiOperation operation) throws IOException {
    if (operation.isMicroservicesPoolOperation()) {
      operation.addHeader("Authorization", gateKey);
    } else {
      operation.addParameter("key", authorizationKey);
    }
    return executeHttpOperation(operation);
  }
}
