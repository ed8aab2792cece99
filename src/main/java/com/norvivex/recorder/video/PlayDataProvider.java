/*
 * Supplies stored call entries by global index for playback. Each group call's message is read
 * either from a cache file named "proto" plus the call's file name or from a serialized export
 * file. The constructor reads every call once to build index ranges. get finds the range for an
 * index, parses that call on a change of call and reuses its entries after that. getPacketTime
 * turns the next playable packet into a time relative to a given start. DecodeStreamThread reads
 * and moves the play position.
 */
package com.norvivex.recorder.video;

import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.data.PTTSession;
import com.norvivex.recorder.gui.controllers.userdata.tabs.AudioPlayerRow;
import com.norvivex.recorder.models.FileAccessManager;

import de.vontis.vontis.NorvivexProto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import norvivex.plugins.record.audio.sample.AudioSample;
import norvivex.plugins.video_call.stream.input.payload_reader.RtpH264PayloadReader;
import norvivex.plugins.video_call.stream.input.payload_reader.RtpOpusPayloadReader;
import norvivex.plugins.video_call.stream.to.RtpPacket;

public class PlayDataProvider implements Provider<byte[]> {
    protected final static Logger LOGGER = Logger.getLogger(PlayDataProvider.class.getName());
    /**
     * The export file is read again here, so it is held to the classes that playExported accepts.
     */
    private static final ObjectInputFilter EXPORT_FILTER = info -> info.serialClass() == null
            || AudioPlayerRow.isExportDataClass(info.serialClass().getName())
            ? ObjectInputFilter.Status.UNDECIDED : ObjectInputFilter.Status.REJECTED;
    /**
     * Inclusive range of global indices used by one group call, keyed by that call's proto file
     * name.
     */
    class DataInfo {
        public String filename;
        public long from;
        public long to;
        DataInfo(String filename, long from, long to) {
            this.filename = filename;
            this.from = from;
            this.to = to;
        }
    }
    private final long size;
    private AudioPlayerRow.TasstVideoExport norvivexSavedData;
    /**
     * Holds the entries of the call in currentDataFile; it is replaced whenever get moves to
     * another call and set to null after a failed load.
     */
    private List<byte[]> dataList = null;
    private List<DataInfo> dataInfoList = new ArrayList<>();
    private List<PTTVideoRecord> listPVR;
    private List<GroupCall> callLine;
    private long playPosition = 0;
    private List<PTTSession> pttInfo;
    private AudioSample audioSample;

    private NorvivexProto.TAMessage taMessage = null;
    private PlayDataProvider.DataInfo currentDataFile = null;

    private ObjectInputStream objectInputStream = null;
    /**
     * Each localProvider call sets this field, and the indexing loop reads the bytes from here
     * rather than from the lambda's return value.
     */
    private byte[] taBytes;

    public PlayDataProvider(List<GroupCall> callLine, List<PTTVideoRecord> listPVR, List<PTTSession> pttInfo, AudioSample audioSample, AudioPlayerRow.TasstVideoExport norvivexSavedData) {
        this.pttInfo = pttInfo;
        this.audioSample = audioSample;
        this.listPVR = listPVR;
        this.callLine = callLine;
        this.norvivexSavedData = norvivexSavedData;
        // The total length comes from the last record's end number, not from the indexed calls,
        // and is zero when there are no records.
        this.size = listPVR.size() > 0 ? listPVR.get(listPVR.size() - 1).getRecordNumberTo() : 0;
        audioSample.setAudioLen(size);

        Function<GroupCall, byte[]> localProvider = null;
        FileInputStream inputStream = null;
        if(norvivexSavedData != null) {
            try {
                inputStream = new FileInputStream(norvivexSavedData.fileExport);
                objectInputStream = new ObjectInputStream(inputStream);
                // Any class outside the export data classes is rejected; checks without a class,
                // such as array length or depth, stay undecided and fall to the default rules.
                objectInputStream.setObjectInputFilter(EXPORT_FILTER);

                // Skip the four leading objects of the export file.
                objectInputStream.readObject();
                objectInputStream.readObject();
                objectInputStream.readObject();
                objectInputStream.readObject();

                // The export provider ignores its argument and reads the next byte array, so calls
                // must be applied in the order they were written; a read failure yields null.
                localProvider = (groupCall) -> {
                    try {
                        taBytes = (byte[]) objectInputStream.readObject();
                        return taBytes;
                    } catch (Exception readError) {
                        LOGGER.severe(readError.getStackTrace().toString());
                        taBytes = null;
                        return null;
                    }
                };
            } catch (Exception ex) {
                LOGGER.severe(ex.getMessage() + "\n" + ex.getStackTrace().toString());
            }
        } else {
            // The cache provider reads the call's whole proto file; a read error leaves null
            // bytes.
            localProvider = (groupCall) -> {
                try {
                    String fileName = "proto" + EventRow.getGroupCallFileName(groupCall);
                    File trackFile = FileAccessManager.getFile(fileName);
                    taBytes = Files.readAllBytes(Paths.get(trackFile.getPath()));
                } catch (IOException e1) {
                    e1.printStackTrace();
                    taBytes = null;
                }
                return taBytes;
            };
        }
        long from = 0L;
        NorvivexProto.TAMessage taMessage = null;
        for (GroupCall groupCall : callLine) {
            String filename = "proto" + EventRow.getGroupCallFileName(groupCall);
            // If opening the export file failed there is no provider, so nothing is indexed and
            // get returns null for every index.
            if (localProvider == null)
                break;
            localProvider.apply(groupCall);

            try {
                taMessage = NorvivexProto.TAMessage.parseFrom(taBytes);
            } catch (Throwable ex) {
                LOGGER.log(Level.SEVERE, "Failed to parse group call data; remaining calls are not indexed", ex);
                break;
            }
            // Calls get consecutive indices: with 50 and 30 audio entries the ranges are 0..49 and
            // 50..79, and from ends at 80.
            DataInfo dataInfo = new DataInfo(filename, from, from + taMessage.getAudioList().size() - 1);
            dataInfoList.add(dataInfo);
            from += taMessage.getAudioList().size();
        }
        // The export streams close here; get reopens the file through readDataFromSavedFile when
        // it needs a call's data.
        if(inputStream!=null) {
            try {
                if (objectInputStream != null)
                    objectInputStream.close();
            } catch (IOException ex) {
                LOGGER.warning(ex.getStackTrace().toString());
            }
            try {
                inputStream.close();
            } catch (IOException ex) {
                LOGGER.warning(ex.getStackTrace().toString());
            }
        }
    }

    @Override
    public byte[] get(long index) {
        PlayDataProvider.DataInfo dataInfo = null;
        for (PlayDataProvider.DataInfo item : dataInfoList) {
            if (index >= item.from && index <= item.to) {
                dataInfo = item;
                break;
            }
        }
        if (dataInfo == null)
            return null;

        // Only a change of call reloads and reparses. With ranges 0..49 and 50..79, index 60 loads
        // the second call and returns its entry 10; index 61 then reuses dataList.
        if (dataInfo != currentDataFile) {
            currentDataFile = dataInfo;
            try {
                AudioSample audioSample = new AudioSample(0);
                byte[] taBytes;

                if(norvivexSavedData == null) {
                    taBytes = readDataFromCacheFile(dataInfo);
                } else {
                    taBytes = readDataFromSavedFile(dataInfo);
                }

                NorvivexProto.TAMessage taMessage = NorvivexProto.TAMessage.parseFrom(taBytes);
                audioSample.setAudioProto(taMessage.getAudioList());

                dataList = audioSample.getAudio();
            } catch (Exception e) {
                e.printStackTrace();
                dataList = null;
            }
        }
        if (dataList == null)
            return null;

        return dataList.get((int) (index - currentDataFile.from));
    }

    /**
     * Reopens the export file, skips its four leading objects and reads byte arrays until the
     * position matching the requested call's file name. This relies on the export holding calls in
     * dataInfoList order. Errors are logged and rethrown once both streams are closed.
     */
    private byte[] readDataFromSavedFile(DataInfo dataInfo) throws ClassNotFoundException, IOException {
        byte[] taBytes = null;
        FileInputStream inputStream = null;
        objectInputStream = null;
        try {
            inputStream = new FileInputStream(norvivexSavedData.fileExport);
            objectInputStream = new ObjectInputStream(inputStream);
            objectInputStream.setObjectInputFilter(EXPORT_FILTER);

            // Skip the four leading objects of the export file.
            objectInputStream.readObject();
            objectInputStream.readObject();
            objectInputStream.readObject();
            objectInputStream.readObject();

            for (DataInfo item : dataInfoList) {
                taBytes = (byte[]) objectInputStream.readObject();
                if (item.filename.equals(dataInfo.filename))
                    break;

                // Clearing it means that when no name matches, the method returns null instead of
                // the last array read.
                taBytes = null;
            }
        } catch (Exception e) {
            LOGGER.severe(e.getStackTrace().toString());
            throw e;
        } finally {
            try {
                if (objectInputStream != null)
                    objectInputStream.close();
            } catch (IOException e) {
                LOGGER.warning(e.getStackTrace().toString());
            }
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                LOGGER.warning(e.getStackTrace().toString());
            }
        }
        return taBytes;
    }

    private byte[] readDataFromCacheFile(DataInfo dataInfo) throws IOException {
        byte[] taBytes;
        File trackFile = FileAccessManager.getFile(dataInfo.filename);
        taBytes = Files.readAllBytes(Paths.get(trackFile.getPath()));
        return taBytes;
    }

    public long getPlayPosition() {
        return playPosition;
    }

    public void setPlayPosition(long playPosition) {
        this.playPosition = playPosition;
    }

    public List<PTTVideoRecord> getListPVR() {
        return listPVR;
    }

    public long size() {
        return size;
    }

    public List<GroupCall> getCallLine() {
        return callLine;
    }

    public List<PTTSession> getPttInfo() {
        return pttInfo;
    }

    public AudioSample getAudioSample() {
        return audioSample;
    }

    /**
     * Scans forward from index for the first entry that parses as an RTP packet with a
     * non-negative session id and payload type 96 or 100, returning -1 if none is found before
     * size. The clock becomes milliseconds through the H.264 reader for 96 and the Opus reader
     * otherwise. The matching record's video or audio offset is subtracted, its start time added,
     * and startTime subtracted.
     */
    public long getPacketTime(long index, long startTime) {
        RtpPacket packet = null;
        while (packet == null && index < size) {
            byte[] item = get(index);
            index++;
            if (item == null)
                continue;

            if(item.length >= 6) {
                packet = RtpPacket.parse(item, item.length);
            }
            if (packet == null || packet.sessionId()<0 || (packet.payloadType()!=96 && packet.payloadType()!=100))
                packet = null;
        }
        if (packet == null)
            return -1;

        long frameTime;
        PTTVideoRecord pvr = getPVR(index, packet.sessionId());
        frameTime = packet.timestamp();
        if (packet.payloadType()==96) {
            frameTime = RtpH264PayloadReader.clockToMs(frameTime) - pvr.getVideoOfftime();
        } else {
            frameTime = RtpOpusPayloadReader.clockToMs(frameTime) - pvr.getAudioOffTime();
        }

        frameTime += pvr.getTimeStart();

        frameTime -= startTime;
        return frameTime;
    }

    /**
     * Returns the first record whose inclusive number range contains recordNo and whose session
     * matches, or null if none does.
     */
    private PTTVideoRecord getPVR(long recordNo, long sessionId)
    {
        for (PTTVideoRecord pttVideORecord : listPVR) {
            if (pttVideORecord.getRecordNumber() > recordNo || pttVideORecord.getRecordNumberTo() < recordNo || pttVideORecord.getSessionId() != sessionId)
                continue;

            return pttVideORecord;
        }
        return null;
    }
}
