package norvivex.dc;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import norvivex.Globals;
import norvivex.dc.core.NorvivexDC;
import norvivex.dc.window.PluginWindowController;
import norvivex.service.ConnectionSettings;
import norvivex.service.NorvivexService;
import norvivex.validation.BooleanValidator;

/**
 * Login window on the connection settings. Logging in stores the values, each checked by its
 * setting's validator, and connects. The window gives way to the main window once connected and
 * shows the server's reason when it refuses. With autologin set it connects when opened.
 */
public class LoginView extends GridPane implements NorvivexService.ConnectionObserver {

    private final ConnectionSettings settings = NorvivexDC.SETTINGS.getSettings(ConnectionSettings.class);
    private final TextField server = new TextField(settings.getApplicationSetting(ConnectionSettings.SERVER));
    private final TextField port = new TextField(settings.getApplicationSetting(ConnectionSettings.PORT));
    private final TextField userName = new TextField(settings.getApplicationSetting(ConnectionSettings.USER_NAME));
    private final PasswordField password = new PasswordField();
    private final CheckBox autologin = new CheckBox(Globals.mBundle.getString("login_autologin"));
    private final Label error = new Label();
    private final PluginWindowController controller = PluginWindowController.build("login", Globals.mBundle.getString("login_title"));

    public LoginView() {
        password.setText(settings.getApplicationSetting(ConnectionSettings.PASSWORD));
        autologin.setSelected(new BooleanValidator().getBoolean(settings.getApplicationSetting(ConnectionSettings.AUTOLOGIN)));
        Button login = new Button(Globals.mBundle.getString("login_button"));
        login.setDefaultButton(true);
        login.setOnAction(event -> login());
        error.setId("loginError");

        addRow(0, new Label(Globals.mBundle.getString("login_server")), server);
        addRow(1, new Label(Globals.mBundle.getString("login_port")), port);
        addRow(2, new Label(Globals.mBundle.getString("login_user_name")), userName);
        addRow(3, new Label(Globals.mBundle.getString("login_password")), password);
        add(autologin, 1, 4);
        add(login, 1, 5);
        add(error, 0, 6, 2, 1);
        setHgap(10);
        setVgap(10);
        setPadding(new Insets(20));

        Globals.SERVICE.registerObserver(this);
        controller.addCloseListener(closed -> Globals.SERVICE.unregisterObserver(this));
        controller.getWindow().setContent(this);
        Globals.WINDOWS_MANAGER.show(controller);

        if (autologin.isSelected()) {
            login();
        }
    }

    private void login() {
        error.setText("");
        if (put(ConnectionSettings.SERVER, server.getText(), "login_server")
                && put(ConnectionSettings.PORT, port.getText(), "login_port")
                && put(ConnectionSettings.USER_NAME, userName.getText(), "login_user_name")
                && put(ConnectionSettings.PASSWORD, password.getText(), "login_password")
                && put(ConnectionSettings.AUTOLOGIN, String.valueOf(autologin.isSelected()), "login_autologin")) {
            Globals.SERVICE.connectToServer(server.getText(), Integer.parseInt(port.getText()), userName.getText(), password.getText());
        }
    }

    private boolean put(int key, String value, String labelKey) {
        if (settings.putApplicationSetting(key, value)) {
            return true;
        }
        error.setText(String.format(Globals.mBundle.getString("login_invalid"), Globals.mBundle.getString(labelKey)));
        return false;
    }

    @Override
    public void onConnectionStateChanged(int state) {
        if (state == NorvivexService.CONNECTION_STATE_CONNECTED) {
            // The main window opens first, so the application never runs without a window.
            new MainView();
            controller.close();
        }
    }

    @Override
    public void onError(int type, String reason) {
        error.setText(reason);
    }
}
