/*
 * Assembles the record plugin screen by stacking a restriction editor above the audio sample table
 * in one root pane. When the editor applies a restriction, it goes to the list controller, which
 * reloads the table with it. start and stop just pass through to the list controller, so the table
 * is loaded and listening for new samples only between those two calls.
 */
package norvivex.plugins.record.view;

import javafx.scene.Node;

import norvivex.dc.common.restriction.Restriction;
import norvivex.plugins.record.audio.info.AudioSampleInfo;
import norvivex.plugins.record.audio.info.AudioSampleInfoService;
import norvivex.plugins.record.view.list.AudioSampleInfoListViewController;
import norvivex.plugins.record.view.restriction.RestrictionViewController;

public class RecordPluginViewController {

    private final RecordPluginView recordPluginView;
    private final RestrictionViewController restrictionViewController;
    private final AudioSampleInfoListViewController audioSampleInfoListViewController;

    public RecordPluginViewController(AudioSampleInfoService audioSampleInfoService) {
        recordPluginView = new RecordPluginView();
        restrictionViewController = new RestrictionViewController();
        audioSampleInfoListViewController = new AudioSampleInfoListViewController(audioSampleInfoService);

        // Hooked up before the children are added; each applied restriction replaces the list's
        // current one and triggers a reload.
        restrictionViewController.setOnApplyRestrictionAction(this::onApplyRestriction);

        recordPluginView.getChildren().add(restrictionViewController.getView());
        recordPluginView.getChildren().add(audioSampleInfoListViewController.getView());
    }

    public void start() {
        audioSampleInfoListViewController.start();
    }

    public void stop() {
        audioSampleInfoListViewController.stop();
    }

    public void onApplyRestriction(Restriction<AudioSampleInfo> restriction) {
        audioSampleInfoListViewController.setRestriction(restriction);
    }

    public Node getView() {
        return recordPluginView;
    }
}
