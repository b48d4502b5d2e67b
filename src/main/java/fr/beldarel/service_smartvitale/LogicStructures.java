/*
 * Holds fixed lookup tables for card zones, indexed by zone number from 0 to 53. For zone i,
 * zonesNames, zonesStruct and zonesInfos give in parallel its name, a space-terminated field
 * pattern, and one row per field holding a tag, a check name and a third marker. For every zone,
 * the number of fields in the pattern equals the number of rows in the matching zonesInfos entry,
 * and unused indices are empty in all three tables. The two display tables pick fields by zone
 * name and tag, and add a format and a label to each.
 */
package fr.beldarel.service_smartvitale;

/**
 * Holds only static package-private arrays. No method here reads or checks them, so whoever edits
 * the tables must keep them aligned by index.
 */
public final class LogicStructures
{
    //-------------------------
    //  Numerique                   : N
    //  n : B-->N                   : n (minuscule)
    //  Alphabetique                : A
    //  a : B-->A                   : a (minuscule)
    //  Alphanumerique              : B
    //-------------------------

    private LogicStructures()   //  Empeche l'instanciation
    {
        // Throwing here also blocks instances created through reflection, not just through new.
        throw new AssertionError();
    }

    /**
     * The position is the zone number, so entries must not be removed or reordered: the empty
     * strings at 19 to 29 and 33 to 50 keep zones 30 to 32 and 51 to 53 at their indices. The
     * names famille, benef, nom_patronyme, NIR, service_AMO_famille, at and admin_carte also serve
     * as zone keys in the display tables below, so renaming one here means renaming it there too.
     * For example, zone 7 is NIR, with pattern aaaaaaaaaaaaa nnnnnnnn and fields NIR-CER and
     * DAT-CER.
     */
    static String[] zonesNames =
            {
                    //Carte
                    "famille",                          //  0
                    "ETM_Famille",                      //  1
                    "benef",                            //  2
                    "mutuelle_benef",                   //  3
                    "transcard",                        //  4
                    "netlink",                          //  5
                    "nom_patronyme",                    //  6
                    "NIR",                              //  7
                    "adresse",                          //  8
                    "compl_ETM_benef",                  //  9
                    "compl_mutu",                       //  10
                    "service_AMO_famille",              //  11
                    "service_AMO_benef",                //  12
                    "at",                               //  13
                    "amc",                              //  14
                    "ruf_famille",                      //  15
                    "compl_benef_AMO",                  //  16
                    "commune_compl",                    //  17
                    "compl_benef",                      //  18
                    "",                                 //  19
                    "",                                 //  20
                    "",                                 //  21
                    "",                                 //  22
                    "",                                 //  23
                    "",                                 //  24
                    "",                                 //  25
                    "",                                 //  26
                    "",                                 //  27
                    "",                                 //  28
                    "",                                 //  29
                    "E128",                             //  30
                    "E111",                             //  31
                    "E112",                             //  32
                    "",                                 //  33
                    "",                                 //  34
                    "",                                 //  35
                    "",                                 //  36
                    "",                                 //  37
                    "",                                 //  38
                    "",                                 //  39
                    "",                                 //  40
                    "",                                 //  41
                    "",                                 //  42
                    "",                                 //  43
                    "",                                 //  44
                    "",                                 //  45
                    "",                                 //  46
                    "",                                 //  47
                    "",                                 //  48
                    "",                                 //  49
                    "",                                 //  50
                    "mapping",                          //  51
                    "signature_OP",                     //  52
                    "admin_carte",                      //  53
            };

    /**
     * Every non-empty pattern separates its fields with one space and ends with a space, so
     * splitting on spaces gives exactly the fields, in the same order as the zonesInfos rows at
     * that index. The concatenated entries, such as 1 and 30, follow the same form built piece by
     * piece. For example, zone 1 reads B B N N N nnnnnn nnnnnn nnnnnn, which is 8 runs for the 8
     * rows of zonesInfos[1]. The first Famille run is fourteen n letters and its last two runs are
     * B and A. To add a field, add a run here and a row in zonesInfos at the same position.
     */
    static String[] zonesStruct =   //  B = Alphanumerique, A = Alphabetique, N = Numerique voire ligne vide
            {
                    //Famille                                                                                                                   //  0
                    "nnnnnnnnnnnnnn NN N NNN NNNN nnnnnn BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB B A ",

                    //ETM_Famille                                                                                                               //  1
                    "B" + " " + "B" + " " + "N" + " " + "N" + " " + "N" + " " + "nnnnnn" + " " + "nnnnnn" + " " + "nnnnnn" + " ",

                    //Benef                                                                                                                     //  2
                    "B B BBBB N n n nnnnnn N N nnnnnn nnnnnn nnnnnn nnnnnn AAAAAAAAAAAAAAAA AAAAAAAAAAAAAAAAAAAAAAAAAA ",

                    //mutuelle_benef                                                                                                            //  3
                    "B BBBBBBBB BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBB nnnnnnnn nnnn NN ",

                    //transcard - Contexte carte vitale                                                                                         //  4
                    "N" + " " + "NNN" + " " + "NNNNNNNN" + " " + "nnn" + " " + "nnnnnnnn" + " " + "nnnnnnnn" + " " + "A" + " ",

                    //netlink - Contexte carte vitale                                                                                           //  5
                    "N" + " " + "NNN" + " " + "NNNNNNNN" + " " + "nnn" + " " + "nnnnnnnn" + " " + "nnnnnnnn" + " " + "A" + " ",

                    //Nom_patronyme - Contexte carte vitale                                                                                     //  6
                    "AAAAAAAAAAAAAAAAAAAAAAAAAA ",

                    //NIR - Contexte carte vitale                                                                                               //  7
                    "aaaaaaaaaaaaa nnnnnnnn ",

                    //adresse - Contexte carte vitale                                                                                           //  8
                    "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa ",

                    //compl_ETM_benef                                                                                                           //  9
                    "NN" + " " + "nnnnnnnn" + " " + "nnnnnnnn" + " " + "NN" + " " + "nnnnnnnn" + " " + "nnnnnnnn" + " ",

                    //compl_mutu                                                                                                                //  10
                    "nn nnnnnnnn nnnnnnnn a aaaaaaaaaaaaaaaaa a ",

                    //complement service_amo                                                                                                    //  11
                    "NN" + " " + "nnnnnnnn" + " " + "nnnnnnnn" + " ",

                    //complement service_amo                                                                                                    //  12
                    "NN" + " " + "nnnnnnnn" + " " + "nnnnnnnn" + " ",

                    //AT                                                                                                                        //  13
                    "NNNNNNNNN" + " " + "A" + " " + "N" + " " + "NNNNNNNNN" + " " + "NNNNNNNNN" + " " + "A" + " " + "N" + " " + "NNNNNNNNN" + " " + "NNNNNNNNN" + " " + "A" + " " + "N" + " " + "NNNNNNNNN" + " ",

                    //AMC                                                                                                                       //  14
                    "aaaaaaaaaa aaaaaaaaaaaaaaaaaaa aaaaaaaa nn nnnnnnnn nnnnnnnn AA aaa aaaaaaaaaaaaaaaaaaaa a a aaaaaaaaaaaaaaaaa ",

                    //ruf_famille                                                                                                               //  15
                    "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa ",

                    //compl_benef_AMO                                                                                                           //  16
                    "a aaaaaaaaaaaaaaaaaaaaaaaaaaaaa ",

                    //commune_compl                                                                                                             //  17
                    "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa ",

                    //compl_benef                                                                                                               //  18
                    "BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BB B BBB ",

                    "",                                                                                                                         //  19
                    "",                                                                                                                         //  20
                    "",                                                                                                                         //  21
                    "",                                                                                                                         //  22
                    "",                                                                                                                         //  23
                    "",                                                                                                                         //  24
                    "",                                                                                                                         //  25
                    "",                                                                                                                         //  26
                    "",                                                                                                                         //  27
                    "",                                                                                                                         //  28
                    "",                                                                                                                         //  29

                    //ETM_E128                                                                                                                  //  30
                    "NNNNNNN" + " " + "NNNNNNN" + " " + "NNNNNNN" + " " + "NNNNNNN" + " " + "NNNNNNN" + " " + "NNNNNNN" + " " + "nnnnnnnn" + " " + "nnnnnnnn" + " " + "nnnnnnnn" + " " + "A" + " " + "AAA" + " ",

                    //ETM_E111                                                                                                                  //  31
                    "nnnnnnnn" + " " + "nnnnnnnn" + " " + "nnnnnnnn" + " " + "A" + " " + "NNN" + " ",

                    //ETM_E112                                                                                                                  //  32
                    "N" + " " + "NNNNNNNN" + " " + "NNN" + " " + "nnnnnnnn" + " " + "nnnnnnnn" + " " + "A" + " ",

                    "",                                                                                                                         //  33
                    "",                                                                                                                         //  34
                    "",                                                                                                                         //  35
                    "",                                                                                                                         //  36
                    "",                                                                                                                         //  37
                    "",                                                                                                                         //  38
                    "",                                                                                                                         //  39
                    "",                                                                                                                         //  40
                    "",                                                                                                                         //  41
                    "",                                                                                                                         //  42
                    "",                                                                                                                         //  43
                    "",                                                                                                                         //  44
                    "",                                                                                                                         //  45
                    "",                                                                                                                         //  46
                    "",                                                                                                                         //  47
                    "",                                                                                                                         //  48
                    "",                                                                                                                         //  49
                    "",                                                                                                                         //  50

                    //mapping                                                                                                                   //  51
                    "N NNN ",

                    //signature_OP                                                                                                              //  52
                    "BBBBBBBBBBBBBBBBBBBBBBBBBBBBBB BBBBBBBBBBBBBBBBBBBBBBBBB N NNNNNN ",

                    //admin_carte                                                                                                               //  53
                    "NNNNNNNN N aaaaaaaaaaaaaaaaaaaaaaaa ",
            };

    /**
     * For each zone there is one row per field, in pattern order: the tag, the name of a check,
     * and a third value that is INVALID, PASS or empty. INVALID appears only in zones 0 and 2. The
     * third value is always empty when the check name is empty, and it can also be empty next to a
     * check, as with CheckAddress or Remove5F5B. Checks are plain strings, so the compiler does
     * not tie them to anything. Tags do not identify a field on their own: MTM-NAT appears three
     * times in zone 1, RUF twice in zone 53, and CHA-ANN in zones 1, 2 and 3. The row position is
     * the key.
     */
    static String[][][] zonesInfos =
            {
                    //Famille                                                                                                                   //  0
                    {
                            {"ASS-MAC", "CheckMatricule", "INVALID"},
                            {"RGG-COD", "VIT_REG", "INVALID"},
                            {"GST-CDN", "CheckIsNumeric", "INVALID"},
                            {"RTT-CAI", "CheckIsNumeric", "INVALID"},
                            {"RTT-UGE", "CheckIsNumeric", "INVALID"},
                            {"JOD-DRD", "CheckDateIfSet", "INVALID"},
                            {"JOD-BIT", "", ""},
                            {"PER-OVD", "", ""},
                            {"GST-CDA", "", ""},
                    },

                    //ETM_Famille                                                                                                               //  1
                    {
                            {"CHA-ANN", "", ""},
                            {"ASS-BEN", "", ""},
                            {"MTM-NAT", "", ""},
                            {"MTM-NAT", "", ""},
                            {"MTM-NAT", "", ""},
                            {"MTM-DRD", "CheckETMDateAAMMJJ", ""},
                            {"MTM-DRF", "CheckETMDateAAMMJJ", ""},
                            {"MTM-DRP", "CheckETMDateAAMMJJ", ""},
                    },

                    //Benef                                                                                                                     //  2
                    {
                            {"CHA-ANN", "", "" },
                            {"ASS-BEN", "", "" },
                            {"JQL-BIT", "", "" },
                            {"ETM-NAT", "", "" },
                            {"NAI-DSI", "", "" },
                            {"NAI-USI", "", "" },
                            {"NAI-DRI", "CheckLunarDate", "INVALID"},
                            {"BEN-RNG", "CheckValueBetween1And9", "INVALID" },
                            {"BEN-QLT", "CheckValueBetween0And9", "INVALID" },
                            {"JQL-DRF", "CheckLunarDateIfSet", "INVALID"},
                            {"ETM-DRD", "CheckETMDateAAMMJJ", ""},
                            {"ETM-DRF", "CheckETMDateAAMMJJ", ""},
                            {"ETM-DRP", "CheckETMDateAAMMJJ", ""},
                            {"PRM-USG", "Remove5F5B", "" },
                            {"NOM-USG", "Remove5F5B", "" }
                    },

                    //mutuelle_benef                                                                                                            //  3
                    {
                            {"CHA-ANN", "", "" },
                            {"CTT-TYP", "", "" },
                            {"JOD-BIT", "", "" },
                            {"MUT-NUM", "CheckIsNumeric09", "PASS" },
                            {"ADH-DAT", "CheckDate", "PASS" },
                            {"BEN-RGN", "", "" }
                    },

                    //transcard - Contexte carte vitale                                                                                         //  4
                    {
                            {"EXP-TYP", "CheckTransTypeExperimentation", "PASS" } ,
                            {"FRM-NUM", "CheckIsNumeric", "PASS" },
                            {"FRM_DAT", "CheckDate", "PASS" },
                            {"RGE-ART", "CheckNumeric", "PASS" },
                            {"VAL-DEB", "CheckDate", "PASS" },
                            {"VAL-FIN", "CheckDate", "PASS" },
                            {"ASS-ACT", "CheckIsAlphabetic", "PASS" }
                    },

                    //netlink - Contexte carte vitale                                                                                           //  5
                    {
                            {"EXP-TYP", "CheckNetlinkTypeExperimentation", "PASS" } ,
                            {"FRM-NUM", "CheckIsNumeric", "PASS" },
                            {"FRM_DAT", "CheckDate", "PASS" },
                            {"RGE-ART", "CheckIsNumeric", "PASS" },
                            {"VAL-DEB", "CheckIsNumeric", "PASS" },
                            {"VAL-FIN", "CheckIsNumeric", "PASS" },
                            {"ASS-ACT", "CheckIsAlphabetic", "PASS" }
                    },

                    //Nom_patronyme - Contexte carte vitale                                                                                     //  6
                    {
                            {"NOM-PAT", "Remove5F5B", "" }
                    },

                    //NIR - Contexte carte vitale                                                                                               //  7
                    {
                            {"NIR-CER", "", "" },
                            {"DAT-CER", "CheckDateOrRemove", "" }
                    },

                    //adresse - Contexte carte vitale                                                                                           //  8
                    {
                            {"ADR-LNX", "CheckAddress", "" }
                    },

                    //compl_ETM_benef                                                                                                           //  9
                    {
                            {"EX1-NAT", "CheckIsNumeric", "PASS" },
                            {"EX1-DRD", "CheckDate", "PASS" },
                            {"EX1-DRF", "CheckDate", "PASS" },
                            {"EX2-NAT", "CheckIsNumeric", "PASS" },
                            {"EX2-DRD", "CheckDate", "PASS" },
                            {"EX2-DRF", "CheckDate", "PASS" }
                    },

                    //compl_mutu                                                                                                                //  10
                    {
                            {"TRT-MUT", "CheckIsNumeric", "PASS" },
                            {"MUT-DEB", "CheckDate", "PASS" },
                            {"MUT-FIN", "CheckDate", "PASS" },
                            {"TYP-MYT", "", "" },
                            {"SER-MUT", "", "" },
                            {"IND-STS", "", "" },
                    },

                    //complement service_amo                                                                                                    //  11
                    {
                            {"COD-SEF", "", "" },
                            {"DEB-SEF", "CheckDate", "PASS" },
                            {"FIN-SEF", "CheckDate", "PASS" }
                    },

                    //complement service_amo                                                                                                    //  12
                    {
                            {"COD-SEB", "", "" },
                            {"DEB-SEB", "CheckDate", "PASS" },
                            {"FIN-SEB", "CheckDate", "PASS" }
                    },

                    //AT                                                                                                                        //  13
                    {
                            {"ORG-GE1", "", "" },
                            {"GST-CA1", "", "" },
                            {"GST-CN1", "", "" },
                            {"IDT-AT1", "", "" },

                            {"ORG-GE2", "", "" },
                            {"GST-CA2", "", "" },
                            {"GST-CN2", "", "" },
                            {"IDT-AT2", "", "" },

                            {"ORG-GE3", "", "" },
                            {"GST-CA3", "", "" },
                            {"GST-CN3", "", "" },
                            {"IDT-AT3", "", "" },
                    },

                    //AMC                                                                                                                       //  14
                    {
                            {"CPL-NU2", "", "" },
                            {"CPL-EDI", "", "" },
                            {"ADH-NUM", "", "" },
                            {"TRT-AMC", "", "" },
                            {"CPL-DEB", "", "" },
                            {"CPL-FIN", "", "" },
                            {"ROU-FLX", "", "" },
                            {"IDT-HOT", "", "" },
                            {"NOM-DOM", "", "" },
                            {"IND-STS", "", "" },
                            {"TYP-SER", "", "" },
                            {"SEB-CRT", "", "" }
                    },

                    //ruf_famille                                                                                                               //  15
                    {
                            {"RUF", "", "" }
                    },

                    //compl_benef_AMO                                                                                                           //  16
                    {
                            {"COD-TRA", "", "" },
                            {"RUF-BENAMO", "", "" }
                    },

                    //commune_compl                                                                                                             //  17
                    {
                            {"DAT-COMP", "", "" }
                    },

                    //compl_benef                                                                                                               //  18
                    {
                            {"COD-ACC1", "", "" },
                            {"RUF-BEN1", "", "" },
                            {"COD-ACC2", "", "" },
                            {"RUF-BEN2", "", "" },
                            {"COD-ACC3", "", "" },
                            {"RUF-BEN3", "", "" },
                            {"COD-ACC4", "", "" },
                            {"RUF-BEN4", "", "" },
                            {"COD-ACC5", "", "" },
                            {"RUF-BEN5", "", "" },
                            {"COD-ACC6", "", "" },
                            {"RUF-BEN6", "", "" },
                            {"COD-ACC7", "", "" },
                            {"RUF-BEN7", "", "" },
                            {"COD-ACC8", "", "" },
                            {"RUF-BEN8", "", "" },
                            {"COD-ACC9", "", "" },
                            {"RUF-BEN9", "", "" },
                            {"COD-ACC10", "", "" },
                            {"RUF-BEN10", "", "" },
                            {"COD-ACC11", "", "" },
                            {"RUF-BEN11", "", "" },
                            {"COD-ACC12", "", "" },
                            {"RUF-BEN12", "", "" },
                            {"COD-ACC13", "", "" },
                            {"RUF-BEN13", "", "" },
                            {"COD-ACC14", "", "" },
                            {"RUF-BEN14", "", "" },
                            {"COD-ACC15", "", "" },
                            {"RUF-BEN15", "", "" },
                            {"COD-ACC16", "", "" },
                            {"RUF-BEN16", "", "" },
                            {"COD-ACC17", "", "" },
                            {"RUF-BEN17", "", "" },
                            {"COD-ACC18", "", "" },
                            {"RUF-BEN18", "", "" },
                            {"COD-ACC19", "", "" },
                            {"RUF-BEN19", "", "" },

                            {"RUF-COMPBEN", "", "" }
                    },

                    //  19
                    {
                    },

                    //  20
                    {
                    },

                    //  21
                    {
                    },

                    //  22
                    {
                    },

                    //  23
                    {
                    },

                    //  24
                    {
                    },

                    //  25
                    {
                    },

                    //  26
                    {
                    },

                    //  27
                    {
                    },

                    //  28
                    {
                    },

                    //  29
                    {
                    },

                    //ETM_E128                                                                                                                  //  30
                    {
                            {"BN1-E28", "NotNull", "PASS" },
                            {"BN2-E28", "", "" },
                            {"BN3-E28", "", "" },
                            {"BN4-E28", "", "" },
                            {"BN5-E28", "", "" },
                            {"BN6-E28", "", "" },
                            {"ETA-E28", "CheckDate", "PASS" },
                            {"DEB-E28", "CheckDate", "PASS" },
                            {"FIN-E28", "CheckDate", "PASS" },
                            {"ACT-E28", "", "" },
                            {"PAY-E28", "", "" }
                    },

                    //ETM_E111                                                                                                                  //  31
                    {
                            {"ETA-E11", "CheckDate", "PASS" },
                            {"DEB-E11", "CheckDate", "PASS" },
                            {"FIN-E11", "CheckDate", "PASS" },
                            {"ACT-E11", "", "" },
                            {"INS-E11", "", "" }
                    },

                    //ETM_E112                                                                                                                  //  32
                    {
                            {"EXP-TYP", "", "" },
                            {"FRM-DAT", "CheckDate", "PASS" },
                            {"RGE-ART", "", "" },
                            {"VAL-DEB", "CheckDate", "PASS" },
                            {"VAL-FIN", "CheckDate", "PASS" },
                            {"ASS-ACT", "", "" }
                    },

                    //  33
                    {
                    },

                    //  34
                    {
                    },

                    //  35
                    {
                    },

                    //  36
                    {
                    },

                    //  37
                    {
                    },

                    //  38
                    {
                    },

                    //  39
                    {
                    },

                    //  40
                    {
                    },

                    //  41
                    {
                    },

                    //  42
                    {
                    },

                    //  43
                    {
                    },

                    //  44
                    {
                    },

                    //  45
                    {
                    },

                    //  46
                    {
                    },

                    //  47
                    {
                    },

                    //  48
                    {
                    },

                    //  49
                    {
                    },

                    //  50
                    {
                    },

                    //mapping                                                                                                                   //  51
                    {
                            {"CardType", "", "" },
                            {"Mapping", "", "" }
                    },

                    //signature_OP                                                                                                              //  52
                    {
                            {"Origine", "", "" },
                            {"NumeroSerie", "", "" },
                            {"Indicateur", "", "" },
                            {"Date", "", "" }
                    },

                    //admin_carte                                                                                                               //  53
                    {
                            {"FDV-CRT", "CheckDateIfSet", "PASS" },
                            {"RUF", "", "" },
                            {"RUF", "", "" }
                    }
            };

    /**
     * Each row holds a zone name, a tag, a format and a label. The format is empty, TEXT or DATE,
     * and every non-empty label ends with ' : '. A tag can appear twice with different formats, as
     * RGG-COD and GST-ASS do: once with a label and once as TEXT without one. Some keys used here
     * appear in neither zonesNames nor zonesInfos, such as the zone fabricant and the tags
     * NIR-ASS, CLE-ASS, CARD-TYPE and AM_DFAM. The table ends with a row of four empty strings.
     */
    static String[][] zonesFamilleDisplay =
            {
                    // Fabricant
                    {"fabricant", "CARD-TYPE", "", ""},
                    // Assure
                    {"famille", "NIR-ASS", "", "NNI : "},
                    {"famille", "CLE-ASS", "", "CLE : "},
                    {"famille", "RGG-COD", "", "RG : "},
                    {"famille", "RGG-COD", "TEXT", ""},
                    {"famille", "GST-ASS", "", "CG : "},
                    {"famille", "CAI-ASS", "", "CA : "},
                    {"famille", "RTT-UGE", "", "UG : "},
                    {"famille", "GST-ASS", "TEXT", ""},
                    {"famille", "AM_DFAM", "", "Droits de Base : "},
                    // Contexte Carte Vitale
                    {"nom_patronyme", "NOM-PAT", "", "Porteur : "},
                    // AT
                    {"at", "ORG-GE1", "", "OG AT1 : "},
                    {"at", "GST-CA1", "", "CG AT1 : "},
                    {"at", "IDT-AT1", "", "ID AT1 : "},

                    {"at", "ORG-GE2", "", "OG AT2 : "},
                    {"at", "GST-CA2", "", "CG AT2 : "},
                    {"at", "IDT-AT2", "", "ID AT2 : "},

                    {"at", "ORG-GE3", "", "OG AT3 : "},
                    {"at", "GST-CA3", "", "CG AT3 : "},
                    {"at", "IDT-AT3", "", "ID AT3 : "},
                    // Service AMO famille
                    {"service_AMO_famille", "COD-SEF", "", ""},
                    // Administration carte
                    {"admin_carte", "FDV-CRT", "DATE", "Fin validité carte : "},
                    {"fabricant", "SERIE", "", "N° série : "},

                    {"", "", "", ""},
            };
    /**
     * Uses the same four columns as the famille table, for fields drawn from the benef and NIR
     * zones. Only NAI-BEN and DAT-CER use DATE, and no row uses TEXT. The tags NAI-BEN, AM_DBEN,
     * CLE-NIRC and MEDECIN-DECLARE appear in no zonesInfos row, and BEN-RNG, BEN-QLT and CHA-ANN
     * have empty labels. Like the famille table, it ends with a row of four empty strings, so new
     * rows go before it to keep that row last.
     */
    static String[][] zonesBenefDisplay =
            {
                    // Assure
                    {"benef", "NOM-USG", "", "Nom : "},
                    {"benef", "PRM-USG", "", "Prénom : "},
                    {"benef", "NAI-BEN", "DATE", "Né(e) le : "},
                    {"benef", "BEN-RNG", "", ""},
                    {"benef", "BEN-QLT", "", ""},
                    {"benef", "CHA-ANN", "", ""},
                    {"benef", "AM_DBEN", "", "Droits : "},
                    // NIR
                    {"NIR", "NIR-CER", "", "NIR Certif. : "},
                    {"NIR", "CLE-NIRC", "", "CLE : "},
                    {"NIR", "DAT-CER", "DATE", "Date cert. : "},
                    // Medecin traitant
                    {"benef", "MEDECIN-DECLARE", "", "Médecin Traitant Declaré : "},

                    {"", "", "", ""},
            };
}
