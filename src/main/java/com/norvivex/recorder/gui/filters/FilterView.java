/*
 * Builds a collapsible filter panel for a table and applies the user's filters to it.
 * createFilterAccordion must run first: it creates the row container and the Accept, Clear, add
 * and delete-all buttons and wires their handlers, which all share filterList and filtersVBox.
 * Each added filter appears both as a row in filtersVBox and as an entry in filterList, and both
 * removal paths update the two together so they stay in step. Adding, clearing or deleting filters
 * does not touch the table; only Accept replaces its items.
 */
package com.norvivex.recorder.gui.filters;

import com.norvivex.recorder.Globals;
import com.norvivex.recorder.gui.ButtonFactory;
import com.norvivex.recorder.utils.FilterUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Insets;
import javafx.scene.control.Accordion;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class FilterView {

    private Button acceptButton;
    private Button addFilterButton;
    private Button deleteAllButton;
    private Button clearButton;
    private List<Filter> filterList = new ArrayList<>();
    private VBox filtersVBox;

    public <T> Accordion createFilterAccordion(TableView<T> tableView) {
        Accordion accordion = new Accordion();
        TitledPane titledPane = new TitledPane();
        VBox mainVBoxFilter = new VBox();
        // Kept in a field so the add, delete and delete-all handlers can change the rows after
        // this method returns.
        filtersVBox = new VBox();
        tableView.getItems();
        titledPane.setId("filterTitledPane");
        titledPane.setText("Filter");
        mainVBoxFilter.setId("mainVBoxFilter");
        // The filter rows sit above the button row in the panel.
        mainVBoxFilter.getChildren().addAll(filtersVBox, createButtonsHBox(tableView, filtersVBox));
        titledPane.setContent(mainVBoxFilter);
        accordion.getPanes().add(titledPane);
        return accordion;
    }

    public Button getAcceptButton() {
        return acceptButton;
    }

    /**
     * Returns the live list, so callers see rows added or deleted later, and any change they make
     * affects what Accept applies.
     */
    public List<Filter> getFilterList() {
        return filterList;
    }

    private <T> HBox createButtonsHBox(TableView<T> tableView, VBox filtersVBox){
        addFilterButton = ButtonFactory.createSVGButton(Globals.VALUES_BUNDLE.getString("icon_add_filter_svg"), Globals.VALUES_BUNDLE.getString("icon_add_filter_id"), Color.web("#FFAB00"));
        deleteAllButton = ButtonFactory.createSVGButton(Globals.VALUES_BUNDLE.getString("icon_delete_filter_svg"), Globals.VALUES_BUNDLE.getString("icon_delete_all_filter_id"), Color.web("#FFAB00"));
        acceptButton = new ButtonFactory().createFloatButton("ACCEPT", "acceptButton");
        clearButton = new ButtonFactory().createFloatButton("CLEAR", "clearButton");
        // Handlers are attached right after the buttons are made, because each handler method
        // reads the button fields.
        handleAcceptFilter(tableView);
        handleAddFilterButton(tableView);
        handleClearButton();
        handleDeleteAllButton();
        HBox hBoxResult = new HBox();
        hBoxResult.getChildren().addAll(acceptButton, clearButton, addFilterButton, deleteAllButton);
        return hBoxResult;
    }

    private void handleDeleteAllButton(){
        deleteAllButton.setOnAction(event -> {
            filtersVBox.getChildren().clear();
            // Clearing both the rows and the list keeps them matched; the table keeps its current
            // items until Accept runs again.
            filterList.clear();
        });
    }

    private void handleClearButton(){
        clearButton.setOnAction(event -> {
            for (Filter filter : filterList) {
                // Only the value texts are emptied. Column and condition choices stay, and the
                // table is not filtered again.
                filter.getTextFieldValue().setText("");
            }
        });
    }

    /**
     * Filters combine as AND. Each one filters the sorted output of the one before, and the last
     * SortedList becomes the table items. With f1 and f2, the table shows the items passing f1,
     * then f2. The chain starts from the table's items as they were when the buttons were
     * created, so an earlier Accept does not narrow a later one.
     */
    private <T> void handleAcceptFilter(TableView<T> tableView) {
        ObservableList<T> sourceItems = tableView.getItems();
        acceptButton.setOnAction( event -> {
            FilteredList<T> dataFilteredList = new FilteredList<>(sourceItems);
            if(filterList.isEmpty()){
                // With no filters, the FilteredList has no predicate, so every source item is
                // shown again; this sorted list is not bound to the table's comparator.
                SortedList<T> dataSortedList = new SortedList<>(dataFilteredList);
                tableView.setItems(dataSortedList);
            } else {
                for(Filter filter : filterList){
                    // The sorted view wraps the list this filter narrows, and the next
                    // FilteredList wraps this sorted view, forming the chain. Calling setItems on
                    // each pass leaves the last link shown.
                    SortedList<T> dataSortedList = new SortedList<>(dataFilteredList);
                    dataFilteredList.setPredicate(data -> FilterUtils.checkTest(filter, data));
                    // Binding to the table's comparator keeps each stage sorted by whatever column
                    // order the user picks in the table.
                    dataSortedList.comparatorProperty().bind(tableView.comparatorProperty());
                    dataFilteredList = new FilteredList<>(dataSortedList);
                    tableView.setItems(dataSortedList);
                }
            }
        });
    }

    private <T> void handleAddFilterButton(TableView<T> tableView) {
        addFilterButton.setOnAction(event -> {
            Filter filter = FilterFactory.createFilter(tableView);
            // The filter is added to the list before its row is shown, so both reflect the same
            // set.
            filterList.add(filter);
            filtersVBox.getChildren().add(createFilterHBox(filter));
        });
    }

    private HBox createFilterHBox(Filter filter){
        Button deleteButton = ButtonFactory.createSVGButton(Globals.VALUES_BUNDLE.getString("icon_delete_filter_svg"), Globals.VALUES_BUNDLE.getString("icon_delete_all_filter_id"), Color.web("#FFAB00"));
        HBox hBoxResult = new HBox();
        // Insets run top, right, bottom, left, giving 3 above and 1 below the delete icon.
        deleteButton.setPadding(new Insets(3,0,1,0));
        hBoxResult.setSpacing(5);
        hBoxResult.setPadding(new Insets(0,5,5,0));
        hBoxResult.getChildren().addAll(filter.getMenuButtonColumn(), filter.getMenuButtonParameter(), filter.getTextFieldValue(), deleteButton);
        deleteButton.setOnAction(event -> {
            // Removes the exact row and filter that the lambda captured, leaving the other rows
            // untouched.
            filtersVBox.getChildren().remove(hBoxResult);
            filterList.remove(filter);
        });
        return hBoxResult;
    }
}
