package fr.beldarel.service_smartvitale;

//Déclaration d'un type en version énumération
enum ZonesInfosTypes 
{
    /**
     * These two groups are separate index sets. val repeats across them, so it cannot identify a
     * constant.
     */
    CODE (0),
    FUNCTION (1),
    ACTION (2),
	
	DISPLAY_ZONE (0),
	DISPLAY_CODE (1),
	DISPLAY_FORMAT (2),
	DISPLAY_LIBELE (3),
	;
    int val;
    ZonesInfosTypes(int v)
    {
        val = v;
    }
}
