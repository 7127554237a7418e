/*
 * Gives each application variant its own integer, from 1 to 34, and holds the selected variant in
 * app. Clock compares app against these values to choose its fonts, so each value must stay
 * distinct.
 */
package tv.sybedor.mediaapp_launcher;

public class ApplicationConfig
{
    public static int APPLICATION_SMOTRESHKA = 1;

    public static int APPLICATION_ACTIVTV = 2;

    public static int APPLICATION_ALMATV = 3;

    public static int APPLICATION_SEVENSKYTV = 4;

    public static int APPLICATION_TELEKARTA = 5;

    public static int APPLICATION_ALTELTV = 6;

    public static int APPLICATION_CELLCARDTV = 7;

    public static int APPLICATION_BEELINETV = 8;

    public static int APPLICATION_TELE2TV = 9;

    public static int APPLICATION_KTTV = 10;

    public static int APPLICATION_MTSTV = 11;

    public static int APPLICATION_MTSHOTELS = 12;

    public static int APPLICATION_TATTELEKOMTV = 13;

    public static int APPLICATION_BEETV = 14;

    public static int APPLICATION_TTKTV = 15;

    public static int APPLICATION_RZD = 16;

    public static int APPLICATION_BEELINEAMTV = 17;

    public static int APPLICATION_OTV = 18;

    public static int APPLICATION_ALMAGROUP = 19;

    public static int APPLICATION_NTVPLUS = 20;

    public static int APPLICATION_GALAMTV = 21;

    public static int APPLICATION_VIRGIN = 22;

    public static int APPLICATION_UFANET = 23;

    public static int APPLICATION_AKADOTV = 24;

    public static int APPLICATION_ZELENAYATV = 25;

    public static int APPLICATION_QWERTY = 26;

    public static int APPLICATION_MGTS = 27;

    public static int APPLICATION_PROGTEH = 28;

    public static int APPLICATION_GPM = 29;

    public static int APPLICATION_CHANNELONE = 30;

    public static int APPLICATION_TNT = 31;

    public static int APPLICATION_KAZTELEKOM = 32;

    public static int APPLICATION_METROSET = 33;

    public static int APPLICATION_RTVI = 34;

    /**
     * Selected variant, currently 32. Clock.loadFonts gives the values 3, 11 and 30 their own
     * fonts. Every other value, 32 included, gets the default light clock font and no dedicated
     * date fonts.
     */
    public static int app = APPLICATION_KAZTELEKOM;
}
