/*
 * Lists the kinds of recorded call, each with a label looked up in the plugin's resource bundle
 * under a lowercase key.
 */
package norvivex.plugins.record.audio.info;

import norvivex.plugins.record.RecordPlugin;

public enum  AudioSampleType
{
    STATIC_GROUP_CALL_VOICE,
    EMERGENCY_GROUP_CALL_VOICE,
    TEMPORARY_GROUP_CALL_VOICE,
    INDIVIDUAL_CALL_VOICE,
    REMOTE_LISTENING_VOICE;

    public String getLabel()
    {
        // A missing key comes back as the key text itself, for example "individual_call_voice".
        switch (this)
        {
            case STATIC_GROUP_CALL_VOICE:
                return RecordPlugin.getResourceByName("static_group_call_voice");
            case EMERGENCY_GROUP_CALL_VOICE:
                return RecordPlugin.getResourceByName("emergency_group_call_voice");
            case TEMPORARY_GROUP_CALL_VOICE:
                return RecordPlugin.getResourceByName("temporary_group_call_voice");
            case INDIVIDUAL_CALL_VOICE:
                return RecordPlugin.getResourceByName("individual_call_voice");
            case REMOTE_LISTENING_VOICE:
                return RecordPlugin.getResourceByName("remote_listening_voice");
            // The default branch lets the method compile, because a switch over an enum is not
            // treated as covering every path.
            default:
                return RecordPlugin.getResourceByName("unknown");
        }
    }
}
