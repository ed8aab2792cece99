/*
 * Builds the three controls of one filter row: a menu of columns, a menu of match conditions and a
 * text field for the value to compare. create fills both menus, shows the first entry of each as
 * the button text, and makes each menu item copy its own text onto its button when picked. The
 * button text therefore names the latest choice. The setters only replace the stored controls and
 * wire nothing to them.
 */
package com.norvivex.recorder.gui.filters;

import com.norvivex.recorder.Globals;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

public class Filter {

    private static final int FIRST_ITEM = 0;

    private MenuButton menuButtonColumn;
    private MenuButton menuButtonParameter;
    private TextField textFieldValue;

    public Filter create(List<MenuItem> menuItems){
        // New condition items are made on every call, so each filter row owns its own items and
        // their handlers.
        List<MenuItem> parameters = new ArrayList<MenuItem>() {{
            add(new MenuItem(Globals.STRINGS_BUNDLE.getString("filter_contains")));
            add(new MenuItem(Globals.STRINGS_BUNDLE.getString("filter_not_contains")));
            add(new MenuItem(Globals.STRINGS_BUNDLE.getString("filter_is")));
            add(new MenuItem(Globals.STRINGS_BUNDLE.getString("filter_is_not")));
        }};
        menuButtonColumn = new MenuButton();
        menuButtonParameter = new MenuButton();
        textFieldValue = new TextField();
        HBox.setHgrow(menuButtonColumn, Priority.NEVER);
        HBox.setHgrow(menuButtonParameter, Priority.NEVER);
        // Only the value field grows when the row widens; the two menus keep their preferred
        // widths.
        HBox.setHgrow(textFieldValue, Priority.ALWAYS);
        menuButtonColumn.setPrefSize(100.0, 20.0);
        menuButtonParameter.setPrefSize(110.0, 20.0);
        textFieldValue.setPrefSize(250.0, 20.0);
        menuButtonColumn.getItems().addAll(menuItems);
        menuButtonParameter.getItems().addAll(parameters);
        // menuItems must hold at least one item, because get(0) on an empty list throws
        // IndexOutOfBoundsException.
        menuButtonColumn.setText(menuItems.get(FIRST_ITEM).getText());
        menuButtonParameter.setText(parameters.get(FIRST_ITEM).getText());
        handleMenuItem(menuItems, menuButtonColumn);
        handleMenuItem(parameters, menuButtonParameter);
        // Returns this so a caller can build and use the filter in one expression. Calling create
        // again replaces all three controls.
        return this;
    }

    public MenuButton getMenuButtonColumn() {
        return menuButtonColumn;
    }

    public void setMenuButtonColumn(MenuButton menuButtonColumn) {
        this.menuButtonColumn = menuButtonColumn;
    }

    public MenuButton getMenuButtonParameter() {
        return menuButtonParameter;
    }

    public void setMenuButtonParameter(MenuButton menuButtonParameter) {
        this.menuButtonParameter = menuButtonParameter;
    }

    public TextField getTextFieldValue() {
        return textFieldValue;
    }

    public void setTextFieldValue(TextField textFieldValue) {
        this.textFieldValue = textFieldValue;
    }

    private void handleMenuItem(List<MenuItem> menuItemList, MenuButton menuButton){
        for (MenuItem menuItem: menuItemList) {
            // setOnAction replaces any earlier handler on the item. The lambda captures this item
            // and its button, so each pick shows its own label.
            menuItem.setOnAction(event -> {
                menuButton.setText(menuItem.getText());
            });
        }
    }
}
