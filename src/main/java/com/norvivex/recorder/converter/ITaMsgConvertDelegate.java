package com.norvivex.recorder.converter;

import com.norvivex.recorder.video.PTTVideoRecord;

import java.util.function.Consumer;
import java.util.stream.Stream;

import norvivex.plugins.video_call.stream.to.StreamTo;

/**
 * Abstract implementation of TA messages converter delegate that converts from TA format file to some media file types.
 */
public interface ITaMsgConvertDelegate extends Consumer<StreamTo> {

    /**
     * Perform writing the created empty file with the sanitized chunks.
     * @param chunks is a {@link Stream} of the parsed from one file chunks that was imported.
     * @param totalFramesCount - count of all stream from every chunk.
     * @param outputFileName is {@link String} path to copy of the chosen converted file.
     * @param pttVideORecordStream a {@link Stream} of {@link PTTVideoRecord} metrics of the call videos.
     * @param factor factor for video scaling to final resolution.
     * @param progressConsumer a {@link Consumer} that is a receiver of progress from 0.0 to 1.0 [0%...100%].
     * @param onFinished a {@link Consumer} method that called after the writing converted file is finished succeeded or erred.
     * @throws Exception if writing the converted file was failed for any reason.
     */
    void saveToFile(Stream<byte[]> chunks, long totalFramesCount, String outputFileName,
                    Stream<PTTVideoRecord> pttVideORecordStream,
                    float factor, Consumer<Double> progressConsumer, Consumer<Exception> onFinished) throws Exception;

    /**
     * Perform writing the created empty file with the sanitized chunks.
     * @param chunks is a {@link Stream} of the parsed from one file chunks that was imported.
     * @param totalFramesCount - count of all stream from every chunk.
     * @param outputFileName is {@link String} path to copy of the chosen converted file.
     * @param progressConsumer a {@link Consumer} that is a receiver of progress from 0.0 to 1.0 [0%...100%].
     * @throws Exception if writing the converted file was failed for any reason.
     */
    void saveToFile(Stream<byte[]> chunks, long totalFramesCount, String outputFileName,
                               Consumer<Double> progressConsumer) throws Exception;
}
