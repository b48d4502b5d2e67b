/*
 * Stand-in for the card class of a Bluetooth smart-card reader SDK (a device SDK not
 * served here). It talks to the reader over the two Bluetooth socket streams in a plain framing:
 *   command to the reader: code (1 byte), payload length (2 bytes, big-endian), payload;
 *   frame from the reader: status (1 byte), payload length (2 bytes, big-endian), payload.
 * Codes: 1 power on (answer: ATR), 2 power off, 3 APDU (answer: response with SW1 SW2),
 * 4 card status (answer: 1 byte, 1 present / 2 absent), 5 serial (answer: ASCII),
 * 6 monitoring on (the reader then sends card-status events).
 * Status 0 is success, 1..127 a reader error (no card, card off, unknown command), 0x80 an
 * unsolicited card-status event (payload: 1 byte) rather than an answer.
 * One thread reads every frame: answers go to the waiting command, events to the handler.
 */
package com.feitian.reader.devicecontrol;

import android.os.Handler;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Card {
    /** Transport errors of transApdu (and of the other commands): link lost, reader refused. */
    private static final int ERROR_LINK = 61441;
    private static final int ERROR_READER = 61442;
    private static final int CARD_STATUS_MESSAGE = 57345;
    private static final int EVENT = 0x80;
    private static final long ANSWER_TIMEOUT_MS = 3000;
    private static final byte[] LINK_LOST = {};

    private final OutputStream out;
    private final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
    private volatile Handler handler;
    private volatile boolean linkLost;
    private volatile byte[] atr;

    public Card(InputStream in, OutputStream out) {
        this.out = out;
        Thread reader = new Thread(() -> readFrames(new DataInputStream(in)), "card reader link");
        reader.setDaemon(true);
        reader.start();
    }

    public int PowerOn() {
        byte[] answer = exchange(1, new byte[0]);
        int status = status(answer);
        if (status == 0)
            atr = payload(answer);
        return status;
    }

    public int PowerOff() {
        atr = null;
        return status(exchange(2, new byte[0]));
    }

    public byte[] getAtr() {
        return atr == null ? null : atr.clone();
    }

    public int FtGetSerialNum(byte[] buf, int[] len) {
        byte[] answer = exchange(5, new byte[0]);
        int status = status(answer);
        if (status != 0)
            return status;
        byte[] serial = payload(answer);
        len[0] = Math.min(serial.length, buf.length);
        System.arraycopy(serial, 0, buf, 0, len[0]);
        return 0;
    }

    /** 1 card present, 2 absent; a transport error code when the reader does not answer. */
    public int getcardStatus() {
        byte[] answer = exchange(4, new byte[0]);
        int status = status(answer);
        return status != 0 ? status : answer.length > 1 ? answer[1] : ERROR_READER;
    }

    /** Each later insertion or removal reaches the handler as what 57345, arg1 the card status. */
    public int registerCardStatusMonitoring(Handler handler) {
        this.handler = handler;
        int status = status(exchange(6, new byte[] {1}));
        if (status != 0)
            this.handler = null;
        return status;
    }

    /** response gets the card's answer with SW1 SW2 at its end, retLen[0] its length. */
    public int transApdu(int len, byte[] apdu, int[] retLen, byte[] response) {
        byte[] apduBytes = new byte[len];
        System.arraycopy(apdu, 0, apduBytes, 0, len);
        byte[] answer = exchange(3, apduBytes);
        int status = status(answer);
        if (status != 0)
            return status;
        byte[] data = payload(answer);
        if (data.length > response.length)
            return ERROR_READER;
        System.arraycopy(data, 0, response, 0, data.length);
        retLen[0] = data.length;
        return 0;
    }

    /** Sends one command and waits for its answer (status byte then payload), or LINK_LOST. */
    private synchronized byte[] exchange(int code, byte[] payload) {
        answers.clear();
        if (linkLost)
            return LINK_LOST;
        try {
            byte[] frame = new byte[3 + payload.length];
            frame[0] = (byte) code;
            frame[1] = (byte) (payload.length >> 8);
            frame[2] = (byte) payload.length;
            System.arraycopy(payload, 0, frame, 3, payload.length);
            out.write(frame);
            out.flush();
            byte[] answer = answers.poll(ANSWER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            return answer == null ? LINK_LOST : answer;
        } catch (IOException e) {
            return LINK_LOST;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return LINK_LOST;
        }
    }

    private void readFrames(DataInputStream in) {
        try {
            int status;
            while ((status = in.read()) >= 0) {
                byte[] frame = new byte[1 + in.readUnsignedShort()];
                frame[0] = (byte) status;
                in.readFully(frame, 1, frame.length - 1);
                Handler target = handler;
                if (status != EVENT)
                    answers.add(frame);
                else if (target != null && frame.length > 1)
                    target.obtainMessage(CARD_STATUS_MESSAGE, frame[1], 0).sendToTarget();
            }
        } catch (IOException e) {
            // The link is gone: a waiting command gets LINK_LOST below.
        }
        linkLost = true;
        answers.add(LINK_LOST);
    }

    private static int status(byte[] answer) {
        return answer.length < 1 ? ERROR_LINK : answer[0] == 0 ? 0 : ERROR_READER;
    }

    private static byte[] payload(byte[] answer) {
        byte[] payload = new byte[answer.length - 1];
        System.arraycopy(answer, 1, payload, 0, payload.length);
        return payload;
    }
}
