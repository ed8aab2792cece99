/*
 * States of end-to-end voice encryption, each with a fixed numeric id: 0 not encrypted, 1
 * encrypted, 2 decrypted.
 */
package norvivex.audio;

public enum EndToEndVoiceState {
    NotEncrypted(0),
    Encrypted(1),
    Decrypted(2);

    private final int id;

    EndToEndVoiceState(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
