package com.norvivex.recorder.converter;

import java.util.function.Consumer;

import norvivex.plugins.video_call.stream.input.payload_reader.RtpOpusPayloadReader;
import norvivex.plugins.video_call.stream.to.StreamTo;

/**
 * Reports every packet to the consumer, null for one that carries no audio, so the converter can
 * count its progress.
 */
public class AsyncRtpOpusPayloadReader extends RtpOpusPayloadReader {

    @Override
    public void setConsumer(Consumer<StreamTo> consumer) {
        this.consumer = consumer;
    }
}
