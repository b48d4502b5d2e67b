/*
 * Drives BeldarelReader end to end over a Bluetooth reader paired through
 * CardImageBuilder.pairReader and served by SimulatedReader, then checks the card.xml it writes
 * into the app's files directory. StartReaderProcess takes two SHA-256 hashes built from the
 * reader's name and serial with fixed suffixes. A wrong name or serial, or Bluetooth being off,
 * ends in an error element instead of card data. Tests wait for card.xml by idling the main looper
 * and retrying the parse, since the file is written asynchronously. Removing the card must delete
 * the file, and a second start must leave one disconnect receiver.
 */
package fr.beldarel.service_smartvitale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import standins.SimulatedReader;

/** A whole read behind the licence check: BeldarelReader on a paired simulated reader, to card.xml. */
@RunWith(RobolectricTestRunner.class)
public class VitaleReadTest {
    /**
     * Name and serial given to the paired reader; start hashes the same values, so a read succeeds
     * only while they match.
     */
    static final String NAME = "READER-0042", SERIAL = "SN2016A0042";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Where a read ends: its root holds either the card data or an error child.
     */
    private final File cardXml = new File(app.getFilesDir(), "card.xml");

    /** A demo card: the insured, his child, his NIR, a card valid until 2035; its signature_OP zone is 12 bytes long. */
    static CardImageBuilder card() {
        // Application 16272 with ec1 3 gives the demo card type checked below; serial comes back
        // as SERIE.
        CardImageBuilder card = new CardImageBuilder();
        card.application = 16272;
        card.ec1 = 3;
        card.serial = 123456;
        // The mapping zone must come first in the content table; benef appears twice, with
        // chainings 1 and 2. signature_OP gets no fields, so all of its fields are blank.
        return card.zone("mapping", 1, "CardType=1", "Mapping=001")
                .zone("famille", 1, "ASS-MAC=18505780060840", "RGG-COD=01", "GST-CDN=0", "RTT-CAI=751",
                        "RTT-UGE=1234", "JOD-DRD=200101", "PER-OVD=0", "GST-CDA=A")
                .zone("benef", 1, "NAI-DSI=1", "NAI-USI=9", "NAI-DRI=850312", "BEN-RNG=1", "BEN-QLT=0",
                        "JQL-BIT=1111", "JQL-DRF=391231", "PRM-USG=JEAN[", "NOM-USG=DUPONT[")
                .zone("benef", 2, "NAI-DSI=2", "NAI-USI=0", "NAI-DRI=150620", "BEN-RNG=2", "BEN-QLT=6",
                        "JQL-BIT=1111", "JQL-DRF=100101", "PRM-USG=LEA", "NOM-USG=DUPONT")
                .zone("nom_patronyme", 1, "NOM-PAT=DUPONT")
                .zone("NIR", 1, "NIR-CER=1850578006084", "DAT-CER=20100115")
                .zone("signature_OP", 1)
                .zone("admin_carte", 1, "FDV-CRT=20351231");
    }

    private void start(String serial) {
        // Each argument is a SHA-256 hash of the name or serial joined to a fixed suffix; the last
        // test shows a wrong one ending in an error.
        new BeldarelReader(app).StartReaderProcess(Tools.ToSHA256(NAME + "_so@ra_ya"), Tools.ToSHA256(serial + "_sor|aya"));
    }

    @Test
    public void readsTheCardToCardXmlAndItsRemovalDeletesIt() throws Exception {
        SimulatedReader reader = CardImageBuilder.pairReader(NAME, SERIAL);
        reader.insert(card().build());
        start(SERIAL);

        Element xml = awaitCardXml();
        Element famille = xml.getChild("famille_display");
        assertEquals("Vitale de d\u00e9mo", famille.getChildText("CARD-TYPE"));
        assertEquals("1850578006084", famille.getChildText("NIR-ASS"));
        // The key is 97 minus the NIR modulo 97, as VitaleRulesTest checks.
        assertEquals("91", famille.getChildText("CLE-ASS"));
        assertEquals("01", famille.getChildText("RGG-COD"));
        assertEquals("R\u00e9gime g\u00e9n\u00e9ral", famille.getChildText("RGG-COD-NAME"));
        assertEquals("10", famille.getChildText("GST-ASS"));
        assertEquals("751", famille.getChildText("CAI-ASS"));
        assertEquals("1234", famille.getChildText("RTT-UGE"));
        assertEquals("Droits Ouverts", famille.getChildText("AM_DFAM"));
        assertEquals("DUPONT", famille.getChildText("NOM-PAT"));
        // FDV-CRT is stored as yyyymmdd and shown as dd/mm/yyyy.
        assertEquals("31/12/2035", famille.getChildText("FDV-CRT"));
        assertEquals("123456", famille.getChildText("SERIE"));
        assertEquals("CLE : ", famille.getChild("CLE-ASS").getAttributeValue("libele"));
        List<Element> benefs = xml.getChildren("benef_display");
        // One benef_display for each benef zone on the card.
        assertEquals(2, benefs.size());
        assertBenef(benefs.get(0), "DUPONT", "JEAN", "12/03/1985", "1", "Assur\u00e9", "Droits Ouverts");
        assertEquals("1850578006084", benefs.get(0).getChildText("NIR-CER"));
        assertEquals("91", benefs.get(0).getChildText("CLE-NIRC"));
        assertEquals("15/01/2010", benefs.get(0).getChildText("DAT-CER"));
        // The child's JQL-DRF rights end date is in the past, so its rights are closed.
        assertBenef(benefs.get(1), "DUPONT", "LEA", "20/06/2015", "2", "Enfant", "Droits ferm\u00e9s");
        // 64 lowercase hex digits, the length of a SHA-256 digest.
        assertTrue(xml.getChildText("HASH").matches("[0-9a-f]{64}"));

        removeAndAwaitDeletion(reader);

        // A card swapped in is read at once: one of a wrong ATR is refused.
        CardImageBuilder wrongAtr = card();
        // A changed second ATR byte, which the ATR check refuses.
        wrongAtr.atr[1] = 0x66;
        reader.insert(wrongAtr.build());
        // No new start is made, so the error comes from the process still running after the
        // removal.
        assertEquals(BeldarelReader.InvalidCardError, awaitCardXml().getChildText("error"));
        reader.stop();
    }

    private void removeAndAwaitDeletion(SimulatedReader reader) throws InterruptedException {
        reader.remove();
        // Polls up to 3 s, idling the main looper so the removal event can delete the file.
        for (long end = System.currentTimeMillis() + 3000; cardXml.exists() && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cardXml.exists());
    }

    private static void assertBenef(Element benef, String name, String firstName, String born, String rank, String quality, String rights) {
        assertEquals(name, benef.getChildText("NOM-USG"));
        assertEquals(firstName, benef.getChildText("PRM-USG"));
        assertEquals(born, benef.getChildText("NAI-BEN"));
        assertEquals(rank, benef.getChildText("BEN-RNG"));
        assertEquals(quality, benef.getChildText("BEN-QLT"));
        assertEquals(rights, benef.getChildText("AM_DBEN"));
    }

    @Test
    public void aNewStartReleasesThePreviousLink() throws Exception {
        // One BeldarelReader started twice, each time on a newly paired reader.
        BeldarelReader process = new BeldarelReader(app);
        SimulatedReader[] readers = new SimulatedReader[2];
        for (int i = 0; i < 2; i++) {
            (readers[i] = CardImageBuilder.pairReader(NAME, SERIAL)).insert(card().build());
            // Deleted so awaitCardXml waits for the new read rather than returning the old file.
            cardXml.delete();
            process.StartReaderProcess(Tools.ToSHA256(NAME + "_so@ra_ya"), Tools.ToSHA256(SERIAL + "_sor|aya"));
            awaitCardXml();
        }
        // Exactly one ACL-disconnect receiver remains, so the second start released the first
        // one's.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)).size());
        readers[0].stop();
        readers[1].stop();
    }

    @Test
    public void aReaderOfAnotherSerialOrNameOrBluetoothOffEndsInItsOwnMessage() throws Exception {
        // The paired serial differs from SERIAL, which start hashes, so the serial check fails.
        SimulatedReader reader = CardImageBuilder.pairReader(NAME, "SN2016A0043");
        reader.insert(card().build());
        start(SERIAL);
        assertEquals("Le code de serie du lecteur ne correspond pas.", awaitCardXml().getChildText("error"));
        reader.stop();

        // The hash of a name that no paired device has.
        new BeldarelReader(app).StartReaderProcess(Tools.ToSHA256("READER-0043_so@ra_ya"), Tools.ToSHA256(SERIAL + "_sor|aya"));
        assertEquals("Le lecteur associ\u00e9 \u00e0 votre identifiant n'est pas associ\u00e9 \u00e0 votre t\u00e9l\u00e9phone.",
                awaitCardXml().getChildText("error"));

        // With Bluetooth off, start ends in its own message.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start(SERIAL);
        assertEquals("Le Bluetooth de votre t\u00e9l\u00e9phone n'est pas activ\u00e9", awaitCardXml().getChildText("error"));
    }

    /** card.xml once written whole (the main looper runs meanwhile: card status events). */
    private Element awaitCardXml() throws Exception {
        // Polls up to 10 s; a failed parse means the file is absent or only partly written, so it
        // retries until a whole document parses.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                return new SAXBuilder().build(cardXml).getRootElement();
            } catch (Exception notYet) {
                // absent or being written
            }
        }
        throw new AssertionError("no card.xml");
    }
}
