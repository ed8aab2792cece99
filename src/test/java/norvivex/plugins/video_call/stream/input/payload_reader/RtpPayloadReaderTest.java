package norvivex.plugins.video_call.stream.input.payload_reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.junit.jupiter.api.Test;

import com.norvivex.recorder.converter.AsyncRtpH264PayloadReader;

import norvivex.plugins.video_call.stream.to.RtpPacket;
import norvivex.plugins.video_call.stream.to.StreamTo;
import norvivex.service.PacketDataStream;

class RtpPayloadReaderTest {

    private static final long SESSION = 5;

    private static final long SSRC = 0x1234567L;

    /** A stored packet: flag byte, session, ssrc and packet number, then RTP with this payload. */
    private static byte[] item(int payloadType, int sequence, long timestamp, byte[] payload) {
        byte[] item = new byte[32 + payload.length];
        PacketDataStream pds = new PacketDataStream(item);
        pds.writeLong(0); // type 0 (media) in the top 3 bits, target 0
        pds.writeLong(SESSION);
        pds.writeLong(SSRC);
        pds.writeLong(sequence);
        byte[] rtp = {(byte) 0x80, (byte) payloadType, (byte) (sequence >> 8), (byte) sequence,
                (byte) (timestamp >> 24), (byte) (timestamp >> 16), (byte) (timestamp >> 8), (byte) timestamp,
                (byte) (SSRC >> 24), (byte) (SSRC >> 16), (byte) (SSRC >> 8), (byte) SSRC};
        pds.append(rtp, rtp.length);
        pds.append(payload, payload.length);
        return Arrays.copyOf(item, pds.size());
    }

    /** Frame i: red on the left half, blue on the right, a white square moving along. */
    private static BufferedImage picture(int i) {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 160, 240);
        g.setColor(Color.BLUE);
        g.fillRect(160, 0, 160, 240);
        g.setColor(Color.WHITE);
        g.fillRect(i * 20, 100, 40, 40);
        g.dispose();
        return image;
    }

    /** Ten frames as Annex-B H.264. */
    private static byte[] encodeFrames() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(out, 320, 240);
        recorder.setFormat("h264");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
        recorder.setFrameRate(25);
        recorder.setGopSize(10);
        recorder.start();
        Java2DFrameConverter converter = new Java2DFrameConverter();
        for (int i = 0; i < 10; i++) {
            recorder.record(converter.convert(picture(i)));
        }
        recorder.stop();
        recorder.release();
        return out.toByteArray();
    }

    /** The mean difference per colour channel between two pictures of the same size. */
    private static double difference(BufferedImage a, BufferedImage b) {
        long sum = 0;
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                int p = a.getRGB(x, y);
                int q = b.getRGB(x, y);
                for (int shift = 0; shift < 24; shift += 8) {
                    sum += Math.abs(((p >> shift) & 0xFF) - ((q >> shift) & 0xFF));
                }
            }
        }
        return sum / (3.0 * a.getWidth() * a.getHeight());
    }

    /** RTP packets as RFC 6184 sends them: NAL units past 100 bytes as FU-A fragments. */
    private static List<byte[]> packetise(byte[] annexB) {
        List<byte[]> items = new ArrayList<>();
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 3 < annexB.length; i++) {
            if (annexB[i] == 0 && annexB[i + 1] == 0 && annexB[i + 2] == 1) {
                starts.add(i + 3);
            }
        }
        int frame = 0;
        for (int n = 0; n < starts.size(); n++) {
            int end = n + 1 < starts.size() ? starts.get(n + 1) - 3 : annexB.length;
            while (end > starts.get(n) && annexB[end - 1] == 0) {
                end--;
            }
            byte[] nal = Arrays.copyOfRange(annexB, starts.get(n), end);
            long timestamp = 0xFFFFF000L + frame * 3600L;
            if (nal.length <= 100) {
                items.add(item(96, items.size(), timestamp, nal));
            } else {
                for (int at = 1; at < nal.length; at += 100) {
                    byte[] fu = new byte[2 + Math.min(100, nal.length - at)];
                    fu[0] = (byte) ((nal[0] & 0xE0) | 28);
                    fu[1] = (byte) ((nal[0] & 0x1F) | (at == 1 ? 0x80 : 0) | (at + 100 >= nal.length ? 0x40 : 0));
                    System.arraycopy(nal, at, fu, 2, fu.length - 2);
                    items.add(item(96, items.size(), timestamp, fu));
                }
            }
            int type = nal[0] & 0x1F;
            frame += type == 1 || type == 5 ? 1 : 0;
        }
        return items;
    }

    @Test
    void h264RtpStreamIsDecodedToFramesAndEveryPacketIsReportedByTheAsyncReader() throws Exception {
        List<byte[]> items = packetise(encodeFrames());
        List<StreamTo> frames = new ArrayList<>();
        RtpH264PayloadReader reader = new RtpH264PayloadReader();
        reader.setConsumer(frames::add);
        List<StreamTo> reports = new ArrayList<>();
        AsyncRtpH264PayloadReader asyncReader = new AsyncRtpH264PayloadReader();
        asyncReader.setConsumer(reports::add);
        for (int i = 0; i < items.size(); i++) {
            reader.consume(SESSION, i, items.get(i), items.get(i).length);
            asyncReader.consume(SESSION, i, items.get(i), items.get(i).length);
        }

        assertTrue(items.stream().anyMatch(item -> (RtpPacket.parse(item, item.length).payload()[0] & 0x1F) == 28));
        assertEquals(10, frames.size());
        for (int i = 0; i < frames.size(); i++) {
            BufferedImage image = frames.get(i).getBufferAsImage();
            assertEquals(320, image.getWidth());
            assertEquals(240, image.getHeight());
            assertTrue(difference(picture(i), image) < 8, "frame " + i + " as encoded");
            // 3600 ticks at 90 kHz are 40 ms, also across the 32-bit wrap after the first frames.
            assertEquals(40L * i, frames.get(i).getPts());
            assertEquals(SSRC, frames.get(i).getSsrc());
        }
        assertEquals(items.size(), reports.size());
        assertEquals(10, reports.stream().filter(report -> report != null).count());
    }

    @Test
    void opusTimestampsBecomeTimesAcrossTheWrapAndLatePacketsKeepTheirTime() {
        List<StreamTo> units = new ArrayList<>();
        RtpOpusPayloadReader reader = new RtpOpusPayloadReader();
        reader.setConsumer(units::add);
        // 20 ms steps of 960 ticks from 40 ms before the wrap; the packet of 20 ms comes late.
        long first = (1L << 32) - 1920;
        for (int step : new int[]{0, 2, 1, 3, 4}) {
            byte[] item = item(100, step, (first + 960L * step) & 0xFFFFFFFFL, new byte[]{(byte) step});
            reader.consume(SESSION, step, item, item.length);
        }
        reader.consume(SESSION, 9, new byte[]{0, 1, 2}, 3);

        assertEquals(List.of(0L, 40L, 20L, 60L, 80L), units.stream().map(StreamTo::getPts).toList());
        assertEquals(List.of(first, 0L, first + 960, 960L, 1920L), units.stream().map(StreamTo::getPurePts).toList());
        assertEquals(3, units.get(3).getBuffer().get(0));
    }
}
