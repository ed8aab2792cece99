package com.norvivex.recorder.kenwood_server.util;

import com.norvivex.recorder.Globals;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import norvivex.dc.common.TimeUtils;

public class RecordUtils {

    /**
     * The record server sends a record fetched with the "pcm" flag already decoded from Opus:
     * 16-bit little-endian mono PCM at 8 kHz, 320 bytes per 20 ms.
     */
    private static final AudioFormat PCM_FORMAT = new AudioFormat(8000, 16, 1, true, false);

    /**
     * 0 is an individual call, 1 a group call; other types are shown as their number.
     */
    public static String getCallTypeString(int callType) {
        switch (callType) {
            case 0:
                return Globals.VALUES_BUNDLE.getString("individual_call");
            case 1:
                return Globals.VALUES_BUNDLE.getString("group_call");
            default:
                return String.valueOf(callType);
        }
    }

    public static String getFormattedTime(String time) {
        return TimeUtils.getFormattedDateTimeWithoutZone(time);
    }

    /**
     * Writes the decoded record in src as a WAV file to dst.
     */
    public static void opusToWave(File src, File dst) throws IOException {
        try (AudioInputStream audio = new AudioInputStream(new BufferedInputStream(new FileInputStream(src)),
                PCM_FORMAT, src.length() / PCM_FORMAT.getFrameSize())) {
            AudioSystem.write(audio, AudioFileFormat.Type.WAVE, dst);
        }
    }
}
