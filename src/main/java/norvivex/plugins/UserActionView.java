package norvivex.plugins;

import norvivex.model.User;

/**
 * An instance of this class is created by each enabled plugin when
 * constructing the UserView.
 *
 * If the plugin want to add a list item to the popup list
 * for a private channel, it returns a concrete implementation object
 * in {Plugin}.createUserActionViews().
 *
 * The constructed UserView will add the returned {getLabelText} to
 * {ContextMenu} as a list item and, if clicked, the {fire} will be called.
 *
 */
public interface UserActionView {

    /**
     * Called with the new user object.
     */
    void update(User user);

    /**
     * The UserView will create a list item for the ContextMenu
     * and call {fire} when clicked.
     */
    String getLabelText();

    /**
     * When the user clicks a list item in a popup menu
     * which is associated with the view,
     * the UserView will call this {fire} method.
     */
    void fire();

    /**
     * Optional. Implementations that do not override it return an empty string.
     */
    default String getActionCode() {
        return "";
    }
}
