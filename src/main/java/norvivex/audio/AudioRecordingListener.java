/*
 * Told when voice capture is switched on or off, and for which target.
 */
package norvivex.audio;

public interface AudioRecordingListener {

    void onRecordingChanged(boolean rec, int target);       
   
}
