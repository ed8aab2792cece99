/*
 * Feeds an AudioSample's frames to an AudioEngine on its own thread, one frame per FRAME_LENGTH
 * milliseconds, starting from the sample's stored play position. After each frame it stores the
 * new position and posts the sample's onChange callback to the FX thread. When it runs out of
 * frames or is stopped, it moves a Playing sample to Downloaded, rewinds a fully played sample to
 * 0 and posts onChange once more.
 */
package com.norvivex.recorder.kenwood_server;

import javafx.application.Platform;

import norvivex.audio.AudioEngine;
import norvivex.audio.ICompositePlaySampleThread;
import norvivex.plugins.record.audio.sample.AudioSample;
import norvivex.plugins.record.audio.sample.AudioSampleState;

public class PlayRecordThread extends Thread implements ICompositePlaySampleThread {

  private final AudioSample audioSample;
  private final AudioEngine audioEngine;
  /**
   * Volatile so that a stopPlaying call from another thread is seen by the loop.
   */
  private volatile boolean running = true;
  private static final int FRAME_LENGTH = 60;

  public PlayRecordThread(AudioSample audioSample, AudioEngine audioEngine) {
    this.audioSample = audioSample;
    this.audioEngine = audioEngine;
  }

  @Override public void run() {
    int seq = audioSample.getPlayPositon();
    while (seq < audioSample.getAudioLen() && running) {
      // seq++ passes the current index and then advances seq, so the stored position points at the
      // next frame to send.
      audioEngine.addFrameToBuffer(1, audioSample.getAudio().get(seq), seq++);
      if (seq > audioSample.getPlayPositon()) {
        audioSample.setPlayPositon(seq);
        try {

          if (audioSample.getOnChange() != null) {
            Platform.runLater(audioSample.getOnChange());
          }
          // Paces output: at 60 ms per frame, 100 frames take about 6 seconds.
          Thread.sleep(FRAME_LENGTH);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }

    if (audioSample.getState() == AudioSampleState.Playing) {
      audioSample.setState(AudioSampleState.Downloaded);
    }
    // Rewinds only when every frame was sent, so a stopped sample resumes where it left off.
    if (audioSample.getPlayPositon() == audioSample.getAudio().size()) {
      audioSample.setPlayPositon(0);
    }
    try {
      if (audioSample.getOnChange() != null) {
        Platform.runLater(audioSample.getOnChange());
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override public void stopPlaying() throws InterruptedException {
    running = false;
    // join blocks until run finishes its current frame and sleep, so once this returns no more
    // frames are queued and the final state is set.
    join();
  }
}
