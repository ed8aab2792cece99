package com.norvivex.recorder.gui.filters;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;

/**
 * A new filter row offers the table's column headers, so a filter names its column by the header
 * text.
 */
public class FilterFactory {

    public static <T> Filter createFilter(TableView<T> tableView) {
        List<MenuItem> columnItems = tableView.getColumns().stream()
                .map(column -> new MenuItem(column.getText()))
                .collect(Collectors.toList());
        return new Filter().create(columnItems);
    }
}
