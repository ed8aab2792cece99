/*
 * Subclasses the H.264 RTP payload reader so that setConsumer only stores the given consumer.
 */
package com.norvivex.recorder.converter;

import java.util.function.Consumer;

import norvivex.plugins.video_call.stream.input.payload_reader.RtpH264PayloadReader;
import norvivex.plugins.video_call.stream.to.StreamTo;

public class AsyncRtpH264PayloadReader extends RtpH264PayloadReader {

    @Override
    public void setConsumer(Consumer<StreamTo> consumer) {
        // Assigns the inherited field directly, with no call to the superclass setter.
        this.consumer = consumer;
    }
}
