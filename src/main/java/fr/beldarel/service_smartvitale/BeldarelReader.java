/*
 * Runs one card read from start to file. StartReaderProcess stops any earlier session and starts a
 * Bluetooth connection. Once a reader is available, Connected registers mHandler for card-status
 * messages and starts a DataExtractor. ExtractionFinished then writes the result, with a SHA-256
 * HASH element added, to card.xml in the app files directory, or deletes that file after a read
 * error. mHandler uses the reader's lastCardStatus to tell a removal from an insertion: it deletes
 * the file when the card goes and restarts extraction when a card comes back. Connected needs
 * StartReaderProcess to have run first.
 */
package fr.beldarel.service_smartvitale;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class BeldarelReader
{
	private static final String TAG = "ClassBeldarelReader";

	public static final String InvalidCardError				= "Carte Invalide";
	/**
	 * ExtractionFinished(String) compares the error with this exact text using equals, and a match
	 * takes the delete-and-stop path instead of writing an error document.
	 */
	public static final String responseErrorString			= "Erreur lors de la lecture";
	private static final boolean DEBUG 	= false;

	public Context m_context;
	private String m_feitienId;
	private String m_serialNumber;
	/**
	 * Set only in Connected; mHandler and ExtractionFinished(String) dereference it, so both rely
	 * on Connected having run.
	 */
	private ft_reader m_reader;
	/**
	 * StopReaderProcess(false) keeps this object, so a later card-present message can restart
	 * extraction on it; only StopReaderProcess(true) clears it.
	 */
	private DataExtractor m_dataExtractor;
	private BluetoothMgr m_bluetoothMgr;

	//--------------------------------------------------------------------
	// Initialisation constructeur
	//--------------------------------------------------------------------
	public BeldarelReader(Context p_context)
	{
		// All session fields start empty, so the StopReaderProcess call made by the first
		// StartReaderProcess finds nothing to power off or release.
		m_context = p_context;
		m_dataExtractor = null;
		m_feitienId = "";
		m_serialNumber = "";
		m_reader = null;
	}

	//--------------------------------------------------------------------
	// Démarage processus de lecture (recherche lecteur)
	//--------------------------------------------------------------------
	public void StartReaderProcess(String p_sFeitienId, String p_sSerialNumber)
	{
		if (m_context == null)
			return;

		// Powers off and stops any previous read before starting a new one. Passing true also
		// releases the previous Bluetooth manager, which is replaced below.
		StopReaderProcess(true);
		m_feitienId = p_sFeitienId;
		m_serialNumber = p_sSerialNumber;

		// A new manager is built on every start and receives this object as its callback target,
		// along with the id stored just above.
		m_bluetoothMgr = new BluetoothMgr(this, m_feitienId);
		m_bluetoothMgr.DoBluetoothConnection();
	}

	//--------------------------------------------------------------------
	// Callback BluetoothMgr
	//--------------------------------------------------------------------
	public void Connected(ft_reader p_reader)
	{
		m_reader = p_reader;
		m_reader.GetCardStatus();

		Log(TAG, "GetCardStatus OK");

		// Built only after m_reader is set, using the serial number that StartReaderProcess
		// stored.
		m_dataExtractor = new DataExtractor(this, m_reader, m_serialNumber);
		try
		{
			// If registration throws, the error is only logged and extraction still starts below.
			m_reader.RegisterCardStatusMonitoring(mHandler);
		}
		catch (DataException dataException)
		{
			Log(TAG, dataException.getMessage());
		}

		m_dataExtractor.StartDataExtration();
	}

	//--------------------------------------------------------------------
	// Callback DataExtractor
	//--------------------------------------------------------------------
	public void ExtractionFinished(Element rootCard)
	{
		// The hash covers the element's text content before HASH is added, so the digest never
		// includes itself; error documents are hashed the same way.
		Element eHash = new Element("HASH");
		String hashCode = Tools.ToSHA256(rootCard.getValue());
		eHash.setText(hashCode);
		rootCard.addContent(eHash);

		WriteFile(rootCard);
		// Passing false powers the reader off and stops the extractor but keeps the extractor
		// object, and it keeps the Bluetooth manager while that manager reports a connection.
		StopReaderProcess(false);
	}

	//--------------------------------------------------------------------
	// Extraction terminée avec invalidité carte
	//--------------------------------------------------------------------
	public void ExtractionFinished(String error)
	{
		// Only the exact read-error text skips the document: the status is set to 3, card.xml is
		// removed and the reader stops. Any other text, such as InvalidCardError, becomes
		// CardData/error and is then hashed and written like a full read.
		if (error.equals(responseErrorString))
		{
		    m_reader.lastCardStatus = 3;
			DeleteFile();
			StopReaderProcess(false);
			return;
		}

		Element root = new Element("CardData");
		Element errorElt = new Element("error");
		errorElt.setText(error);
		root.addContent(errorElt);
		
		ExtractionFinished(root);
	}

	//--------------------------------------------------------------------
	// Arret lecture
	//--------------------------------------------------------------------
	public void StopReaderProcess(boolean all)
	{
		if (m_reader != null)
			m_reader.PowerOFF();

		if (m_dataExtractor != null)
		{
			m_dataExtractor.onDestroy();

			if (all)
				m_dataExtractor = null;
		}

		// With all set to false, a manager that is no longer connected is released, so the next
		// StartReaderProcess builds a new one.
		if (m_bluetoothMgr != null && (all || !m_bluetoothMgr.IsConnected()))
		{
			m_bluetoothMgr.onDestroy();
			m_bluetoothMgr = null;
		}
	}

	//--------------------------------------------------------------------
	// Gestion changement status carte
	//--------------------------------------------------------------------
	private final Handler mHandler = new Handler()
	{
		// The no-argument Handler is created when this object is built, so messages run on that
		// thread's Looper, which must exist at that point.
		@Override
		public void handleMessage(Message msg)
		{
			Log(TAG, "Card What : " + msg.what);
			
			// Message de statut carte
			if (msg.what != 57345)
				return;

			// Only messages whose what equals 57345 get here; arg1 then holds the status code.
			Log(TAG, "Card Status : " + msg.arg1);
			
			// Plusieurs cas possible en retour
			switch(msg.arg1)
			{
				// These three codes share one path, which treats the card as removed.
				case 2:
				case 3:
				case 612:
					// The saved file is dropped first. The extractor is stopped only if the
					// previous status was 1, which is why status 3 is written after that test.
					DeleteFile();

					// Verification debranchement carte (si lecture en cours -> on stop l'extraction)
					if (m_reader.lastCardStatus == 1 && m_dataExtractor != null)
						m_dataExtractor.onDestroy();

					Log("IFD", "Card Asbent");
					m_reader.lastCardStatus = 3;
					break;

				case 1:
					// Repeated status-1 messages are ignored, so only a change to 1 can restart
					// extraction. For example, 3 then 1 then 1 starts it once.
					if (m_reader.lastCardStatus != 1)
					{
						Log("IFD", "Card Present");

						m_reader.lastCardStatus = 1;

						// A restart needs an extractor that is not mid-read, so an insertion
						// during Connected's own extraction does not start a second one.
						if (m_dataExtractor != null && !m_dataExtractor.extractionInProgress)
							m_dataExtractor.StartDataExtration();
					}

					break;
			}
		}
	};

	//--------------------------------------------------------------------
	// DELETTE FILE
	//--------------------------------------------------------------------
	public void DeleteFile()
	{
		// Same name and folder as WriteFile. The result of delete is ignored, so a missing file is
		// not an error.
		File file = new File(m_context.getFilesDir(), "card.xml");
		file.delete();
		Log(TAG, "File card.xml deleted");
	}

	//--------------------------------------------------------------------
	// WRITE FILE
	//--------------------------------------------------------------------
	public void WriteFile(Element root)
	{
		try
		{
			File file = new File(m_context.getFilesDir(), "card.xml");
			file.delete();

			XMLOutputter xmlOutput = new XMLOutputter(Format.getPrettyFormat());		
			FileOutputStream fs = new FileOutputStream(file);
			// The finally block closes the stream even when output fails. The IOException then
			// reaches the catch below, where it is only logged and no media scan takes place.
			try
			{
				xmlOutput.output(root, fs);
				fs.flush();
			}
			finally
			{
				fs.close();
			}

			// Asks the media scanner to index the written path; the listener only logs the path
			// and URI it receives.
			MediaScannerConnection.scanFile(m_context,
				new String[] { file.toString() }, null,
				new MediaScannerConnection.OnScanCompletedListener()
				{
					@Override
					public void onScanCompleted(String path, Uri uri)
					{
						Log("ExternalStorage", "Scanned " + path + ":");
						Log("ExternalStorage", "-> uri=" + uri);
					}
				}
			);
			
			Log(TAG, "File card.xml created");
		}
		catch (IOException e)
		{
			Log(TAG, "Error Write : " + e.getMessage());
		} 
	}

	//--------------------------------------------------------------------
	// LOG ou TRACE
	//--------------------------------------------------------------------
	public static void Log(String tag, String message)
	{
	}
}
