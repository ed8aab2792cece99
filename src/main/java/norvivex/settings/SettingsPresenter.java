package norvivex.settings;

import javafx.scene.Node;

/**
 * Settings view interface. Must be implemented by all views in settings.
 * 
 */
public interface SettingsPresenter {
    
    String getTitle();
    
    Node getView();
    
    void onInitialize();
    
    void onOpened();
    
    boolean onValidate();
    
    boolean onSave();
    
    void onCancel();
    
    boolean isNeedRestartApplication();
    
}
