/*
 * Wraps a Card built on the reader's streams and tracks power state locally, so power calls do
 * nothing when already in the requested state and GetAtr and GetData return null while off. APDUs,
 * given as hex strings or bytes, go through transApdu; the response is copied into a Data object,
 * and two return codes become DataException.
 */
package fr.beldarel.service_smartvitale;

import android.os.Handler;

import com.feitian.reader.devicecontrol.Card;
import com.feitian.readerdk.Tool.Tool;

import java.io.InputStream;
import java.io.OutputStream;

/*
 * Classe permettant de controler le lecteur de carte
 */

public class ft_reader {
    private static final String TAG = "ft_reader";
	private Card inner_card;
	private boolean m_isPowerOn;
	public int lastCardStatus;
	
	public ft_reader(InputStream card_in, OutputStream card_out) {
		inner_card = new Card(card_in, card_out);
		m_isPowerOn = false;
		// Stays -2 until GetCardStatus first queries the card while powered off.
		lastCardStatus=-2;
	}
	
	public boolean IsPowerOn()
	{
		return m_isPowerOn;
	}
	
	public void PowerON()
	{
		if (m_isPowerOn)
			return;
		int ret = inner_card.PowerOn();
		// The flag changes only on a 0 return, so a failed PowerOn leaves the reader marked off
		// and a later PowerON call retries.
		if (ret == 0)
			m_isPowerOn = true;
		BeldarelReader.Log(TAG, "PowerOn Return : " + ret);
	}
	
	public void PowerOFF()	{
		if (!m_isPowerOn)
			return;
		int ret = inner_card.PowerOff();
		if (ret == 0)
			m_isPowerOn = false;
		BeldarelReader.Log(TAG, "PowerOff Return : " + ret);
	}

	public byte[] GetAtr() {
		if (!m_isPowerOn)
			return null;
		return inner_card.getAtr();
	}
	
	public String getSerialNum(){
		byte bSerialNum[] = new byte [128];
		int dwSerialNum[] = new int[1];
		inner_card.FtGetSerialNum(bSerialNum, dwSerialNum);
		bSerialNum[dwSerialNum[0]] = 0;
		String sn = new String (bSerialNum);
		if(sn.length()<dwSerialNum[0]) return sn;
		return sn.substring(0,dwSerialNum[0]);
		
	}
	
	public int GetCardStatus()
	{
		// While powered on, 2 is returned without asking the card and lastCardStatus keeps its
		// previous value.
		if (m_isPowerOn)
			return 2;
		lastCardStatus =  inner_card.getcardStatus();
		BeldarelReader.Log(TAG, "Card Status : " + lastCardStatus);
		return lastCardStatus;
	}

	public void RegisterCardStatusMonitoring(Handler handler) throws DataException
	{
		if (inner_card.registerCardStatusMonitoring(handler) != 0)
			throw new DataException("Erreur du lecteur");
		BeldarelReader.Log(TAG, "Card Status Monitoring started");
	}
	
	public Data GetData(String APDU) throws DataException
	{
		return GetData(Tool.hexStringToBytes(APDU));
	}
	
	public Data GetData(byte[] APDU) throws DataException
	{
		if (!m_isPowerOn)
			return null;
		Data result = new Data();
    	BeldarelReader.Log(TAG, Tool.byte2HexStr(APDU, APDU.length));
		byte[] response = new byte[1024];
        int[] retLen = new int[2];
    	// Only 61441 and 61442 raise an exception; any other code keeps the first retLen[0] bytes
    	// of the response.
    	switch (inner_card.transApdu(APDU.length, APDU, retLen, response)) {
    	case 61441:
    	case 61442:
    		throw new DataException("Erreur lors de la lecture de la carte");
    	default:
    		break;
		}
    	result.SetData(response, retLen[0]);
    	BeldarelReader.Log(TAG, "Reponse (" + result.GetLength() + ") : " + result.GetString());
    	return result;
	}
}
