/*
 * Plays, downloads and exports one recorded call in a row of player controls. It loads its FXML
 * controls, fetches the recording on a background thread, decodes the protobuf TAMessage into an
 * AudioSample and plays it through an AudioEngine, or hands playback to a VideoPlayerScreen when
 * the track carries video. A caller first calls createAudioPlayerRow, which loads the layout and
 * so runs initialize, then newTrack or clone to bind a call; after that the play and download
 * handlers start at most one download per bound track, guarded by isReadStarted and
 * isReadCompleted. Group calls are fetched segment by segment in downloadRecord, whose callbacks
 * feed every audio entry into a TrackAnaliser. Export writes the segment lists and raw segment
 * bytes with Java serialization into a .tef file, and playExported reads them back through a
 * class-name filter.
 */
package com.norvivex.recorder.gui.controllers.userdata.tabs;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.converter.TaMessageConverter;
import com.norvivex.recorder.data.Call;
import com.norvivex.recorder.data.EventRow;
import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.data.PTTSession;
import com.norvivex.recorder.gui.commons.BlockLayer;
import com.norvivex.recorder.models.FileAccessManager;
import com.norvivex.recorder.network.operations.calls.GetCallRecord;
import com.norvivex.recorder.utils.Utils;
import com.norvivex.recorder.video.PTTVideoRecord;
import com.norvivex.recorder.video.PlayDataProvider;
import com.norvivex.recorder.video.TrackAnaliser;
import com.norvivex.recorder.video.VideoPlayerScreen;

import de.vontis.vontis.NorvivexProto;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.stage.Stage;

import norvivex.audio.AudioEngine;
import norvivex.audio.AudioEngineFactory;
import norvivex.plugins.encryption.EncryptionPlugin;
import norvivex.plugins.encryption.EncryptionProvider;
import norvivex.plugins.record.audio.sample.AudioSample;
import norvivex.plugins.record.audio.sample.AudioSampleState;

/**
 * Controller for the row layout: because createAudioPlayerRow sets this instance as the FXML
 * controller, the public Button, Label and ProgressBar fields and the handler methods are bound by
 * FXMLLoader.
 */
public class AudioPlayerRow implements Initializable {
    protected static final Logger LOGGER = Logger.getLogger(AudioPlayerRow.class.getName());

    public final boolean exportVideoInternal = false;

    /**
     * Format used by download(ActionEvent) for tracks without video; tracks with video always
     * switch to TAMessage so they can be turned into MP4.
     */
    public final GetCallRecord.DownloadType downloadType = GetCallRecord.DownloadType.Wav;

    /**
     * One engine per row, created with the instance and started in initialize. Pause, stop, play
     * and the decryption dialog all route samples through it, and the code passes null to
     * playSample before pausing or stopping.
     */
    protected final AudioEngine audioEngine = AudioEngineFactory.newAudioEngine();
    public Button pause, stop, play, download, folder, playExported;
    public Label playing, ctrlStartTime;
    public ProgressBar progress;

    /**
     * Root pane from the FXML; it stays null until createAudioPlayerRow runs, so emptyTrack,
     * newTrack, setDisable and isExternalPlayer depend on that call having happened.
     */
    protected Pane playerControl = null;
    /**
     * Local TAMessage file that play() reads for single-file tracks; downloadRecord replaces it
     * with each segment it fetches, and playExported points it at a temporary copy for
     * single-segment imports.
     */
    protected File trackFile = null;
    protected String trackFileNameId = null;
    /**
     * A negative id makes both play and download handlers refuse to act.
     */
    protected int callId;

    protected Call.TYPE callType = Call.TYPE.GROUP_AUDIO_CALL;
    /**
     * Download guard: isReadStarted stays true while a fetch is running so repeated clicks start
     * nothing new; isReadCompleted becomes true once the file exists or all segments are analysed,
     * letting later clicks skip straight to playing or saving.
     */
    protected boolean isReadStarted = false, isReadCompleted = false;
    /**
     * newTrackLength is the displayed duration in milliseconds (durationToString treats it so),
     * trackLength is the track length in sample entries or PlayDataProvider units, and
     * playToContinue is the resume position in those same units; -1 means not yet known. They are
     * read and written from Platform.runLater lambdas and the sample's onChange callback.
     */
    protected volatile double newTrackLength = -1, trackLength = -1, playToContinue = 0;
    protected long timeStartTrack = -1;

    /**
     * The sample being played; its state (Playing, Paused, Downloaded, NeedToDecryption) decides
     * which branch play and onTrackPositionChangeOnVideo take.
     */
    protected AudioSample audioSample = null;
    private int serverPort, callerId;
    private List<PTTSession> pttInfo;
    private VideoPlayerScreen videoView;
    /**
     * Cached pool so that downloads run off the JavaFX thread; the completion callbacks then
     * continue on whatever thread the download utility calls them from.
     */
    private Executor executor = Executors.newCachedThreadPool();
    /**
     * Null for a plain single-recording call; otherwise the ordered group-call segments, each
     * downloaded and analysed separately.
     */
    private List<GroupCall> callLine;
    /**
     * Filled from the TrackAnaliser after a segment download or from an imported file; newTrack
     * resets it to null.
     */
    private List<PTTVideoRecord> pttVideoRecords = null;
    private TrackAnaliser trackAnaliser = null;
    /**
     * Set only by playExported and handed to every PlayDataProvider; newTrack clears it.
     */
    private TasstVideoExport norvivexSavedData = null;

    public String getTrackFileNameId() {
        return trackFileNameId;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Playback buttons start disabled; newTrack enables play once a call is bound.
        play.setDisable(true);
        stop.setDisable(true);
        pause.setDisable(true);
        playing.setWrapText(true);
        // Started once per row; initialize runs inside fxmlLoader.load in createAudioPlayerRow.
        this.audioEngine.start();
    }

    /**
     * Loads a fresh pane on every call and replaces playerControl with it, then puts SVG icons
     * from VALUES_BUNDLE and fixed sizes on the buttons. A layout load failure is rethrown
     * unchecked, so callers get no pane.
     */
    public <T> Pane createAudioPlayerRow() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/layout/AudioPlayerRow.fxml"));
        fxmlLoader.setController(this);
        try {
            this.playerControl = fxmlLoader.load();
            // install styles to play button
            SVGPath glyph;
            glyph = createSVGPath("icon_play", 1F);
            play.setGraphic(glyph);
            glyph = createSVGPath("icon_play", 0.7F);
            playExported.setGraphic(glyph);
            playExported.setTooltip(new Tooltip("play saved track"));
            glyph = createSVGPath("icon_pause", 1F);
            pause.setGraphic(glyph);
            glyph = createSVGPath("icon_stop", 1F);
            stop.setGraphic(glyph);
            glyph = createSVGPath("icon_download", 0.8F);
            download.setGraphic(glyph);
            String sStyle = "-fx-min-height:28; -fx-max-height:28; -fx-min-width:40; -fx-max-width:48;";
            download.setStyle(sStyle);
            glyph = createSVGPath("icon_folder", 0.1F);
            folder.setGraphic(glyph);
            sStyle = "-fx-min-height:28; -fx-max-height:28; -fx-min-width:28; -fx-max-width:28;";
            folder.setStyle(sStyle);
            folder.setTooltip(new Tooltip(Globals.STRINGS_BUNDLE.getString("hint_open_temp_folder")));
            playing.setText(Globals.STRINGS_BUNDLE.getString("text_playint"));
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
        return this.playerControl;
    }

    /**
     * Length in sample entries or provider units, set by play and openVideoPlayerForm; -1 before
     * that or after dropTrackLength.
     */
    public double getTrackLength() {
        return trackLength;
    }

    public void dropTrackLength() {
        trackLength = -1;
    }

    /**
     * Detaches the row from its track: the whole pane is disabled and the file references and
     * download flags are cleared, so the next bound track must be downloaded again. audioSample,
     * callLine and pttInfo are left as they are, and callType falls back to AUDIO_CALL.
     */
    public void emptyTrack() {
        this.playerControl.setDisable(true);
        trackFileNameId = null;
        trackFile = null;
        isReadStarted = false;
        isReadCompleted = false;
        callType = Call.TYPE.AUDIO_CALL;
    }

    /**
     * Plain audio call with no PTT sessions and a null callLine, so play fetches one file directly
     * instead of going through segment analysis.
     */
    public void newTrack(int serverPort, int callId, String initialFileName, int callerId, long startTime,
                         double trackLength) {
        newTrack(serverPort, callId, initialFileName, callerId, startTime, trackLength, Call.TYPE.AUDIO_CALL, null,
                null);
    }

    /**
     * Wraps one group call into a one-element callLine, which sends it down the segment path
     * (downloadRecord with a TrackAnaliser) rather than the single-file path.
     */
    public void newTrackGroupSingle(int serverPort, int callId, String initialFileName, int callerId, long startTime,
                                    double trackLength, Call.TYPE type, List<PTTSession> pttData, GroupCall callSingle) {
        List<GroupCall> line = new ArrayList<>();
        line.add(callSingle);
        newTrack(serverPort, callId, initialFileName, callerId, startTime, trackLength, type, pttData, line);
    }

    /**
     * Binds a call to the row. The trackLength argument only becomes newTrackLength, the displayed
     * duration; the trackLength field is recomputed later by play. Download flags, cached analysis
     * and video records are reset so the next play fetches the new recording.
     */
    public void newTrack(int serverPort, int callId, String initialFileName, int callerId, long startTime,
                         double trackLength, Call.TYPE type, List<PTTSession> pttData, List<GroupCall> callLine) {
        // Stops first, while audioSample and videoView still refer to the previous track, so its
        // playback and UI are reset before the fields are overwritten.
        stop();
        callType = type;
        this.callerId = callerId;
        timeStartTrack = startTime;
        pttInfo = optimisePttInfo(pttData, type);
        this.callLine = callLine;
        this.serverPort = serverPort;
        this.callId = callId;
        trackFileNameId = initialFileName;

        isReadStarted = false;
        isReadCompleted = false;

        playing.setText(this.trackFileNameId);
        playerControl.setDisable(false);
        play.setDisable(false);
        download.setDisable(false);
        pttVideoRecords = null;

        ctrlStartTime.setText("0:0");
        newTrackLength = trackLength;
        norvivexSavedData = null;
        trackAnaliser = null;

        // An attached video screen is told about the new track right away.
        if (videoView != null)
            videoView.initTrack(this);


    }

    /**
     * Returns the list as given, or an empty list for null, except for group video calls with two
     * or more sessions, which are merged to one session per user id. Each merged session keeps the
     * begin date of that user's first session and ends at the latest end date seen up to that
     * user's last session. Example: (user 1, 10–20), (user 2, 15–30), (user 1, 40–50) give user 1
     * 10–50 and user 2 15–30. Output order follows the HashMap, not the input.
     */
    private List<PTTSession> optimisePttInfo(List<PTTSession> pttInfoSRC, Call.TYPE tp) {
        List<PTTSession> retVal = pttInfoSRC;

        if (retVal == null) retVal = new ArrayList<>();

        if ((tp == Call.TYPE.GROUP_VIDEO_CALL) && retVal.size() >= 2) {
            Map<Integer, PTTSession> resultMap = new HashMap<Integer, PTTSession>();
            long endCallTime = 0;
            for (PTTSession pttSession : pttInfoSRC) {
                // Sessions without an end date leave the running maximum unchanged; if none has
                // one, merged sessions end at epoch zero.
                if ((pttSession.getEndDate() != null)
                        && (pttSession.getEndDate().getTime() > endCallTime))
                    endCallTime = pttSession.getEndDate().getTime();

                if (resultMap.get(pttSession.getUserId()) == null) {
                    PTTSession pttSessionNew = new PTTSession();
                    pttSessionNew.setBeginDate(pttSession.getBeginDate());
                    pttSessionNew.setEndDate(pttSession.getEndDate());
                    pttSessionNew.setUserId(pttSession.getUserId());
                    pttSessionNew.setUserName(pttSession.getUserName());
                    pttSessionNew.setUserAlias(pttSession.getUserAlias());
                    resultMap.put(pttSession.getUserId(), pttSessionNew);
                }
                resultMap.get(pttSession.getUserId()).setEndDate(new Date(endCallTime));
            }
            retVal = new ArrayList<>();
            retVal.addAll(resultMap.values());
        }
        return retVal;

    }

    /**
     * The track belongs to audioPlayerRow.
     *
     * @param audioPlayerRow
     *            Player with track to be cloned.
     */
    public void clone(AudioPlayerRow audioPlayerRow) {
        // Copies every track field by reference, so both rows share the same AudioSample, lists,
        // TrackAnaliser and video screen. The download flags are reset, so the first play here
        // downloads again even though trackFile was copied; only the download button is
        // re-enabled.
        this.isReadStarted = false;
        this.isReadCompleted = false;

        this.serverPort = audioPlayerRow.serverPort;
        this.callId = audioPlayerRow.callId;
        this.trackFile = audioPlayerRow.trackFile;
        this.trackFileNameId = audioPlayerRow.trackFileNameId;
        this.timeStartTrack = audioPlayerRow.timeStartTrack;
        this.trackLength = audioPlayerRow.trackLength;
        this.callerId = audioPlayerRow.callerId;
        this.newTrackLength = audioPlayerRow.newTrackLength;
        this.callType = audioPlayerRow.callType;
        this.audioSample = audioPlayerRow.audioSample;
        this.videoView = audioPlayerRow.videoView;
        this.pttInfo = audioPlayerRow.pttInfo;
        this.callLine = audioPlayerRow.callLine;
        this.pttVideoRecords = audioPlayerRow.pttVideoRecords;
        this.trackAnaliser = audioPlayerRow.trackAnaliser;
        this.norvivexSavedData = audioPlayerRow.norvivexSavedData;

        this.download.setDisable(false);
        this.playing.setText(trackFileNameId);
        this.ctrlStartTime.setText("0:0");
    }

    /**
     * Called after the track is downloaded; notifies AudioPlayerRow that the download has completed.
     *
     * @param playOnAction
     *            Something that must be done after download of new track. The action runs in the calling thread.
     */
    public void completeReadTrack(Runnable playOnAction) {
        // A missing file reports length 0, so both absence and an empty download count as failure:
        // the flags are cleared so a later click retries, and playOnAction is skipped. On success
        // the action runs on the caller's thread.
        if ((trackFile != null) && (trackFile.length() > 0)) {
            this.isReadStarted = false;
            this.isReadCompleted = true;
            playOnAction.run();
        } else {
            this.isReadCompleted = false;
            this.isReadStarted = false;
        }
    }

    /**
     * Path data comes from VALUES_BUNDLE under the given key; the scale is applied on both axes.
     */
    public SVGPath createSVGPath(String val, float scale) {
        SVGPath svgPath = new SVGPath();
        svgPath.setContent(Globals.VALUES_BUNDLE.getString(val));
        svgPath.setFill(Color.web("#000000"));
        svgPath.setScaleX(scale);
        svgPath.setScaleY(scale);
        return svgPath;
    }



    /**
     * True for group video and PTV calls regardless of content, or when segment analysis found
     * video data, so a group audio call that contains video frames also goes to the video screen.
     */
    public boolean isVideoPlaying() {
        return (this.callType == Call.TYPE.GROUP_VIDEO_CALL) || (this.callType == Call.TYPE.PTV_CALL)
                || ((trackAnaliser != null) && trackAnaliser.isVideoDataExists());
    }

    /**
     * Marks the sample Paused so the next play resumes from playToContinue. Video tracks pause the
     * video screen, or without one put the buttons into a resumable stopped state; audio tracks
     * hand the Paused sample back to the engine.
     */
    public void pauseTrack(ActionEvent e) {
        this.audioEngine.playSample(null);

        if (audioSample != null) {
            this.audioSample.setState(AudioSampleState.Paused);
            if (this.isVideoPlaying()) {
                if (videoView != null) {
                    videoView.stopPlay(true);
                } else setPlayerStateIsStopped(true);
            } else
                this.audioEngine.playSample(audioSample);
        }
        pause.setDisable(true);
        play.setDisable(false);

    }

    public void stopTrack(ActionEvent e) {
        stop();
    }

    /**
     * Resets to the start: the time label and buttons go to the stopped state, the video screen
     * stops, and the sample is rewound and set to Downloaded. Running onChange afterwards copies
     * position 0 into playToContinue and lets onTrackPositionChangeOnVideo see the Downloaded
     * state; exceptions are only logged.
     */
    public void stop() {
        this.ctrlStartTime.setText("0:0");
        setPlayerStateIsStopped(false);
        if (videoView != null) videoView.stopPlay(false);
        if (audioSample != null) {
            try {
                this.audioSample.setPlayPositon(0);
                this.audioSample.setState(AudioSampleState.Downloaded);
                if (this.audioSample.getOnChange() != null)
                    this.audioSample.getOnChange().run();

                this.audioEngine.playSample(null);
            } catch (Exception ex) {
                logError(LOGGER, ex);
            }
        }
    }

    /**
     * Formats milliseconds. Up to a minute gives "0:" plus whole seconds, unpadded: 45500 gives
     * "0:45". Above a minute gives mm:ss, 125000 giving 2 minutes and 125 % 60 = 5 seconds,
     * "02:05"; above an hour gives hh:mm:ss, 3725000 giving "01:02:05". The int cast applies to
     * the duration before each division.
     */
    protected String durationToString(double duration) {
        String toReturn = "0:0";
        if (duration > 60000) {
            if (duration > 3600000)
                toReturn = String.format("%02d:%02d:%02d", (int) duration / 3600000,
                        (int) duration / 60000 % 60, (int) duration / 1000 % 60);
            else
                toReturn = String.format("%02d:%02d", (int) duration / 60000 % 60, (int) duration / 1000 % 60);
        } else
            toReturn = "0:" + (int) (duration / 1000d);
        return toReturn;
    }

    /**
     * Pressing the bar stops playback so dragging only moves the position.
     */
    public void progressMouseDown(MouseEvent event) {
        stop();
    }

    /**
     * Clamps the pointer x into the bar width, turns it into a fraction and multiplies by the
     * sample's audio length to get a position stored in the sample and playToContinue. Example:
     * width 200, x 50, audioLen 400 gives 0.25 and position 100; with trackLength 400 and
     * newTrackLength 80000 the label shows 20000 ms, "0:20". audioSample must already exist.
     */
    public void progressMouseDragged(MouseEvent event) {
        double x = Math.min(Math.max(0, event.getX()), progress.getWidth());
        double value = Math.max(0, x / progress.getWidth());
        long startTime = Math.round(audioSample.getAudioLen() * value);
        audioSample.setPlayPositon((int) startTime);
        playToContinue = startTime;
        Platform.runLater(() -> {
            progress.setProgress(value);
            ctrlStartTime.setText(durationToString((newTrackLength * playToContinue) / trackLength));
        });
    }

    /**
     * Pausing first makes the sample Paused, so the queued play() takes the resume branch and
     * starts from the position set by the drag; onChange then pushes that position to the UI.
     */
    public void progressMouseClick(MouseEvent e) {
        pauseTrack(null);
        progressMouseDragged(e);
        Platform.runLater(this::play);

    if (audioSample!=null && audioSample.getOnChange()!=null)
                audioSample.getOnChange().run();

    }

    /**
     * Also re-enables the whole pane, since openVideoPlayerForm disables it while a separate video
     * screen plays.
     */
    public void setPlayerStateIsPlaying() {
        this.playerControl.setDisable(false);
        play.setDisable(true);
        pause.setDisable(false);
        stop.setDisable(false);
        this.progress.setDisable(false);
    }

    /**
     * true means a resumable pause: stop stays enabled and the progress bar keeps its value; false
     * means a full stop that disables stop and empties the bar. The time label resets either way.
     */
    public void setPlayerStateIsStopped(boolean enablePlay) {
        play.setDisable(false);
        pause.setDisable(true);
        stop.setDisable(!enablePlay);
        if (!enablePlay)
            progress.setProgress(0);
        this.ctrlStartTime.setText("0:0");
    }

    /**
     * Reads the whole file into memory and parses a TAMessage; unlike play, the length comes from
     * the message's audioLen field rather than the entry count. Protobuf parse errors are
     * IOExceptions too, so any read or parse failure gives null.
     */
    private AudioSample parseAudioSample(String filePath) {
        NorvivexProto.TAMessage taMessage = null;
        try {
            byte[] taBytes = Files.readAllBytes(Paths.get(filePath));
            taMessage = NorvivexProto.TAMessage.parseFrom(taBytes);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        AudioSample audioSample = new AudioSample(taMessage.getAudioLen());
        audioSample.setAudioProto(taMessage.getAudioList());
        audioSample.setCallType(this.callType);
        audioSample.setPlayPositon(0);
        return audioSample;
    }

    /**
     * Toggles and resumes: a Playing sample is stopped, a Paused one resumes from playToContinue
     * on the engine or the video screen, and any other state builds a fresh sample from the
     * downloaded data.
     */
    public void play() {
        boolean canContinue = (audioSample != null) && (audioSample.getState() == AudioSampleState.Paused);
        if ((audioSample != null) && (audioSample.getState() == AudioSampleState.Playing)) {
            stopTrack(null);
            return;
        }

        if (canContinue) {
            audioSample.setPlayPositon((int) playToContinue);
            if (this.isVideoPlaying()) {
                if (videoView != null)
                    videoView.startPlaying(new PlayDataProvider(callLine, pttVideoRecords, pttInfo, audioSample,
                            norvivexSavedData));
            } else {
                audioSample.setState(AudioSampleState.Playing);
                this.audioEngine.playSample(audioSample);
            }
            setPlayerStateIsPlaying();
        } else {

            NorvivexProto.TAMessage taMessage = null;
            this.audioSample = new AudioSample(0);

            try {

                // Only a plain call, or a single segment without video, is decoded here from
                // trackFile; group and video tracks keep an empty sample, and the PlayDataProvider
                // built in openVideoPlayerForm supplies their data.
                if ((callLine == null) || ((callLine.size() == 1) && !this.isVideoPlaying())) {
                    byte[] taBytes = Files.readAllBytes(Paths.get(trackFile.getPath()));
                    try {
                        taMessage = NorvivexProto.TAMessage.parseFrom(taBytes);
                    } catch (Exception e) {
                        logError(LOGGER, e);
                        return;
                    }

                    audioSample.setAudioProto(taMessage.getAudioList());
                    // Length is the number of audio entries, so trackLength and playToContinue
                    // count entries.
                    audioSample.setAudioLen(audioSample.getAudio().size());
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            audioSample.setCallType(this.callType);
            this.audioSample.setPlayPositon(0);
            try {
                trackLength = audioSample.getAudioLen();

                if (this.isVideoPlaying()) {
                    openVideoPlayerForm();

                } else {
                    // In the non-video branch playback only starts when there is at least one
                    // entry.
                    if (this.trackLength > 0) {
                        if (!canContinue)
                            playToContinue = 0;
                        // Fired on sample position changes and also by stop and
                        // progressMouseClick: it records the position and updates the bar and
                        // label through onTrackPositionChange, scaled by the displayed duration.
                        audioSample.setOnChange(() -> {
                            playToContinue = audioSample.getPlayPositon();
                            this.onTrackPositionChange(audioSample, Math.round(newTrackLength));
                        });
                        audioSample.setState(AudioSampleState.Playing);
                        this.audioEngine.playSample(audioSample);
                        setPlayerStateIsPlaying();
                        
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * For call types outside PTV and group video that have PTT sessions, the displayed duration
     * becomes the last session's end minus the first session's begin in milliseconds, e.g.
     * 10:00:00 to 10:02:30 gives 150000, shown as "02:30". It is called only from
     * openVideoPlayerForm, so those types reach it when segment analysis found video data.
     */
    private void checkProtoForDuration() {
        // only audio calls take their duration from the PTT sessions
        if (this.callType != Call.TYPE.PTV_CALL && this.callType != Call.TYPE.GROUP_VIDEO_CALL
                && pttInfo != null && pttInfo.size() > 0)
            newTrackLength = pttInfo.get(pttInfo.size() - 1).getEndDate().getTime()
                    - pttInfo.get(0).getBeginDate().getTime();

    }

    /**
     * Progress fraction is playToContinue over trackLength, e.g. entry 150 of 600 gives 0.25.
     */
    public void onTrackPositionChange(AudioSample audioSample, Long totalFactLength) {
        this.onTrackPositionChangeOnVideo(audioSample, playToContinue / trackLength, totalFactLength);
    }

    /**
     * Takes a progress fraction from either the audio callback or the video screen and converts it
     * back into sample units for playToContinue, so a later pause resumes in the right place.
     * Example: 0.25 of an audioLen of 400 stores 100, and with a total of 80000 ms the label shows
     * "0:20". A Downloaded sample means playback ended or was stopped and rewinds the row;
     * NeedToDecryption prompts for a key.
     */
    public void onTrackPositionChangeOnVideo(AudioSample audioSample, double progressValue, Long totalFactLength) {
        this.newTrackLength = totalFactLength;
        Platform.runLater(() -> {
            playToContinue = progressValue * audioSample.getAudioLen();
            progress.setProgress(progressValue);
            ctrlStartTime.setText(this.durationToString(this.newTrackLength * progressValue));
            if (audioSample.getState() == AudioSampleState.Downloaded) {
                if (isVideoPlaying() && videoView != null)
                    videoView.stopPlay(false);
                audioSample.setPlayPositon(0);
                setPlayerStateIsStopped(false);
            } else if (audioSample.getState() == AudioSampleState.NeedToDecryption) {
               this.inputDecryptionKey();
            }
        });
    }

    /**
     * True when this row's pane sits directly inside a VideoPlayerScreen, which
     * openVideoPlayerForm then reuses instead of opening a new screen.
     */
    public boolean isExternalPlayer() {
        return this.playerControl.getParent() instanceof VideoPlayerScreen;
    }

    /**
     * Builds the PlayDataProvider, whose size becomes trackLength. Without PTT sessions it
     * synthesises one spanning the first segment's begin to the last segment's end so a duration
     * can be computed; if callLine is null or empty the error is logged and a session without
     * dates is added. A standalone screen is created once and reused, and the row's pane is
     * disabled on the FX thread while it plays.
     */
    private void openVideoPlayerForm() {
        PlayDataProvider playDataProvider = new PlayDataProvider(callLine, pttVideoRecords, pttInfo, audioSample,
                norvivexSavedData);
        trackLength = playDataProvider.size();

        if (pttInfo == null || pttInfo.size() == 0) {
            pttInfo = new ArrayList<>();
            PTTSession pttSession = new PTTSession();

            try {
                pttSession.setBeginDate(callLine.get(0).getBeginDate());
                pttSession.setEndDate(callLine.get(callLine.size() - 1).getEndDate());
            } catch (Exception e) {
                LOGGER.severe("Play prepare error: " + e.getMessage());
            }
            pttInfo.add(pttSession);
        }

        checkProtoForDuration();
        if (this.isExternalPlayer())
            videoView = (VideoPlayerScreen) this.playerControl.getParent();
        else {
            if (videoView == null)
				videoView = new VideoPlayerScreen(this);
            Platform.runLater(()->playerControl.setDisable(true));
        }
        videoView.initTrack(this);

        videoView.startPlaying(playDataProvider);

    }

    /**
     * Reached from onTrackPositionChangeOnVideo inside Platform.runLater, so showAndWait opens a
     * modal dialog on the FX thread. The sample is paused and the dialog is prefilled with the
     * encryption plugin's current key; OK stores the new key and resumes through the engine, while
     * cancel leaves the sample Paused with play enabled.
     */
    private void inputDecryptionKey() {
        pause.setDisable(true);
        play.setDisable(false);
        audioSample.setState(AudioSampleState.Paused);
        EncryptionProvider encryptionProvider = norvivex.Globals.SERVICE.getPluginManager()
                .getPlugin(EncryptionPlugin.class);
        TextInputDialog dialog = new TextInputDialog(encryptionProvider.getDecryptionKey());
        Stage stage = ((Stage) dialog.getDialogPane().getScene().getWindow());
        stage.getIcons().add(Globals.MAIN_ICON);
        dialog.setTitle("Enter Decryption key");
        dialog.setHeaderText("The key of decryption of a next fragment is necessary.");
        dialog.setContentText("Key:");
        // Traditional way to get the response value.
        Optional<String> result = dialog.showAndWait();
        result.ifPresent(name -> {
            encryptionProvider.setDecryptionKey(name);
            pause.setDisable(false);
            play.setDisable(true);
            audioSample.setState(AudioSampleState.Playing);
            this.audioEngine.playSample(audioSample);
        });
    }

    /**
     * Play-button handler. The first click on an enabled row starts the fetch in the background
     * and play() runs from the completion callback; clicks while a fetch runs are ignored, and
     * once it has completed the track plays at once. Group calls pass a copy of callLine because
     * downloadRecord removes entries from the list it gets.
     */
    public void play(ActionEvent e) {
        if (this.callId < 0)
            return;// Not valid call Id

        if (!this.playerControl.isDisabled() && (!isReadStarted)) {
            this.isReadStarted = true;
            this.isReadCompleted = false;
            executor.execute(() -> {
                if (callLine == null)
                    trackFile = Utils.downloadCallRecord(serverPort, callId, trackFileNameId,
                        GetCallRecord.DownloadType.TAMessage,
                        (fname, dt) -> completeReadTrack(this::play), this::downloadFailed);
                else
                    downloadRecord(GetCallRecord.DownloadType.TAMessage, new ArrayList<GroupCall>(callLine),
                        (dtype) -> play(), new TrackAnaliser(pttInfo));
            });
        } else if (isReadCompleted) {
            play();
        }
    }

    /**
     * Failure callback for both the single-file and the per-segment downloads.
     */
    private void downloadFailed(String errorMessage) {
        // The track can be fetched again.
        LOGGER.warning("Download failed: " + errorMessage);
        this.isReadStarted = false;
        this.isReadCompleted = false;
    }

    private void downloadCancel(String errorMessage) {
        System.err.println("### Canceled !");
    }

    /**
     * Chained download: it takes the first segment off the list, fetches it, parses it and feeds
     * each audio entry to the analyser, then calls itself from the completion callback with the
     * shortened list. With n segments there are n fetches in sequence; when the list is empty the
     * analysis is finished, its video records are kept and success runs. A segment that fails to
     * parse is logged and the chain goes on.
     */
    private void downloadRecord(GetCallRecord.DownloadType downType, List<GroupCall> callLine,
                                Consumer<GetCallRecord.DownloadType> success, TrackAnaliser obj) {
        // An empty list ends the chain, also right away when the call had no segments.
        if (callLine.size() == 0) {
            this.isReadCompleted = true;
            obj.doFinish();
            this.trackAnaliser = obj;
            this.pttVideoRecords = trackAnaliser.getPttVideoRecord();

            success.accept(downType);
        } else {
            GroupCall groupCall = callLine.remove(0);
            Utils.downloadCallRecord(serverPort, groupCall.getId(), EventRow.getGroupCallFileName(groupCall), downType,
                    (fname, dt) -> {
                try {
                    trackFile = new File(fname);

                    byte[] taBytes = Files.readAllBytes(Paths.get(trackFile.getPath()));
                    NorvivexProto.TAMessage taMessage = NorvivexProto.TAMessage.parseFrom(taBytes);

                    AudioSample as = new AudioSample(0);
                    as.setAudioProto(taMessage.getAudioList());

                    for (byte[] dataItem : as.getAudio())
                        obj.doAnaliseOne(dataItem);

                } catch (Exception ex) {
                    logError(LOGGER, ex);
                }
                // Passes on the type from the callback so every segment in the chain keeps the
                // same format.
                downloadRecord(dt, callLine, success, obj);
            }, this::downloadFailed);
        }

    }

    /**
     * Opens the JVM temporary directory (java.io.tmpdir) in the desktop file manager; failures are
     * only printed.
     */
    public void folder(ActionEvent e) {
        Desktop desktop = Desktop.getDesktop();
        File dirToOpen = null;
        try {
            String userFolder = System.getProperty("java.io.tmpdir");
            dirToOpen = new File(userFolder);
            desktop.open(dirToOpen);
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Download-button handler. A Playing sample is paused first; tracks with video are fetched as
     * TAMessage for MP4 conversion, others in downloadType. As with play, the first click fetches
     * and download(type) runs from the completion callback, and after completion later clicks save
     * at once.
     */
    public void download(ActionEvent e) {
        if (this.callId < 0)
            Globals.NOTIFICATION_MANAGER.error(Globals.NOTIFICATION_BUNDLE.getString(("download_record")));
        else {

            if ((audioSample != null) && (audioSample.getState() == AudioSampleState.Playing))
                pauseTrack(null);

            GetCallRecord.DownloadType downType;
            if (isVideoPlaying())
                downType = GetCallRecord.DownloadType.TAMessage;
            else
                downType = downloadType;

            if (!isReadStarted) {
                isReadStarted = true;
                isReadCompleted = false;
                executor.execute(() -> {
                    if (callLine == null)
                        trackFile = Utils.downloadCallRecord(serverPort, callId, trackFileNameId, downType,
                            (fname, doType) -> completeReadTrack(() -> this.download(doType)), this::downloadFailed);
                    else
                        downloadRecord(downType, new ArrayList<GroupCall>(callLine), (dt) -> this.download(dt),
                                new TrackAnaliser(pttInfo));
                });
            } else if (isReadCompleted) {
                download(downType);
            }

        }
    }

    /**
     * Saves the fetched track: TAMessage tracks are converted to an MP4 chosen by the user, other
     * formats are copied as stored. Cancelling the save dialog does nothing.
     */
    public void download(GetCallRecord.DownloadType downloadType) {
        // Get the fileType chooser
        if (downloadType == GetCallRecord.DownloadType.TAMessage) {
            File dstFile = Utils.getSaveMp4FileInstance(String.format("%s.mp4", trackFileNameId), "Save record",
                    "MP4 files (*.mp4)", "*.mp4");
            if (dstFile == null) {
                return;
            }
            if (callLine == null) {

                // Reads the stored TAMessage and passes its entries and their count to the
                // converter; video records are passed only for PTV calls.
                File srcFile = FileAccessManager.getFile(downloadType.getPrefix() + trackFileNameId);
                AudioSample audioSample = parseAudioSample(srcFile.getAbsolutePath());
                if (audioSample == null)
                    return;

                new TaMessageConverter().saveToMp4File(audioSample.getAudio().stream(), callType.equals(Call.TYPE.PTV_CALL) ? pttVideoRecords.stream() : null,
                        audioSample.getAudio().size(), dstFile.getAbsolutePath());

            } else {
                Iterator<GroupCall> calls = callLine.iterator();
                List<byte[]> dataColl = new LinkedList<>();

                // Builds a lazy stream that loads one segment file ("proto" plus the segment file
                // name) at a time and hands out its entries one by one, returning null once
                // segments run out or a read fails. Stream.generate is infinite, so the entry
                // count to take is passed separately as the analyser's index, or 0 without an
                // analyser.
                Stream<byte[]> dataStream = Stream.generate(() -> {
                    LOGGER.config(String.format("stream src 1 % 9d   has next file: %s", dataColl.size(), calls.hasNext()));
                    // Loops so that a segment with no audio entries is skipped and the next one is
                    // read.
                    while (dataColl.size() == 0) {
                        GroupCall call = calls.hasNext() ? calls.next() : null;
                        if (call == null) {
                            LOGGER.warning(String.format("stream src 2 return null data ended"));
                            return null;
                        }
                        String filename = EventRow.getGroupCallFileName(call);

                        try {
                            AudioSample sample;
                            NorvivexProto.TAMessage taMessage = null;
                            File trackFile = FileAccessManager.getFile("proto" + filename);
                            byte[] taBytes = Files.readAllBytes(Paths.get(trackFile.getPath()));
                            taMessage = NorvivexProto.TAMessage.parseFrom(taBytes);
                            sample = new AudioSample(0);
                            sample.setAudioProto(taMessage.getAudioList());
                            dataColl.addAll(sample.getAudio());

                        } catch (Throwable ex) {
                            logError(LOGGER, ex);
                            LOGGER.severe(String.format("stream src 3 return null : %s", ex.getMessage()));
                            return null;
                        }
                    }
                    LOGGER.config(String.format("stream src 4 return ok data "));
                    return dataColl.remove(0);
                });

                System.gc();

                new TaMessageConverter().saveToMp4File(dataStream, callType.equals(Call.TYPE.PTV_CALL) ? pttVideoRecords.stream() : null,
                        trackAnaliser != null ? trackAnaliser.getIndex() : 0L, dstFile.getAbsolutePath());


            }

        } else {
            // The source is the file stored under the type's prefix plus the track id; the default
            // save name is the id with the prefix as extension. An existing destination is
            // replaced and copy failures are logged.
            File srcFile = FileAccessManager.getFile(downloadType.getPrefix() + trackFileNameId);
            File dstFile = Utils.getSaveWavFileInstance(String.format("%s.%s", trackFileNameId, downloadType.getPrefix()));
            if (dstFile == null) {
                return;
            }
            try {
                Files.copy(srcFile.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e1) {
                logError(LOGGER, e1);
                LOGGER.severe("Unable to copy file /n" + e1.getMessage());
            }
        }
    }

    /**
     * Holds the data of an imported .tef file: its path, segments, PTT sessions and video records.
     * playExported builds it and every PlayDataProvider receives it.
     */
    public class TasstVideoExport implements Serializable {
        private static final long serialVersionUID = 1L;

        public ArrayList<GroupCall> callLine;
        public ArrayList<PTTSession> pttInfo;
        public ArrayList<PTTVideoRecord> pvrs;
        public String fileExport;

        public TasstVideoExport(String fileExport, ArrayList<GroupCall> callLine, ArrayList<PTTSession> pttInfo,
                                ArrayList<PTTVideoRecord> pvrs) {
            this.fileExport = fileExport;
            this.callLine = callLine;
            this.pttInfo = pttInfo;
            this.pvrs = pvrs;
        }

    }

    /**
     * Asks for a .tef destination named after the track id; a cancelled dialog writes nothing.
     */
    public void downloadNorvivexFormat() {

        File dstFile = Utils.getSaveMp4FileInstance(String.format("%s.tef", trackFileNameId), "Save record",
                "norvivex exort files (*.tef)", "*.tef");
        if (dstFile == null) {
            return;
        }
        downloadNorvivexFormat(dstFile);
    }

    /**
     * Writes in the fixed order playExported reads back: the segment list, PTT sessions, video
     * records, track id, then one raw TAMessage byte array per segment in callLine order.
     * callLine, pttInfo and pttVideoRecords must be non-null, so a group track must already be
     * downloaded and analysed. The main window shows progress as segments written over total, e.g.
     * 2 of 4 gives 0.5, and is unblocked in finally.
     */
    public void downloadNorvivexFormat(File dstFile) {
        ObjectOutputStream objectOutputStream = null;

        try {
            FileOutputStream outputStream = new FileOutputStream(dstFile.getAbsoluteFile());
            objectOutputStream = new ObjectOutputStream(outputStream);

            BlockLayer blockLayer = Globals.WINDOW_MANAGER.getMainWindowController()
                    .block(norvivex.Globals.mBundle.getString("exporting"));

            ArrayList<PTTSession> ptts = new ArrayList<>();
            ptts.addAll(this.pttInfo);
            ArrayList<PTTVideoRecord> pvrs = new ArrayList<>();
            pvrs.addAll(this.pttVideoRecords);

            objectOutputStream.writeObject(new ArrayList<>(callLine));
            objectOutputStream.writeObject(ptts);
            objectOutputStream.writeObject(pvrs);
            objectOutputStream.writeObject(trackFileNameId);

            int counter = 0;
            for (GroupCall groupCall : this.callLine) {
                String filename = EventRow.getGroupCallFileName(groupCall);
                // Each segment is read from its stored file, leaving trackFile pointing at the
                // last one.
                this.trackFile = FileAccessManager.getFile("proto" + filename);
                byte[] taBytes = Files.readAllBytes(Paths.get(trackFile.getPath()));
                objectOutputStream.writeObject(taBytes);
                counter++;
                blockLayer.setProgress((double) counter / callLine.size());

            }


        } catch (IOException e) {
            logError(LOGGER, e);
        } finally {
            if (objectOutputStream != null)
                try {
                    objectOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            Globals.WINDOW_MANAGER.getMainWindowController().unblock();
        }
    }

    public void playExported(ActionEvent e) {
        stop();
        File srcFile = Utils.getOpenFileInstance(String.format("%s", trackFileNameId), "Play record",
                "norvivex exort files (*.tef)", "*.tef");
        if (srcFile == null) {
            return;
        }
        playExported(srcFile);
    }

    /**
     * Reads a .tef file in write order and replaces this row's segments, sessions, video records
     * and id with its contents. Every segment is analysed again, the call type is taken from the
     * first segment, and an empty stored video-record list is replaced by the analyser's. Any
     * failure, including an empty segment list, is logged and nothing plays.
     */
    public void playExported(File srcFile) {
        FileInputStream inputStream = null;
        ObjectInputStream objectInputStream = null;
        try {
            inputStream = new FileInputStream(srcFile.getAbsoluteFile());
            // Every class named in the stream is checked with isExportDataClass before it is
            // loaded; any other name aborts the import with InvalidClassException.
            objectInputStream = new ObjectInputStream(inputStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isExportDataClass(desc.getName()))
                        throw new InvalidClassException(desc.getName(), "Unexpected class in export file");
                    return super.resolveClass(desc);
                }
            };
            Object o = objectInputStream.readObject();
            callLine = (ArrayList<GroupCall>) o;
            o = objectInputStream.readObject();

            pttInfo = (ArrayList<PTTSession>) o;
            o = objectInputStream.readObject();
            pttVideoRecords = (ArrayList<PTTVideoRecord>) o;
            trackFileNameId = (String) objectInputStream.readObject();
            Platform.runLater(() -> playing.setText(trackFileNameId + " (imported)"));
            byte[] taBytes = null;
            NorvivexProto.TAMessage taMessage = null;
            AudioSample audioSample = null;
            trackAnaliser = new TrackAnaliser(pttInfo);

            for (GroupCall groupCall : this.callLine) {
                taBytes = (byte[]) objectInputStream.readObject();
                taMessage = NorvivexProto.TAMessage.parseFrom(taBytes);
                audioSample = new AudioSample(0);
                audioSample.setAudioProto(taMessage.getAudioList());
                List<byte[]> dataList = audioSample.getAudio();
                for (byte[] bytes : dataList) {
                    this.trackAnaliser.doAnaliseOne(bytes);
                }
            }

            callType = this.callLine.get(0).getType();

            if (this.pttVideoRecords.size() == 0)
                this.pttVideoRecords = trackAnaliser.getPttVideoRecord();
            norvivexSavedData = new TasstVideoExport(srcFile.getAbsolutePath(), (ArrayList) callLine,
                    (ArrayList) this.pttInfo, (ArrayList) this.pttVideoRecords);

            if (this.callLine.size() == 1) {
                // taBytes holds the last segment read, which here is the only one, so play's
                // single-file path can decode it from trackFile; the temporary file is deleted
                // when the JVM exits.
                trackFile = Files.write(Files.createTempFile("proto", null), taBytes).toFile();
                trackFile.deleteOnExit();
            }

            // Clearing the sample makes play() take the fresh-sample branch instead of resuming an
            // old one.
            this.audioSample = null;
            play();

        } catch (Exception ex) {
            logError(LOGGER, ex);
        } finally {
            if (objectInputStream != null)
                try {
                    objectInputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
        }

    }

    /**
     * Strips leading array markers; a primitive array leaves one letter and is accepted, e.g.
     * "[[B" becomes "B". Object arrays are unwrapped, so "[Ljava.util.Date;" is checked as
     * "java.util.Date". A name is accepted only with a java.lang., java.util. or
     * com.norvivex.recorder. prefix.
     */
    public static boolean isExportDataClass(String name) {
        String element = name;
        boolean isArray = false;
        while (element.startsWith("[")) {
            element = element.substring(1);
            isArray = true;
        }
        if (isArray) {
            if (element.length() == 1)
                return true;
            if (element.startsWith("L") && element.endsWith(";"))
                element = element.substring(1, element.length() - 1);
        }
        return element.startsWith("java.lang.") || element.startsWith("java.util.")
                || element.startsWith("com.norvivex.recorder.");
    }

    public void setDisable(boolean status) {
        this.playerControl.setDisable(status);
    }

    public AudioEngine getAudioEngine() {
        return audioEngine;
    }

    public Call.TYPE getCallType() {
        return callType;
    }

    public List<PTTSession> getPttInfo() {
        return pttInfo;
    }

    public long getTimeStartTrack() {
        return timeStartTrack;
    }

    /**
     * Returns the displayed duration in milliseconds, not the entry-based trackLength.
     */
    public double getTrackDuration() {
        return newTrackLength;
    }

    public AudioSample getAudioSample() {
        return this.audioSample;
    }

    /**
     * Logs the message and at most the first five stack frames as separate severe entries.
     */
    public static void logError(java.util.logging.Logger log, Throwable ex) {
        log.severe(ex.getMessage());
        StackTraceElement[] ste = ex.getStackTrace();
        for (int i = 0; i < 5 && i < ste.length; i++)
            log.severe(ste[i].toString());
    }

}
