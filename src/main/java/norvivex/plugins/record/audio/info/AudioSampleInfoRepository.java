package norvivex.plugins.record.audio.info;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.dc.common.restriction.Restriction;
import norvivex.plugins.record.restriction.CountCondition;

public class AudioSampleInfoRepository
{
    private static final Logger logger = LogManager.getLogger(AudioSampleInfoRepository.class.getName());

    public AudioSampleInfoRepository()
    {
        // do nothing
    }

    public void create(AudioSampleInfo audioSampleInfo)
    {
        // do nothing
    }

    public List<AudioSampleInfo> get(Restriction<AudioSampleInfo> restriction)
    {
        return null;
    }

    /**
     * Uses the first CountCondition only. With no CountCondition the count is Integer.MAX_VALUE; a
     * non-numeric value throws NumberFormatException.
     */
    private int getMaxCount(Restriction<AudioSampleInfo> restriction)
    {
        CountCondition condition = (CountCondition) restriction.getConditions().stream()
                .filter((currentCondition) -> currentCondition instanceof CountCondition)
                .findFirst()
                .orElse(null);

        return condition != null ? Integer.valueOf(condition.getStringValue()) : Integer.MAX_VALUE;
    }
}
