package com.norvivex.recorder.gui.controllers.userdata.tabs.individual_call;

import com.norvivex.recorder.data.IndividualCall;
import com.norvivex.recorder.gui.controllers.userdata.tabs.DateCell;
import com.norvivex.recorder.gui.controllers.userdata.tabs.TimeCell;

import java.util.Date;

import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * <code>IndividualCallColumnFactory</code> is a class factory that creates columns
 * for the individual calls table.
 */
public class IndividualCallColumnFactory {

    /**
     * Creates <code>TableColumn</code> for ID.
     *
     * @return constructed <code>TableColumn</code>.
     */
    public TableColumn<IndividualCall, Integer> createIdColumn() {
        // Each call builds a new column, because a JavaFX column can belong to only one table.
        // Call the factory again for every table that needs the column.
        TableColumn<IndividualCall, Integer> result = new TableColumn<>("ID");
        // PropertyValueFactory finds the property by name through reflection, so "id" must match a
        // getter or property on IndividualCall. A misspelled name compiles but leaves the cells
        // empty.
        result.setCellValueFactory(new PropertyValueFactory<>("id"));
        return result;
    }

    /**
     * Creates <code>TableColumn</code> for sender ID.
     *
     * @return constructed <code>TableColumn</code>.
     */
    public TableColumn<IndividualCall, Integer> createSenderIdColumn() {
        TableColumn<IndividualCall, Integer> result = new TableColumn<>("Sender ID");
        result.setCellValueFactory(new PropertyValueFactory<>("senderId"));
        return result;
    }

    /**
     * Creates <code>TableColumn</code> for sender name.
     *
     * @return constructed <code>TableColumn</code>.
     */
    public TableColumn<IndividualCall, String> createSenderNameColumn() {
        TableColumn<IndividualCall, String> result = new TableColumn<>("Sender name");
        result.setCellValueFactory(new PropertyValueFactory<>("senderName"));
        return result;
    }

    /**
     * Creates <code>TableColumn</code> for sender alias.
     *
     * @return constructed <code>TableColumn</code>.
     */
    public TableColumn<IndividualCall, String> createSenderAliasColumn() {
        TableColumn<IndividualCall, String> result = new TableColumn<>("Sender alias");
        result.setCellValueFactory(new PropertyValueFactory<>("senderAlias"));
        return result;
    }

    /**
     * Creates <code>TableColumn</code> for receiver ID.
     *
     * @return constructed <code>TableColumn</code>.
     */
    public TableColumn<IndividualCall, Integer> createUserIdColumn() {
        // The "user" side of a call is the receiver, so the header says Receiver while the
        // property is still "userId".
        TableColumn<IndividualCall, Integer> result = new TableColumn<>("Receiver ID");
        result.setCellValueFactory(new PropertyValueFactory<>("userId"));
        return result;
    }

    /**
     * Creates <code>TableColumn</code> for receiver name.
     *
     * @return constructed <code>TableColumn</code>.
     */
    public TableColumn<IndividualCall, String> createUserNameColumn() {
        TableColumn<IndividualCall, String> result = new TableColumn<>("Receiver name");
        result.setCellValueFactory(new PropertyValueFactory<>("userName"));
        return result;
    }

    /**
     * Creates <code>TableColumn</code> for receiver alias.
     *
     * @return constructed <code>TableColumn</code>.
     */
    public TableColumn<IndividualCall, String> createUserAliasColumn() {
        TableColumn<IndividualCall, String> result = new TableColumn<>("Receiver alias");
        result.setCellValueFactory(new PropertyValueFactory<>("userAlias"));
        return result;
    }

    /**
     * Creates <code>TableColumn</code> for direction.
     *
     * @return constructed <code>TableColumn</code>.
     */
    public TableColumn<IndividualCall, String> createDirectionColumn() {
        TableColumn<IndividualCall, String> result = new TableColumn<>("Direction");
        // The controller fills this with "outgoing" or "incoming" by comparing the sender with the
        // selected user.
        result.setCellValueFactory(new PropertyValueFactory<>("direction"));
        return result;
    }

    /**
     * Creates <code>TableColumn</code> for time.
     *
     * @return constructed <code>TableColumn</code>.
     */
    public TableColumn<IndividualCall, Date> createTimeColumn() {
        // The controller finds this column by its position, index 8, to sort by time, so the order
        // of creation in createTableView matters.
        TableColumn<IndividualCall, Date> result = new TableColumn<>("Time");
        result.setCellValueFactory(new PropertyValueFactory<>("time"));
        result.setCellFactory((column) -> new DateCell<>());
        return result;
    }

    /**
     * Creates <code>TableColumn</code> for missed field.
     *
     * @return constructed <code>TableColumn</code>.
     */
    public TableColumn<IndividualCall, Boolean> createMissedColumn() {
        TableColumn<IndividualCall, Boolean> result = new TableColumn<>("Missed");
        result.setCellValueFactory(new PropertyValueFactory<>("missed"));
        // The custom cell shows a localized "yes" or a dash instead of true/false.
        result.setCellFactory((column) -> new IndividualCallMissedCell());
        return result;
    }

    /**
     * Creates <code>TableColumn</code> for length.
     *
     * @return constructed <code>TableColumn</code>.
     */
    public TableColumn<IndividualCall, Long> createLengthColumn() {
        TableColumn<IndividualCall, Long> result = new TableColumn<>("Length");
        // A length of 0 also means the row has no playable track (see IndividualCallTableRow).
        result.setCellValueFactory(new PropertyValueFactory<>("length"));
        // TimeCell renders the Long length instead of the raw number.
        result.setCellFactory(column -> new TimeCell<>());
        return result;
    }
}
