/*
 * Builds a JavaFX table with one String column per given name, using each name both as the column
 * header and as the property read from each row item. Columns share width under the constrained
 * policy, and the table grows vertically in a VBox. With no names the table has no columns.
 */
package com.norvivex.recorder.gui;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class TableViewFactory {

    public static <T> TableView<T> createTable(String... parameters) {

        TableView<T> table = new TableView<>();

        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        VBox.setVgrow(table, Priority.ALWAYS);

        table.setId("tableView");

        for (String value: parameters) {

            TableColumn<T, String> name = new TableColumn<>(value);
            // PropertyValueFactory resolves the name by reflection on the row item. For example,
            // "host" reads hostProperty() or getHost().
            name.setCellValueFactory(new PropertyValueFactory<T,String>(value));

            table.getColumns().add(name);
        }

        return table;
    }
}
