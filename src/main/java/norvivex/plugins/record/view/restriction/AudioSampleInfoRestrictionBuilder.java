/*
 * Turns the user's per-type condition views into one restriction over audio sample info.
 * buildRestriction walks the supplied map and asks buildCondition to read each view's current
 * value and wrap it in the matching condition object. It then joins all non-null results with AND
 * logic. Condition types with no case in buildCondition, such as DATE_TIME, produce no condition
 * and are left out of the result without notice.
 */
package norvivex.plugins.record.view.restriction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import norvivex.dc.common.restriction.DefaultRestriction;
import norvivex.dc.common.restriction.LogicType;
import norvivex.dc.common.restriction.Restriction;
import norvivex.dc.common.restriction.condition.Condition;
import norvivex.plugins.record.audio.info.AudioSampleInfo;
import norvivex.plugins.record.audio.info.AudioSampleType;
import norvivex.plugins.record.restriction.AudioSampleTypeCondition;
import norvivex.plugins.record.restriction.ChannelIdCondition;
import norvivex.plugins.record.restriction.ConditionType;
import norvivex.plugins.record.restriction.CountCondition;
import norvivex.plugins.record.restriction.ParticipantUserIdCondition;
import norvivex.plugins.record.view.restriction.condition.AbstractConditionView;
import norvivex.plugins.record.view.restriction.condition.AudioSampleTypeConditionView;
import norvivex.plugins.record.view.restriction.condition.ChannelIdConditionView;
import norvivex.plugins.record.view.restriction.condition.CountConditionView;
import norvivex.plugins.record.view.restriction.condition.UserIdConditionView;

public class AudioSampleInfoRestrictionBuilder {

    /**
     * The map key decides which view subclass its value is cast to, so each key must be paired
     * with a view of its own type or the cast in buildCondition fails. An empty map, or one
     * holding only unsupported types, yields a restriction with an empty condition list.
     */
    public static Restriction<AudioSampleInfo> buildRestriction(Map<ConditionType, AbstractConditionView> conditionViews) {
        List<Condition<AudioSampleInfo>> conditions = new ArrayList<>();

        for (Map.Entry<ConditionType, AbstractConditionView> entry : conditionViews.entrySet()) {
            Condition<AudioSampleInfo> condition = buildCondition(entry.getKey(), entry.getValue());
            if (condition != null) {
                conditions.add(condition);
            }
        }

        // All collected conditions must hold at once; for example, a user id view and a count view
        // give a restriction that needs both to match.
        return new DefaultRestriction<>(conditions, LogicType.AND);
    }

    private static Condition<AudioSampleInfo> buildCondition(ConditionType conditionType,
                                                             AbstractConditionView conditionView) {
        Condition<AudioSampleInfo> condition = null;

        // Each case casts the view to the concrete class for that type and reads its value at
        // build time.
        switch (conditionType) {
            case PARTICIPANT_USER_ID:
                Integer userId = ((UserIdConditionView) conditionView).getUserId();
                condition = new ParticipantUserIdCondition(userId);
                break;
            case CHANNEL_ID:
                Integer channelId = ((ChannelIdConditionView) conditionView).getChannelId();
                condition = new ChannelIdCondition(channelId);
                break;
            case AUDIO_SAMPLE_TYPE:
                AudioSampleType recordType = ((AudioSampleTypeConditionView) conditionView).getRecordType();
                condition = new AudioSampleTypeCondition(recordType);
                break;
            case COUNT:
                // The value is stored as a primitive int, so this step needs the count view to
                // supply a number.
                int count = ((CountConditionView) conditionView).getCount();
                condition = new CountCondition(count);
                break;
        }

        // Stays null for any type without a case above, and buildRestriction then skips it.
        return condition;
    }
}
