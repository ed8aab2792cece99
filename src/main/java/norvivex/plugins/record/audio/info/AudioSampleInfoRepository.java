/*
 * Holds sample infos in memory for the session. `create` numbers each info and appends it, and
 * `get` filters the list by a restriction and keeps only the newest matches, up to the limit set
 * by a count condition. The copy-on-write list lets `get` iterate while `create` appends.
 */
package norvivex.plugins.record.audio.info;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.dc.common.restriction.Restriction;
import norvivex.plugins.record.restriction.CountCondition;

public class AudioSampleInfoRepository
{
    private static final Logger logger = LogManager.getLogger(AudioSampleInfoRepository.class.getName());

    private final List<AudioSampleInfo> audioSampleInfos = new CopyOnWriteArrayList<>();

    public AudioSampleInfoRepository()
    {
        // do nothing
    }

    /**
     * Kept in memory for the session; ids count up from 1.
     */
    public synchronized void create(AudioSampleInfo audioSampleInfo)
    {
        // The id is derived from the list size, and nothing here ever removes entries, so ids stay
        // unique; `synchronized` stops two concurrent calls from both reading the same size. For
        // example, the third create gets id 3.
        audioSampleInfo.setId((long) audioSampleInfos.size() + 1);
        audioSampleInfos.add(audioSampleInfo);
    }

    /**
     * The latest matches, at most as many as the count condition allows.
     */
    public List<AudioSampleInfo> get(Restriction<AudioSampleInfo> restriction)
    {
        List<AudioSampleInfo> matches = audioSampleInfos.stream().filter(restriction::isValid).collect(Collectors.toList());
        // With 10 matches and a count of 3 this is `subList(7, 10)`, the last three in insertion
        // order; if the count exceeds the matches, the start is clamped to 0.
        return matches.subList(Math.max(0, matches.size() - getMaxCount(restriction)), matches.size());
    }

    private int getMaxCount(Restriction<AudioSampleInfo> restriction)
    {
        CountCondition condition = (CountCondition) restriction.getConditions().stream()
                .filter((currentCondition) -> currentCondition instanceof CountCondition)
                .findFirst()
                .orElse(null);

        // Only the first count condition is used. Its string value must parse as an integer or
        // `Integer.valueOf` throws, and having no count condition means no limit.
        return condition != null ? Integer.valueOf(condition.getStringValue()) : Integer.MAX_VALUE;
    }
}
