package norvivex.service.crypt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CryptStateGCMBCTest {

    private static byte[] filled(int size, int value) {
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    @Test
    void voicePacketsRoundTripAndForgedOrReplayedOnesAreDropped() {
        byte[] key = filled(16, 7);
        CryptStateGCMBC client = new CryptStateGCMBC();
        CryptStateGCMBC server = new CryptStateGCMBC();
        client.setKeys(key, filled(16, 1), filled(16, 2));
        server.setKeys(key, filled(16, 2), filled(16, 1));

        byte[] voice = "opus frame".getBytes(StandardCharsets.UTF_8);
        byte[] packet = client.encrypt(voice, voice.length);
        assertArrayEquals(voice, server.decrypt(packet, packet.length));
        assertNull(server.decrypt(packet, packet.length), "a replayed packet is dropped");

        byte[] forged = client.encrypt(voice, voice.length);
        forged[forged.length - 1] ^= 1;
        assertNull(server.decrypt(forged, forged.length), "a packet with a wrong tag is dropped");

        byte[] late = client.encrypt(voice, voice.length);
        byte[] next = client.encrypt(voice, voice.length);
        assertArrayEquals(voice, server.decrypt(next, next.length));
        assertArrayEquals(voice, server.decrypt(late, late.length), "a late packet is still read");
    }
}
