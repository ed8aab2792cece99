package norvivex.settings;

public interface SettingsObserver {
    void onSettingsChanged(Settings settings, int key);
}
