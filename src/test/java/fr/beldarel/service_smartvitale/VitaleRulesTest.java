/*
 * Tests each rule a card read depends on, through the class that applies it. These are
 * DataExtractor's ATR, address and content-table checks through a simulated reader, Card's
 * application numbers, and Data's field decoding and value checks. They also cover DataExtractor's
 * post-extraction rights and key computations, and a few Tools helpers. Cards come from
 * CardImageBuilder, often VitaleReadTest.card() with one value changed, and extract yields either
 * the root element or the error text. The post-extraction tests skip the reader: they fill
 * m_cardDatasRoot by hand, call DoPostExtractionChecks and date everything relative to today.
 */
package fr.beldarel.service_smartvitale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.feitian.readerdk.Tool.Tool;

import org.jdom2.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import standins.SimulatedReader;

/** The rules a card read rests on, each through its own class. */
@RunWith(RobolectricTestRunner.class)
public class VitaleRulesTest {

    /** DataExtractor on a simulated reader holding the card (no Bluetooth): the card's root or the error. */
    private static Object extract(CardImageBuilder card) throws Exception {
        // A Link joins a SimulatedReader to the streams ft_reader uses, without Bluetooth; SN1 is
        // the serial that the hash given to DataExtractor below is built from.
        SimulatedReader.Link link = new SimulatedReader.Link("SN1");
        link.reader.insert(card.build());
        ft_reader reader = new ft_reader(link.in, link.out);
        reader.GetCardStatus();
        // A one-slot array lets the anonymous subclass hand its result back; a later
        // ExtractionFinished call would overwrite an earlier one.
        Object[] result = new Object[1];
        // Both callbacks are overridden to capture the outcome, either the root or the error
        // string.
        BeldarelReader owner = new BeldarelReader(RuntimeEnvironment.getApplication()) {
            @Override
            public void ExtractionFinished(Element root) {
                result[0] = root;
            }

            @Override
            public void ExtractionFinished(String error) {
                result[0] = error;
            }
        };
        // result is read as soon as this returns, so extraction has to finish within the call.
        new DataExtractor(owner, reader, Tools.ToSHA256("SN1_sor|aya")).StartDataExtration();
        link.reader.stop();
        return result[0];
    }

    @Test
    public void atrNamesAVitale1Or2CardAndChecksItsBytes() throws Exception {
        // Two ATRs of the first form, one with two leading zero bytes, and one of the second form
        // are all accepted.
        for (String atr : new String[] {"3F6525002C09699000", "00003F6525002C09699000", "3B751300004109699000"}) {
            CardImageBuilder card = VitaleReadTest.card();
            card.atr = Tool.hexStringToBytes(atr);
            assertTrue(atr, extract(card) instanceof Element);
        }
        // Each refused ATR differs from an accepted one in a single byte or in its length, and
        // each gives the same message.
        String[] wrong = {"3A6525002C09699000", "3F6525002C0969009000", "3F6625002C09699000", "3F6525002C0A699000",
                "3F6525002C09799000", "3B751400004109699000", "3F6525002C09696100"};
        for (String atr : wrong) {
            CardImageBuilder card = VitaleReadTest.card();
            card.atr = Tool.hexStringToBytes(atr);
            assertEquals(atr, "Carte Invalide", extract(card));
        }
    }

    @Test
    public void readsACardWhoseAddressesHaveThreeHexDigits() throws Exception {
        CardImageBuilder card = VitaleReadTest.card();
        // Below 0x1000 every header address fits in three hex digits, for example 0xF00 - 88 =
        // 0xEA8.
        card.admax = 0xF00;
        assertTrue(extract(card) instanceof Element);
    }

    @Test
    public void applicationNumberGivesTheCardType() throws Exception {
        // Pairs of application number and ec1, and the type string Card gives for each; an empty
        // string means no named type.
        int[][] numbers = {{16256, 0}, {16271, 3}, {16272, 3}, {16287, 1}, {16313, 3}};
        String[] types = {"", "", "Vitale de d\u00e9mo", "Vitale de test", "Vitale de test"};
        for (int i = 0; i < numbers.length; i++) {
            Card card = new Card();
            card.SetApplicationNumber(numbers[i][0], numbers[i][1]);
            assertEquals(types[i], card.GetCardTypeString());
        }
        // 16255 is below the lowest number accepted above; 16288 and 16312 fall between the
        // accepted 16287 and 16313.
        for (int wrong : new int[] {16255, 16288, 16312})
            assertThrows(DataException.class, () -> new Card().SetApplicationNumber(wrong, 0));
    }

    private static CardImageBuilder table(String... zones) {
        // Each zone is added with chaining 1 and no fields.
        CardImageBuilder card = new CardImageBuilder();
        for (String zone : zones)
            card.zone(zone, 1);
        return card;
    }

    @Test
    public void contentTableStartsWithTheMappingAndHoldsFamilleAndSignature() throws Exception {
        // repeated chaining: allowed for mutuelle_benef (3), not for nom_patronyme (6)
        assertTrue(extract(table("mapping", "famille", "signature_OP", "mutuelle_benef", "mutuelle_benef")) instanceof Element);
        // Refused in turn: mapping not first, the last zone inactive, no famille, an inactive
        // famille where the mapping should be, and a repeated chaining of nom_patronyme.
        CardImageBuilder[] wrong = {
                table("famille", "mapping", "signature_OP"),
                table("mapping", "famille", "signature_OP").inactive(),
                table("mapping", "signature_OP"),
                table("famille").inactive().zone("famille", 1).zone("signature_OP", 1),
                table("mapping", "famille", "signature_OP", "nom_patronyme", "nom_patronyme")};
        for (CardImageBuilder card : wrong)
            assertEquals("Carte Invalide", extract(card));
    }

    private static Data data(byte[] zone) throws DataException {
        // Appends the status bytes 90 00 that Data expects at the end of an answer; copyOf leaves
        // the last byte at 0.
        byte[] response = Arrays.copyOf(zone, zone.length + 2);
        response[zone.length] = (byte) 0x90;
        return new Data(response);
    }

    @Test
    public void uncompactZoneReadsEachFieldTypeAndAppliesItsAction() throws Exception {
        // B bits, N 0..15, n 0..14 and '?', A letters with space - ' and the delimiters, a ASCII from space
        Element benef = data(CardImageBuilder.zoneBytes(2, "CHA-ANN=1", "JQL-BIT=1010", "ETM-NAT=?", "NAI-USI=9",
                "NAI-DRI=850312", "BEN-RNG=3", "BEN-QLT=2", "PRM-USG=ANNE-MARIE", "NOM-USG=D'ARC[")).UncompactZone(2);
        assertEquals("benef", benef.getName());
        // The first ten children in field order, including blank fields; an unset n digit reads
        // back as '?'.
        String[] expected = {"1", "0", "1010", "15", "?", "9", "850312", "3", "2", "??????"};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], benef.getChildren().get(i).getText());
        // A fields come back padded with spaces, hence trim; the '[' after D'ARC does not appear
        // in the value.
        assertEquals("ANNE-MARIE", benef.getChildText("PRM-USG").trim());
        assertEquals("D'ARC", benef.getChildText("NOM-USG").trim());
        Element nir = data(CardImageBuilder.zoneBytes(7, "NIR-CER=269032A123456", "DAT-CER=20101301")).UncompactZone(7);
        assertEquals("269032A123456", nir.getChildText("NIR-CER"));
        // DAT-CER has month 13, so the field is emptied rather than the zone refused.
        assertEquals("", nir.getChildText("DAT-CER"));

        // INVALID refuses the card, PASS drops the zone, an unknown check keeps the value
        assertThrows(DataException.class, () -> data(CardImageBuilder.zoneBytes(2, "NAI-DRI=850312", "BEN-RNG=0")).UncompactZone(2));
        // FDV-CRT with month 13 drops zone 53, so UncompactZone returns null.
        assertNull(data(CardImageBuilder.zoneBytes(53, "FDV-CRT=20351301")).UncompactZone(53));
        String[] transcard = {"FRM-NUM=123", "FRM_DAT=20200101", "RGE-ART=12", "VAL-DEB=20200101", "VAL-FIN=20301231", "ASS-ACT=O"};
        // With FRM-NUM set, the transcard zone is dropped.
        assertNull(data(CardImageBuilder.zoneBytes(4, transcard)).UncompactZone(4));
        transcard[0] = "EXP-TYP=1";
        // With EXP-TYP in place of FRM-NUM the zone is kept, and RGE-ART, given two digits, reads
        // back padded with '?'.
        assertEquals("12?", data(CardImageBuilder.zoneBytes(4, transcard)).UncompactZone(4).getChildText("RGE-ART"));

        // each 4-byte group opens with two 0 bits, or with FF
        byte[] name = CardImageBuilder.zoneBytes(6, "NOM-PAT=DUPONT");
        // Byte 4 opens the second 4-byte group; FF there is accepted.
        name[4] = (byte) 0xFF;
        data(name).UncompactZone(6);
        // 0x40 sets the second-highest bit of the group, which is refused.
        name[4] = 0x40;
        assertThrows(DataException.class, () -> data(name).UncompactZone(6));
        // the answer ends in 90 00 (SW2 bits 0, 6, 7 clear), after at least 2 bytes
        assertThrows(DataException.class, () -> new Data(new byte[] {1, (byte) 0x91, 0}));
        // SW2 0x40 has bit 6 set, so it is refused even though SW1 is 90.
        assertThrows(DataException.class, () -> new Data(new byte[] {1, (byte) 0x90, 0x40}));
        // One byte is too short to hold the two status bytes.
        assertThrows(DataException.class, () -> new Data(new byte[] {(byte) 0x90}));
    }

    @Test
    public void checkMatriculeDropsTheKeyAndMarksCorsica() throws Exception {
        Data data = new Data();
        // The 14th digit is a key and is dropped; 0 leaves the rest as it is, while 1 and 2
        // replace the seventh character, a 0, with A or B. A key of 3 is refused, and so are 13
        // digits and a letter.
        assertEquals("1850578006084", data.CheckMatricule("18505780060840"));
        assertEquals("123452A789012", data.CheckMatricule("12345207890121"));
        assertEquals("123452B789012", data.CheckMatricule("12345207890122"));
        for (String wrong : new String[] {"12345207890123", "1850578006084", "18505780A60840"})
            assertThrows(wrong, DataException.class, () -> data.CheckMatricule(wrong));
    }

    @Test
    public void datesAreCheckedByLength() throws Exception {
        Data data = new Data();
        // Lengths 4 (yymm), 6 (yymmdd) and 8 (yyyymmdd) are accepted; 000229 passes because 00
        // falls in the 2000s, a leap year.
        for (String date : new String[] {"2512", "000229", "391231", "20240229", "19991231"})
            assertEquals(date, data.CheckDate(date));
        // Refused: month 13, February 29 in a year that is not a leap year, April 31, length 5,
        // and letters.
        for (String date : new String[] {"2513", "010229", "20230229", "20230431", "12345", "ab0312"})
            assertThrows(date, DataException.class, () -> data.CheckDate(date));
        // Two-digit years from 40 up fall in the 1900s, those below 40 in the 2000s.
        assertEquals(1940, data.AM_P40(40));
        assertEquals(2039, data.AM_P40(39));
        // lunar dates: only month and day above 0
        assertEquals("851340", data.CheckLunarDate("851340"));
        // Day 00 is refused even by the lunar check.
        assertThrows(DataException.class, () -> data.CheckLunarDate("850300"));
        // unset dates ("" or '?') pass unchecked
        assertEquals("??????", data.CheckDateIfSet("??????"));
        assertEquals("", data.CheckLunarDateIfSet(""));
        // A set value is still checked.
        assertThrows(DataException.class, () -> data.CheckDateIfSet("851340"));
        // A wrong date comes back empty instead of throwing.
        assertEquals("", data.CheckDateOrRemove("20231301"));
        // an ETM date never refuses a numeric value; once one is wrong, the next ones are not checked
        assertThrows(DataException.class, () -> data.CheckETMDateAAMMJJ("ab0312"));
        assertEquals("851340", data.CheckETMDateAAMMJJ("851340"));
        assertEquals("ab0312", data.CheckETMDateAAMMJJ("ab0312"));
    }

    private static Element zone(String name, String... codeValues) {
        // Each hand-built zone carries chainage 1.
        Element zone = new Element(name).setAttribute("chainage", "1");
        for (String codeValue : codeValues)
            Tools.AddContentToElement(zone, codeValue.substring(0, codeValue.indexOf('=')), codeValue.substring(codeValue.indexOf('=') + 1));
        return zone;
    }

    /** The checks DataExtractor runs once the zones are read. */
    private static Element checked(Element... zones) throws DataException {
        // A null owner and reader and an empty hash are enough, since only the post-extraction
        // checks run.
        DataExtractor extractor = new DataExtractor(null, null, "");
        for (Element zone : zones)
            extractor.m_cardDatasRoot.addContent(zone);
        extractor.DoPostExtractionChecks();
        return extractor.m_cardDatasRoot;
    }

    private static String yymmdd(LocalDate date) {
        // Two-digit year, month and day, the form the rights fields take here.
        return date.format(DateTimeFormatter.ofPattern("yyMMdd"));
    }

    private static Element benef(LocalDate rightsEnd, String bits) {
        // Birth data and quality are fixed; only the rights end and the bit string vary.
        return zone("benef", "NAI-DSI=1", "NAI-USI=9", "NAI-DRI=850312", "BEN-QLT=0", "JQL-DRF=" + yymmdd(rightsEnd), "JQL-BIT=" + bits);
    }

    private static Element famille(String perOvd, LocalDate start, String bits) {
        // A null start becomes ??????, the unset value.
        return zone("famille", "JOD-DRD=" + (start == null ? "??????" : yymmdd(start)), "PER-OVD=" + perOvd, "JOD-BIT=" + bits);
    }

    @Test
    public void rightsOfTheBenefTheFamilyAndBoth() throws Exception {
        LocalDate today = LocalDate.now();
        // AM_DBEN: open from birth to the end date, a year later for each 0 bit
        assertEquals("Droits Ouverts", checked(benef(today.plusYears(1), "1111")).getChild("benef").getChildText("AM_DBEN"));
        // All bits 1 and an end a year ago give closed rights.
        assertEquals("Droits ferm\u00e9s", checked(benef(today.minusYears(1), "1111")).getChild("benef").getChildText("AM_DBEN"));
        // a benef without bits or birth data leaves the next ones their rights
        Element benefs = checked(zone("benef", "NAI-DSI=1", "NAI-USI=9", "NAI-DRI=850312", "BEN-QLT=0", "JQL-DRF=391231"),
                zone("benef", "JQL-DRF=391231", "JQL-BIT=1"), benef(today.plusYears(1), "1111"));
        // The third benef is still open after two incomplete ones before it.
        assertEquals("Droits Ouverts", benefs.getChildren("benef").get(2).getChildText("AM_DBEN"));
        // An end a year ago plus one year for each of the two 0 bits in 1001 lands a year ahead,
        // so the rights are open.
        Element extended = checked(benef(today.minusYears(1), "1001")).getChild("benef");
        assertEquals("Droits Ouverts", extended.getChildText("AM_DBEN"));
        assertEquals(today.getYear() + 1, Integer.parseInt(extended.getChildText("DRB-FINR").substring(0, 4)));
        // AM_DFAM: unset or unreadable start closed; PER-OVD 0 opens after the start; else the bit of this month from the start's
        String[] dfam = {"Droits ferm\u00e9s", "Droits ferm\u00e9s", "Droits Ouverts", "Droits ferm\u00e9s", "Droits Ouverts",
                "Droits ferm\u00e9s", null, "Droits Ouverts", "Droits ferm\u00e9s"};
        // With PER-OVD 1, the month's bit is counted from the right end of JOD-BIT. This month is
        // offset 0, so 01 opens and 10 closes; a month on is offset 1, so 10 opens; a year on is
        // offset 12, the leading 0. The bit string 0 is too short for offset 1, so no AM_DFAM is
        // set.
        Element[] families = {famille("0", null, "0"), zone("famille", "JOD-DRD=2001?1", "PER-OVD=0", "JOD-BIT=0"),
                famille("0", today.minusDays(1), "1"), famille("0", today.plusDays(1), "0"), famille("1", today.withDayOfMonth(1), "01"),
                famille("1", today.withDayOfMonth(1), "10"), famille("1", today.minusMonths(1), "0"),
                famille("1", today.minusMonths(1), "10"), famille("1", today.minusYears(1), "0000000000001")};
        for (int i = 0; i < families.length; i++)
            assertEquals(dfam[i], checked(families[i]).getChild("famille").getChildText("AM_DFAM"));
        // AM_DAMO: open only when both are
        assertEquals("Droits Ouverts", checked(famille("0", today.minusDays(1), "1"), benef(today.plusYears(1), "1"))
                .getChild("benef").getChildText("AM_DAMO"));
        // The family is open but the benef's end was a year ago: closed.
        assertEquals("Droits ferm\u00e9s", checked(famille("0", today.minusDays(1), "1"), benef(today.minusYears(1), "1"))
                .getChild("benef").getChildText("AM_DAMO"));
        // The benef is open but the family has no AM_DFAM: closed.
        assertEquals("Droits ferm\u00e9s", checked(famille("1", today.minusMonths(1), "0"), benef(today.plusYears(1), "1"))
                .getChild("benef").getChildText("AM_DAMO"));
    }

    @Test
    public void nirKeyIs97LessTheNirModulo97() throws Exception {
        // Each case is ASS-MAC, RGG-COD, the NIR-ASS shown and its key; with RGG-COD 02 this NIR
        // shows PROVIS in place of 555555.
        String[][] cases = {{"1850578006084", "01", "1850578006084", "91"}, {"1555555006084", "02", "1PROVIS006084", "94"},
                {"269032A123456", "01", "269032A123456", "56"}};
        for (String[] c : cases) {
            Element famille = checked(zone("famille", "ASS-MAC=" + c[0], "RGG-COD=" + c[1])).getChild("famille");
            assertEquals(c[2], famille.getChildText("NIR-ASS"));
            assertEquals(c[3], famille.getChildText("CLE-ASS"));
        }
        // CLE-NIRC is worked out from the NIR zone's own NIR-CER, here one holding the letter B.
        Element nir = checked(zone("famille", "ASS-MAC=1850578006084", "RGG-COD=01"), zone("NIR", "NIR-CER=269032B123456")).getChild("NIR");
        assertEquals("83", nir.getChildText("CLE-NIRC"));
    }

    @Test
    public void toolsConvertCardValues() {
        assertEquals(0, Tools.RegroupBytes(new int[] {1, 2}, 1, 2));
        // 0x40000000 has the second-highest bit set.
        assertFalse(Tools.CheckTwoFirstBitEqualZero(0x40000000));
        // 1900 is divisible by 100 but not by 400, so it is not a leap year.
        assertEquals(28, Tools.GetMaxDayInMonth(2, 1900));
        // Seven characters is not a date length.
        assertNull(Tools.GetDateFromString("2024022"));
        // The SHA-256 of "abc" in lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Tools.ToSHA256("abc"));
        // One day short of the tenth birthday, the age is still 9.
        assertEquals(9, Tools.GetAgeFromDate(Tools.GetDateFromString("20000302"), Tools.GetDateFromString("20100301")));
    }
}
