/*
 * Settings page with a single button that starts the bridge manager executable from the install
 * directory. It has no values to validate or save, so its lifecycle hooks do nothing and
 * validation and saving always succeed.
 */
package norvivex.dc.window.settings;

import java.io.File;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.Globals;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.common.PathUtils;
import norvivex.settings.SettingsPresenter;

public class BridgeManagerSettingsPresenter implements SettingsPresenter {

    private static final Logger logger = LogManager.getLogger(BridgeManagerSettingsPresenter.class.getName());

    private Button launchBridgeManagerButton;

    @Override
    public String getTitle() {
        return Globals.mBundle.getString("bridge_manager");
    }

    @Override
    public Node getView() {
        // A new button is built on every call, and the field then refers to the latest one.
        launchBridgeManagerButton = new Button(Globals.mBundle.getString("launch_bridge_manager"));

        launchBridgeManagerButton.setOnAction(event -> launchBridgeManager());

        VBox box = new VBox(5, launchBridgeManagerButton);
        box.setPadding(new Insets(20));
        return box;
    }

    @Override
    public void onInitialize() {
    }

    @Override
    public void onOpened() {
    }

    @Override
    public boolean onValidate() {
        return true;
    }

    @Override
    public boolean onSave() {
        return true;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public boolean isNeedRestartApplication() {
        return false;
    }

    /**
     * Looks for the executable directly in the install path and otherwise uses the
     * tools/bridge-manager subdirectory without checking it. For install path D, if
     * D/NorvivexBridgeManager.exe is missing, D/tools/bridge-manager/NorvivexBridgeManager.exe is
     * run instead. The chosen directory is also the working directory, and failures are logged
     * rather than thrown.
     */
    private void launchBridgeManager() {
        try {
            String directory = PathUtils.getInstallPath();
            String executableName = "NorvivexBridgeManager.exe";
            if (!(new File(directory + "/" + executableName)).exists()) {
                directory = String.format("%s/tools/bridge-manager", directory);
            }
            // passed as a single argument so install paths containing spaces are not split
            Runtime.getRuntime().exec(
                new String[]{directory + "/" + executableName},
                null,
                new File(directory)
            );
        } catch (Exception exception) {
            logger.error(ExceptionUtils.buildStackTrace(exception));
        }
    }
}
