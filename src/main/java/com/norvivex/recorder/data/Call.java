package com.norvivex.recorder.data;

import java.io.Serializable;

/**
 * Base of the recorded calls. A call without its own type is an individual audio call.
 */
public class Call implements Serializable {
    public enum TYPE {AUDIO_CALL, GROUP_AUDIO_CALL, GROUP_VIDEO_CALL, PTV_CALL}

    private int id;

    public TYPE getType() {
        return TYPE.AUDIO_CALL;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
