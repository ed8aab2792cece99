/*
 * Holds a toggle button and a content node together, both fixed at construction, so code that
 * keeps one container can reach either of them later.
 */
package norvivex.dc;

import javafx.scene.Node;
import javafx.scene.control.ToggleButton;

@SuppressWarnings({"FieldCanBeLocal", "BooleanMethodIsAlwaysInverted", "unused", "WeakerAccess"})
class FeatureContainer {
    private final ToggleButton toggleButton;
    private final Node content;

    public FeatureContainer(ToggleButton toggleButton, Node content) {
        super();
        this.toggleButton = toggleButton;
        this.content = content;
    }

    public ToggleButton getToggleButton() {
        return toggleButton;
    }

    public Node getContent() {
        return content;
    }
}
