/*
 * Holds values read from a card and classifies it: SetApplicationNumber stores the application
 * number and EC1 and sets the card type from number ranges, throwing DataException outside them,
 * and GetCardTypeString gives a French label for that type.
 */
package fr.beldarel.service_smartvitale;

public class Card
{
    enum CardType
    {
        REAL,
        TEST,
        DEMO
    };
    enum VitalType
    {
        VITALE_1,
        VITALE_2
    };
    public VitalType m_vitalType;
    private int m_applicationNumber = 0;
    private int m_EC1 = 0;

    public CardType m_cardType;
    public int serialNumber = 0;
    public int embedderNumber = 0;
    public int ADLAddress = 0;
    public int ADTAddress = 0;

    public boolean extractFinished = false;

    public Card()
    {
        m_vitalType = VitalType.VITALE_1;
        m_cardType = CardType.TEST;
    }

    public void SetApplicationNumber(int applicationNumber, int EC1) throws DataException
    {
        m_applicationNumber = applicationNumber;
        m_EC1 = EC1;

        // For example, 16280 with EC1 3 gives DEMO and with any other EC1 gives TEST, and 16313 is
        // also TEST. Both fields are stored before this check, so a rejected number still
        // overwrites them while the type keeps its previous value.
        if (m_applicationNumber >= 16256 && m_applicationNumber <= 16271) {
            m_cardType = CardType.REAL;
        }
        else if (m_applicationNumber >= 16272 && m_applicationNumber <= 16287) {
            if (m_EC1 == 3)
                m_cardType = CardType.DEMO;
            else
                m_cardType = CardType.TEST;
        }
        else if (m_applicationNumber == 16313) {
            m_cardType = CardType.TEST;
        } else {
            throw new DataException("Carte Invalide");
        }
    }

    public String GetCardTypeString() {
        switch (m_cardType) {
            case TEST:
                return "Vitale de test";
            case DEMO:
                return "Vitale de d\u00e9mo";
            case REAL:
                return "";
        }
        return "Error";
    }

    public int GetApplicationNumber() { return m_applicationNumber; }

    public int GetEC1() { return m_EC1; }
}
