/*
 * Enumerates the kinds of condition a record restriction can be built from.
 */
package norvivex.plugins.record.restriction;

public enum ConditionType {
    PARTICIPANT_USER_ID,
    CHANNEL_ID,
    DATE_TIME,

    AUDIO_SAMPLE_TYPE,

    COUNT
}
