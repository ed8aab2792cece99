/*
 * Encrypts and decrypts voice and message payloads with AES-GCM, keyed from the SHA-1 digest of a
 * key string the user enters, and lets users send their encryption key to another user through
 * server notifications. enable() loads the stored keys and flags through readConfig(), registers
 * for notifications and marks the plugin enabled. readConfig()'s key setters derive the digests
 * and create new GCM ciphers. disable() unregisters and clears the key strings, flags and
 * settings. encrypt and the byte-array decrypt share one lock while each re-initialises a cipher
 * per call. The packet decrypt unwraps a voice packet's payload and rebuilds the packet around the
 * plaintext. A received key becomes the decryption key only after the user confirms a dialog.
 */
package norvivex.plugins.encryption;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

import norvivex.Globals;
import norvivex.audio.EncryptedVoice;
import norvivex.audio.EndToEndVoiceState;
import norvivex.dc.common.ExceptionUtils;
import norvivex.dc.core.NorvivexDC;
import norvivex.model.User;
import norvivex.plugins.GroupActionView;
import norvivex.plugins.Plugin;
import norvivex.plugins.ProtocolHandler;
import norvivex.plugins.UserActionView;
import norvivex.server_notifications.ServerNotificationListener;
import norvivex.server_notifications.ServerNotificationManager;
import norvivex.service.PacketDataStream;
import norvivex.settings.SettingsPresenter;

public class EncryptionPlugin extends Plugin implements EncryptionProvider, ServerNotificationListener {
    private static final Logger LOGGER = LogManager.getLogger(EncryptionPlugin.class.getName());

    private static final String RESOURCE_BASE_NAME = EncryptionPlugin.class.getPackage().getName() + ".encryptionPlugin";
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(RESOURCE_BASE_NAME, Globals.getLocale());

    /**
     * Type of notification for share decryption key to user
     */
    private static final String SHARE_KEY_NOTIFICATION_TYPE = "SHARE_KEY_NOTIFICATION";
    /**
     * Key under which the shared key travels in the notification's config map, used both when
     * sending and when receiving.
     */
    private static final String CONFIG_SHARED_KEY = "SHARED_KEY";
    /**
     * GCM tag length in bytes. AEADParameters takes it in bits (12 * 8 = 96), encrypt output is
     * this much longer than its input, and decrypt rejects inputs shorter than it.
     */
    private static final int TAG_SIZE = 12;
    /**
     * Serialises encrypt and decrypt, because each call re-inits and runs a shared GCMBlockCipher
     * whose internal state a concurrent call would overwrite.
     */
    private final Object lock = new Object();
    private EncryptionSettings settings;
    private String encryptionKey;
    private String decryptionKey;
    private boolean voiceEncryptionEnabled;
    private boolean messageEncryptionEnabled;
    /**
     * SHA-1 digests (20 bytes) of the key strings. Bytes 0..15 become the AES-128 key and bytes
     * 4..18 the 15-byte nonce. Each is set only by its matching key setter.
     */
    private byte[] decryptionKeyDigest;
    private byte[] encryptionKeyDigest;
    /**
     * Replaced with a new instance on every setDecryptionKey/setEncryptionKey call and null until
     * that setter has run.
     */
    private GCMBlockCipher mDecryptCipher;
    private GCMBlockCipher mEncryptCipher;

    /**
     * Looks up a localized string and falls back to the lookup name itself when the bundle lacks
     * it (getString throws MissingResourceException), so callers always get text back.
     */
    public static String getResourceByName(String name) {
        try {
            return BUNDLE != null ? BUNDLE.getString(name) : name;
        } catch (Exception exception) {
            return name;
        }
    }

    public EncryptionPlugin() {
        mWeight = 1000;
    }

    /***********************************************************************
     * Plugins methods
     */

    @Override
    public Node getView() {
        return null;
    }

    @Override
    public Image getIcon() {
        return null;
    }

    @Override
    public String getName() {
        return getResourceByName("title");
    }

    @Override
    public ProtocolHandler getProtocolHandler() {
        return null;
    }

    @Override
    public SettingsPresenter getSettingsView() {
        return new EncryptionSettingsPresenter(this);
    }

    /**
     * settings must be assigned before readConfig(), because the key setters it calls both read
     * from and write to settings.
     */
    @Override
    public void enable() {
        settings = NorvivexDC.SETTINGS.getSettings(EncryptionSettings.class);

        readConfig();

        Globals.SERVICE.getServerNotificationManager().registerServerNotificationListener(this);
        enabled = true;
    }

    @Override
    public void disable() {
        // Only key strings and flags are cleared. With encryptionKey null, StringUtils.isNotBlank
        // returns false, so every is*EncryptionEnabled check reports false.
        enabled = false;

        Globals.SERVICE.getServerNotificationManager().unregisterServerNotificationListener(this);

        encryptionKey = null;
        decryptionKey = null;
        voiceEncryptionEnabled = false;
        messageEncryptionEnabled = false;

        settings = null;
    }

    /***********************************************************************
     * Encryption Plugin specific methods
     */

    @Override
    public List<UserActionView> createUserActionViews() {
        return Collections.singletonList(new ShareKeyUserActionView(this));
    }

    @Override
    public GroupActionView createGroupActionView() {
        return null;
    }

    /**
     * Returns ciphertext followed by the tag, built from the first size bytes of plain: for size
     * 100 the result is 112 bytes. Needs setEncryptionKey to have run, since the digest and the
     * cipher both come from it. On InvalidCipherTextException the error is logged and the buffer
     * is still returned as filled so far.
     */
    @Override
    public byte[] encrypt(byte[] plain, int size) {
        final byte[] ret;

        synchronized (lock) {
            final GCMBlockCipher tempDecryptCipher = mEncryptCipher;
            final byte[] tempDecryptionKeyDigest = encryptionKeyDigest;

            ret = new byte[size + TAG_SIZE];

            final AEADParameters aeadParams;

            try {
                // Key and nonce depend only on the key string, so a peer holding the same string
                // as its decryption key derives identical parameters.
                aeadParams = new AEADParameters(new KeyParameter(Arrays.copyOf(tempDecryptionKeyDigest, 16)),
                        TAG_SIZE * 8,
                        Arrays.copyOfRange(tempDecryptionKeyDigest, 4, 19));

                // Re-initialising before every use starts the cipher from a fresh state with these
                // parameters.
                tempDecryptCipher.init(true, aeadParams);
                // processBytes returns how many bytes it wrote, and doFinal writes the remaining
                // ciphertext plus the 12-byte tag from that offset.
                int offset = tempDecryptCipher.processBytes(plain, 0, size, ret, 0);
                tempDecryptCipher.doFinal(ret, offset);
            } catch (InvalidCipherTextException exception) {
                LOGGER.error(ExceptionUtils.buildStackTrace(exception));
            }
        }

        return ret;
    }

    /**
     * Treats the first size bytes as ciphertext followed by the 12-byte tag and returns the
     * plaintext, so 112 bytes in give 100 bytes out. Returns null when size is under 12, when no
     * decryption digest exists, or when the tag fails to verify (wrong key or altered data). The
     * packet decrypt handles a null result on its fallback path.
     */
    @Override
    public byte[] decrypt(byte[] encrypted, int size) {
        synchronized (lock) {
            final GCMBlockCipher tempDecryptCipher = mDecryptCipher;
            final byte[] tempDecryptionKeyDigest = decryptionKeyDigest;

            if (size < TAG_SIZE || tempDecryptionKeyDigest == null) {
                return null;
            }

            // Sized to the whole input. GCM decryption writes only size - 12 bytes, which the
            // final copy trims to.
            final byte[] ret = new byte[size];
            final AEADParameters aeadParams;

            try {
                aeadParams = new AEADParameters(new KeyParameter(Arrays.copyOf(tempDecryptionKeyDigest, 16)),
                        TAG_SIZE * 8,
                        Arrays.copyOfRange(tempDecryptionKeyDigest, 4, 19));

                tempDecryptCipher.init(false, aeadParams);
                int offset = tempDecryptCipher.processBytes(encrypted, 0, size, ret, 0);
                tempDecryptCipher.doFinal(ret, offset);
            } catch (InvalidCipherTextException exception) {
                return null;
            }

            return Arrays.copyOf(ret, size - TAG_SIZE);
        }
    }

    /**
     * Reads a header (a flag byte, then session id, sequence id and payload length through
     * readLong) and decrypts the payload. Returns a new rewound stream holding the same header
     * fields, the length replaced by the plaintext length, and the plaintext as body. If
     * decryption fails, EncryptedVoice.getEncPacket(sequenceId) supplies the body, and the method
     * returns null when that is null too. postEvent decides whether the Encrypted/Decrypted voice
     * state is posted. A length of zero or less returns null at once.
     */
    @Override
    public PacketDataStream decrypt(PacketDataStream encryptedPacketDataStream, boolean postEvent) {
        int flags = encryptedPacketDataStream.next();
        // The session id is cast through int, so only its low 32 bits survive before it is widened
        // back to long.
        long sessionId = (int) encryptedPacketDataStream.readLong();
        int sequenceId = (int) encryptedPacketDataStream.readLong();
        int length = (int) encryptedPacketDataStream.readLong();

        if (length <= 0) {
            return null;
        }

        byte[] encrypted = new byte[length];
        // Bytes consumed so far form the header. It is measured before dataBlock reads the payload
        // and is used to size the output buffer.
        int headersLength = encryptedPacketDataStream.capacity() - encryptedPacketDataStream.left();
        encryptedPacketDataStream.dataBlock(encrypted, length);
        // Leaves the input stream back at its start for any later reader.
        encryptedPacketDataStream.rewind();

        byte[] decrypted = decrypt(encrypted, length);
        if (decrypted == null) {
            if (postEvent) {
                Globals.EVENT_BUS.post(EndToEndVoiceState.Encrypted);
            }

            byte[] dummyVoice = EncryptedVoice.getEncPacket(sequenceId);
            if (dummyVoice == null) {
                return null;
            }
            decrypted = dummyVoice;
        } else if (postEvent) {
            Globals.EVENT_BUS.post(EndToEndVoiceState.Decrypted);
        }

        // Output holds the original header length plus the plaintext. The header fields are
        // rewritten in the same order they were read.
        byte[] decryptedPacketDataStreamBuffer = new byte[headersLength + decrypted.length];
        PacketDataStream decryptedPacketDataStream = new PacketDataStream(decryptedPacketDataStreamBuffer);

        // The flag byte goes directly into index 0, and skip(1) moves the stream past it so the
        // long fields follow.
        decryptedPacketDataStreamBuffer[0] = (byte) flags;
        decryptedPacketDataStream.skip(1);
        decryptedPacketDataStream.writeLong(sessionId);
        decryptedPacketDataStream.writeLong(sequenceId);
        decryptedPacketDataStream.writeLong(decrypted.length);
        decryptedPacketDataStream.append(decrypted, decrypted.length);
        // Rewound so the caller reads from the flag byte.
        decryptedPacketDataStream.rewind();

        return decryptedPacketDataStream;
    }

    @Override
    public boolean isEncryptionEnabled() {
        return enabled && StringUtils.isNotBlank(encryptionKey);
    }

    @Override
    public boolean isVoiceEncryptionEnabled() {
        // Voice and message encryption each also require their own persisted flag on top of the
        // isEncryptionEnabled conditions.
        return enabled && voiceEncryptionEnabled && StringUtils.isNotBlank(encryptionKey);
    }

    /**
     * Updates the in-memory flag and persists it. This depends on settings, which is set only
     * between enable() and disable().
     */
    @Override
    public void setVoiceEncryptionEnabled(boolean voiceEncryptionEnabled) {
        this.voiceEncryptionEnabled = voiceEncryptionEnabled;
        settings.setVoiceEncryptionEnabled(voiceEncryptionEnabled);
    }

    @Override
    public void toggleVoiceEncryptionEnabled() {
        // Flips the in-memory value and does not re-read it from settings first.
        setVoiceEncryptionEnabled(!voiceEncryptionEnabled);
    }

    @Override
    public boolean isMessageEncryptionEnabled() {
        return enabled && messageEncryptionEnabled && StringUtils.isNotBlank(encryptionKey);
    }

    @Override
    public void setMessageEncryptionEnabled(boolean messageEncryptionEnabled) {
        this.messageEncryptionEnabled = messageEncryptionEnabled;
        settings.setMessageEncryptionEnabled(messageEncryptionEnabled);
    }

    @Override
    public String getEncryptionKey() {
        return encryptionKey;
    }

    /**
     * Turns null into "" for the field and the digest, hashes the UTF-8 bytes with SHA-1, persists
     * the key and installs a new AES/GCM cipher for encrypt. If hashing throws, the digest becomes
     * a new 20-byte array, the same length as a SHA-1 digest, so the 16- and 15-byte slices taken
     * later stay in range.
     */
    @Override
    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = (encryptionKey != null) ? encryptionKey : "";

        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            messageDigest.reset();
            messageDigest.update(this.encryptionKey.getBytes("UTF-8"));
            encryptionKeyDigest = messageDigest.digest();
        } catch (Exception exception) {
            encryptionKeyDigest = new byte[20];
        }

        // Persists the argument rather than the normalised field, so a null argument reaches
        // settings as null.
        settings.setEncryptionKey(encryptionKey);
        mEncryptCipher = new GCMBlockCipher(new AESFastEngine());
    }

    @Override
    public String getDecryptionKey() {
        return decryptionKey;
    }

    /**
     * Decryption counterpart of setEncryptionKey. It is also what a confirmed received key goes
     * through, so an accepted key is persisted as well.
     */
    @Override
    public void setDecryptionKey(String decryptionKey) {
        this.decryptionKey = (decryptionKey != null) ? decryptionKey : "";

        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            messageDigest.reset();
            messageDigest.update(this.decryptionKey.getBytes("UTF-8"));
            decryptionKeyDigest = messageDigest.digest();
        } catch (Exception exception) {
            decryptionKeyDigest = new byte[20];
        }

        settings.setDecryptionKey(decryptionKey);
        mDecryptCipher = new GCMBlockCipher(new AESFastEngine());
    }

    /**
     * Called by the settings presenter after it saves. Re-reads every value and rebuilds both
     * ciphers.
     */
    public void onSettingsChanged() {
        readConfig();
    }

    /**
     * Sends the current encryption key to receiver as the SHARED_KEY entry of a
     * SHARE_KEY_NOTIFICATION. Does nothing when the key is blank. The receiving plugin handles it
     * in onServerNotificationReceived.
     */
    public void shareEncryptionKey(User receiver) {
        if (StringUtils.isBlank(encryptionKey)) {
            return;
        }

        ServerNotificationManager serverNotificationManager = Globals.SERVICE.getServerNotificationManager();

        serverNotificationManager.sendNotification(receiver, SHARE_KEY_NOTIFICATION_TYPE, new HashMap<String, String>() {{
            put(CONFIG_SHARED_KEY, encryptionKey);
        }});
    }

    /***********************************************************************
     * ServerNotificationListener methods
     */
    @Override
    public void onServerNotificationReceived(String type, HashMap<String, String> config, int userId) {
        // Acts only on share-key notifications that carry a non-blank key from a sender the user
        // manager knows. Any other notification is ignored.
        if (SHARE_KEY_NOTIFICATION_TYPE.equals(type) && config.containsKey(CONFIG_SHARED_KEY)) {
            User sender = Globals.SERVICE.getUserManager().getUser(userId);
            String decryptionKey = config.get(CONFIG_SHARED_KEY);

            if (sender != null && !StringUtils.isBlank(decryptionKey))
                handleReceivedKey(sender, decryptionKey);
        }
    }

    @Override
    public void onServerNotificationReceived(String type, byte[] data, int userId) {
        // Nothing to do here
    }

    /***********************************************************************
     * Private methods
     */

    private void readConfig() {
        // Goes through the key setters so the digests and ciphers are rebuilt, which also writes
        // the keys back. The flags are assigned directly, so they are not written back.
        setEncryptionKey(settings.getEncryptionKey());
        setDecryptionKey(settings.getDecryptionKey());
        voiceEncryptionEnabled = settings.isVoiceEncryptionEnabled();
        messageEncryptionEnabled = settings.isMessageEncryptionEnabled();
    }

    /**
     * Asks in a modal confirmation dialog whether to adopt the key from sender, naming the sender
     * by name and id. Only the Yes button applies it. No or closing the dialog keeps the current
     * decryption key.
     */
    private void handleReceivedKey(User sender, String decryptionKey) {
        String title = getName();
        String header = String.format(getResourceByName("decryption_key_received"), sender.getName(), sender.getId());
        String content = getResourceByName("apply_decryption_key");

        ButtonType buttonTypeYes = new ButtonType(getResourceByName("button_text_yes"), ButtonBar.ButtonData.YES);
        ButtonType buttonTypeNo = new ButtonType(getResourceByName("button_text_no"), ButtonBar.ButtonData.NO);

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        // setAll replaces the confirmation dialog's default buttons with No and Yes, in that
        // order.
        alert.getButtonTypes().setAll(buttonTypeNo, buttonTypeYes);
        alert.getDialogPane().getStylesheets().add(getClass().getResource("/css/NorvivexTheme.css").toExternalForm());

        // The dialog pane's window is cast to Stage so an icon can be added to it.
        Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(getClass().getResource("/img/norvivex-tab-icon-30x30.png").toString()));

        // showAndWait blocks until the dialog closes and must be called on the JavaFX application
        // thread.
        Optional<ButtonType> result = alert.showAndWait();

        if (result.isPresent() && result.get().getButtonData().equals(ButtonBar.ButtonData.YES)) {
            setDecryptionKey(decryptionKey);
        }
    }
}
