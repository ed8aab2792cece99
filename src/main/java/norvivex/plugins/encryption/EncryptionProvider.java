/*
 * Declares the operations callers use for end-to-end encryption: byte-array encrypt and decrypt, a
 * packet-level decrypt, voice and message enable flags, and separate encryption and decryption
 * keys.
 */
package norvivex.plugins.encryption;

import norvivex.service.PacketDataStream;

public interface EncryptionProvider {

    byte[] encrypt(byte[] plain, int size);

    byte[] decrypt(byte[] encrypted, int size);

    /**
     * In EncryptionPlugin, runEvent decides whether the resulting voice state is posted.
     */
    PacketDataStream decrypt(PacketDataStream encryptedPacketDataStream, boolean runEvent);

    boolean isEncryptionEnabled();

    boolean isVoiceEncryptionEnabled();

    void setVoiceEncryptionEnabled(boolean voiceEncryptionEnabled);

    void toggleVoiceEncryptionEnabled();

    boolean isMessageEncryptionEnabled();

    void setMessageEncryptionEnabled(boolean messageEncryptionEnabled);

    String getEncryptionKey();

    void setEncryptionKey(String encryptionKey);

    String getDecryptionKey();

    void setDecryptionKey(String decryptionKey);
}
