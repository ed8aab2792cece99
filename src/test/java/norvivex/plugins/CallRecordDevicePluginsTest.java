package norvivex.plugins;

import static norvivex.plugins.Console.await;
import static norvivex.plugins.Console.click;
import static norvivex.plugins.Console.fx;
import static norvivex.plugins.Console.plugin;
import static norvivex.plugins.Console.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import norvivex.Globals;
import norvivex.model.Channel;
import norvivex.model.Ptt;
import norvivex.model.User;
import norvivex.plugins.dguc.DGUCPlugin;
import norvivex.plugins.dguc.DynamicCall;
import norvivex.plugins.record.RecordPlugin;
import norvivex.plugins.record.audio.info.AudioSampleInfo;
import norvivex.plugins.record.audio.sample.AudioSampleState;
import norvivex.plugins.record.restriction.ConditionType;
import norvivex.plugins.record.view.restriction.condition.ChannelIdConditionView;
import norvivex.settings.SettingsPresenter;

/**
 * Part 2 of the console plugins, each through the connected console (see Console).
 */
class CallRecordDevicePluginsTest {

    @BeforeAll
    static void start() throws Exception {
        Console.start();
    }

    @Test
    void dynamicCallIsCreatedAndReleased() throws Exception {
        DGUCPlugin dguc = plugin(DGUCPlugin.class);
        User dispatcher = user("dispatcher");
        DynamicCall call = new DynamicCall();
        call.setCallId("call-1");
        call.setChannelName("Call one");
        call.setParentChannelId(0);
        call.setUserIdsToAdd(List.of(user("alice").getId()));
        fx(() -> { dguc.createDynamicCall(call, false); return null; });
        await(() -> dguc.getDynamicCall("call-1") != null);

        Channel channel = dguc.getChannel(dguc.getDynamicCall("call-1"));
        assertTrue(channel.isTemporary());
        assertEquals(dispatcher.getId(), dguc.getDynamicCall("call-1").getCreatorId());
        assertTrue(fx(() -> Console.treeValues(dguc.getView()).contains(channel)));
        await(() -> user("alice").getChannel() == channel);
        fx(() -> { Globals.SERVICE.getChannalManager().joinChannel(channel.getId()); return null; });
        await(() -> dispatcher.getChannel() == channel);

        // released into channel 1: its users move there and the server drops the empty channel
        fx(() -> { dguc.removeDynamicCall("call-1", 1); return null; });
        await(() -> dguc.getDynamicCall("call-1") == null && dispatcher.getChannel().getId() == 1
                && user("alice").getChannel().getId() == 1);
        assertTrue(fx(() -> !Console.treeValues(dguc.getView()).contains(channel)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void receivedVoiceIsRecordedListedFilteredAndPlayed() throws Exception {
        RecordPlugin record = plugin(RecordPlugin.class);
        setRecordEnabled(record, true);
        assertTrue(Console.handset.talk());

        Node view = Console.open(record);
        TableView<AudioSampleInfo> table = (TableView<AudioSampleInfo>) view.lookup(".record-table");
        await(() -> table.getItems().size() == 1);
        AudioSampleInfo info = table.getItems().get(0);
        assertEquals(1, info.getToChannelId());
        assertEquals(user("alice").getId(), info.getAudioSampleUserSessions().get(0).getUserId());
        assertTrue(Files.exists(Paths.get("voice", info.getName() + ".aud")));

        fx(() -> {
            ((ComboBox<ConditionType>) view.lookup(".combo-box")).setValue(ConditionType.CHANNEL_ID);
            click(view, RecordPlugin.getResourceByName("add"));
            return null;
        });
        await(() -> channelCondition(view).getItems().contains("Field"));
        assertEquals(0, (int) fx(() -> applyChannelFilter(view, table, "Field")));
        assertEquals(1, (int) fx(() -> applyChannelFilter(view, table, "Dispatch")));

        fx(() -> { record.playAudioSample(info.getName()); return null; });
        assertEquals(AudioSampleState.Playing, record.getAudioSampleByName(info.getName()).getState());
        fx(() -> { record.stopAudioSample(info.getName()); return null; });
        setRecordEnabled(record, false);
    }

    private static void setRecordEnabled(RecordPlugin record, boolean enabled) throws Exception {
        fx(() -> {
            SettingsPresenter page = record.getSettingsView();
            page.onInitialize();
            ((CheckBox) page.getView().lookup(".check-box")).setSelected(enabled);
            return page.onSave();
        });
    }

    @SuppressWarnings("unchecked")
    private static ComboBox<String> channelCondition(Node view) {
        Node row = view.lookupAll(".condition-view").stream()
                .filter(node -> node instanceof ChannelIdConditionView).findFirst().orElseThrow();
        return (ComboBox<String>) row.lookup(".combo-box");
    }

    private static int applyChannelFilter(Node view, TableView<AudioSampleInfo> table, String channelName) {
        channelCondition(view).setValue(channelName);
        click(view, RecordPlugin.getResourceByName("apply"));
        return table.getItems().size();
    }

    @Test
    void devicePttButtonPressAndReleaseTogglePtt() throws Exception {
        Ptt ptt = Globals.SERVICE.getPttManager().getPtt();
        // the PEI-TEL input report: bit 0x10 is 0 while the button is held
        Files.writeString(Console.ps12usb.resolve("input"), "239");
        await(ptt::isGranted);
        Files.writeString(Console.ps12usb.resolve("input"), "255");
        await(() -> !ptt.isGranted());
    }
}
