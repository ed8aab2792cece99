/*
 * Player row for records fetched from the server through RecordService. A play or download click
 * first asks the service for the track file once, guarded by isReadStarted, and the callback hands
 * the file to completeReadTrack together with the action to run next. Later clicks act directly
 * once isReadCompleted is true. Playback parses the file as hex lines, one audio frame per line,
 * into an AudioSample given to the audio engine. Download converts the fetched file to WAV at the
 * location Utils.getSaveWavFileInstance returns.
 */
package com.norvivex.recorder.kenwood_server;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;
import com.norvivex.recorder.kenwood_server.service.RecordService;
import com.norvivex.recorder.kenwood_server.util.RecordUtils;
import com.norvivex.recorder.models.FileAccessManager;
import com.norvivex.recorder.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

import javafx.event.ActionEvent;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;

import norvivex.plugins.record.audio.sample.AudioSample;
import norvivex.plugins.record.audio.sample.AudioSampleState;

public class RecordPlayerRow extends AudioPlayerRow {

  private RecordService service;

  public RecordPlayerRow(RecordService service) {
    this.service = service;
  }

  @Override public void play(ActionEvent e) {

    // A negative callId is ignored silently here, whereas download reports it.
    if (callId < 0) {
      return;
    }

    // While a fetch is in flight, meaning started but not completed, a click matches neither
    // branch and does nothing.
    if (!playerControl.isDisabled() && !isReadStarted) {

      isReadStarted = true;
      isReadCompleted = false;

      // The last argument is false here and true in download; when the callback gets a null file,
      // nothing else happens.
      service.get(callId, trackFileNameId, (file, exception) -> {
        if (file != null) {
          trackFile = file;
          completeReadTrack(this::play);
        }
      }, false);

    } else if (isReadCompleted) {
      play();
    }
  }

  @Override public void play() {
    // A paused sample resumes from its current position; in any other state the sample is rebuilt
    // from trackFile.
    if (audioSample != null && audioSample.getState() == AudioSampleState.Paused) {
      audioSample.setState(AudioSampleState.Playing);
      audioEngine.playSample(audioSample);

      play.setDisable(true);
      pause.setDisable(false);
    } else {
      try {
        audioSample = buildAudioSample();
        trackLength = audioSample.getAudio().size();
        // An empty track file gives zero frames, so nothing plays and the buttons keep their
        // state.
        if (trackLength > 0) {
          playToContinue = 0;
          audioSample.setState(AudioSampleState.Playing);
          // The handler updates the progress bar and time label from the sample's play position,
          // so it must run on the FX thread, which is where PlayRecordThread posts it. Once the
          // sample reaches Downloaded, it is rewound and the row shows the stopped state.
          audioSample.setOnChange(() -> {
            playToContinue = audioSample.getPlayPositon();
            progress.setProgress(playToContinue / trackLength);
            ctrlStartTime.setText(durationToString(newTrackLength * playToContinue/ trackLength));

            if (audioSample.getState() == AudioSampleState.Downloaded) {
              audioSample.setPlayPositon(0);
              setPlayerStateIsStopped(false);
            }
          });

          play.setDisable(true);
          pause.setDisable(false);
          stop.setDisable(false);
          audioEngine.playSample(audioSample);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override public void download(ActionEvent event) {

    if (callId < 0) {
      Globals.NOTIFICATION_MANAGER
          .error(Globals.NOTIFICATION_BUNDLE.getString("download_record"));
      return;
    }

    // A sample that is playing is paused before the download starts.
    if (audioSample != null && audioSample.getState() == AudioSampleState.Playing) {
      pauseTrack(null);
    }
    if (!isReadStarted) {

      isReadStarted = true;
      isReadCompleted = false;

      service.get(callId, trackFileNameId, (file, exception) -> {
        if (file != null) {
          trackFile = file;
          completeReadTrack(this::download);
        }
      }, true);
    } else if (isReadCompleted) {
      download();
    }
  }

  /**
   * Converts the fetched file, looked up as "wav" plus trackFileNameId, into a file named
   * trackFileNameId.wav; if either file is null, nothing happens.
   */
  public void download() {
    File srcFile = FileAccessManager.getFile(("wav" + trackFileNameId));
    File dstFile = Utils.getSaveWavFileInstance(
        trackFileNameId + "." + "wav");

    if (dstFile != null && srcFile != null) {
      try {
        RecordUtils.opusToWave(srcFile, dstFile);
        // The source is deleted only after a successful conversion; on IOException it stays in
        // place.
        FileUtils.deleteQuietly(srcFile);
      } catch (IOException e) {
        e.printStackTrace();
        LOGGER.severe("Unable to copy file /n" + e.getMessage());
      }
    }
  }

  /**
   * Sized by the frame count and marked as a Kenwood record before it is played.
   */
  private AudioSample buildAudioSample() throws IOException, DecoderException {
    List<byte[]> audio = parseFile(trackFile);
    AudioSample audioSample = new AudioSample(audio.size());
    audioSample.setAudio(audio);
    audioSample.setKenwoodRecord(true);
    return audioSample;
  }

  /**
   * Reads the whole file into memory. Each line must be an even-length hex string, e.g. "0a1b"
   * becomes the two bytes 0x0a and 0x1b; otherwise Hex.decodeHex throws DecoderException.
   */
  private List<byte[]> parseFile(File trackFile) throws IOException, DecoderException {
    List<byte[]> buffers = new LinkedList<>();
    for (String line : Files.readAllLines(trackFile.toPath())) {
      buffers.add(Hex.decodeHex(line.toCharArray()));
    }
    return buffers;
  }
}
