package fr.beldarel.service_smartvitale;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.jdom2.Element;

/*
*	Cette class est Statique; elle possed plusieur fonction utile de conversion de type,
*   permet également de traduire une date en un objet Date java.
*/
public class Tools
{
    
	/*
		2 formes de compression (contrôle de code)
	*/
	public static String UncompactBoolean(int Nombre)
	{
		// Only inputs 0 and 1 give "0" or "1"; every other value, negative ones included, gives
		// "?". Example: 1 + 0x30 = 0x31, which is '1'.
		Nombre+=0x30; //On commence à 0x30
		if(Nombre==0x30 || Nombre==0x31) //Si ce sont bien les chiffres 1 ou 0
			return "" + (char)Nombre;
		return "?";
	}
	public static String UncompactSmallNumeric(int Nombre)
	{
		// Comme UncompactBoolean, mais les valeurs de 0 à 14 sont autorisées
		// et renvoyées sous forme de nombre
		Nombre+=0x30; //On commence à 0x30
		// Accepts 0 to 14 and returns them as decimal text; 15 and above, or negative values, give
		// "?".
		if(Nombre<0x30 || Nombre > 0x3E) //Si ce sont les 15 premiere
			return "?";
		Nombre-=0x30;
		return "" + Nombre;
	}
	
	/*
		Les 3 formes suivantes ce comporte de la même façon
	*/	
	public static String UncompactBigNumeric(int Nombre)
	{
		Nombre+=0x30;
		// Accepts 0 to 15. Values 10 to 15 come back as two decimal digits ("10" to "15"), not as
		// one character.
		if(Nombre<0x30 || Nombre > 0x3F) //Si ce sont les 16 premiere
			return "?";
		Nombre-=0x30;
		return "" + Nombre;
	}

	public static String UncompactAlpha(int Nombre)
	{
		// Six-bit code offset from 0x40, so 1 gives "A" and 26 gives "Z". Code 0 gives a space, 28
		// gives "-" and 29 gives "'".
		if( Nombre<0 || Nombre>63 )
			return "?";
		Nombre+=0x40;
		switch(Nombre)
		{
			case 0x40: return " ";
			case 0x5C:	return "-";
			case 0x5D:	return "'";
			default: return "" + (char)Nombre;
		}
	
	}

	public static String UncompactAlphaNumeric(int Nombre)
	{	
		// Codes 0 to 95 map onto 0x20 to 0x7F, so 33 gives "A".
		if( Nombre<0 || Nombre>95 )
			return "?";
		Nombre+=0x20;
		return "" + (char)Nombre;
	}
	
	/*
		Retourne le hash SHA-256 du texte sous forme hexadécimale
	*/
	public static String ToSHA256(String text) 
	{
        byte[] HashText = ToSHA256Bytes(text);

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < HashText.length; i++)
		{
                    // Masking with 0xff keeps negative bytes from sign-extending into eight hex
                    // digits. Padding keeps each byte at exactly two characters, so the result is
                    // always 64 characters.
                    String hex = Integer.toHexString(0xff & HashText[i]);
                    if ( hex.length() == 1 )
                        sb.append('0');
                    sb.append( hex );
        }
        return sb.toString();
	}

	/*
		Calcule le hash SHA-256 du texte encodé en UTF-8
	*/
	public static byte[] ToSHA256Bytes(String text) 
	{
        MessageDigest mdAlgorithm = null;
        try{
            mdAlgorithm = MessageDigest.getInstance( "SHA-256" );
       }catch(NoSuchAlgorithmException e) { e.printStackTrace(); return null; }
       
       // Returns null when SHA-256 or UTF-8 is not available, so callers must check for null.
       try { return mdAlgorithm.digest(text.getBytes("UTF-8"));} 
       catch (UnsupportedEncodingException e) {e.printStackTrace();return null;}
   }
	
	/*
		Declare un nombre divisé sous forme de plusieurs parties; blob devient un nombre normal
		NB : Ne fonction que pour un nombre entier (Positif seulement)
		NB : nombre de bytes doit être compris entre 0 et 4
	*/
		
	public static int RegroupBytes(int[] bytes, int debut, int fin)
	{
		int TotalNewBlob=0;
		// An invalid range returns 0, which cannot be told apart from a real zero. The first
		// element is the most significant: {0x01, 0x02} over 0..1 gives 0x0102 = 258. Each element
		// must be in 0 to 255, or it spills into its neighbour.
		if(debut<0|| debut>fin || fin >=bytes.length) //erreur
			return 0;

		while(debut<=fin)
		{
			TotalNewBlob+= ((bytes[debut])<<((fin-debut)*8));
			debut++;
		}
		return TotalNewBlob;
	}

	/*
		Verifie si le bit correspond à 1 (TRUE) ou 0 (FALSE)
		prend en paramettre le UnByte et le numero du bit dans ce UnByte
		le bit est reconnu par le compteur de droite à gauche
		Ex : avec CheckBit(128,7) ==> On obtient 1 (const) car 128 en binaire = 10000000
	*/
	public static boolean CheckBit(int UnByte, int Cible)
	{
		// A negative Cible reaches ExtractBits, which returns 0, so the result is false.
		if(Cible>31)
			return false;
		return GetBit(UnByte, Cible) == 1;
	}
	
	/*
	Comme CheckBit mais retourne la valeur du bit <Cible> (0 ou 1)
	*/
	public static int GetBit(int UnByte, int Cible)
	{
		if(Cible>31)
			return 0;
		return ExtractBits(UnByte, Cible, Cible);
	}
	
	public static int ExtractBits(int input, int lowBit, int highBit)
	{
		return ExtractBits(input, 32, lowBit, highBit);
	}
	public static int ExtractBits(int input, int bits, int lowBit, int highBit)
	{
		//  1   2   3   4   5   6   7   8
		// d7  d6  d5  d4  d3  d2  d1  d0
		if (highBit < bits && highBit >= 0 && lowBit <= highBit)
			return (input << (bits - highBit -1)) >>> (lowBit + bits - highBit - 1);
		else 
			return 0;
	}
	
	
	
	public static String ToBinaryString(int nombre)
	{
	    // Pads to at least 8 characters only. Values above 255 give longer strings, and negative
	    // values give 32 characters.
	    return String.format("%8s", Integer.toBinaryString(nombre)).replace(' ', '0');
	}
	
	public static int BinaryToInt(String Binary)
	{
		// Throws NumberFormatException on anything other than binary digits.
		return Integer.parseInt(Binary,2);
	}

	// Converti un nombre en une chaine de chiffre = 2 charactere
    public static String ToTwoDigit(int tochange)
    {
    	return ToTwoDigit(Integer.toString(tochange));
    }

	
    public static String ToTwoDigit(String tochange)
    {
    	return ToXDigit(tochange, 2);
    }
      
    public static String ToFourDigit(int tochange)
    {
    	return ToFourDigit(Integer.toString(tochange));
    }

    public static String ToFourDigit(String tochange)
    {
    	return ToXDigit(tochange, 4);
    }
    
    public static String ToXDigit(String tochange, int format) 
    {
    	//This function ensures that a number is passd into the string as format digits. If there are less, the number will be preceeded by zeros.
    	if (tochange.length()>format) //on ne garde que les derniers chiffres
    		tochange = tochange.substring(tochange.length()-format,tochange.length());
    	return String.format("%"+format+"s", tochange).replace(' ', '0');
     }
   
    public static Date GetDateFromString(String Texte)
    {
		// AAAAMMDD
		if(Texte.length()!=8)
			return null;
    	// A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe.
    	// It is lenient by default, so an out-of-range month or day rolls over instead of failing.
    	// A parse error is logged and null is returned.
    	SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd",Locale.FRANCE);
		Date date = null;
    	try { date = SDF.parse(Texte); } 
    	catch (Exception e) { BeldarelReader.Log("Tools",e.getMessage()); }
		return date;
    }
    
    public static int GetAgeFromDate(Date StartDate, Date EndDate)
    {
    	Calendar Naissance = Calendar.getInstance();
    	Naissance.setTime(StartDate);
    	
    	// Age is measured from StartDate to EndDate.
    	Calendar dateFin = Calendar.getInstance();
    	dateFin.setTime(EndDate);
    	int age = dateFin.get(Calendar.YEAR) - Naissance.get(Calendar.YEAR);

    	// Subtracts one year when this year's birthday has not been reached yet. A future
    	// StartDate is clamped to 0.
    	if (dateFin.get(Calendar.MONTH) < Naissance.get(Calendar.MONTH))
    	    age -= 1;
    	else if (dateFin.get(Calendar.MONTH) == Naissance.get(Calendar.MONTH) &&  dateFin.get(Calendar.DAY_OF_MONTH) < Naissance.get(Calendar.DAY_OF_MONTH))
    		age -= 1;

    	if(age<0)
    		return 0;
    	return age;
    }
    
	public static boolean AM_BISSEX(int annee)
    {
	    //Determiner si l'annee est bissectille
        if ((annee % 4) == 0 && ((annee % 100) !=0 || (annee % 400) == 0))
            return true;
        return false;
    }
    public static int GetMaxDayInMonth(int month, int year)
    {
    	//1ANVIER /2FEVRIER /3MARS /4AVRIL /5MAI /6JUIN /7JUILLET /8AOUT /9SEPTEMBRE /OCTOBRE /11NOVAMBRE /12DECENBRE
    	final boolean bissextile = AM_BISSEX(year);
    	// Months are 1-based (1 is January), unlike Calendar.MONTH. Any other value returns 0.
    	switch (month)
    	{
	    	case 1 :
	    	case 3 :
	    	case 5 :
	    	case 7 :
	    	case 8 :
	    	case 10:
	    	case 12:
	    		return 31;
	    	case 4:
	    	case 6:
	    	case 9:
	    	case 11:
	    		return 30;
	    	case 2:
	    		return bissextile ? 29 : 28; 
	    	default: return 0;
    	}
    }

    public static Element CreateNewElement(String name, String text)
    {
    	Element element = new Element(name);
		element.setText(text);
		return element;
    }
    
    // retourne l'élément parent pour une utilisation dans une boucle en cascade
    public static Element AddContentToElement(Element in, String name, String text)
    {
    	// addContent returns the parent itself, which is what allows calls to be chained.
    	return in.addContent(CreateNewElement(name,text));
    }
    
    
    
    
    // cette fonction vérifie les deux premier bit et check s'ils sont respectivement égale a 0 et 0
    
    public static boolean CheckTwoFirstBitEqualZero(int input)
    {
    	// True only for 0 to 0x3FFFFFFF. The unsigned shift makes negative values false.
    	return (input >>>30) == 0;
    }
    
    public static boolean CheckTwoFirstBitEqualZeroOnByte(int input)
    {
    	// True only for 0 to 63. Values above 255 are false too.
    	return (input >>>6) == 0;
    }
}
