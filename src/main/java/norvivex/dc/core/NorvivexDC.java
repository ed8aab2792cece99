package norvivex.dc.core;

import javafx.application.Application;
import javafx.stage.Stage;

import norvivex.Globals;
import norvivex.dc.GroupItemFactory;
import norvivex.dc.GroupTreeItemFactory;
import norvivex.dc.LoginView;
import norvivex.dc.UserItemFactory;
import norvivex.dc.UserTreeItemFactory;
import norvivex.service.NorvivexService;
import norvivex.settings.SettingsManager;

/**
 * The dispatch console. It opens the login window, which gives way to the main window once the
 * service is connected. Started through {@link Launcher}.
 */
public class NorvivexDC extends Application {

    /**
     * Settings of the console, kept as JSON in Properties.json in the working directory. They
     * exist before the start builds the service, whose plugins read their settings here.
     */
    public static final SettingsManager SETTINGS = new SettingsManager();

    @Override
    public void start(Stage primaryStage) {
        // Built on the FX thread: the plugins it creates build their views.
        Globals.SERVICE = new NorvivexService();

        GroupTreeItemFactory.initFactory();
        UserTreeItemFactory.initFactory();
        GroupItemFactory.initFactory();
        UserItemFactory.initFactory();

        new LoginView();
    }

    /**
     * The service, the tree rows and the notifications keep threads of their own running.
     */
    @Override
    public void stop() {
        System.exit(0);
    }
}
