/*
 * Stand-in for a Bluetooth smart-card reader device with its card: it serves the other ends of
 * the two socket streams in the framing of the reader SDK stand-in (the Card class in stubs/):
 *   command: code (1 byte), payload length (2 bytes, big-endian), payload;
 *   answer: status (1 byte, 0 success), payload length (2 bytes), payload; 0x80 marks a
 *   card-status event (payload: 1 present / 2 absent), sent once monitoring is on.
 * The reader has a serial; the card, when one is inserted, is a CardImage (ATR, answer to
 * GET RESPONSE, memory) built by whoever uses the simulator. Card APDUs are CLA BC with
 * INS C0 (GET RESPONSE, Le bytes of the image's response) and INS B0 (READ BINARY, P1 P2 the
 * address in 4-bit units of the memory, Le bytes), each answer ending with SW1 SW2: 90 00, or
 * 67 00 (not 5 bytes), 6E 00 (other class), 6D 00 (other instruction), 6B 00 (out of range).
 * One thread does all reading and writing. It polls available(), since a piped stream fails
 * reads once its last writing thread has ended, and the app writes from several threads.
 */
package standins;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SimulatedReader implements Runnable {
    private static final int OK = 0, NO_CARD = 1, CARD_OFF = 2, UNKNOWN = 3, EVENT = 0x80;

    /** A card's content. Memory address a is nibble a of the array, the high nibble first. */
    public static class CardImage {
        final byte[] atr;
        final byte[] response;
        final byte[] memory;

        public CardImage(byte[] atr, byte[] response, byte[] memory) {
            this.atr = atr;
            this.response = response;
            this.memory = memory;
        }

        /** Puts bytes at a memory address (in nibbles, as READ BINARY addresses them). */
        public CardImage write(int address, int... bytes) {
            for (int i = 0; i < bytes.length; i++) {
                setNibble(address + 2 * i, bytes[i] >> 4);
                setNibble(address + 2 * i + 1, bytes[i]);
            }
            return this;
        }

        /** Le bytes from a nibble address, or null past the end of the memory. */
        byte[] read(int address, int length) {
            if (address + 2 * length > 2 * memory.length)
                return null;
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++)
                bytes[i] = (byte) (nibble(address + 2 * i) << 4 | nibble(address + 2 * i + 1));
            return bytes;
        }

        private int nibble(int address) {
            int b = memory[address / 2] & 0xFF;
            return address % 2 == 0 ? b >> 4 : b & 0x0F;
        }

        private void setNibble(int address, int value) {
            int shift = address % 2 == 0 ? 4 : 0;
            memory[address / 2] = (byte) (memory[address / 2] & ~(0x0F << shift) | (value & 0x0F) << shift);
        }
    }

    /** Two connected pipes: the app uses in and out, the reader (started) the other ends. */
    public static class Link {
        public final PipedInputStream in = new PipedInputStream(4096);
        public final PipedOutputStream out = new PipedOutputStream();
        public final SimulatedReader reader;

        public Link(String serial) throws IOException {
            PipedOutputStream toApp = new PipedOutputStream(in);
            reader = new SimulatedReader(serial, new PipedInputStream(out, 4096), toApp).start();
        }
    }

    private final String serial;
    private final InputStream fromApp;
    private final OutputStream toApp;
    private final Queue<byte[]> events = new ConcurrentLinkedQueue<>();
    private CardImage card;
    private boolean powered;
    private boolean monitoring;
    private volatile boolean stopped;

    /** fromApp carries what the app writes, toApp what the app reads. */
    public SimulatedReader(String serial, InputStream fromApp, OutputStream toApp) {
        this.serial = serial;
        this.fromApp = fromApp;
        this.toApp = toApp;
    }

    public SimulatedReader start() {
        Thread thread = new Thread(this, "simulated card reader");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public synchronized void insert(CardImage image) {
        card = image;
        powered = false;
        if (monitoring)
            events.add(frame(EVENT, new byte[] {1}));
    }

    public synchronized void remove() {
        card = null;
        powered = false;
        if (monitoring)
            events.add(frame(EVENT, new byte[] {2}));
    }

    /** Ends the thread and closes both streams: the app's reads then end. */
    public void stop() {
        stopped = true;
    }

    @Override
    public void run() {
        DataInputStream in = new DataInputStream(fromApp);
        try {
            while (!stopped) {
                for (byte[] event; (event = events.poll()) != null; toApp.flush())
                    toApp.write(event);
                if (fromApp.available() == 0) {
                    Thread.sleep(5);
                    continue;
                }
                int code = in.readUnsignedByte();
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                toApp.write(answer(code, payload));
                toApp.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The link is gone.
        } finally {
            try { toApp.close(); } catch (IOException e) { }
            try { fromApp.close(); } catch (IOException e) { }
        }
    }

    private synchronized byte[] answer(int code, byte[] payload) {
        switch (code) {
            case 1:
                if (card == null)
                    return frame(NO_CARD, new byte[0]);
                powered = true;
                return frame(OK, card.atr);
            case 2:
                powered = false;
                return frame(OK, new byte[0]);
            case 3:
                if (card == null)
                    return frame(NO_CARD, new byte[0]);
                return powered ? frame(OK, apdu(payload)) : frame(CARD_OFF, new byte[0]);
            case 4:
                return frame(OK, new byte[] {(byte) (card != null ? 1 : 2)});
            case 5:
                return frame(OK, serial.getBytes());
            case 6:
                monitoring = payload.length == 1 && payload[0] == 1;
                return frame(OK, new byte[0]);
            default:
                return frame(UNKNOWN, new byte[0]);
        }
    }

    /** The card's answer to one APDU, SW1 SW2 at its end. */
    private byte[] apdu(byte[] apdu) {
        if (apdu.length != 5)
            return new byte[] {0x67, 0x00};
        if ((apdu[0] & 0xFF) != 0xBC)
            return new byte[] {0x6E, 0x00};
        int address = (apdu[2] & 0xFF) << 8 | apdu[3] & 0xFF;
        int length = apdu[4] & 0xFF;
        byte[] data = null;
        if ((apdu[1] & 0xFF) == 0xC0) {
            if (address == 0 && length <= card.response.length)
                data = Arrays.copyOf(card.response, length);
        } else if ((apdu[1] & 0xFF) == 0xB0)
            data = card.read(address, length);
        else
            return new byte[] {0x6D, 0x00};
        if (data == null)
            return new byte[] {0x6B, 0x00};
        byte[] answer = Arrays.copyOf(data, data.length + 2);
        answer[data.length] = (byte) 0x90;
        return answer;
    }

    private static byte[] frame(int status, byte[] payload) {
        byte[] frame = new byte[3 + payload.length];
        frame[0] = (byte) status;
        frame[1] = (byte) (payload.length >> 8);
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        return frame;
    }
}
