package norvivex.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConnectionSettingsTest {

    @Test
    void loginValuesAreCheckedBeforeTheyAreStored() {
        ConnectionSettings settings = new ConnectionSettings();
        assertTrue(settings.isValid(ConnectionSettings.PORT, "64738"));
        assertFalse(settings.isValid(ConnectionSettings.PORT, "70000"));
        assertFalse(settings.isValid(ConnectionSettings.PORT, "port"));
        assertTrue(settings.isValid(ConnectionSettings.SERVER, "127.0.0.1"));
        assertTrue(settings.isValid(ConnectionSettings.SERVER, "voice.example.org"));
        assertFalse(settings.isValid(ConnectionSettings.SERVER, "no host"));
        assertTrue(settings.isValid(ConnectionSettings.AUTOLOGIN, "true"));
        assertFalse(settings.isValid(ConnectionSettings.AUTOLOGIN, "maybe"));
    }
}
