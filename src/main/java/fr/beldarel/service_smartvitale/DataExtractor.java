/*
 * Reads a smart card through a reader object, checks it, and turns its logic zones into a JDOM
 * tree of display elements that goes to BeldarelReader.ExtractionFinished. StartDataExtration
 * waits for a card and powers it, then ExtractDatas checks the reader serial hash and the ATR
 * bytes. It reads header words addressed from the ADMAX base, walks and validates the content
 * table, and uncompacts each active zone numbered 0 to 53 under the CardData root. Post-extraction
 * steps add derived children that later steps look up by name, so their order matters. Display
 * elements are then built, every other child is removed and the root is sent, while a
 * DataException sends its message instead; Reset clears the shared tables, card object and root at
 * each start, so one instance can serve card after card.
 */
package fr.beldarel.service_smartvitale;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

/**
 * Runs the whole extraction on the thread that calls StartDataExtration; onDestroy is the only way
 * shown to stop it from elsewhere, and it only takes effect while the power-on loop is still
 * waiting.
 */
public class DataExtractor {
    /**
     * Tag passed to every BeldarelReader.Log call made here.
     */
    private static final String TAG = "ClassDataExtractor";
    private BeldarelReader m_beldarelReader;
    private ft_reader m_reader;
    /**
     * Expected hash compared in CheckSerialNumber against the reader's serial; it is unrelated to
     * the card serial stored in m_VitaleCard.serialNumber.
     */
    private String m_serialNumber;

    /**
     * True only while StartDataExtration runs; it is cleared at the end of that method and by
     * onDestroy, after ExtractionFinished has already been called.
     */
    public boolean			extractionInProgress;
    /**
     * Content words in the order GetContentTable read them, including inactive entries and the end
     * marker, because sizes are derived from each entry's successor.
     */
    ArrayList<Content> 		m_ContentTable;
    /**
     * One entry per logic zone number, listing the chaining numbers CheckContentTable has seen for
     * that zone, used to spot repeated chainings.
     */
    ArrayList<ChaineByZone> m_ChainageTable;
    private Card			m_VitaleCard;	//Objet représentant la carte Vitale
    /**
     * Gets one child per uncompacted zone, then derived values, then display elements; after
     * RemoveNotDisplayedDatas only famille_display and benef_display children remain.
     */
    Element			m_cardDatasRoot; //Racine des données carte

    /**
     * Base built from two bytes in GetADMAX; the application number, work zone, serial and
     * embedder reads are all addressed relative to it.
     */
    private int				m_ADMAXaddress;
    /**
     * Index of the ATR byte being checked; it starts at 0 or 2 and the Check*ATRData methods
     * pre-increment it through fixed positions.
     */
    private int				m_ATRIterator;
    /**
     * True when the ATR begins with two zero bytes, which shifts every checked position and the
     * expected length by 2.
     */
    private boolean			m_mustPassTwoFirstBytes;
    /**
     * Volatile so a write from onDestroy on another thread is seen by the polling loop in
     * StartDataExtration.
     */
    private volatile boolean	m_stopped;

    public DataExtractor(BeldarelReader beldarelReader, ft_reader reader, String serialNumber)
    {
    	this.m_beldarelReader = beldarelReader;
        m_reader = reader;
        m_serialNumber = serialNumber;

        // Resetting here makes the lists and root non-null before any extraction has run.
        Reset();
    }

    /**
     * Drops the previous card's state by building new lists and a new root, so zones from an
     * earlier run are never mixed into the next result.
     */
    private void Reset()
    {
        m_VitaleCard = null;
        m_ATRIterator = 0;
        m_mustPassTwoFirstBytes = false;
        m_ADMAXaddress = 0;
        m_stopped = false;

        m_ContentTable = new ArrayList<Content>();
        m_ChainageTable = new ArrayList<ChaineByZone>();
        m_cardDatasRoot = new Element("CardData");
    }

    /**
     * An interrupt just ends the sleep early; the exception is swallowed and the caller carries on
     * as if the full delay had passed.
     */
    void SleepXMillisecond(int millisecond)
    {
        try
        {
            Thread.sleep(millisecond);
        }
        catch(InterruptedException e) {}
    }

    /**
     * Blocks until a card is powered or the run is stopped. While power is off it sleeps 250 ms
     * whenever lastCardStatus is not 1, and otherwise makes one PowerON attempt; a failed attempt
     * reports "Carte Invalide" and stops without extracting. If the reader is already powered the
     * loop is skipped and extraction starts at once.
     */
    public void StartDataExtration()
    {
    	// Reset also clears m_stopped, so a stop requested before this call is discarded.
    	Reset();
        m_VitaleCard = new Card();
        m_stopped = false;
        extractionInProgress = true;

        while (m_reader.IsPowerOn() == false && m_stopped == false)
        {
            BeldarelReader.Log(TAG, "Tentative de PowerON");

            // Any status other than 1 is logged as an absent card, and polling continues until a
            // card appears or onDestroy sets m_stopped.
            if (m_reader.lastCardStatus != 1)
            {
                BeldarelReader.Log(TAG, "Tentative de PowerON : Carte Absente");
                SleepXMillisecond(250);
            }
            else
            {
                // Only one power-on attempt is made per call; failure is reported instead of
                // retried.
                m_reader.PowerON();

                if (m_reader.IsPowerOn() == false)
                {
                    m_stopped = true;
                    m_beldarelReader.ExtractionFinished("Carte Invalide");
                    break;
                }
                else
                    break;
            }
        }

        // m_stopped is set both by onDestroy and by a failed power-on, and the latter has already
        // reported its result, so ExtractDatas runs only after a successful power-on.
        if (m_stopped == false)
        {
            ExtractDatas();
        }
        // Reached on every path, after any ExtractionFinished call made during this run.
        extractionInProgress = false;
    }

    /**
     * Appends a fixed suffix to the reader serial, passes it to Tools.ToSHA256 and compares the
     * result with the constructor's serial string using case-sensitive String.equals. The hash is
     * computed once for the log and again for the returned value.
     */
    private boolean CheckSerialNumber()
    {
        String realSerial = m_reader.getSerialNum();
        BeldarelReader.Log(TAG, "Real Serial : " + realSerial);
        if (Tools.ToSHA256(realSerial + "_sor|aya").equals(m_serialNumber))
        {
            BeldarelReader.Log(TAG, "Numero de serie valide");
        }
        else
        {
            BeldarelReader.Log(TAG, "Numero de serie invalide");
        }
        return (Tools.ToSHA256(realSerial + "_sor|aya").equals(m_serialNumber));
    }

    /**
     * Each step either fills the card object, the tables or the root, or throws DataException,
     * whose message becomes the single reported result; only DataException is caught, so any other
     * exception leaves without ExtractionFinished being called. The order matters: the ADMAX base
     * comes before the reads addressed from it, the work zone read supplies ADLAddress to
     * GetContentTable, and sizes are computed before zones are read.
     */
    private void ExtractDatas()
    {
        if (m_reader.IsPowerOn() == false)
        {
            m_beldarelReader.ExtractionFinished("Erreur lors de la mise en route de la carte.");
            return;
        }

        // Checked before any card read, so a mismatching reader never sends a command to the card.
        if (CheckSerialNumber() == false)
        {
            m_beldarelReader.ExtractionFinished("Le code de serie du lecteur ne correspond pas.");
            return;
        }

        try
        {
            // Runs first because it sets the card type and rejects an unknown card before any data
            // command is sent.
            GetATR();

            m_ADMAXaddress = GetADMAX();
            GetApplicationNumber();
            GetWorkZone1Address();
            GetSerialNumber();
            GetEmbedderNumber();
            // Needs m_VitaleCard.ADLAddress, which only GetWorkZone1Address sets.
            GetContentTable();

            // Sizes must exist before ExtractLogicZonesData uses them as read lengths;
            // CheckContentTable also builds m_ChainageTable as it goes.
            CalculateContentsSize();
            CheckContentTable();
            ExtractLogicZonesData();

            //Les données carte ont été extraites
            //On goupe les valeurs liés
            DoPostExtractionChecks();

            //On prépare l'envoi
            AddMissingZoneInfos();
            // Both formatters read zone and derived elements by name, so they run before
            // RemoveNotDisplayedDatas deletes everything but their output.
            FormatFamilleDatas();
            FormatBenefDatas();
            RemoveNotDisplayedDatas();
            m_beldarelReader.ExtractionFinished(m_cardDatasRoot);
        }
        catch (DataException e)
        {
            m_beldarelReader.ExtractionFinished(e.getMessage());
        }
	}

    /**
     * Skips the two leading zero bytes when present, selects the card type from the next byte,
     * then runs the type-specific position checks. For example an ATR beginning 00 00 3B sets the
     * iterator to 2, the type to VITALE_2, and the expected length to 12. Nothing is checked when
     * power is off.
     */
    private void GetATR() throws DataException
    {
	    if (m_reader.IsPowerOn())
        {
            Data atr = new Data(m_reader.GetAtr());
            BeldarelReader.Log(TAG, "CheckATR : " + atr.GetString());
            int[] atrBytes = atr.GetDatas();
            m_mustPassTwoFirstBytes = (atrBytes[0] == 0x00) && (atrBytes[1] == 0x00);
            m_ATRIterator = (m_mustPassTwoFirstBytes) ? 2 : 0;
            CheckVitalType(atrBytes[m_ATRIterator]);

            switch (m_VitaleCard.m_vitalType)
            {
                case VITALE_1:
                    CheckVital1ATRData(atrBytes);
                    break;
                case VITALE_2:
                    CheckVital2ATRData(atrBytes);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only two first-byte values are accepted, each mapped to one card type; any other value is
     * logged and rejects the card.
     */
    private void CheckVitalType(int byteToCheck) throws DataException
    {
        switch (byteToCheck)
        {
            case 0x3B:
                m_VitaleCard.m_vitalType = Card.VitalType.VITALE_2;
                break;
            case 0x3F:
                m_VitaleCard.m_vitalType = Card.VitalType.VITALE_1;
                break;
            default:
                BeldarelReader.Log(TAG, "Byte : " + byteToCheck);
                throw new DataException("Carte Invalide");
        }
    }

    /**
     * Expects 9 bytes, or 11 with the zero prefix. Starting from index 0 it checks fixed values at
     * positions 1, 2, 3 and 5, skips 4, and tests a bit of position 6; with the prefix these
     * become 3, 4, 5, 7 and 8, and the last two bytes are never examined.
     */
    private void CheckVital1ATRData(int[] atr) throws DataException
    {
        int expectedATRSize = (m_mustPassTwoFirstBytes) ? 11 : 9;
        if (atr.length != expectedATRSize)
        {
            throw new DataException("Carte Invalide");
        }

        if (atr[++m_ATRIterator] !=  0x65)
        {
            throw new DataException("Carte Invalide");
        }

        if (atr[++m_ATRIterator] !=  0x25)
        {
            throw new DataException("Carte Invalide");
        }

        if (atr[++m_ATRIterator] !=  0x00)
        {
            throw new DataException("Carte Invalide");
        }

        // This position holds a value that varies between cards, so only the iterator moves.
        ++m_ATRIterator; //No check on this byte, can change

        if (atr[++m_ATRIterator] !=  0x09)
        {
            throw new DataException("Carte Invalide");
        }

        // Rejects the card when Tools.CheckBit returns true for bit index 4 of this byte.
        if (Tools.CheckBit(atr[++m_ATRIterator], 4))
        {
            throw new DataException("Carte Invalide");
        }
    }

    /**
     * Expects 10 bytes, or 12 with the zero prefix. From index 0 it checks a fixed value at 1, one
     * of three values at 2, zeros at 3 and 4, skips 5, checks a fixed value at 6 and tests a bit
     * of position 7; the remaining bytes are not examined.
     */
    private void CheckVital2ATRData(int[] atr) throws DataException
    {
        int expectedATRSize = (m_mustPassTwoFirstBytes) ? 12 : 10;
        if (atr.length != expectedATRSize)
        {
            throw new DataException("Carte Invalide");
        }

        if (atr[++m_ATRIterator] !=  0x75)
        {
            throw new DataException("Carte Invalide");
        }

        ++m_ATRIterator;
        if (atr[m_ATRIterator] !=  0x11 && atr[m_ATRIterator] !=  0x12 && atr[m_ATRIterator] !=  0x13)
        {
            throw new DataException("Carte Invalide");
        }

        if (atr[++m_ATRIterator] != 0x00)
        {
            throw new DataException("Carte Invalide");
        }

        if (atr[++m_ATRIterator] != 0x00)
        {
            throw new DataException("Carte Invalide");
        }

        ++m_ATRIterator; //No check on this byte, can change

        if (atr[++m_ATRIterator] != 0x09)
        {
            throw new DataException("Carte Invalide");
        }

        if (Tools.CheckBit(atr[++m_ATRIterator], 4))
        {
            throw new DataException("Carte Invalide");
        }
    }

    /**
     * Combines bytes 2 and 3 of the reply as a big-endian 16-bit value and ignores bytes 0 and 1;
     * for example 0x01 and 0x20 give 0x0120, which is 288.
     */
    private int GetADMAX() throws DataException
    {
        Data data = m_reader.GetData(Commands.COMMAND_ADMAX.m_prefix);
        return data.GetData(2) << 8 | data.GetData(3);
    }

    /**
     * Groups the first four reply bytes into one word with Tools.RegroupBytes, rejects the card
     * unless Tools.CheckTwoFirstBitEqualZero accepts it, then stores the bit ranges 16 to 29 and 5
     * to 6 through Tools.ExtractBits, whose bit numbering decides which bits these are.
     */
    private void GetApplicationNumber() throws DataException
    {
	    String address = (Commands.getFromAddress(m_ADMAXaddress, Commands.COMMAND_APPLICATION_NUMBER));

	    Data applicationNumberData = m_reader.GetData(address);
        int convertedData = Tools.RegroupBytes(applicationNumberData.GetDatas(), 0, 3);
        if (Tools.CheckTwoFirstBitEqualZero(convertedData) == false)
        {
            throw new DataException("Carte Invalide");
        }

        int ec1 = Tools.ExtractBits(convertedData, 16, 29);
        int applicationNumber = Tools.ExtractBits(convertedData, 5, 6);

        m_VitaleCard.SetApplicationNumber(ec1, applicationNumber);

        BeldarelReader.Log(TAG, "EC1                 : " + m_VitaleCard.GetEC1());
        BeldarelReader.Log(TAG, "applicationNumber   : " + m_VitaleCard.GetApplicationNumber());
	}

    /**
     * The reply carries two words, bytes 0 to 3 and 4 to 7; both must pass the two-bit check, and
     * bits 8 to 23 of each give ADLAddress and ADTAddress. GetContentTable depends on ADLAddress
     * being set here.
     */
    private void GetWorkZone1Address() throws DataException
    {
    	String address = Commands.getFromAddress(m_ADMAXaddress, Commands.COMMAND_ADDRESS_WORK_ZONE_1);

	    Data workZoneData = m_reader.GetData(address);
        int convertedData1 = Tools.RegroupBytes(workZoneData.GetDatas(), 0, 3);
        int convertedData2 = Tools.RegroupBytes(workZoneData.GetDatas(), 4, 7);

        if (Tools.CheckTwoFirstBitEqualZero(convertedData1) == false)
        {
            throw new DataException("Carte Invalide");
        }

        if (Tools.CheckTwoFirstBitEqualZero(convertedData2) == false)
        {
            throw new DataException("Carte Invalide");
        }

        int ADLAddress = Tools.ExtractBits(convertedData1, 8, 23);
        int ADTAddress = Tools.ExtractBits(convertedData2, 8, 23);

        m_VitaleCard.ADLAddress = ADLAddress;
        m_VitaleCard.ADTAddress = ADTAddress;

        BeldarelReader.Log(TAG, "ADLAddress : " + m_VitaleCard.ADLAddress);
        BeldarelReader.Log(TAG, "ADTAddress : " + m_VitaleCard.ADTAddress);
	}

    /**
     * Same word layout and check as the other header reads; bits 5 to 15 become the embedder
     * number. It is independent of GetSerialNumber, so their relative order does not matter.
     */
    private void GetEmbedderNumber() throws DataException
    {
    	String address = Commands.getFromAddress(m_ADMAXaddress, Commands.COMMAND_EMBEDDER_NUMBER);

	    Data embedderData = m_reader.GetData(address);
        int convertedData = Tools.RegroupBytes(embedderData.GetDatas(), 0, 3);

        if (Tools.CheckTwoFirstBitEqualZero(convertedData) == false)
        {
            throw new DataException("Carte Invalide");
        }

        int embedderNumber = Tools.ExtractBits(convertedData, 5, 15);
        m_VitaleCard.embedderNumber = embedderNumber;

        BeldarelReader.Log(TAG, "embedderNumber    : " + m_VitaleCard.embedderNumber);
	}

    /**
     * Bits 5 to 29 of the checked word become the card serial, which AddMissingZoneInfos later
     * writes into the SERIE element.
     */
    private void GetSerialNumber() throws DataException
    {
    	String address = Commands.getFromAddress(m_ADMAXaddress, Commands.COMMAND_SERIAL_NUMBER);

	    Data serialNumberData = m_reader.GetData(address);
        int convertedData = Tools.RegroupBytes(serialNumberData.GetDatas(), 0, 3);

        if (Tools.CheckTwoFirstBitEqualZero(convertedData) == false)
        {
            throw new DataException("Carte Invalide");
        }

        int serialNumber = Tools.ExtractBits(convertedData, 5, 29);
        m_VitaleCard.serialNumber = serialNumber;

        BeldarelReader.Log(TAG, "serialNumber : " + m_VitaleCard.serialNumber);
	}

    /**
     * Reads four bytes at a time at offsets 0, 8, 16 and so on from ADLAddress minus 8, so the
     * third word, with shift 2, sits at offset 16. Reading stops at an all-zero word, which is not
     * stored, after storing the end marker, or after 500 words, which bounds the loop when no
     * marker appears.
     */
    private void GetContentTable() throws DataException
    {
        boolean endPointerFound = false;
        int shift = 0;
        //Le shift limite permet de ne pas boucler à l'infini
        final int shiftLimit = 500;

        int adlAddressConsideredForZone52 = m_VitaleCard.ADLAddress - 8;

        while (endPointerFound == false && shift < shiftLimit)
        {
            String address = Commands.getFromAddress(adlAddressConsideredForZone52, shift * 8, "04");

	        Data contentData = m_reader.GetData(address);
            int allContent = Tools.RegroupBytes(contentData.GetDatas(), 0, 3);

            // A zero word ends the table without an end marker, so the last stored entry is then a
            // real zone.
            if (allContent == 0)
            {
                BeldarelReader.Log(TAG, "allContent == 0");
                break;
            }

            Content content = new Content();

            content.all = allContent;
            // The bit fields cover 0 to 13, 14 to 21, 22 to 28 and 29, so the address ranges up to
            // 16383, the chaining number up to 255 and the zone number up to 127.
            content.logicZoneAddress = Tools.ExtractBits(allContent, 0, 13);
            content.chainingNumber = Tools.ExtractBits(allContent, 14, 21);
            content.logicZoneNumber = Tools.ExtractBits(allContent, 22, 28);
            content.activationBit = Tools.ExtractBits(allContent, 29, 29);

            // Inactive entries are still stored, because their addresses bound the previous zone's
            // size; later steps skip them.
            if (content.activationBit == 0)
            {
                BeldarelReader.Log(TAG, "content.activationBit == 0");
            }

            // The marker holds the largest 7-bit zone number and 8-bit chaining number. It is
            // stored so its address can close the size of the last real zone.
            if (content.logicZoneNumber == 127 && content.chainingNumber == 255)
            {
                //Drapeau de fin d'arborescence
                BeldarelReader.Log(TAG, "endPointerFound");
                endPointerFound = true;
            }

            shift++;

            BeldarelReader.Log(TAG, "Content - All : " + content.all + "\nAddress : " + content.logicZoneAddress + " / chaining : "  +  content.chainingNumber + " / Zone : " + content.logicZoneNumber + " / bit : " + content.activationBit);
            m_ContentTable.add(content);
        }
    }

    /**
     * Walks from the second-to-last entry back to the first, giving each entry half the address
     * gap to its successor and 2 less for zones 1, 3, 7, 11, 12 and 52. For example addresses 100
     * and 140 give (140 - 100) / 2 = 20, or 18 for zone 3. The last entry keeps size 0, and with
     * fewer than two entries nothing is computed.
     */
    private void CalculateContentsSize()
    {
        for (int i = m_ContentTable.size() - 2; i >= 0; --i)
        {
            Content contentPlusOne = m_ContentTable.get(i + 1);
            Content contentCurrent = m_ContentTable.get(i);
            contentCurrent.zoneSize = (contentPlusOne.logicZoneAddress - contentCurrent.logicZoneAddress) / 2;

            switch (contentCurrent.logicZoneNumber)
            {
                case 1:
                case 3:
                case 7:
                case 52:
                case 11:
                case 12:
                    //Spécificités du calcul pour certaines chaines
                    contentCurrent.zoneSize -= 2;
                    break;
                default:
                    break;
            }

            BeldarelReader.Log(TAG, "Taille zone " + contentCurrent.logicZoneNumber + " (" + i +") : " + contentCurrent.zoneSize);
        }
    }

    /**
     * Counts only entries that are active and pass the two-bit check. The first table entry, when
     * counted, must be zone 51, zones 51, 0 and 52 must all be present, and a zone may repeat a
     * chaining number only when it is 3, 9, 10, 12, 17 or 18. Any breach throws "Carte Invalide".
     */
    private void CheckContentTable() throws DataException
    {
        boolean foundOneContent = false;
        boolean foundZone_51 = false;
        boolean foundZone_0 = false;
        boolean foundZone_52 = false;

        for (int contentNum = 0; contentNum < m_ContentTable.size(); ++contentNum)
        {
            Content content = m_ContentTable.get(contentNum);
            if (Tools.CheckTwoFirstBitEqualZero(content.all) == false || content.activationBit == 0)
            {
                continue;
            }

            // Applies only when entry 0 itself is counted; an inactive entry 0 skips this check
            // and leaves zone 51 to be found anywhere in the table.
            if (contentNum == 0 && content.logicZoneNumber != 51)
            {
                throw new DataException("Carte Invalide");
            }

            //Vérifie la présence de certaines zones logique
            switch (content.logicZoneNumber)
            {
                case 51:
                    foundZone_51 = true;
                    break;
                case 0:
                    foundZone_0 = true;
                    break;
                case 52:
                    foundZone_52 = true;
                    break;
                default:
                    break;
            }

            // Each zone number gets at most one ChaineByZone, since one is created only when no
            // match exists. For example zone 9 seen twice with chaining 2 passes, while zone 20
            // seen twice with chaining 2 is rejected.
            boolean chainingFound = false;
            for (int i = 0; i < m_ChainageTable.size(); ++i)
            {
                ChaineByZone chaineByZone = m_ChainageTable.get(i);
                if (chaineByZone.number == content.logicZoneNumber)
                {
                    if (chaineByZone.chaineList.contains(content.chainingNumber))
                    {
                        //Si le chainage existe bien
                        //On vérifie si la chaine admet des chainages multiples
                        switch (content.logicZoneNumber)
                        {
                            case 3:
                            case 12:
                            case 9:
                            case 10:
                            case 17:
                            case 18:
                                break;
                            default:
                                throw new DataException("Carte Invalide");
                        }
                    }
                    else
                    {
                        //Si le chainage n'a pas encore été détecté
                        //On l'ajoute à la liste
                        chaineByZone.chaineList.add(content.chainingNumber);
                    }

                    chainingFound = true;
                }
            }

            if (chainingFound == false)
            {
                m_ChainageTable.add(new ChaineByZone(content.logicZoneNumber, content.chainingNumber));
            }

            //Vérifie si au moins un Content et actif
            if (foundOneContent == false)
            {
                foundOneContent = true;
            }
        }

        // A table that is empty or fully inactive fails here, before the zone checks.
        if (foundOneContent == false)
        {
            throw new DataException("Carte Invalide");
        }

        if (foundZone_51 == false)
        {
            throw new DataException("Carte Invalide");
        }

        if (foundZone_0 == false)
        {
            throw new DataException("Carte Invalide");
        }

        if (foundZone_52 == false)
        {
            throw new DataException("Carte Invalide");
        }
    }

    /**
     * Reads every active entry whose zone number is 0 to 53, requesting zoneSize units from the
     * entry's address and uncompacting them by zone number; the end marker, zone 127, is skipped
     * by the range test. Only the activation bit and the range are checked here, and zones are
     * appended in table order, with a null result dropped.
     */
    private void ExtractLogicZonesData() throws DataException
    {
        for (int i = 0; i < m_ContentTable.size(); ++i)
        {
            Content content = m_ContentTable.get(i);
            if (content.activationBit == 0 || content.logicZoneNumber < 0 || content.logicZoneNumber > 53)
            {
                continue;
            }

            // The size goes out as hex text, so 12 is sent as "c" and 20 as "14".
            String convertedSize = Integer.toHexString(content.zoneSize);
            String address = Commands.getFromAddress(content.logicZoneAddress, 0, convertedSize);

            Data rawZoneData = m_reader.GetData(address);
            Element zoneData = rawZoneData.UncompactZone(content.logicZoneNumber);

            if (zoneData != null)
            {
                // The chainage attribute is what later ties a benef to its compl_benef_AMO element
                // and to other zones in FormatBenefDatas.
                zoneData.setAttribute("chainage", Integer.toString(content.chainingNumber));
                m_cardDatasRoot.addContent(zoneData);
            }
        }
    }

    /**
     * Each step reads children written by earlier ones: AM_DLU needs NAI-BEN from AM_DNA and
     * DRB-FIN renamed by AM_P40, AM_DBEN needs AM_DLU's output, AM_DAMO needs AM_DFAM and AM_DBEN,
     * and VIT_CLE needs NIR-ASS from VIT_NIR.
     */
    void DoPostExtractionChecks() throws DataException
    {
        // Runs before VIT_CODEGES, which concatenates the GST-CDA text this step may rewrite.
        CheckFirstGestionCharacter();
        AM_P40(); //Formate les dates sur une année à 4 chiffres
        AM_DNA(); //Complément sur les benef
        AM_DLU(); //Dernier jour du mois pour NAI-BEN et DRB-FIN
        AM_DBEN();
        AM_DFAM(); //Get droits famille
        AM_DAMO(); //Get Droits AMO
        AM_DTR(); //Information medecin traitant
        // Writes NIR-ASS, the only source of the family key computed by VIT_CLE.
        VIT_NIR();
        VIT_CLE();
        VIT_CLEGES();
        VIT_CODECAISSE();
        VIT_CODEGES();
        // Runs last; a DataException thrown here discards all derived data, since nothing is sent
        // but the message.
        VIT_VALIDITE();
    }
                        
    /**
     * Checks famille/GST-CDA and at/GST-CA1 to GST-CA3 in turn. A present value must be one
     * character and, unless the first two characters of its regime code read as 2, 3, 5 or 7, it
     * is mapped: '_' becomes a space, '@' or a space becomes "0", and 'A' to 'I' become '1' to
     * '9', so 'C' (67) becomes 67 - 16 = 51, which is '3'. Any failure throws only for the famille
     * entry; at entries are left as they are.
     */
    public void CheckFirstGestionCharacter() throws DataException
    {
        //4 : Code de la famille et organisme gestionnaire
        for (int i = 0; i < 4; ++i)
        {
            Element ourFirstChar = null;

            switch (i)
            {
                case 0:
                    if (m_cardDatasRoot.getChild("famille") != null)
                        ourFirstChar = m_cardDatasRoot.getChild("famille").getChild("GST-CDA"); //On cherche le premier élement
                    break;
                case 1:
                    if (m_cardDatasRoot.getChild("at") != null)
                        ourFirstChar = m_cardDatasRoot.getChild("at").getChild("GST-CA1");
                    break;
                case 2:
                    if (m_cardDatasRoot.getChild("at") != null)
                        ourFirstChar = m_cardDatasRoot.getChild("at").getChild("GST-CA2");
                    break;

                case 3:
                    if (m_cardDatasRoot.getChild("at") != null)
                        ourFirstChar = m_cardDatasRoot.getChild("at").getChild("GST-CA3");
                    break;
                default:
                    break;
            }

            // A missing element is skipped for all four entries, including the famille one.
            if (ourFirstChar != null)
            {
                String ourValue = ourFirstChar.getText();
                // A value that is not exactly one character rejects the card for famille and
                // leaves an at entry untouched.
                if (ourValue.length() != 1)
                {
                    if (i == 0)
                    {
                        throw new DataException("Carte Invalide");
                    }
                }
                else
                {
                    String regimeCodeString = "";

                    //On recupère le code regime pour vérifier que ce soit pas un regime 2 3 5 7
                    switch (i)
                    {
                        case 0:
                            if (m_cardDatasRoot.getChild("famille") != null)
                                regimeCodeString = m_cardDatasRoot.getChild("famille").getChildText("RGG-COD");
                            break;
                        case 1:
                            if (m_cardDatasRoot.getChild("at") != null)
                                regimeCodeString = m_cardDatasRoot.getChild("at").getChildText("ORG-GE1");
                            break;
                        case 2:
                            if (m_cardDatasRoot.getChild("at") != null)
                                regimeCodeString = m_cardDatasRoot.getChild("at").getChildText("ORG-GE2");
                            break;
                        case 3:
                            if (m_cardDatasRoot.getChild("at") != null)
                                regimeCodeString = m_cardDatasRoot.getChild("at").getChildText("ORG-GE3");
                            break;
                        default:
                            break;
                    }

                    // A regime code missing or shorter than 2 characters rejects the card for the
                    // famille entry, and leaves an at entry unchanged.
                    if (regimeCodeString == null || regimeCodeString.length() < 2)
                    {
                        if (i == 0)
                        {
                            throw new DataException("Carte Invalide");
                        }
                        continue;
                    }

                    // Only the first two characters count, so "021" gives "02", which parses to 2
                    // and leaves the character unmapped.
                    regimeCodeString = regimeCodeString.substring(0, 2);
                    int regimeCode = 0;
                    boolean isRegimeProvSec = false;

                    if (regimeCodeString.equals("") == false)
                    {
                        try
                        {
                            // A non-numeric pair such as "2A" keeps isRegimeProvSec false, so the
                            // character is still mapped.
                            regimeCode = Integer.parseInt(regimeCodeString);
                            isRegimeProvSec = (regimeCode == 2) || (regimeCode == 3) || (regimeCode == 5) || (regimeCode == 7);
                        }
                        catch(NumberFormatException nfe)
                        {
                        }
                    }

                    if (!isRegimeProvSec)
                    {
                        char unknowFirstChar = ourValue.charAt(0);
                        switch (unknowFirstChar) //On check le type du cararctères
                        {
                            case '_': //Si c'est un "_" à remplacer par un space
                                ourFirstChar.setText(" ");
                                break;
                            case 0x40: //Ou un "@" ou un espace
                            case 0x20:
                                ourFirstChar.setText("0");
                                break;
                            default:
                                //Si c'est un caractère comprit entre A et I
                                if (unknowFirstChar >= 65 && unknowFirstChar <= 73)
                                {
                                    int unknowFirstCharInt = unknowFirstChar; //On hardcode les bordures de A à I inclus
                                    unknowFirstCharInt -= 16; // A devient 1, ..., I devient 9
                                    ourFirstChar.setText(Character.toString((char)unknowFirstCharInt));
                                }
                                else if (i == 0)
                                {
                                    throw new DataException("Carte Invalide");
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Passes each listed date element to AM_P40_OnElement under a new name: famille JOD-DRD
     * becomes DRF-DEB, the three ETM_Famille MTM dates become MTM-D, MTM-F and MTM-P, each benef
     * JQL-DRF becomes DRB-FIN and its ETM dates ETM-D, ETM-F and ETM-P, and each mutuelle_benef
     * ADH-DAT becomes ADH-MUT. Missing zones and elements are ignored. Later steps look these up
     * only by their new names.
     */
    private void AM_P40()
    {
        final Element zoneFamille = m_cardDatasRoot.getChild("famille");
        final Element zoneETM_Famille = m_cardDatasRoot.getChild("ETM_Famille");
        final List<Element> benefs = m_cardDatasRoot.getChildren("benef");
        final List<Element> mutuelles = m_cardDatasRoot.getChildren("mutuelle_benef");

        if (zoneFamille != null)
        {
            //Pour la famille l'élément à formater on on attend son nom réel
            Element element = zoneFamille.getChild("JOD-DRD");
            AM_P40_OnElement(element, "DRF-DEB");
        }

        if (zoneETM_Famille != null)
        {
            Element element = zoneETM_Famille.getChild("MTM-DRD");
            AM_P40_OnElement(element, "MTM-D");

            element = zoneETM_Famille.getChild("MTM-DRF");
            AM_P40_OnElement(element, "MTM-F");

            element = zoneETM_Famille.getChild("MTM-DRP");
            AM_P40_OnElement(element, "MTM-P");
        }

        for (int iBenef = 0; iBenef < benefs.size(); ++iBenef) //Regarde tout les benef et formate leurs dates
        {
            Element benefXML = benefs.get(iBenef);

            Element element = benefXML.getChild("JQL-DRF");
            AM_P40_OnElement(element, "DRB-FIN");

            element = benefXML.getChild("ETM-DRD");
            AM_P40_OnElement(element, "ETM-D");

            element = benefXML.getChild("ETM-DRF");
            AM_P40_OnElement(element, "ETM-F");

            element = benefXML.getChild("ETM-DRP");
            AM_P40_OnElement(element, "ETM-P");
        }

        for (int mutuelleIt = 0;  mutuelleIt < mutuelles.size(); ++mutuelleIt) //Regarde toutes les mutuelles et formate la date d'adhésion
        {
            Element mutuelle = mutuelles.get(mutuelleIt);
            Element element = mutuelle.getChild("ADH-DAT");
            AM_P40_OnElement(element, "ADH-MUT");
        }
    }

    /**
     * Text made only of '?' becomes "????????" under the new name. Otherwise the first two
     * characters pick the century: 40 to 99 get 19 in front and 00 to 39 get 20, so text starting
     * 85 gets 1985 and text starting 15 gets 2015, with the rest kept as is. Text shorter than two
     * characters, or with a non-numeric start, is left unchanged under its old name, so steps that
     * look for the new name will not find it.
     */
    private void AM_P40_OnElement(Element element, String newName) //Formate une date (yymmdd) en (yyyymmdd)
    {
        if (element == null)
            return;

        String date = element.getText();
        
        if (date.matches("^\\?+$"))
        {
            element.setName(newName);
            element.setText("????????");
            return;
        }
        
        if (date.length() < 2)
            return;

        String century = date.substring(0, 2);

        int centuryInt = 0;
        try
        {
            centuryInt = Integer.parseInt(century);
        }
        catch (NumberFormatException nfe)
        {
            return;
        }

        if (centuryInt >= 40)
        {
            centuryInt += 1900;
        }
        else
        {
            if (centuryInt <= 39)
            {
                centuryInt += 2000;
            }
        }

        element.setName(newName);
        // No length check is made, so a four-character text starting 85 becomes a six-character
        // text starting 1985.
        element.setText(Integer.toString(centuryInt) + (date.substring(2, date.length())));
    }

    /**
     * Needs NAI-DSI, NAI-USI, NAI-DRI and BEN-QLT, and skips a benef missing any of them. When
     * NAI-DSI and NAI-USI both parse to 0 to 9, NAI-BEN is their digits followed by NAI-DRI and
     * NAI-BEN-P is "1". Otherwise a century is chosen for NAI-DRI and NAI-BEN-P is "0", with
     * BEN-QLT "06" treated as a child.
     */
    private void AM_DNA() //Calcul de la valeur à afficher concernant l'âge des benefs ajoute l'infos dans le benef
    {
        List<Element> allBenefs = m_cardDatasRoot.getChildren("benef");

        for (int i =0; i < allBenefs.size(); ++i)
        {
            Element benef = allBenefs.get(i);

            Element naiDsiEl = benef.getChild("NAI-DSI");
            Element naiUsiEl = benef.getChild("NAI-USI");
            Element naiDriEl = benef.getChild("NAI-DRI");
            Element benQltEl = benef.getChild("BEN-QLT");

            if (naiDsiEl == null || naiUsiEl == null || naiDriEl == null || benQltEl == null)
            {
                continue;
            }

            String naiDsi = naiDsiEl.getText();
            String naiUsi = naiUsiEl.getText();
            String naiDri = naiDriEl.getText();

            boolean isEnfant = benQltEl.getText().equals("06");

            // The -1 defaults make provesec false whenever either value fails to parse, even if
            // the other one succeeded.
            int iNaiDsi = -1;
            int iNaiUsi = -1;
            try
            {
                iNaiDsi = Integer.parseInt(naiDsi);
                iNaiUsi = Integer.parseInt(naiUsi);
            }
            catch (NumberFormatException nfe)
            {
            }

            boolean provesec = iNaiDsi >= 0 && iNaiDsi <= 9 && iNaiUsi >= 0 && iNaiUsi <= 9;

            String naibenVal;

            if (provesec)
            {
                // Integer.toString drops a leading zero, so NAI-DSI "07" and NAI-USI "05" give
                // "75" followed by NAI-DRI.
                naibenVal = Integer.toString(iNaiDsi) + Integer.toString(iNaiUsi) + naiDri;
            }
            else
            {
                Date date = new Date();

                Date naiDriDate = Tools.GetDateFromString("20" + naiDri);

                // An unreadable date adds neither NAI-BEN nor NAI-BEN-P, and AM_DLU then has
                // nothing to extend for this benef.
                if (naiDriDate == null)
                {
                    continue;
                }

                // When the 20-prefixed date is not earlier than now, it cannot be used: the benef
                // gets 19 as a prefix if a child or at least 16 years old by that date, and 18
                // otherwise. A date already past gets 20 for a child and 19 for anyone else.
                if (naiDriDate.compareTo(date) >= 0)
                {
                    int age = Tools.GetAgeFromDate(Tools.GetDateFromString("19" + naiDri), date);

                    if (isEnfant || age >= 16)
                    {
                        naibenVal = "19" + naiDri;
                    }
                    else
                    {
                        naibenVal = "18" + naiDri;
                    }
                }
                else
                {
                    naibenVal = (isEnfant) ? "20" : "19";
                    naibenVal += naiDri;
                }
            }

            //Ajout des éléments dans l'objet
            Tools.AddContentToElement(benef, "NAI-BEN", naibenVal);
            // NAI-BEN-P later decides in FormatBenefDatas whether the century is dropped from the
            // displayed birth date.
            Tools.AddContentToElement(benef, "NAI-BEN-P", provesec ? "1" : "0");
        }
    }

    /**
     * Adds NAI-LBEN and DRB-LFIN in yyyymmdd form. The text must be exactly 8 characters or the
     * card is rejected. A "????" year or "??" month or day counts as 0, and any other non-numeric
     * part, or a missing date, skips that date.
     */
    private void AM_DLU() throws DataException //Calcul le dernier jour du mois pour la droit LU  (début NAI-BEN et DRB-FIN)
    {
        List<Element> allBenefs = m_cardDatasRoot.getChildren("benef");

        for (int iBenef = 0; iBenef < allBenefs.size(); ++iBenef)
        {
            final Element benef = allBenefs.get(iBenef);

            for (int iElem = 0; iElem < 2; ++iElem)
            {
                final Element drbRaw = benef.getChild((iElem == 0) ? "NAI-BEN" : "DRB-FIN");
                if (drbRaw == null)
                {
                    continue;
                }

                String date = drbRaw.getText();

                if (date.length() != 8)
                {
                    throw new DataException("Carte Invalide");
                }

                final String year = date.substring(0, 4);
                final String month = date.substring(4, 6);
                final String day = date.substring(6,8);

                int iYear = -1;
                int iMonth = -1;
                int iDay = -1;

                boolean isNumber = true;
                try
                {
                    iYear = Integer.parseInt(year);
                    iMonth = Integer.parseInt(month);
                    iDay = Integer.parseInt(day);
                }
                catch(NumberFormatException e) 
                {
                    isNumber = false;
                }

                if (isNumber == false)
                {
                    if (year.equals("????"))
                    {
                        iYear = 0;
                    }

                    if (month.equals("??"))
                    {
                        iMonth = 0;
                    }

                    if (day.equals("??"))
                    {
                        iDay = 0;
                    }

                    // The parts are parsed in year, month, day order, so a part after the first
                    // failing one stays -1 even when numeric. A "????" year followed by a numeric
                    // month and day therefore skips the date, while "????????" becomes year, month
                    // and day 0.
                    if (iYear == -1 || iMonth == -1 || iDay == -1)
                    {
                        continue;
                    }
                }

                // Out-of-range values are capped rather than rejected: month 13 becomes 12, and a
                // day above what Tools.GetMaxDayInMonth returns for that month and year is lowered
                // to it.
                iMonth = (iMonth <= 12) ? iMonth : 12;

                int dayValue = Tools.GetMaxDayInMonth(iMonth, iYear);
                iDay = (iDay <= dayValue) ? iDay : dayValue;

                // The padded parts are written as NAI-LBEN for NAI-BEN and DRB-LFIN for DRB-FIN,
                // both eight characters when the Tools padding keeps that width.
                String newDate = Tools.ToFourDigit(iYear) + Tools.ToTwoDigit(iMonth) + Tools.ToTwoDigit(iDay);

                //Ajout des éléments dans l'objet
                Tools.AddContentToElement(benef, (iElem == 0) ? "NAI-LBEN" : "DRB-LFIN", newDate);
            }
        }
    }

    /**
     * Needs NAI-LBEN, DRB-LFIN and JQL-BIT, with both dates exactly 8 characters. The end year
     * grows by one for each '0' character anywhere in JQL-BIT, so end year Y with "1001" becomes Y
     * + 2. Rights are open only when now is strictly after the start and strictly before the
     * extended end; an unparseable date closes them. DRB-DEB and DRB-FINR keep the dates used, for
     * display.
     */
    private void AM_DBEN() //Droit Benefs
    {
        List<Element> allBenefs = m_cardDatasRoot.getChildren("benef");

        for (int iBenef = 0; iBenef < allBenefs.size(); ++iBenef)
        {
            final Element benef = allBenefs.get(iBenef);
            final Element lben = benef.getChild("NAI-LBEN");
            final Element lfin = benef.getChild("DRB-LFIN");
            final Element bit = benef.getChild("JQL-BIT");

            if (lben == null || lfin == null || bit == null)
            {
                continue;
            }

            final String sLben = lben.getText();
            final String sLfin = lfin.getText();

            if (sLben.length() != 8 || sLfin.length() != 8)
            {
                continue;
            }

            boolean inRegime = false;

            Date date = new Date();

            Date lbenDate = Tools.GetDateFromString(sLben);
            int lfinARealDate = Integer.parseInt(sLfin.substring(0, 4));

            for (int i = 0; i < bit.getText().length(); ++i)
            {
                if (bit.getText().charAt(i) == '0')
                {
                    ++lfinARealDate; //Si le bit est à 0 la date de droit etend l'année en +1
                }
            }

            String sLfinRealDate = Integer.toString(lfinARealDate) + sLfin.substring(4, 8);
            final Date lfinDate = Tools.GetDateFromString(sLfinRealDate);

            if (lbenDate == null || lfinDate == null)
            {
                inRegime = false;
            }
            else
            {
                // Both bounds are exclusive, so the start and end instants themselves count as
                // closed.
                inRegime = date.after(lbenDate) && date.before(lfinDate);
            }

            if (inRegime)
            {
                Tools.AddContentToElement(benef, "AM_DBEN", "Droits Ouverts");
            }
            else
            {
                Tools.AddContentToElement(benef, "AM_DBEN", "Droits fermés");
            }

            Tools.AddContentToElement(benef, "DRB-DEB", sLben);		//Pour affichage des dates finales
            Tools.AddContentToElement(benef, "DRB-FINR", sLfinRealDate);	//prolongé d'une année par bit égal à 0
        }
    }

    /**
     * Writes AM_DFAM under famille and does nothing without famille. Missing DRF-DEB, PER-OVD or
     * JOD-BIT, or a start that is "????????" or does not parse, closes the rights. PER-OVD "0"
     * opens them once now is past the start. Otherwise JOD-BIT is walked month by month from the
     * start month, and the bit whose month matches the current year and month decides: '0' opens,
     * anything else closes.
     */
    private void AM_DFAM() // Droits famille
    {
        Element zoneFamilleXML = m_cardDatasRoot.getChild("famille");
        if (zoneFamilleXML == null)
        {
            return;
        }

        Element devAssROvertXML = zoneFamilleXML.getChild("DRF-DEB");
        Element droveNplusXML = zoneFamilleXML.getChild("PER-OVD");
        Element bitXML = zoneFamilleXML.getChild("JOD-BIT");

        if (devAssROvertXML == null || droveNplusXML == null || bitXML == null)
        {
            Tools.AddContentToElement(zoneFamilleXML, "AM_DFAM", "Droits fermés");
            return;
        }

        String devAssROvert = devAssROvertXML.getText();
        String droveNplus = droveNplusXML.getText();
        String bit = bitXML.getText();

        final Date date = new Date();

        Date devAssROvertDate = Tools.GetDateFromString(devAssROvert);

        if (devAssROvertDate == null || devAssROvert.equals("????????")) //cas spécial
        {
            Tools.AddContentToElement(zoneFamilleXML, "AM_DFAM", "Droits fermés");
            return;
        }

        if (droveNplus.equals("0"))
        {
            if (date.after(devAssROvertDate)) //si aujourd'hui est après
            {
                //On est sur que le bit ne bloque pas
                Tools.AddContentToElement(zoneFamilleXML, "AM_DFAM", "Droits Ouverts");
            }
            else
            {
                //On est trop en avance pour que les droits s'ouvrent
                Tools.AddContentToElement(zoneFamilleXML, "AM_DFAM", "Droits fermés");
            }

            return;
        }

        // Calendar.getInstance holds the current time, so the month-by-month comparison is made
        // against today in the default time zone.
        final Calendar dateCal = Calendar.getInstance();
        final Calendar devAssROvertCal = Calendar.getInstance();
        devAssROvertCal.setTime(devAssROvertDate);

        // For example, when the current month is two months after the start month, bit index 2
        // decides; a bit string shorter than the gap writes nothing.
        for (int indexBit = 0; indexBit < bit.length(); ++indexBit)
        {
            // Each bit is one month from the start month. When no bit falls on the current month,
            // no AM_DFAM is written, and AM_DAMO then treats the family as closed.
            if (devAssROvertCal.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR)
                    && devAssROvertCal.get(Calendar.MONTH) == dateCal.get(Calendar.MONTH)) //Est on sur le mois venu d'ouvrir les droits
            {
                // On the start month itself, an instant not yet past the start writes a closed
                // status before the bit is looked at.
                if (indexBit == 0 && date.after(devAssROvertDate) == false) //si c'est le premier bit on vérifie que l'on a dépassé le jour
                {
                    Tools.AddContentToElement(zoneFamilleXML, "AM_DFAM", "Droits fermés");
                }

                if (bit.charAt(indexBit) == '0')
                {
                    Tools.AddContentToElement(zoneFamilleXML, "AM_DFAM", "Droits Ouverts");
                }
                else
                {
                    Tools.AddContentToElement(zoneFamilleXML, "AM_DFAM", "Droits fermés");
                }

                return;

            }
            devAssROvertCal.add(Calendar.MONTH, 1);
        }
    }

    /**
     * Does nothing without famille. The family counts as open only when its AM_DFAM text is
     * exactly "Droits Ouverts"; a benef is then open unless its AM_DBEN says "Droits fermés", and
     * a benef that AM_DBEN skipped has no AM_DBEN and is closed.
     */
    private void AM_DAMO() // Droits AMO
    {
        final Element zoneFamilleXML = m_cardDatasRoot.getChild("famille");
        if (zoneFamilleXML == null)
        {
            return;
        }

        final Element dfamXML = zoneFamilleXML.getChild("AM_DFAM");

        boolean isDroitsOuverts = dfamXML != null && dfamXML.getText().equals("Droits Ouverts");

        final List<Element> benefs = m_cardDatasRoot.getChildren("benef");
        for (int iBenef = 0; iBenef < benefs.size(); ++iBenef) //Regarde tout les benef et leur ajoute le droit AMO
        {
            Element benef = benefs.get(iBenef);

            Element dbenXML = benef.getChild("AM_DBEN");
            if (isDroitsOuverts == false || dbenXML == null)
            {
                Tools.AddContentToElement(benef, "AM_DAMO", "Droits fermés");
            }
            else
            {
                String dben = dbenXML.getText(); //On recupère le droit benef
                if (dben.equals("Droits fermés")) //Si il est faux
                {
                    Tools.AddContentToElement(benef, "AM_DAMO","Droits fermés");
                }
                else
                {
                    Tools.AddContentToElement(benef, "AM_DAMO", "Droits Ouverts");
                }
            }
        }
    }

    /**
     * Pairs each benef with the compl_benef_AMO element carrying the same chainage attribute and
     * turns its COD-TRA into MEDECIN-DECLARE: "0" declared, "1" not declared, anything else
     * unknown. A missing match or a missing COD-TRA gives the "not concerned or unavailable" text.
     */
    private void AM_DTR() //Info medecin traitant
    {
        List<Element> benefs = m_cardDatasRoot.getChildren("benef");
        List<Element> complBenefs = m_cardDatasRoot.getChildren("compl_benef_AMO");

        for (int iBenef = 0; iBenef < benefs.size(); ++iBenef)
        {
            Element benef = benefs.get(iBenef);

            //On recherche dans toutes les complbenefs
            Element compl = null;
            for (int iCompl = 0; iCompl < complBenefs.size(); ++iCompl)
            {
                Element currentCompl = complBenefs.get(iCompl);
                String chaineCompl = currentCompl.getAttributeValue("chainage");
                String chaineBenef = benef.getAttributeValue("chainage");

                // The loop keeps going after a match, so when several elements share a chainage
                // the last one wins.
                if (chaineBenef.equals(chaineCompl)) //Si on trouve un composant où le chainage
                {
                    compl = currentCompl;
                }
            }

            //Ajout des éléments dans l'objet
            if (compl == null)
            {
                Tools.AddContentToElement(benef, "MEDECIN-DECLARE", "Bénéficiaire non concerné ou information indisponible");
            }
            else
            {
                Element codeTra = compl.getChild("COD-TRA");

                if (codeTra == null)
                {
                    Tools.AddContentToElement(benef, "MEDECIN-DECLARE", "Bénéficiaire non concerné ou information indisponible");
                }
                else
                {
                    String text = codeTra.getText();
                    if (text.equals("0"))
                    {
                        Tools.AddContentToElement(benef, "MEDECIN-DECLARE","Médecin traitant declaré");
                    }
                    else if (text.equals("1"))
                    {
                        Tools.AddContentToElement(benef, "MEDECIN-DECLARE","Médecin traitant non declaré");
                    }
                    else
                    {
                        Tools.AddContentToElement(benef, "MEDECIN-DECLARE","Information inconnue");
                    }
                }
            }
        }
    }

    /**
     * Copies ASS-MAC into NIR-ASS under famille; when RGG-COD is "02", every occurrence of
     * "555555" in it is replaced by "PROVIS" first. Nothing is written when either element is
     * missing.
     */
    private void VIT_NIR() //Calcul le NIR
    {
        Element zoneFamilleXML = m_cardDatasRoot.getChild("famille");
        if (zoneFamilleXML == null)
        {
            return;
        }

        Element assMac = zoneFamilleXML.getChild("ASS-MAC");
        Element regime = zoneFamilleXML.getChild("RGG-COD");

        if (assMac != null && regime != null)
        {
            String ANIR = assMac.getText();
            if (ANIR == null)
            {
                return;
            }
            if (regime.getText().equals("02"))
            {
                ANIR = ANIR.replace("555555", "PROVIS");
            }
            Tools.AddContentToElement(zoneFamilleXML, "NIR-ASS", ANIR);
        }
    }

    /**
     * Rewrites the number for arithmetic, "PROVIS" to "796592", "2A" to "19" and "2B" to "18",
     * wherever they occur, then takes 97 minus the value mod 97, so remainder 5 gives 92 and
     * remainder 0 gives 97. The family key is parsed as a long and written as CLE-ASS; a parse
     * failure is logged and an empty key is written.
     */
    private void VIT_CLE()
    {
    	String cle = "";
        Element zoneFamilleXML = m_cardDatasRoot.getChild("famille");
        if (zoneFamilleXML == null)
        {
            return;
        }

        Element nirElement = zoneFamilleXML.getChild("NIR-ASS");
        if (nirElement == null)
        {
            return;
        }

        String nirConv97 = nirElement.getText();
        nirConv97 = nirConv97.replace("PROVIS", "796592");
        nirConv97 = nirConv97.replace("2A", "19");
        nirConv97 = nirConv97.replace("2B", "18");

        try
        {
            long nirValue = Long.parseLong(nirConv97) % 97;
            cle = Tools.ToTwoDigit((int) (97 - nirValue));
        }
        catch (NumberFormatException nfe)
        {
            BeldarelReader.Log(TAG, nfe.getMessage());
        }

        Tools.AddContentToElement(zoneFamilleXML, "CLE-ASS", cle);

        cle = "";
        // NIR is a root child, not part of famille, yet this part runs only when famille and
        // NIR-ASS exist, since the method returns early otherwise.
        Element nirElement2 = m_cardDatasRoot.getChild("NIR");
        if (nirElement2 == null)
        {
            return;
        }

        Element nirCerElement = nirElement2.getChild("NIR-CER");
        if (nirCerElement == null)
            return;

        String nirConv97NIRC = nirCerElement.getText();
        nirConv97NIRC = nirConv97NIRC.replace("PROVIS", "796592");
        nirConv97NIRC = nirConv97NIRC.replace("2A", "19");
        nirConv97NIRC = nirConv97NIRC.replace("2B", "18");

        try
        {
            // This path parses as a double and formats the result with DecimalFormat("#"), which
            // prints no fraction digits, before Tools.ToTwoDigit is applied; a parse failure
            // writes an empty CLE-NIRC.
            double nirValue = (Double.parseDouble(nirConv97NIRC) % 97);
            cle = Tools.ToTwoDigit(new DecimalFormat("#").format(97 - nirValue));
        }
        catch (NumberFormatException nfe)
        {
            BeldarelReader.Log(TAG, nfe.getMessage());
        }

        Tools.AddContentToElement(nirElement2, "CLE-NIRC", cle);
    }

    /**
     * Needs RGG-COD, RTT-CAI and RTT-UGE under famille. The digits of RGG-COD, RTT-CAI and three
     * RTT-UGE characters are read from right to left, doubling those at odd 1-based positions
     * counted from the left; the products are concatenated and their digit sum gives the key.
     * Because parity counts from the left, the string length decides which digits are doubled, and
     * a letter counts through Character.getNumericValue, so 'A' gives 10, doubled to 20, which
     * adds 2 and 0.
     */
    private void VIT_CLEGES()
    {
        Element famille = m_cardDatasRoot.getChild("famille");
        if (famille == null)
        {
            return;
        }

        Element rggCodElement = famille.getChild("RGG-COD");
        Element rttCaiElement = famille.getChild("RTT-CAI");
        Element rttUgeElement = famille.getChild("RTT-UGE");

        if (rggCodElement == null || rttCaiElement == null || rttUgeElement == null)
        {
            return;
        }

        String codRegime = rggCodElement.getText();
        String rttCai = rttCaiElement.getText();
        String rttUgeRawPart = rttUgeElement.getText();
        String rttUge;
        int iCodRegime = Integer.parseInt(codRegime);

        // Regimes 6, 99 and 91 to 96 take RTT-UGE characters 1 to 3; every other regime takes
        // characters 0 to 2.
        switch (iCodRegime)
        {
            case 99:
            case 6:
                rttUge = rttUgeRawPart.substring(1, 4);
                break;
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
                rttUge = rttUgeRawPart.substring(1, 4);
                break;
            default:
                rttUge = rttUgeRawPart.substring(0, 3);
        }

        int ITP = 0; //champs à checked
        String cleges = codRegime;

        cleges = cleges + rttCai;
        cleges = cleges + rttUge;

        String stringValue = "";
        for (int i = cleges.length(); i >= 1; --i)
        {
            if (i % 2 == 0)
            {
                //Valeur multiplié par 1 si pair
                stringValue += Integer.toString((Character.getNumericValue(cleges.charAt(i-1))) * 1);
            }
            else
            {
                //Valeur multiplié par 2 si impair
                stringValue += Integer.toString((Character.getNumericValue(cleges.charAt(i - 1))) * 2);
            }
        }

        cleges = stringValue;

        int index = 0;
        int checksum = 0;

        while (index < cleges.length())
        {
            checksum += Character.getNumericValue(cleges.charAt(index));
            index++;
        }

        //on n'utilise pas le vrai ITP
        //nous on le calcul
        ITP = checksum % 10;
        // Gives 10 minus the digit sum mod 10, itself mod 10. "4622" sums to 14 and gives "6".
        // "123" becomes "622", which sums to 10 and gives "0".
        String sVIT_CLEGES = Integer.toString((10 - ITP) % 10);
        Tools.AddContentToElement(famille, "VIT_CLEGES", sVIT_CLEGES);
    }

    /**
     * CAI-ASS copies RTT-CAI, except that regime "05" always gets "051"; nothing is written
     * without famille, RGG-COD or RTT-CAI.
     */
    private void VIT_CODECAISSE()
    {
        Element zoneFamilleXML = m_cardDatasRoot.getChild("famille");
        if (zoneFamilleXML == null)
        {
            return;
        }

        Element rggcodElement = zoneFamilleXML.getChild("RGG-COD");
        Element rttCaiElement = zoneFamilleXML.getChild("RTT-CAI");

        if (rggcodElement == null || rttCaiElement == null)
        {
            return;
        }

        String rggcod = rggcodElement.getText();
        String rttCai = rttCaiElement.getText();

        if (rggcod.equals("05"))
        {
            rttCai = "051";
        }

        Tools.AddContentToElement(zoneFamilleXML, "CAI-ASS", rttCai);
    }

    /**
     * GST-ASS is "T1" for regime "05", stays "00" for regime "90", and is otherwise GST-CDA
     * followed by GST-CDN, using the GST-CDA text CheckFirstGestionCharacter may have mapped.
     */
    private void VIT_CODEGES() //On verifie si le caractere de maladie RTT_GESTION a un cas spécial
    {
        final Element zoneFamilleXML = m_cardDatasRoot.getChild("famille");
        if (zoneFamilleXML == null)
        {
            return;
        }

        final Element rggcodElement = zoneFamilleXML.getChild("RGG-COD");
        final Element gstCdaElement = zoneFamilleXML.getChild("GST-CDA");
        final Element gstCdnElement = zoneFamilleXML.getChild("GST-CDN");

        if (rggcodElement == null || gstCdaElement == null || gstCdnElement == null)
        {
            return;
        }

        String rggcod = rggcodElement.getText();
        String gstCda = gstCdaElement.getText();
        String gstCdn = gstCdnElement.getText();

        String gesass = "00";

        if (rggcod.equals("90")) //code spécial
        {
            if (gstCda.equals("7"))
            {
                gstCdn.equals("0");
            }
        }
        else if (rggcod.equals("05"))
        {
            gesass = "T1";
        }
        else
        {
            gesass = gstCda + gstCdn;
        }

        Tools.AddContentToElement(zoneFamilleXML, "GST-ASS", gesass);
    }

    /**
     * Rejects the card once FDV-CRT under admin_carte is earlier than now. A missing zone, element
     * or unparseable date skips the check rather than rejecting.
     */
    private void VIT_VALIDITE() throws DataException
    {
        Element zoneFict = m_cardDatasRoot.getChild("admin_carte");
        if (zoneFict == null)
        {
            return;
        }

        Element fctXML = zoneFict.getChild("FDV-CRT");
        if (fctXML == null)
        {
            return;
        }

        String sFct = fctXML.getText();

        Date date = new Date();
        Date fct = Tools.GetDateFromString(sFct);

        if (fct == null)
        {
            return;
        }

        if (fct.before(date))
        {
            throw new DataException("Carte Invalide");
        }
    }

    /**
     * Builds a fabricant element holding CARD-TYPE when the card type text is not empty, and
     * always SERIE from the card serial. Like the zone elements, it reaches the sent result only
     * through display elements built from it.
     */
    private void AddMissingZoneInfos()
    {
        //On ajoute le type de carte
        Element fabicantRoot = new Element("fabricant");
        String cardTypeStr = m_VitaleCard.GetCardTypeString();
        if (cardTypeStr.equals("") == false)
        {
            Element cardType = new Element("CARD-TYPE");
            cardType.setText(cardTypeStr);
            fabicantRoot.addContent(cardType);

        }

        //On rajoute la valeur de serie
        Element serieNumber = new Element("SERIE");
        serieNumber.setText(Integer.toString(m_VitaleCard.serialNumber));
        fabicantRoot.addContent(serieNumber);

        //On ajoute à l'objet globale
        m_cardDatasRoot.addContent(fabicantRoot);
    }

    /**
     * Follows the rows of LogicStructures.zonesFamilleDisplay. Each row names a root zone, where
     * getChild takes the first of that name, and a code inside it; the code's name and text are
     * copied into famille_display with the row's libele attribute. A missing zone or code skips
     * the row, and a few codes are rewritten, merged or hidden first.
     */
    public void FormatFamilleDatas()
    {
        Element displayRoot = new Element("famille_display");
        int i = -1;
        // Stops at the first row with an empty zone name or after 100 rows, so the table needs an
        // empty-zone row or at least 100 rows.
        while (++i < 100)
        {
            if (LogicStructures.zonesFamilleDisplay[i][ZonesInfosTypes.DISPLAY_ZONE.val].equals(""))
            {
                break;
            }

            final String zone = LogicStructures.zonesFamilleDisplay[i][ZonesInfosTypes.DISPLAY_ZONE.val];

            final Element mainElement = m_cardDatasRoot.getChild(zone);
            if (mainElement == null)
                continue;

            final String code = LogicStructures.zonesFamilleDisplay[i][ZonesInfosTypes.DISPLAY_CODE.val];

            final Element element = mainElement.getChild(code);
            if (element == null)
                continue;

            final Element dataForDisplay = new Element(element.getName());
            dataForDisplay.setText(element.getText());

            final String libele = LogicStructures.zonesFamilleDisplay[i][ZonesInfosTypes.DISPLAY_LIBELE.val];
            final String format = LogicStructures.zonesFamilleDisplay[i][ZonesInfosTypes.DISPLAY_FORMAT.val];

            /// Cas Spécial
            if (code.equals("RGG-COD") && format.equals("TEXT"))
            {
                String regimeString = GetRegimeLibele(element.getText());
                // GetRegimeLibele returns non-empty text on every path, "Error" included, so
                // RGG-COD-NAME is always added with an empty libele.
                if (regimeString.equals("") == false)
                {
                    dataForDisplay.setName("RGG-COD-NAME");
                    dataForDisplay.setText(GetRegimeLibele(element.getText()));
                    dataForDisplay.setAttribute("libele", "");
                    displayRoot.addContent(dataForDisplay);
                }
                continue;
            }
            else if (code.equals("RTT-UGE"))
            {
                // The RTT-UGE row is hidden when RGG-COD is missing or is "02" or "04".
                final Element parent = mainElement.getChild("RGG-COD");

                if (parent == null || parent.getText().equals("02") || parent.getText().equals("04"))
                {
                    continue;
                }
            }
            else if (code.equals("GST-CA1") || code.equals("GST-CA2") || code.equals("GST-CA3"))
            {
                // The trailing digit pairs the code with its partner, so GST-CA2 gets GST-CN2's
                // text appended when that element exists.
                final char lastChar = code.charAt(code.length() - 1);
                final Element codeAndGesInfo = mainElement.getChild("GST-CN" + lastChar);

                if (codeAndGesInfo != null)
                {
                    dataForDisplay.setText(element.getText() + codeAndGesInfo.getText());
                }
            }
            else if (code.equals("COD-SEF"))
            {
                final int codSef = Integer.parseInt(element.getText());

                // A non-zero service code replaces the text with the DEB-SEF to FIN-SEF range and
                // its own libele; code 0, for example "00", shows "Aucun Service" with the row's
                // libele.
                if (codSef != 0)
                {
                     final Element debSeff = mainElement.getChild("DEB-SEF");
                     final Element finSeff = mainElement.getChild("FIN-SEF");

                     dataForDisplay.setText("Service AMO \ndu " + DoDateFormat(debSeff.getText()) + " au " + DoDateFormat(finSeff.getText()));
                     dataForDisplay.setAttribute("libele", "Service : ");
                     displayRoot.addContent(dataForDisplay);
                     continue;
                 }
                 else
                 {
                    dataForDisplay.setText("Aucun Service");
                 }
            }
            else if (code.equals("GST-ASS") && format.equals("TEXT"))
            {
                Element codeFamille = mainElement.getChild("RGG-COD");
                // GST-ASS-NAME is added only when the lookup yields text, which
                // GetStringFromCodeGestion gives for regime "01" with GST-CDA "7" and in its error
                // cases.
                String stringFromCodeGestion = GetStringFromCodeGestion(codeFamille.getText(), element.getText());
                if (stringFromCodeGestion.equals("") == false)
                {
                    dataForDisplay.setName("GST-ASS-NAME");
                    dataForDisplay.setText(stringFromCodeGestion);
                    dataForDisplay.setAttribute("libele", "");
                    displayRoot.addContent(dataForDisplay);
                }
                continue;
            }

            // Dates go through DoDateFormat, and an empty date drops the row instead of showing an
            // empty value.
            if (format.equals("DATE"))
            {
                if (dataForDisplay.getText().equals("") == false)
                    dataForDisplay.setText(DoDateFormat(dataForDisplay.getText()));
                else
                    continue;
            }

            dataForDisplay.setAttribute("libele", libele);
            displayRoot.addContent(dataForDisplay);
        }
        m_cardDatasRoot.addContent(displayRoot);
    }

    /**
     * Builds one benef_display per benef, carrying the benef's chainage attribute. Rows naming
     * zone "benef" read the benef itself; other rows read the root child of that name with the
     * same chainage, the last match winning. The displays are collected first and appended after
     * the loop.
     */
    public void FormatBenefDatas()
    {
        final List<Element> benefs = m_cardDatasRoot.getChildren("benef");
        final List<Element> benefDisplays = new ArrayList<Element>();

        for (Element benef : benefs)
        {
            int i = -1;
            final Element displayRoot = new Element("benef_display");
            displayRoot.setAttribute("chainage", benef.getAttributeValue("chainage"));

            while (++i < 100)
            {
                if (LogicStructures.zonesBenefDisplay[i][ZonesInfosTypes.DISPLAY_ZONE.val].equals(""))
                {
                    break;
                }

                String chainage = benef.getAttributeValue("chainage");
                if (chainage == null)
                    continue;

                final String zone = LogicStructures.zonesBenefDisplay[i][ZonesInfosTypes.DISPLAY_ZONE.val];

                Element mainElement = null;

                if (zone.equals("benef") == false)
                {
                    final List<Element> allMainElement = m_cardDatasRoot.getChildren(zone);
                    if (allMainElement == null)
                        continue;

                    //recherche de l'élément qui à la bonne valeur de chainage
                    for (Element maybeMainElement : allMainElement)
                    {
                        if (maybeMainElement.getAttributeValue("chainage").equals(chainage))
                        {
                            mainElement = maybeMainElement;
                        }
                    }
                }
                else
                {
                    mainElement =  benef;
                }

                if (mainElement == null)
                    continue;

                final String code = LogicStructures.zonesBenefDisplay[i][ZonesInfosTypes.DISPLAY_CODE.val];
                final Element element = mainElement.getChild(code);

                if (element == null)
                    continue;

                final Element dataForDisplay = new Element(element.getName());
                dataForDisplay.setText(element.getText());

                final String libele = LogicStructures.zonesBenefDisplay[i][ZonesInfosTypes.DISPLAY_LIBELE.val];
                final String format = LogicStructures.zonesBenefDisplay[i][ZonesInfosTypes.DISPLAY_FORMAT.val];

                // When NAI-BEN-P is "0" and NAI-BEN has 8 characters, the first two are dropped;
                // DoDateFormat then sees 6 characters and shows a two-digit year.
                if (code.equals("NAI-BEN") == true)
                {
                    final Element isP = mainElement.getChild("NAI-BEN-P");
                    if (isP != null && isP.getText().equals("0") == true && element.getText().length() == 8)
                    {
                        dataForDisplay.setText(element.getText().substring(2, 8));
                    }
                }
                else if (code.equals("BEN-QLT") == true)
                {
                    // The numeric quality code is shown as its label from
                    // GetStringFromBenefQualite.
                    dataForDisplay.setText(GetStringFromBenefQualite(element.getText()));
                }

                if (format.equals("DATE"))
                {
                    if (dataForDisplay.getText().equals("") == false)
                        dataForDisplay.setText(DoDateFormat(dataForDisplay.getText()));
                    else
                        continue;
                }

                dataForDisplay.setAttribute("libele", libele);
                displayRoot.addContent(dataForDisplay);
            }

            benefDisplays.add(displayRoot);
        }

        for (Element benefDisplay : benefDisplays)
        {
            m_cardDatasRoot.addContent(benefDisplay);
        }
    }

    /**
     * Reorders a 6-character or 8-character date, year first, into day/month/year and returns an
     * empty string for any other length; for example "abcdefgh" becomes "gh/ef/abcd" and "abcdef"
     * becomes "ef/cd/ab".
     */
    private String DoDateFormat(String data)
    {
        int xCarsIgnored = -1;
        if (data.length() == 6)
        {
            xCarsIgnored = 2;
        }
        else if (data.length() == 8)
        {
            xCarsIgnored = 4;
        }

        if (xCarsIgnored == -1)
        {
            return "";
        }
        else
        {
            String jour = data.substring(xCarsIgnored + 2, xCarsIgnored + 4);
            String mois = data.substring(xCarsIgnored, xCarsIgnored + 2);
            String annee = data.substring(0, xCarsIgnored);

            return jour + "/" + mois + "/" + annee;
        }
    }

    /**
     * Removes every root child except famille_display and benef_display, including raw zones,
     * fabricant and derived values, so the sent root holds only display elements.
     */
    private void RemoveNotDisplayedDatas()
    {
        final Iterator<Element> iterator = m_cardDatasRoot.getChildren().iterator();

        while (iterator.hasNext())
        {
            final Element element = iterator.next();
            if (element.getName().equals("famille_display") || element.getName().equals("benef_display"))
                continue;

            iterator.remove();
            element.detach();
        }
    }

    //=============================================================================
    // DisplayHelper
    //=============================================================================

    private String GetRegimeLibele(String code)
    {
        // Returns "Error" when famille or RTT-CAI is missing, when RTT-CAI is empty, or when the
        // code is not numeric. The code is parsed as an int, so "01" and "1" both map to case 1,
        // and codes without a case give "Pas de Libellé".
        final Element zoneFamilleXML = m_cardDatasRoot.getChild("famille");
        if (zoneFamilleXML == null)
            return "Error";

        final Element RTT_CAI_STR_Element = zoneFamilleXML.getChild("RTT-CAI");
        if (RTT_CAI_STR_Element == null)
            return "Error";

        final String RTT_CAI_STR = RTT_CAI_STR_Element.getText();
        if (RTT_CAI_STR.length() < 1)
            return "Error";

        int iCode;
        try
        {
            iCode = Integer.parseInt(code);
        }
        catch(NumberFormatException nfe)
        {
            return "Error";
        }

        switch(iCode)
        {
            case 0:
                return "Carte de test";
            case 1:
                if (RTT_CAI_STR.equals("976"))
                    return "Caisse de Mayotte";
                return "Régime général";
            case 2:
                // Regime 2 depends on the last RTT-CAI character, which is why an empty RTT-CAI
                // was turned away with "Error" earlier.
                if (RTT_CAI_STR.charAt(RTT_CAI_STR.length() - 1) == '2') //Si le dernier caractère de caisse est 2
                    return "GAMEX";
                return "MSA";
            case 3:
                return "RSI";
            case 4:
                return "SNCF";
            case 5:
                return "RATP";
            case 6:
                return "ENIM";
            case 7:
                return "Mines";
            case 8:
                return "CNMSS";
            case 9:
                return "CPM BDF";
            case 10:
                return "CRPCEN";
            case 12:
                return "RSAM CCIP";
            case 14:
                return "Assemblée Nationale";
            case 15:
                return "SENAT";
            case 16:
                return "Port Aut. de Bordeaux";
            case 17:
                return "Français à l'Etranger";
            case 80:
                return "Anciens Combattants";
            case 90:
                return "CAVIMAC";
            case 91:
                return "MGEN";
            case 92:
                return "MG";
            case 93:
                return "MGP";
            case 94:
                return "MFP";
            case 95:
                return "MNH";
            case 96:
                return "MNAM";
            case 99:
                return "Section Locale Mutualiste";
            default:
                return "Pas de Libellé";
        }
    }

    private String GetStringFromCodeGestion(String REGIME, String MALADIE)
    {
        // Only regime "01" is examined, and it reads GST-CDA from famille rather than from the
        // second argument. GST-CDA "7" gives the international conventions text, a missing or
        // empty value gives "Error", and every other case gives an empty string.
        if (REGIME.equals("01"))
        {
            Element famille = m_cardDatasRoot.getChild("famille");
            if (famille == null)
                return "Error";

            Element gstCda = famille.getChild("GST-CDA");
            if (gstCda == null)
                return "Error";

            String CDA = gstCda.getText();
            if (CDA.length() < 1)
                return "Error";

            if (CDA.equals("7"))
                return "Conventions internationales (CEE et conventions bilatérales)";
        }

        return "";
    }

    private String GetStringFromBenefQualite(String QLT)
    {

        // A non-numeric quality falls back to 0 and shows "Assuré"; codes 7 and above 9 give an
        // empty string. For example "06" parses to 6 and shows "Enfant".
        int QLTInt = 0;

        try
        {
            QLTInt = Integer.parseInt(QLT);
        }
        catch(NumberFormatException nfe)
        {
            QLTInt = 0;
        }

        switch(QLTInt)
        {
            case 0:
                return "Assuré";
            case 1:
                return "Ascendant, descendant, collateraux ascendants";
            case 2:
                return "Conjoint";
            case 3:
                return "Conjoint Divorcé";
            case 4:
                return "Concubin";
            case 5:
                return "Conjoint separé";
            case 6:
                return "Enfant";
            case 8:
                return "Conjoint veuf";
            case 9:
                return "Autre ayant-droit";
            default:
                return "";
        }
    }

    /**
     * Setting m_stopped ends the power-on wait in StartDataExtration; once ExtractDatas has begun
     * it is no longer checked, so the running extraction carries on to its end.
     */
    public void onDestroy()
    {
        BeldarelReader.Log(TAG, "onDestroy");
        m_stopped = true;
        extractionInProgress = false;
    }

    /**
     * Inner class, so each instance is tied to its DataExtractor. chaineList holds distinct
     * chaining numbers, since CheckContentTable appends only after a failed contains check.
     */
    public class ChaineByZone
    {
        public int    					number;
        public ArrayList<Integer> 	 	chaineList;

        public ChaineByZone(int _number, int _chaine)
        {
            number = _number;
            chaineList = new ArrayList<Integer>();
            chaineList.add(_chaine);
        }
    }

    /**
     * One decoded content word: all keeps the raw word for the two-bit check, the other fields are
     * its bit ranges, and zoneSize stays 0 until CalculateContentsSize sets it.
     */
    public class Content
    {
        public int all;
        public int activationBit;
        public int	logicZoneNumber;
        public int	chainingNumber;
        public int	logicZoneAddress;
        public int	zoneSize;

        public Content()
        {
            all = 0;
            activationBit = 0;
            logicZoneNumber = 0;
            chainingNumber = 0;
            logicZoneAddress = 0;
            zoneSize = 0;
        }
    }
}
