package norvivex.dc.window.settings;

import javafx.scene.Node;

import norvivex.settings.SettingsPresenter;

/**
 * One page of the settings tree: its title, shown by the tree, its view and its presenter.
 */
public class SettingsTreeCell {

    private final String text;
    private final Node node;
    private final SettingsPresenter settingsPresenter;

    public SettingsTreeCell() {
        this(null, null, null);
    }

    public SettingsTreeCell(String text, Node node, SettingsPresenter settingsPresenter) {
        this.text = text;
        this.node = node;
        this.settingsPresenter = settingsPresenter;
    }

    public Node getNode() {
        return node;
    }

    public SettingsPresenter getSettingsPresenter() {
        return settingsPresenter;
    }

    @Override
    public String toString() {
        return text;
    }
}
