package com.norvivex.recorder.gui.controllers.userdata.tabs.groupcall;

import com.norvivex.recorder.data.GroupCall;
import com.norvivex.recorder.gui.controllers.userdata.tabs.DateCell;
import com.norvivex.recorder.gui.controllers.userdata.tabs.TimeCell;

import java.util.Date;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * Builds the group call table columns, each with a preferred width bound to a fixed share of the
 * table width. The shares add up to 0.95, so an 800 px table gives the columns 760 px in total.
 */
public class GroupCallColumnFactoryImpl implements GroupCallColumnFactory
{
    @Override
    public TableColumn<GroupCall,Integer> createCallIdColumn(TableView tableView)
    {
        TableColumn<GroupCall,Integer> result = new TableColumn<>("ID");
        // PropertyValueFactory finds "id" on GroupCall by reflection, so renaming that accessor
        // leaves the column empty.
        result.setCellValueFactory(new PropertyValueFactory<>("id"));
        // The binding keeps the width proportional when the table resizes, e.g. 800 px gives 120
        // px.
        result.prefWidthProperty().bind(tableView.widthProperty().multiply(0.15));
        return result;
    }

    @Override
    public TableColumn<GroupCall,Integer> createGroupIdColumn(TableView tableView)
    {
        TableColumn<GroupCall,Integer> result = new TableColumn<>("Group ID");
        result.setCellValueFactory(new PropertyValueFactory<>("groupId"));
        result.prefWidthProperty().bind(tableView.widthProperty().multiply(0.1));
        return result;
    }

    @Override
    public TableColumn<GroupCall,String> createGroupNameColumn(TableView tableView)
    {
        TableColumn<GroupCall,String> result =
                new TableColumn<>("Group name");
        result.setCellValueFactory(
                call -> {
                    SimpleStringProperty property = new SimpleStringProperty();
                    // Only null counts as absent; an empty include list still gets the " >> "
                    // marker.
                    if (call.getValue().getIncludeList() == null)
                    {
                        property.setValue(call.getValue().getGroupName());
                    }
                    else
                    {
                        property.setValue(call.getValue().getGroupName() + " >> ");
                    }
                    return property;
                });
        result.prefWidthProperty().bind(tableView.widthProperty().multiply(0.3));
        return result;
    }

    @Override
    public TableColumn<GroupCall,Date> createEndDateColumn(TableView tableView)
    {
        TableColumn<GroupCall,Date> result = new TableColumn<>("Ended");
        result.setCellValueFactory(new PropertyValueFactory<>("endDate"));
        result.setCellFactory(column -> new DateCell<>());
        result.prefWidthProperty().bind(tableView.widthProperty().multiply(0.15));
        return result;
    }

    @Override
    public TableColumn<GroupCall,Date> createBeginDateColumn(TableView tableView)
    {
        TableColumn<GroupCall,Date> result = new TableColumn<>("Started");
        result.setCellValueFactory(new PropertyValueFactory<>("beginDate"));
        result.setCellFactory(column -> new DateCell<>());
        result.prefWidthProperty().bind(tableView.widthProperty().multiply(0.15));
        return result;
    }

    @Override
    public TableColumn<GroupCall,Long> createDurationColumn(TableView tableView)
    {
        TableColumn<GroupCall,Long> result = new TableColumn<>("Length");
        // Durations stay Long values and only TimeCell formats them, so sorting is numeric.
        result.setCellValueFactory(new PropertyValueFactory<>("duration"));
        result.setCellFactory(column -> new TimeCell<>());
        result.prefWidthProperty().bind(tableView.widthProperty().multiply(0.1));
        return result;
    }
}
