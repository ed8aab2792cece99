/*
 * Builds the language page of the settings window: a menu button listing ten localized language
 * names, whose text is read from and written to LanguageSettings under LANGUAGE_ID. getView
 * creates the button, so it must run before onInitialize, onSave or isNeedRestartApplication,
 * which all dereference it. Picking an item only changes the button text; onSave stores that text,
 * and isNeedRestartApplication compares the stored value with the current text.
 */
package norvivex.dc.window.settings.language;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import norvivex.Globals;
import norvivex.service.LanguageSettings;
import norvivex.settings.SettingsPresenter;

public class LanguageSettingsPresenter implements SettingsPresenter {

    private static final Logger LOGGER = LogManager.getLogger(LanguageSettingsPresenter.class.getName());

    private static final String PATH_CSS_MENU_BUTTON = "/css/components/standard/menu_button.css";
    private static final String PATH_CSS_UI_HBOX_LANGUAGE = "/css/components/language_settings_h_box.css";

    private static final String ID_UI_HBOX_LANGUAGE = "uiHBoxLanguage";

    private static final String LOGGER_MESSAGE = "Language saved. Language is %s. To apply the setting, restart the application";

    private static final String ID_CSS_MENU_BUTTON = "menuButton";

    private LanguageSettings languageSettings;

    private MenuButton menuButton;

    public LanguageSettingsPresenter(LanguageSettings languageSettings) {
        this.languageSettings = languageSettings;
    }

    @Override
    public String getTitle() {
        return Globals.mBundle.getString("language_settings");
    }

    @Override
    public Node getView() {
        // Replaces the field on each call, so later callbacks work on the button from the most
        // recent view.
        menuButton = createMenuButton();
        HBox uiHBoxLanguage = new HBox(menuButton);
        uiHBoxLanguage.getStylesheets().add(PATH_CSS_UI_HBOX_LANGUAGE);
        uiHBoxLanguage.setId(ID_UI_HBOX_LANGUAGE);
        return uiHBoxLanguage;
    }

    @Override
    public void onInitialize() {
        // Shows the stored value as the button text as is, even when it matches none of the menu
        // items.
        menuButton.setText(languageSettings.getApplicationSetting(LanguageSettings.LANGUAGE_ID));
    }

    @Override
    public void onOpened() {

    }

    @Override
    public boolean onValidate() {
        return true;
    }

    @Override
    public boolean onSave() {
        String languageTitle = menuButton.getText();
        // The displayed localized title itself is stored, not a language code, so the stored value
        // depends on the bundle active when saving.
        languageSettings.putApplicationSetting(LanguageSettings.LANGUAGE_ID, languageTitle);
        LOGGER.warn(String.format(LOGGER_MESSAGE, languageTitle));
        return true;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public boolean isNeedRestartApplication() {
        String applicationSetting = languageSettings.getApplicationSetting(LanguageSettings.LANGUAGE_ID);
        // defaultString turns a missing setting into an empty string, so no stored value and empty
        // button text count as unchanged; stored "A" against button text "B" returns true.
        boolean changed = !StringUtils.defaultString(applicationSetting).equals(menuButton.getText());
        return changed;
    }

    private MenuButton createMenuButton() {
        // Assigns the field as well as returning it, so handleMenuItems reaches this same button
        // from the item callbacks.
        menuButton = new MenuButton();
        menuButton.setId(ID_CSS_MENU_BUTTON);
        menuButton.getStylesheets().add(PATH_CSS_MENU_BUTTON);
        ObservableList<MenuItem> menuItemList = createMenuItemList();
        menuButton.getItems().addAll(menuItemList);
        return menuButton;
    }

    private ObservableList<MenuItem> createMenuItemList() {
        ObservableList<MenuItem> menuItemList = FXCollections.observableArrayList();
        // Titles are read from Globals.mBundle when the view is built, in this fixed order of ten
        // entries.
        menuItemList.addAll(
                new MenuItem(Globals.mBundle.getString("language_en")),
                new MenuItem(Globals.mBundle.getString("language_fa")),
                new MenuItem(Globals.mBundle.getString("language_fr")),
                new MenuItem(Globals.mBundle.getString("language_de")),
                new MenuItem(Globals.mBundle.getString("language_el")),
                new MenuItem(Globals.mBundle.getString("language_it")),
                new MenuItem(Globals.mBundle.getString("language_ru")),
                new MenuItem(Globals.mBundle.getString("language_he")),
                new MenuItem(Globals.mBundle.getString("language_es")),
                new MenuItem(Globals.mBundle.getString("language_pt_BR"))
        );
        for (MenuItem menuItem : menuItemList) {
            // Each lambda captures its own item, so choosing it copies that item's title onto the
            // button.
            menuItem.setOnAction(event -> handleMenuItems(menuItem));
        }
        return menuItemList;
    }

    private void handleMenuItems(MenuItem menuItem) {
        menuButton.setText(menuItem.getText());
    }
}
