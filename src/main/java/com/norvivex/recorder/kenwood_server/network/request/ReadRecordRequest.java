/*
 * Streams one record's bytes to a consumer. The URL is the base URL plus /recordId, and a 200
 * response body is read in chunks of up to 320 bytes, each handed over as it arrives. Reading goes
 * on until end of stream or until closeConnection is called. closeConnection may be called from
 * another thread while reading, to stop the stream: it sets closed and closes the response, so a
 * blocked read fails and readStream absorbs that failure.
 */
package com.norvivex.recorder.kenwood_server.network.request;

import com.norvivex.recorder.network.data.ResultConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.dc.common.ExceptionUtils;

public class ReadRecordRequest extends Request {
    private static final Logger logger = LogManager.getLogger(GetRecordListRequest.class.getName());

    private ResultConsumer<byte[]> resultConsumer;
    private boolean closed;

    public ReadRecordRequest(Method method, String url, String key, int recordId) {
        super(method, String.format("%s/%d", url, recordId), key);
    }

    @Override
    protected void onBeforeSend() {

    }

    @Override
    protected void onResponseReceived(HttpResponse httpResponse) {
        try {
            int httpStatusCode = httpResponse.getStatusLine().getStatusCode();
            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = httpResponse.getEntity().getContent();
                readStream(inputStream);
            } else {
                throw new IOException("Unexpected HTTP status " + httpStatusCode);
            }
        } catch (IOException e) {
            logger.error(ExceptionUtils.buildStackTrace(e));
            resultConsumer.accept(null, e);
        }
    }

    /**
     * For example, a 700-byte body read as 320, 320 and 60 bytes yields three callbacks and then
     * the empty end marker. A new array is allocated after each hand-off so the consumer can keep
     * the one it received. A read that returns 0 just loops again.
     */
    private void readStream(InputStream inputStream) throws IOException {
        byte[] packet = new byte[320];
        try {
            while (!closed) {
                int i = inputStream.read(packet);
                if (i > 0) {
                    resultConsumer.accept(packet, null);
                    packet = new byte[320];
                } else if (i == -1) {
                    // An empty packet marks the end of the stream
                    closed = true;
                    resultConsumer.accept(new byte[] {}, null);
                }
            }
        } catch (IOException e) {
            // A read that fails after the response is closed lands here. It is logged at info and
            // not passed to the consumer; any other read failure is passed on to the caller.
            if (!closed) {
                throw e;
            }
            logger.info(ExceptionUtils.buildStackTrace(e));
        }
    }

    @Override
    public void closeConnection() {
        // Set before closing so the read loop stops and the read exception that follows is treated
        // as expected.
        closed = true;
        super.closeConnection();
    }

    @Override
    protected void onError() {
        resultConsumer.accept(null, new RuntimeException("Error on creating request"));
    }

    public void setResultConsumer(ResultConsumer<byte[]> consumer) {
        this.resultConsumer = consumer;
    }
}
