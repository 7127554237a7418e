/*
 * Identifies the set-top box the launcher runs on by splitting android.os.Build.DISPLAY into
 * space-separated tokens and checking Build.MANUFACTURER against LIFESTREAM. The first token is
 * read as a branded model name, the second as a chip name and the third as a version. The is...Box
 * checks test the model token against per-brand lists. getModel folds the many branded names onto
 * a smaller Model enum of hardware variants, and getAppInstallMethod turns that Model, plus the
 * build-time BuildConfig.FACTORY_NAME, into an AppInstallMethod. No state is kept; the checks
 * re-read the Build fields on every call.
 */
package tv.sybedor.mediaapp_launcher;

import android.os.Build;

public class KnownDevices {
    private final static String TAG = KnownDevices.class.getCanonicalName();

    /**
     * Branded model names, matched exactly and case-sensitively against the first DISPLAY token;
     * for these non-null strings compareTo(...) == 0 gives the same answer as equals. Names with
     * different prefixes but the same suffix share one Model in getModel: for example the smbox,
     * mtstvbox, otvbox and ttkbox 303NA names all become BOX303NA.
     */
    private static final String ALMABOX_213_LA = "almabox213LA";
    private static final String ALMABOX_213_LR3 = "almabox213LR3";

    private static final String AKADOBOX_115_NA = "akadobox115NA";
    private static final String AKADOBOX_213_LA = "akadobox213LA";

    private static final String MTSTVBOX_213 = "mtstvbox213";
    private static final String MTSTVBOX_213_L = "mtstvbox213L";
    private static final String MTSTVBOX_213_LA = "mtstvbox213LA";
    private static final String MTSTVBOX_303_NA = "mtstvbox303NA";
    private static final String MTSTVBOX_317_N = "mtstvbox317N";
    private static final String MTSTVBOX_315_NA = "mtstvbox315NA";
    private static final String MGTSBOX_213_LA = "mgtsbox213LA";
    private static final String MTSTVBOX = "mtstvbox";
    /**
     * Unlike the other model names, isMTSBox accepts this one whatever Build.MANUFACTURER says,
     * while getModel still requires the LIFESTREAM manufacturer and then maps it to BOX115NA.
     */
    private static final String MTS_BAD_REDBOX = "cheetah_oversea_p1-eng";

    private static final String OTVBOX_303_NA = "otvbox303NA";
    private static final String OTVBOX_317_N = "otvbox317N";

    private static final String SMBOX_110 = "smbox110";
    private static final String SMBOX_111 = "smbox111";
    private static final String SMBOX_115_NA = "smbox115NA";
    private static final String SMBOX_212 = "smbox212";
    private static final String SMBOX_212_L = "smbox212L";
    private static final String SMBOX_213 = "smbox213";
    private static final String SMBOX_213_L = "smbox213L";
    private static final String SMBOX_213_LA = "smbox213LA";
    private static final String SMBOX_310_NA = "smbox310NA";
    private static final String SMBOX_313_MA = "smbox313MA";
    private static final String SMBOX_315_NA = "smbox315NA";
    private static final String SMBOX_317_N = "smbox317N";
    private static final String SMBOX_303_NA = "smbox303NA";
    private static final String SMBOX_305_NA = "smbox305NA";
    private static final String SMBOX_323_L = "smbox323L";
    private static final String SMBOX_412_NA = "smbox412NA";
    private static final String SMBOX_413_NA = "smbox413NA";
    private static final String SMBOX_N_1 = "smboxn1";

    private static final String SMBEAM_310_L = "sp310L";

    private static final String TVPROGTEH_213_LA = "tvprogtech213LA";

    private static final String TTKBOX_214 = "ttkbox214";

    private static final String TTKBOX_213 = "ttkbox213";
    private static final String TTKBOX_213_L = "ttkbox213L";
    private static final String TTKBOX_303_NA = "ttkbox303NA";
    private static final String TTKBOX_315_NA = "ttkbox315NA";
    private static final String TTKBOX_317_N = "ttkbox317N";

    private static final String VCBOX_213_L = "vcbox213L";
    private static final String VCBOX_213_LA = "vcbox213LA";

    /**
     * Most checks require Build.MANUFACTURER to equal this exactly; getFirmwareVersion,
     * getBrandedModel and the MTS_BAD_REDBOX branch of isMTSBox do not.
     */
    private static final String LIFESTREAM = "Lifestream";



    private static final String SUNCHIP_FACTORY = "sunchip";

    private static final String KANLEETEK_FACTORY = "kanleetek";

    private static final String REDBOX_FACTORY = "redbox";

    private static final String OURSTONE_FACTORY = "ourstone";



    /**
     * FACTORY_NAME values that move the BOX213 family to the system key in getAppInstallMethod;
     * SUNCHIP is also the chip token expected in the second DISPLAY position by the TTKBOX_213_L
     * check and by the BOX214 compareModel call.
     */
    private static final String SUNCHIP_DB = "sunchip-db";

    private static final String SUNCHIP = "sunchip";





    /**
     * Either override returns false first, so a device in a listed family can still be sent to the
     * package installer. Example: manufacturer LIFESTREAM and DISPLAY "smbox213LA chip 5" make
     * isSmotreshkaBox true, but forcePackageInstaller is also true, so the result is false.
     * canUseSunchipSilentInstall always returns false, so only the second override can change the
     * outcome.
     */
    public static boolean canUsePMInstall() {
        if (canUseSunchipSilentInstall()) {
            return false;
        }

        if (forcePackageInstaller()) {
            return false;
        }

        // Any one family match is enough. A name in none of these lists gives false even when
        // getModel knows it: "smbox303NA" is in no list here, yet getModel maps it to BOX303NA.
        return (isSmotreshkaBox()
                || isSmotreshkaBoxFromNAG()
                || isSmotreshkaBeam()
                || isMTSBox()
                || isOTVBox()
                || isTTKBox()
                || isVirginBox());
    }


    /**
     * True only for the LIFESTREAM manufacturer with model token SMBOX_213_LA; a DISPLAY of just
     * "smbox213LA" has one token and gives false.
     */
    public static boolean forcePackageInstaller() {
        String devInfo[] = android.os.Build.DISPLAY.split(" ");

        if (devInfo.length >= 3) {
            final String model = devInfo[0];

            return ((Build.MANUFACTURER.compareTo(LIFESTREAM) == 0) &&
                    (model.compareTo(SMBOX_213_LA) == 0));
        } else {
            return false;
        }
    }



    /**
     * Covers only part of the smbox names: 110, 111, 212, 212L, 213, 213L, 213LA, 313MA, 315NA and
     * 317N. Names such as smbox115NA, smbox303NA, smbox305NA, smbox310NA, smbox323L, smbox412NA
     * and smbox413NA fall through to false here, and smboxn1 is left to isSmotreshkaBoxFromNAG.
     */
    public static boolean isSmotreshkaBox() {
        String devInfo[] = android.os.Build.DISPLAY.split(" ");
        String model;

        // Fewer than three tokens means DISPLAY does not have the model, chip and version shape,
        // so the device counts as not matching; the other checks use the same guard.
        if (devInfo.length >= 3) {
            model = devInfo[0];
            if (Build.MANUFACTURER.compareTo(LIFESTREAM) == 0)
            {
                if (model.compareTo(SMBOX_110) == 0)
                    return true;
                else if (model.compareTo(SMBOX_111) == 0)
                    return true;
                else if (model.compareTo(SMBOX_212) == 0)
                    return true;
                else if (model.compareTo(SMBOX_212_L) == 0)
                    return true;
                else if (model.compareTo(SMBOX_213) == 0)
                    return true;
                else if (model.compareTo(SMBOX_213_L) == 0)
                    return true;
                else if (model.compareTo(SMBOX_213_LA) == 0)
                    return true;
                else if (model.compareTo(SMBOX_313_MA) == 0)
                    return true;
                else if (model.compareTo(SMBOX_315_NA) == 0)
                    return true;
                else if (model.compareTo(SMBOX_317_N) == 0)
                    return true;
            }
        }

        return false;
    }



    /**
     * Matches only the single SMBOX_N_1 name, and only under LIFESTREAM.
     */
    public static boolean isSmotreshkaBoxFromNAG() {
        String devInfo[] = android.os.Build.DISPLAY.split(" ");
        String model;

        if (devInfo.length >= 3) {
            model = devInfo[0];
            if(Build.MANUFACTURER.compareTo(LIFESTREAM) == 0)
            {
                return (model.compareTo(SMBOX_N_1) == 0);
            }
            else
                return false;
        }
        else
            return false;
    }



    /**
     * Matches only SMBEAM_310_L under LIFESTREAM; getModel maps the same name to BEAM310L.
     */
    public static boolean isSmotreshkaBeam() {
        String devInfo[] = android.os.Build.DISPLAY.split(" ");
        String model;

        if (devInfo.length >= 3)
        {
            model = devInfo[0];
            if (Build.MANUFACTURER.compareTo(LIFESTREAM) == 0)
                return (model.compareTo(SMBEAM_310_L) == 0);
            else
                return false;
        }
        else
            return false;
    }



    /**
     * The bare MTSTVBOX name is accepted alongside the numbered ones; getModel maps it to BOX110.
     */
    public static boolean isMTSBox() {
        String devInfo[] = android.os.Build.DISPLAY.split(" ");
        String model;

        if(devInfo.length >= 3) {
            model = devInfo[0];

            if (Build.MANUFACTURER.compareTo(LIFESTREAM) == 0) {
                if (model.compareTo(MTSTVBOX) == 0)
                    return true;
                else if (model.compareTo(MTSTVBOX_213) == 0)
                    return true;
                else if (model.compareTo(MTSTVBOX_213_L) == 0)
                    return true;
                else if (model.compareTo(MTSTVBOX_213_LA) == 0)
                    return true;
                else if (model.compareTo(MTSTVBOX_303_NA) == 0)
                    return true;
                else if (model.compareTo(MTSTVBOX_315_NA) == 0)
                    return true;
                else if (model.compareTo(MTSTVBOX_317_N) == 0)
                    return true;
            }

            // This test sits outside the manufacturer block, so this model token returns true for
            // any Build.MANUFACTURER, provided DISPLAY has at least three tokens.
            if (model.compareTo(MTS_BAD_REDBOX) == 0)
                return true;
        }

        return false;
    }



    /**
     * Accepts just the 303NA and 317N names, both under LIFESTREAM.
     */
    public static boolean isOTVBox() {
        String devInfo[] = android.os.Build.DISPLAY.split(" ");
        String model;

        if(devInfo.length >= 3) {
            model = devInfo[0];

            if (Build.MANUFACTURER.compareTo(LIFESTREAM) == 0) {
                if (model.compareTo(OTVBOX_303_NA) == 0) {
                    return true;
                }
                else if (model.compareTo(OTVBOX_317_N) == 0) {
                    return true;
                }
            }
        }

        return false;
    }



    /**
     * Includes TTKBOX_214, the only name that getModel maps to BOX214.
     */
    public static boolean isTTKBox() {
        String devInfo[] = android.os.Build.DISPLAY.split(" ");
        String model;

        if(devInfo.length >= 3)
        {
            model = devInfo[0];

            if (Build.MANUFACTURER.compareTo(LIFESTREAM) == 0)
            {
                if (model.compareTo(TTKBOX_213) == 0)
                    return true;
                else if (model.compareTo(TTKBOX_213_L) == 0)
                    return true;
                else if (model.compareTo(TTKBOX_214) == 0)
                    return true;
                else if (model.compareTo(TTKBOX_303_NA) == 0)
                    return true;
                else if (model.compareTo(TTKBOX_315_NA) == 0)
                    return true;
                else if (model.compareTo(TTKBOX_317_N) == 0)
                    return true;
            }
        }

        return false;
    }



    /**
     * Accepts only the 213L and 213LA names, which getModel maps to BOX213L and BOX213LA.
     */
    public static boolean isVirginBox() {
        String devInfo[] = android.os.Build.DISPLAY.split(" ");
        String model;

        if(devInfo.length >= 3) {
            model = devInfo[0];

            if (Build.MANUFACTURER.compareTo(LIFESTREAM) == 0) {
                if (model.compareTo(VCBOX_213_L) == 0) {
                    return true;
                }
                else if (model.compareTo(VCBOX_213_LA) == 0) {
                    return true;
                }
            }
        }

        return false;
    }



    /**
     * Returns the raw model token under LIFESTREAM. It returns an empty string for any other
     * manufacturer or when DISPLAY has fewer than three tokens. Unlike getBrandedModel, it splits
     * on single spaces and requires the manufacturer.
     */
    public static String getLifestreamDevicesName()
    {
        String devInfo[] = android.os.Build.DISPLAY.split(" ");

        if (Build.MANUFACTURER.compareTo(LIFESTREAM) == 0)
        {
            if(devInfo.length >= 3)
                return devInfo[0];
            else
                return "";
        }
        else
            return "";
    }



    /**
     * Hardware variants that getModel lands each branded name on. UNKNOWN covers a foreign
     * manufacturer, a short DISPLAY or an unlisted name. getAppInstallMethod has a case for every
     * constant.
     */
    public enum Model {
        BOXN1,
        BOX110,
        BOX111,
        BOX115NA,
        BOX212,
        BOX212L,
        BOX213,
        BOX213L,
        BOX213LA,
        BOX213LR3,
        BOX214,
        BOX303NA,
        BOX305NA,
        BOX310NA,
        BOX313MA,
        BOX315NA,
        BOX317N,
        BOX323L,
        BOX412NA,
        BOX413NA,
        BEAM310L,
        UNKNOWN
    }



    /**
     * Folds branded names onto hardware variants with a string switch. Example: manufacturer
     * LIFESTREAM and DISPLAY "ttkbox303NA chip 7" hit case TTKBOX_303_NA and return BOX303NA.
     */
    public static Model getModel() {
        String devInfo[] = android.os.Build.DISPLAY.split(" ");
        String model;

        if(devInfo.length >= 3)
        {
            model = devInfo[0];

            if (LIFESTREAM.equals(Build.MANUFACTURER)) {
                switch (model) {
                    case SMBOX_N_1:
                        return Model.BOXN1;
                    case SMBOX_110:
                    // The bare mtstvbox name is treated as the 110 hardware.
                    case MTSTVBOX:
                        return Model.BOX110;
                    case SMBOX_111:
                        return Model.BOX111;
                    case SMBOX_115_NA:
                    case AKADOBOX_115_NA:
                    case MTS_BAD_REDBOX:
                        return Model.BOX115NA;
                    case SMBOX_212:
                        return Model.BOX212;
                    case SMBOX_212_L:
                        return Model.BOX212L;
                    case SMBOX_213:
                    case MTSTVBOX_213:
                    case TTKBOX_213:
                        return Model.BOX213;
                    case SMBOX_213_LA:
                    case MTSTVBOX_213_LA:
                    case ALMABOX_213_LA:
                    case VCBOX_213_LA:
                    case AKADOBOX_213_LA:
                    case MGTSBOX_213_LA:
                    case TVPROGTEH_213_LA:
                        return Model.BOX213LA;
                    case ALMABOX_213_LR3:
                        return Model.BOX213LR3;
                    case SMBOX_213_L:
                    case MTSTVBOX_213_L:
                    case TTKBOX_213_L:
                    case VCBOX_213_L:
                        return Model.BOX213L;
                    case TTKBOX_214:
                        return Model.BOX214;
                    case SMBOX_303_NA:
                    case MTSTVBOX_303_NA:
                    case OTVBOX_303_NA:
                    case TTKBOX_303_NA:
                        return Model.BOX303NA;
                    case SMBOX_305_NA:
                        return Model.BOX305NA;
                    case SMBOX_310_NA:
                        return Model.BOX310NA;
                    case SMBOX_313_MA:
                        return Model.BOX313MA;
                    case SMBOX_315_NA:
                    case MTSTVBOX_315_NA:
                    case TTKBOX_315_NA:
                        return Model.BOX315NA;
                    case SMBOX_317_N:
                    case MTSTVBOX_317_N:
                    case OTVBOX_317_N:
                    case TTKBOX_317_N:
                        return Model.BOX317N;
                    case SMBOX_323_L:
                        return Model.BOX323L;
                    case SMBOX_412_NA:
                        return Model.BOX412NA;
                    case SMBOX_413_NA:
                        return Model.BOX413NA;
                    case SMBEAM_310_L:
                        return Model.BEAM310L;
                    // Any name not listed here becomes UNKNOWN, which getAppInstallMethod turns
                    // into PACKAGE_INSTALLER.
                    default:
                        return Model.UNKNOWN;
                }
            }
            else
                return Model.UNKNOWN;
        }
        else
            return Model.UNKNOWN;
    }



    /**
     * True only when all three tokens match under LIFESTREAM: model TTKBOX_213_L, chip SUNCHIP and
     * one fixed third token. The same model and chip with any other third token gives false.
     */
    public static boolean isTTK213LSunchip20170605() {
        String devInfo[] = android.os.Build.DISPLAY.split(" ");
        String model;
        String chip;
        String date;

        if(devInfo.length >= 3) {
            model = devInfo[0];
            chip = devInfo[1];
            date = devInfo[2];

            if (LIFESTREAM.equals(Build.MANUFACTURER))
            {
                if (model.compareTo(TTKBOX_213_L) == 0 &&
                        chip.compareTo(SUNCHIP) == 0 &&
                        date.compareTo("20170605") == 0) {
                    return true;
                }
            }
        }

        return false;
    }



    /**
     * Matches the device against one exact build. All three DISPLAY tokens must equal the given
     * model, chip and third-token strings, and the manufacturer must be LIFESTREAM.
     * factoryToCompare is checked against the build-time BuildConfig.FACTORY_NAME, not anything
     * read from the device. The arguments have equals called on them once that comparison is
     * reached, so they must be non-null.
     */
    public static boolean compareModel(String modelToCompare, String chipToCompare, String dateToCompare,
                                       String factoryToCompare) {
        String devInfo[] = android.os.Build.DISPLAY.split(" ");
        String model;
        String chip;
        String date;

        if(devInfo.length >= 3) {
            model = devInfo[0];
            chip = devInfo[1];
            date = devInfo[2];

            if (LIFESTREAM.equals(Build.MANUFACTURER))
            {
                if (modelToCompare.equals(model) && chipToCompare.equals(chip)
                        && dateToCompare.equals(date)
                        && factoryToCompare.equals(BuildConfig.FACTORY_NAME)) {
                    return true;
                }
            }
        }

        return false;
    }




    /**
     * Install routes the caller can be told to use; PACKAGE_INSTALLER is what getAppInstallMethod
     * returns for UNKNOWN.
     */
    public enum AppInstallMethod {
        PACKAGE_INSTALLER,
        PM_INSTALL_WITH_SU,
        PM_INSTALL_WITH_SYSTEM_KEY;
    }



    /**
     * Chooses by hardware variant from getModel, then refines the BOX213 family and BOX214. Every
     * Model constant has its own case, so only UNKNOWN reaches PACKAGE_INSTALLER.
     */
    public static AppInstallMethod getAppInstallMethod() {
        AppInstallMethod result;

        switch (getModel()) {
            case BOXN1:
            case BOX110:
            case BOX111:
            case BOX212:
            case BOX212L:
                result = AppInstallMethod.PM_INSTALL_WITH_SU;
                break;

            case BOX115NA:
                result = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;

            case BOX213:
            case BOX213LA:
            case BOX213L:
                result = AppInstallMethod.PM_INSTALL_WITH_SU;                   // default variant

                // Firmware built for the sunchip-db or sunchip factory moves the whole BOX213
                // family to the system key; any other FACTORY_NAME keeps SU.
                if (SUNCHIP_DB.equals(BuildConfig.FACTORY_NAME)
                        || SUNCHIP.equals(BuildConfig.FACTORY_NAME)) {
                    result = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                }
                break;

            case BOX213LR3:
                result = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;

            case BOX214:
                result = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                // One exact build returns to SU: model TTKBOX_214, chip SUNCHIP, the fixed third
                // token and a FACTORY_NAME of "default". Every other 214 build stays on the system
                // key.
                if (compareModel(TTKBOX_214, SUNCHIP, "20171026", "default")) {
                    result = AppInstallMethod.PM_INSTALL_WITH_SU;
                }
                break;

            case BEAM310L:
                result = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;

            case BOX303NA:
            case BOX305NA:
            case BOX310NA:
            case BOX323L:
            case BOX313MA:
            case BOX315NA:
            case BOX317N:
                result = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;   // only system-mode
                break;

            case BOX412NA:
            case BOX413NA:
                result = AppInstallMethod.PM_INSTALL_WITH_SYSTEM_KEY;
                break;

            case UNKNOWN:
            default:
                result = AppInstallMethod.PACKAGE_INSTALLER;
                break;
        }

        return result;
    }



    /**
     * Parses the third token as a decimal int. Example: DISPLAY "smbox213 chip 123" gives 123. A
     * third token like "v123", or one beyond int range, throws NumberFormatException and yields 0,
     * as does a DISPLAY with fewer than three parts, so 0 means no version could be read.
     */
    public static int getFirmwareVersion() {
        // the third whitespace-separated part of Build.DISPLAY holds the firmware version
        String[] strParts = android.os.Build.DISPLAY.split("\\s+");

        if (strParts.length >= 3) {
            try {
                return Integer.parseInt(strParts[2]);
            }
            catch (NullPointerException | NumberFormatException e) {
                return 0;
            }
        }
        else {
            return 0;
        }
    }



    /**
     * Returns the first token without checking the manufacturer or any known list, so any DISPLAY
     * with three or more parts yields a name; otherwise it returns an empty string.
     */
    public static String getBrandedModel() {
        // the first whitespace-separated part of Build.DISPLAY holds the model
        String[] strParts = android.os.Build.DISPLAY.split("\\s+");

        if (strParts.length >= 3) {
            return strParts[0];
        }
        else {
            return "";
        }
    }



    /**
     * Returns false unconditionally, so canUsePMInstall never takes its first early return.
     */
    public static boolean canUseSunchipSilentInstall() {
        return false;
    }


}
