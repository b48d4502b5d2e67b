package fr.beldarel.service_smartvitale;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.feitian.readerdk.Tool.Tool;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

import standins.SimulatedReader;

/**
 * A card image built from field values, laid out where DataExtractor reads a card: GET RESPONSE gives
 * ADMAX, below it the words of the work zone (ADL), application number (and EC1), embedder and serial;
 * the content table runs down from ADL - 8, the zones lie from ADL up. Each zone holds its fields as
 * Data.UncompactZone reads them (LogicStructures' layout, 30 bits in each 4-byte group). A field left
 * out is blank: '?' for n, 0 for N and B, a space for A and a.
 */
public class CardImageBuilder {
    private static final int ADL = 0x800;

    public byte[] atr = Tool.hexStringToBytes("3F6525002C09699000");
    public int admax = 0x1100, application = 16256, ec1, serial, embedder;
    private final List<int[]> entries = new ArrayList<>();
    private final List<String[]> fields = new ArrayList<>();

    /** Adds a zone (a name of LogicStructures.zonesNames) to the content table, fields as CODE=value. */
    public CardImageBuilder zone(String name, int chaining, String... codeValues) {
        entries.add(new int[] {Arrays.asList(LogicStructures.zonesNames).indexOf(name), chaining, 1});
        fields.add(codeValues);
        return this;
    }

    /** The zone added last stays in the table, inactive. */
    public CardImageBuilder inactive() {
        entries.get(entries.size() - 1)[2] = 0;
        return this;
    }

    public SimulatedReader.CardImage build() {
        SimulatedReader.CardImage image = new SimulatedReader.CardImage(atr,
                new byte[] {0, 0, (byte) (admax >> 8), (byte) admax, 0, 0, 0, 0}, new byte[admax / 2]);
        image.write(admax - 88, word(ADL << 8)).write(admax - 40, word(application << 16 | ec1 << 5))
                .write(admax - 24, word(embedder << 5)).write(admax - 16, word(serial << 5));
        int address = ADL;
        for (int i = 0; i < entries.size(); i++) {
            int[] e = entries.get(i);
            image.write(ADL - 8 - 8 * i, word(e[2] << 29 | e[0] << 22 | e[1] << 14 | address));
            byte[] data = zoneBytes(e[0], fields.get(i));
            int[] bytes = new int[data.length];
            for (int b = 0; b < data.length; b++)
                bytes[b] = data[b] & 0xFF;
            image.write(address, bytes);
            // DataExtractor takes 2 bytes off the size of these zones
            address += 2 * data.length + (Arrays.asList(1, 3, 7, 11, 12, 52).contains(e[0]) ? 4 : 0);
        }
        return image.write(ADL - 8 - 8 * entries.size(), word(127 << 22 | 255 << 14 | address));
    }

    /** A zone's bytes: its fields packed. */
    static byte[] zoneBytes(int zone, String... codeValues) {
        Map<String, String> values = new HashMap<>();
        for (String codeValue : codeValues)
            values.put(codeValue.substring(0, codeValue.indexOf('=')), codeValue.substring(codeValue.indexOf('=') + 1));
        String struct = LogicStructures.zonesStruct[zone];
        StringBuilder bits = new StringBuilder();
        for (int i = 0, start = 0, field = 0; i < struct.length(); i++) {
            if (struct.charAt(i) != ' ')
                continue;
            String value = values.getOrDefault(LogicStructures.zonesInfos[zone][field++][0], "");
            for (int k = start; k < i; k++) {
                char type = struct.charAt(k);
                char c = k - start < value.length() ? value.charAt(k - start) : type == 'n' ? '?' : type == 'A' || type == 'a' ? ' ' : '0';
                int code = type == 'a' ? c - 0x20 : type == 'A' ? (c == ' ' ? 0 : c == '-' ? 28 : c == '\'' ? 29 : c - 0x40) : c == '?' ? 15 : c - '0';
                int width = type == 'a' ? 6 : type == 'A' ? 5 : type == 'B' ? 1 : 4;
                bits.append(String.format("%" + width + "s", Integer.toBinaryString(code)).replace(' ', '0'));
            }
            start = i + 1;
        }
        byte[] data = new byte[(bits.length() + 29) / 30 * 4];
        while (bits.length() % 30 != 0)
            bits.append('0');
        for (int b = 0; b < bits.length() / 30 * 4; b++)
            data[b] = (byte) word(Integer.parseInt(bits.substring(b / 4 * 30, b / 4 * 30 + 30), 2))[b % 4];
        return data;
    }

    private static int[] word(int value) {
        return new int[] {value >>> 24, value >> 16 & 0xFF, value >> 8 & 0xFF, value & 0xFF};
    }

    /**
     * A card file: atr (hex), application, ec1, serial, embedder, and ZONE.CHAINING.CODE = value for
     * each field (mapping first in the table, then by zone number and chaining).
     */
    public static CardImageBuilder load(Properties p) {
        CardImageBuilder card = new CardImageBuilder();
        card.atr = Tool.hexStringToBytes(p.getProperty("atr", "3F6525002C09699000").replace(" ", ""));
        card.application = Integer.parseInt(p.getProperty("application", "16256").trim());
        card.ec1 = Integer.parseInt(p.getProperty("ec1", "0").trim());
        card.serial = Integer.parseInt(p.getProperty("serial", "0").trim());
        card.embedder = Integer.parseInt(p.getProperty("embedder", "0").trim());
        List<String> names = Arrays.asList(LogicStructures.zonesNames);
        Map<String, List<String>> zones = new TreeMap<>(Comparator
                .comparingInt((String z) -> z.startsWith("mapping.") ? -1 : names.indexOf(z.split("\\.")[0]))
                .thenComparingInt(z -> Integer.parseInt(z.split("\\.")[1])));
        for (String key : p.stringPropertyNames()) {
            String[] k = key.split("\\.");
            if (k.length == 3 && names.contains(k[0]))
                zones.computeIfAbsent(k[0] + "." + k[1], z -> new ArrayList<>()).add(k[2] + "=" + p.getProperty(key));
        }
        for (Map.Entry<String, List<String>> zone : zones.entrySet())
            card.zone(zone.getKey().split("\\.")[0], Integer.parseInt(zone.getKey().split("\\.")[1]), zone.getValue().toArray(new String[0]));
        return card;
    }

    /** Bluetooth on, one paired reader named name, its socket served by a simulated reader. */
    public static SimulatedReader pairReader(String name, String serial) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(device)));
        ShadowBluetoothDevice.reset(); // a new socket, the one every device hands out
        ShadowBluetoothSocket socket = Shadow.extract(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        return new SimulatedReader(serial, socket.getOutputStreamSink(), socket.getInputStreamFeeder()).start();
    }
}
