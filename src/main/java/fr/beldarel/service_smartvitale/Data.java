package fr.beldarel.service_smartvitale;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.jdom2.Element;

public class Data
{
    private int[] m_data;
    private int m_length;
    private String LAST_ETM_NAT;

    private static final String TAG = "Data";
    private static final String PASS_LOGIC_ZONE = "PASS_LOGIC_ZONE";

    public Data()
    {
        this.m_data = null;
        this.m_length = 0;
        this.LAST_ETM_NAT = "";
    }

    public Data(byte[] data) throws DataException
    {
        SetData(data, data.length);
    }

    public Data(byte[] data, int length) throws DataException
    {
        SetData(data, length);
    }

    public void SetData(byte[] data, int length) throws DataException
    {
        // length must be between 2 and data.length. A null array throws NullPointerException. The
        // last two bytes are SW1 and SW2. If CheckSW rejects them, m_data and m_length have
        // already been replaced.
        if (length > data.length)
            throw new DataException("Carte Invalide");

        // Memorise la taille des datas
        if (length < 2)
            throw new DataException("Erreur lors de la lecture");

        // This must be set before ConvertDataToUnsigned, which sizes m_data from it.
        m_length = length;

        // Convertie les datas au format 0..255
        ConvertDataToUnsigned(data);

        // Verifie les octet de status de la reponse
        CheckSW(this.m_data[this.m_data.length - 2], this.m_data[this.m_data.length - 1]);
    }

    private void ConvertDataToUnsigned(byte[] data)
    {
        this.m_data = new int[m_length];

        for (int i = 0; i < m_length; ++i)
        {
            // Turns a signed byte into 0..255: -112 becomes 144 (0x90).
            this.m_data[i] = data[i] >= 0 ? data[i] : (data[i] & 0xFF);
        }
    }

    public int GetData(int index) throws DataException
    {
        if (index >= this.m_length)
            throw new DataException("Carte Invalide");
        // Negative indexes are not checked here. The two status bytes are still reachable.
        return m_data[index];
    }

    public int[] GetDatas()
    {
        // This is the internal array, not a copy, and it is null after the default constructor.
        return m_data;
    }

    public int GetLength()
    {
        return m_length;
    }

    public String GetString()
    {
        if (m_length == 0)
            return "";

        String data = "";

        for (int i = 0; i < m_length; ++i)
        {
            // Convertie la valeur en hexadecimal
            String byteValue = String.format("%02x", (m_data[i] & 0xFF)).toUpperCase(Locale.FRENCH);

            data += " " + byteValue;
        }

        return data;
    }

    // Lit les datas compactes selon les structures logiques definis
    public Element UncompactZone(int numZone) throws DataException
    {
        // numZone indexes zonesStruct, zonesInfos and zonesNames in parallel, so it must be a
        // valid index in all three. zoneStruct may hold no more ' ' or 'S' separators than
        // zoneInfos has rows, or the row lookup at each separator goes past the end of the array.
        String zoneStruct = LogicStructures.zonesStruct[numZone];
        String zoneInfos[][] = LogicStructures.zonesInfos[numZone];

        if (zoneInfos.length <= 0)
        {
            throw new DataException("Carte Invalide");
        }

        // Conversion des datas en chaine de bit (on retire les 2 1ers bits du 1er octet de chaque groupe de 4 octets)
        String strBit = "";

        // The last two bytes are the status words, so they are left out of the bit string. With
        // eight bits per byte, every group of 4 bytes gives 30 bits: 12 data bytes give 90 bits.
        for (int i = 0; i < m_length - 2; ++i)
        {
            // Cast int to binary string
            String strTemp = Tools.ToBinaryString(this.m_data[i]);

            // Tous les 4 octets, les 2 1er bits sont vides
            if (i % 4 == 0)
            {
                // The first byte of each 4-byte group must have its two high bits at zero. The
                // only exception is 0xFF, whose top bits are dropped anyway.
                if ((m_data[i] != 0xFF) && (!Tools.CheckTwoFirstBitEqualZeroOnByte(this.m_data[i])))
                {
                    throw new DataException("Carte Invalide");
                }

                strTemp = strTemp.substring(2);
            }

            strBit += strTemp;
        }

        // Uncompression des donnees
        Element zone = new Element(LogicStructures.zonesNames[numZone]);
        Element elementData = new Element(zoneInfos[0][ZonesInfosTypes.CODE.val]);

        int intData;
        String data = "";
        int strLastBit = 0, strBitIndex = 0;
        int typeZoneIndex = 0;

        for (int logicIndex = 0; logicIndex < zoneStruct.length(); ++logicIndex)
        {
            switch (zoneStruct.charAt(logicIndex))
            {
                case 'A': // Alpha
                    strLastBit += 5;
                    // strLastBit and strBitIndex always move forward together by the field width
                    // (A=5, B=1, n/N=4, a=6, X=8). If the structure asks for more bits than strBit
                    // holds, substring throws StringIndexOutOfBoundsException, which is not a
                    // DataException.
                    intData = Tools.BinaryToInt(strBit.substring(strBitIndex, strLastBit));
                    strBitIndex += 5;
                    data += Tools.UncompactAlpha(intData);
                    break;
                case 'B': // Boolean
                    strLastBit += 1;
                    intData = Tools.BinaryToInt(strBit.substring(strBitIndex, strLastBit));
                    strBitIndex += 1;
                    data += Tools.UncompactBoolean(intData);
                    break;
                case 'n': // Small Numeric
                    strLastBit += 4;
                    intData = Tools.BinaryToInt(strBit.substring(strBitIndex, strLastBit));
                    strBitIndex += 4;
                    data += Tools.UncompactSmallNumeric(intData);
                    break;
                case 'N': // Big Numeric
                    strLastBit += 4;
                    intData = Tools.BinaryToInt(strBit.substring(strBitIndex, strLastBit));
                    strBitIndex += 4;
                    data += Tools.UncompactBigNumeric(intData);
                    break;
                case 'a': // Alpha Numeric
                    strLastBit += 6;
                    intData = Tools.BinaryToInt(strBit.substring(strBitIndex, strLastBit));
                    strBitIndex += 6;
                    data += Tools.UncompactAlphaNumeric(intData);
                    break;
                case 'X': // Hexadecimal
                    strLastBit += 8;
                    intData = Tools.BinaryToInt(strBit.substring(strBitIndex, strLastBit));
                    strBitIndex += 8;
                    // An 'X' field is 8 bits written in decimal, so 0xFF appends "255" and not
                    // "FF".
                    data += Integer.toString(intData);
                    break;
                case ' ': // Nouvelle donnee (Suivi des donnees brutes de la zone)
                case 'S': // Nouvelle zone (Change le type de zone pour les structure logiques different)
                {
                    // A ' ' or 'S' ends the current field. The FUNCTION of that row is then
                    // applied to the text built so far.
                    String function = zoneInfos[typeZoneIndex][ZonesInfosTypes.FUNCTION.val];
                    String action   = zoneInfos[typeZoneIndex][ZonesInfosTypes.ACTION.val];

                    // Call the needed function and check the result
                    try
                    {
                        // getMethod only finds public methods, so every validator named in
                        // zoneInfos must be public and take exactly one String. An empty or
                        // unknown name leaves data unchanged.
                        Method method = getClass().getMethod(function, String.class);
                        data = (String)method.invoke(this, data);
                        BeldarelReader.Log(TAG, "Data : " + data);
                    }
                    catch (NoSuchMethodException e)
                    {
                        if (!function.equals(""))
                        {
                            BeldarelReader.Log(TAG, function);
                        }
                    }
                    catch (InvocationTargetException error)
                    {
                        if (error.getTargetException() instanceof DataException)
                        {
                            DataException dataExcept = (DataException) error.getTargetException();

                            // Only the ACTION column decides what happens, not the exception
                            // message. With PASS the whole zone returns null. With INVALID or an
                            // empty action the error is thrown again. With any other action it is
                            // logged and the raw text is kept.
                            if (action.equals("PASS"))
                            {
                                return null;
                            }
                            else if (action.equals("INVALID") || action.equals(""))
                            {
                                throw new DataException(dataExcept.getMessage());
                            }
                            else
                            {
                                BeldarelReader.Log(TAG, "InvocationTargetException : " + dataExcept.getMessage());
                            }
                        }
                        else
                        {
                            BeldarelReader.Log(TAG, "InvocationTargetException : " + error.getMessage());
                        }
                    }
                    catch (Exception e)
                    {
                        BeldarelReader.Log(TAG, "Exception : " + e.getMessage());
                    }

                    // Sauvegarde un element de data si besoin
                    if (zoneInfos[typeZoneIndex][ZonesInfosTypes.CODE.val].equals("MTM-NAT") ||
                            zoneInfos[typeZoneIndex][ZonesInfosTypes.CODE.val].equals("ETM-NAT"))
                    {
                        // CheckETMDateAAMMJJ reads this value, so an MTM-NAT or ETM-NAT field must
                        // come before the date it governs. The value stays on this instance across
                        // later calls.
                        LAST_ETM_NAT = data;
                    }

                    // Add data to xml
                    elementData.setText(data);

                    if (numZone == 8 /*Fin de Vie Carte*/)
                    {
                        BeldarelReader.Log(TAG, elementData.getText());
                    }

                    zone.addContent(elementData);

                    data = "";

                    // Once typeZoneIndex reaches zoneInfos.length, no new element is created.
                    if (++typeZoneIndex < zoneInfos.length)
                    {
                        elementData = new Element(zoneInfos[typeZoneIndex][ZonesInfosTypes.CODE.val]);
                    }
                }

                break;
            }
        }

        return zone;
    }


    // Data Fonction
    ////////////////

    // Check le format du matricule et supprime la clef
    public String CheckMatricule(String value) throws DataException
    {
        // Example: "12345207890121" ends in '1', so position 6 becomes 'A' and the result is
        // "123452A789012". A last digit other than 1 or 2 is refused.
        if (value.length() != 14)
        {
            throw new DataException("Carte Invalide");
        }

        // Check si numerique
        CheckIsNumeric(value);

        // Cas particulier : positions 5-6 a "20", le 0 est remplace selon le dernier chiffre
        if ((value.charAt(5) == '2') && (value.charAt(6) == '0'))
        {
            StringBuilder matricule = new StringBuilder(value);

            if (value.charAt(13) == '1')
            {
                matricule.setCharAt(6, 'A');
            }
            else if (value.charAt(13) == '2')
            {
                matricule.setCharAt(6, 'B');
            }
            else
            {
                throw new DataException("Carte Invalide");
            }

            value = matricule.toString();
        }

        // Supprime la clef du matricule
        return value.substring(0, 13);
    }

    public String VIT_REG(String value) throws DataException
    {
        if (value.length() < 1 || value.length() > 2)
            throw new DataException("Carte Invalide");

        CheckIsNumeric(value);

        return value;
    }

    // Check si date est valide
    public String CheckETMDateAAMMJJ(String value) throws DataException
    {
        // Si on a deja une date invalide
        if (LAST_ETM_NAT.equals("15"))
        {
            // On ne stocke plus
            return value;
        }

        // Si la date est vide
        if (value.equals(""))
        {
            // "15" marks the date as missing or invalid. After that, every later date on this
            // instance is returned without being checked.
            LAST_ETM_NAT = "15";
            return value;
        }

        // On check si le type est numerique
        CheckIsNumeric(value);

        // A bad date does not throw here. It only sets LAST_ETM_NAT to "15", and the value is
        // returned as it came.
        try
        {
            // Si la date de derniere utilisation est bonne
            AM_VDG_AM_DLU(value, true);
        }
        catch (DataException e)
        {
            // On stocke que la date est invalide
            LAST_ETM_NAT = "15";
        }

        // On ne modifie pas la date
        return value;
    }

    public String CheckTransTypeExperimentation(String value) throws DataException
    {
        if (!value.equals("1"))
        {
            throw new DataException(PASS_LOGIC_ZONE);
        }

        return value;
    }

    public String CheckNetlinkTypeExperimentation(String value) throws DataException
    {
        if (!value.equals("2"))
        {
            throw new DataException(PASS_LOGIC_ZONE);
        }

        return value;
    }

    // Check si l'adresse est valide ou non
    public String CheckAddress(String value)
    {
        // '[' closes a line and is counted. '_' closes the last line and stops the scan.
        int count5B = 0;

        // Verifit la validite de l'adresse
        String address = "";
        String line = "";
        int num = 0;

        for (int i = 0; i < value.length(); ++i)
        {
            if (value.charAt(i) == Force5F("").charAt(0))
            {
                ++num;
                address += line + "\n";
                line = "";
            }
            else if (value.charAt(i) == Force5B("").charAt(0))
            {
                address += line + "\n";
                ++count5B;
                break;
            }
            else
            {
                line += value.charAt(i);
            }
        }

        // Si l'adresse est insuffisante on ne l'affiche pas
        if (num < 4 && count5B < 1)
        {
            // An address with fewer than four '[' and no '_' is dropped.
            return "";
        }

        return address;
    }

    // Si le dernier caractere de la valeur n'est pas un delimiteur, on ignore le champ
    public String CheckDelimiteurOrIgnore(String value)
    {
        // Empty values are kept. Any other value must end with '_' or '[' or it becomes "".
        if (value.length() < 1)
        {
            return value;
        }

        // Si la valeur ne se termine pas par un delimiteur, le champ est ignore
        if ((value.charAt(value.length() - 1) != Force5B("?").charAt(0)) &&
                (value.charAt(value.length() - 1) != Force5F("?").charAt(0)))
        {
            return "";
        }

        return value;
    }

    // Verifie si la chaine donne est uniquement numerique et de taille plus grande que 0 ou leve exception
    public String CheckIsNumeric(String value) throws DataException
    {
        if (value.length() == 0)
        {
            throw new DataException("Carte Invalide");
        }

        BeldarelReader.Log(TAG, "CheckIsNumeric : " + value);

        for (int i = 0; i < value.length(); ++i)
        {
            // This accepts every character from '0' to '?', so the '?' unset marker passes.
            if ((value.charAt(i) < '0') || (value.charAt(i) > '?'))
            {
                throw new DataException("Carte Invalide");
            }
        }

        return value;
    }

    // Verifie si la chaine donne est uniquement numerique et de taille plus grande que 0 ou leve exception
    public String CheckIsNumeric09(String value) throws DataException
    {
        if (value.length() == 0)
        {
            throw new DataException("Carte Invalide");
        }

        for (int i = 0; i < value.length(); ++i)
        {
            if ((value.charAt(i) < '0') || (value.charAt(i) > '9'))
            {
                throw new DataException("Carte Invalide");
            }
        }

        return value;
    }

    // Verifie si la valeur numerique donnee est la bonne ou leve exception
    public String CheckValueBetween0And9(String value) throws DataException
    {
        int valueInt;

        if (value.length() == 0)
        {
            throw new DataException("Carte Invalide");
        }

        try
        {
            // parseInt accepts forms like "07" or "+7", so these pass as long as the value is
            // within range.
            valueInt = Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            throw new DataException("Carte Invalide");
        }

        BeldarelReader.Log(TAG, "Check : " + valueInt);

        if (valueInt < 0 || valueInt > 9)
        {
            throw new DataException("Carte Invalide");
        }

        return value;
    }

    // Verifie si la valeur numerique donnee est la bonne ou leve exception
    public String CheckValueBetween1And9(String value) throws DataException
    {
        int valueInt;

        if (value.length() == 0)
        {
            throw new DataException("Carte Invalide");
        }

        try
        {
            valueInt = Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            throw new DataException("Carte Invalide");
        }

        if (valueInt < 1 || valueInt > 9)
        {
            throw new DataException("Carte Invalide");
        }

        return value;
    }

    // Verifie si la date annee/mois/jour est valide ou leve exception
    // Verifie si la date annee/mois est valide ou leve exception
    public String CheckDate(String value) throws DataException
    {
        // Four characters means YYMM with a month from 1 to 12. Six or eight characters means a
        // full date with the day checked against the month.
        if (value.length() == 4)
        {
            CheckDateAAMM(value);
        }
        else if (value.length() == 6 || value.length() == 8)
        {
            AM_VDG_AM_DLU(value, true);
        }
        else
        {
            throw new DataException("Carte Invalide");
        }

        return value;
    }

    // Verifie si la date annee/mois/jour est valide ou leve exception
    // Verifie si la date annee/mois est valide ou leve exception
    public String CheckLunarDate(String value) throws DataException
    {
        if (value.length() == 4)
        {
            CheckDateAAMM(value);
        }
        else if (value.length() == 6 || value.length() == 8)
        {
            // false skips the upper bounds, so only month >= 1 and day >= 1 are checked.
            AM_VDG_AM_DLU(value, false);
        }
        else
        {
            throw new DataException("Carte Invalide");
        }

        return value;
    }

    // Verifie si la date est set et la verifie
    // Verifie si la date annee/mois/jour est valide ou leve exception
    // Verifie si la date annee/mois est valide ou leve exception
    public String CheckDateIfSet(String value) throws DataException
    {
        // Verifit si la date est set
        if (AM_DNR(value))
        {
            // An empty value or one made only of '?' counts as not filled in and is returned
            // without a check.
            return value;
        }

        // Verifie si la date est valide
        return CheckDate(value);
    }

    // Verifie si la date est set et la verifie
    // Verifie si la date annee/mois/jour est valide ou leve exception
    // Verifie si la date annee/mois est valide ou leve exception
    public String CheckLunarDateIfSet(String value) throws DataException
    {
        // Verifie si la date est set
        if (AM_DNR(value))
        {
            return value;
        }

        // Verifie si la date est valide
        return CheckLunarDate(value);
    }

    // Verifie si la date est valide
    // Verifie si la date annee/mois/jour est valide ou retourne "" exception
    // Verifie si la date annee/mois est valide ou retourne "" exception
    public String CheckDateOrRemove(String value) throws DataException
    {
        try
        {
            CheckDate(value);
        }
        catch (DataException e)
        {
            // Any date that CheckDate refuses becomes "" here instead of throwing.
            return "";
        }

        return value;
    }

    // Verifie si la format AAMM soit le bon ou leve exception
    public void CheckDateAAMM(String value) throws DataException
    {
        if (value.length() != 4)
        {
            throw new DataException("Carte Invalide");
        }

        // Check si la date est numerique
        CheckIsNumeric(value);

        // Verifie le mois
        int valueInt;
        try
        {
            valueInt = Integer.parseInt(value.substring(2, 4));
        }
        catch (NumberFormatException e)
        {
            throw new DataException("Carte Invalide");
        }

        // The month is the last two characters, so "2513" fails and "2512" passes.
        if (valueInt < 1 || valueInt > 12)
        {
            throw new DataException("Carte Invalide");
        }
    }

    // Verifie si la chaine donne est uniquement alphabetque et de taille plus grande que 0 ou leve exception
    public String CheckIsAlphabetic(String value) throws DataException
    {
        if (value.length() == 0)
        {
            throw new DataException("Carte Invalide");
        }

        for (int i = 0; i < value.length(); ++i)
        {
            if (!((value.charAt(i) >= 'A' && value.charAt(i) <= 'Z') || (value.charAt(i) >= 'a' && value.charAt(i) <= 'z')))
            {
                throw new DataException("Carte Invalide");
            }
        }

        return value;
    }

    public String Remove5F5B(String value)
    {
        if (value == null)
            return "";

        // Remplace les delimiteurs et les '?' par des espaces
        value = value.replace(Force5B("").charAt(0), ' ');
        // Both delimiters and '?' become spaces, and a backslash becomes an apostrophe. Null gives
        // "".
        value = value.replace(Force5F("").charAt(0), ' ');
        value = value.replace("?", " ");
        value = value.replace("\\", "'");

        // Retourne les datas
        return value;
    }

    // Check si une valeur existe. Si non leve une exception passe
    public String NotNull(String value) throws DataException
    {
        // Whether an empty value skips the zone or fails it depends on the ACTION of that row.
        if (value.length() == 0)
        {
            throw new DataException(PASS_LOGIC_ZONE);
        }

        return value;
    }

    /**
     * SW1 must be 0x90, and SW2 must have bits 0, 6 and 7 clear as tested by Tools.CheckBit.
     */
    private void CheckSW(int sw1, int sw2) throws DataException
    {
        // if sw1 not 0x90, it's error
        if (sw1 != 0x90)
            throw new DataException("Carte Invalide");

            // AT1.Bit0 à 0 apres toute commande UPDATE, AT1.bit0 a 1 apres UPDATE avec erreur
        else if (Tools.CheckBit(sw2, 0))
            throw new DataException("Carte Invalide");

            // UPDATE en erreur
        else if (Tools.CheckBit(sw2, 6))
            throw new DataException("Carte Invalide");

            // Tentative d'UPDATE hors des limites de l'EF (file d'attente positionne)
        else if (Tools.CheckBit(sw2, 7))
        throw new DataException("Carte Invalide");
    }


    // Fonction de conversion et de calcul
    //////////////////////////////////////

    // Verifie si la date a la valeur non renseigne ("?")
    public boolean AM_DNR(String value)
    {
        if (value.length() == 0)
            return true;

        // Return true if all characters are '?' (?????)
        return value.matches("^"+"\\?"+"*$");
    }


    // Transforme la date AA en AAAA et verifie la date annee/mois/jour au format AAAAMMJJ
    public void AM_VDG_AM_DLU(String value, boolean checkJour) throws DataException
    {
        int year, month, day;

        // Transform date year to 4 digit (AA to AAAA)
        if (value.length() == 6)
        {
            try
            {
                year = Integer.parseInt(value.substring(0, 2));
                // A six-digit date gets a four-digit year: "850312" becomes "19850312" and
                // "250312" becomes "20250312".
                value = Integer.toString(AM_P40(year)) + value.substring(2, 6);
            }
            catch (NumberFormatException e)
            {
                throw new DataException("Carte Invalide");
            }
        }

        // Verifie le format
        if (value.length() != 8)
            throw new DataException("Carte Invalide");

        try
        {
            year = Integer.parseInt(value.substring(0, 4));
            month = Integer.parseInt(value.substring(4, 6));
            day = Integer.parseInt(value.substring(6, 8));

            // Dans tout les cas si le mois ou le jour sont vide
            // (Janvier n'a pas de 0 et le jour commence a 1)
            if (month < 1 || day < 1)
                throw new DataException("Carte Invalide");

            // Si il faut verifier le mois et le jour
            if (checkJour)
            {
                // Verifie le mois et le jour
                if (month > 12)
                    throw new DataException("Carte Invalide");

                // Only runs when checkJour is true. The year is passed so the day limit can depend
                // on it.
                if (day > Tools.GetMaxDayInMonth(month, year))
                    throw new DataException("Carte Invalide");
            }
        }
        catch (NumberFormatException e)
        {
            throw new DataException("Carte Invalide");
        }
    }

    // Ajoute 19 ou 20 a l'annee au format AA
    public int AM_P40(int value)
    {
        // 40..99 maps to 1940..1999 and 0..39 maps to 2000..2039.
        return (value + (value >= 40 ? 1900 : 2000));
    }

    // Retourne le delimiteur '_'
    public String Force5B(String value)
    {
        // The argument is ignored. This always returns "_".
        return "_";
    }

    // Retourne le delimiteur '['
    public String Force5F(String value)
    {
        // The argument is ignored. This always returns "[".
        return "[";
    }
}
