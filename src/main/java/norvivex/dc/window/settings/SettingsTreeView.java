/*
 * Vertical pane wrapping a tree of settings pages. Every page is added directly under a hidden
 * root, so the tree shows as a flat list, and callers react to selection through listeners.
 */
package norvivex.dc.window.settings;

import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import norvivex.settings.SettingsPresenter;

public class SettingsTreeView extends VBox {

    private TreeView<SettingsTreeCell> treeView;

    public SettingsTreeView() {
        initTreeView();
    }

    public final void initTreeView() {
        // The root carries an empty cell and is never shown, because showRoot is false.
        TreeItem<SettingsTreeCell> rootNode = new TreeItem<>(new SettingsTreeCell());
        rootNode.setExpanded(true);

        treeView = new TreeView<>();
        treeView.setShowRoot(false);
        treeView.setRoot(rootNode);
        // Lets the tree take all spare height in the box.
        VBox.setVgrow(treeView, Priority.ALWAYS);

        getChildren().add(treeView);
    }

    public void addOnSelectChangeListener(ChangeListener<TreeItem<SettingsTreeCell>> listener) {
        treeView.getSelectionModel().selectedItemProperty().addListener(listener);
    }

    public void addItem(String text, Node node, SettingsPresenter settingsPresenter) {
        treeView.getRoot().getChildren().add(new TreeItem<>(new SettingsTreeCell(text, node, settingsPresenter)));
    }

    /**
     * Selects the first page, which fires any selection listeners already added.
     */
    public void selectFirst() {
        treeView.getSelectionModel().selectFirst();
    }
}
