/*
 * Decides whether this device's MAC address is allowed by streaming a filter file through
 * MacFilterLoader and matching each line against the address. The constructor normalises the
 * address to lowercase, colon-separated form and computes its numeric value once. check() then
 * passes every downloaded line to checkMacAddress, which accepts either a single address or a
 * "start - end" range compared numerically. A match returns true from the line callback, which
 * stops the download early. Load failures are logged and count as no match.
 */
package tv.sybedor.mediaapp_launcher.common;

import java.io.IOException;
import java.math.BigInteger;

public class MacFilter
{
    private final MacFilterLoader loader;
    private final String macFilterFileUrl;
    private final String macAdrStr;
    private final BigInteger macAdrInt;
    private final LogCallback logger;

    public MacFilter(MacFilterLoader macFilterLoader,
                     String macFilterFileUrl,
                     String macAdrStr,
                     LogCallback logger)
    {
        this.loader = macFilterLoader;
        this.macFilterFileUrl = macFilterFileUrl;
        this.logger = logger;
        // Dashes become colons, so "AA-BB-CC-DD-EE-FF" is stored as "aa:bb:cc:dd:ee:ff", the same
        // form checkMacAddress compares single-address lines against.
        this.macAdrStr = macAdrStr.trim().toLowerCase().replace("-",":");
        this.macAdrInt = parseMacAddressAsBigInt(this.macAdrStr);
    }

    /**
     * Проверка адреса доступа на принадлежность к диапазону
     *
     * @return true - принадлежит, false - не принадлежит
     */
    public boolean check()
    {
        // With no filter URL configured, every address passes.
        if (macFilterFileUrl == null || macFilterFileUrl.isEmpty())
        {
            return true;
        }
        // An address that did not parse as six two-digit hex groups can never match, so the
        // download is skipped.
        if (macAdrStr == null || macAdrStr.isEmpty() || macAdrInt == null)
        {
            return false;
        }
        // The lambda cannot assign a local variable, so the match flag lives in a mutable holder.
        final Result result = new Result();
        try
        {
            loader.loadMacFilterFile(macFilterFileUrl, str ->
            {
                if (checkMacAddress(str, macAdrStr, macAdrInt))
                {
                    result.hasMacAddress = true;
                    // Returning true tells the loader to stop reading further lines.
                    return true;
                }
                return false;
            });
        }
        catch (IOException | IllegalArgumentException e)
        {
            logger.onLog("can't load mac filter file: " + e);
        }
        return result.hasMacAddress;
    }

    public boolean checkMacAddress(String line, String macAccess, BigInteger macAccessBi)
    {
        if (line == null || line.isEmpty() ||
                macAccess == null ||
                macAccessBi == null)
        {
            return false;
        }
        line = line.trim().toLowerCase();
        // The hyphen must have whitespace on both sides, so dashes inside a MAC are not taken as a
        // range separator; "00:11:22:33:44:00 - 00:11:22:33:44:ff" splits into two addresses.
        final String[] arr = line.split("(\\s+)(-)(\\s+)");
        if (arr.length == 2)
        {
            final BigInteger macStartBi = parseMacAddressAsBigInt(arr[0]);
            final BigInteger macEndBi = parseMacAddressAsBigInt(arr[1]);
            if (macStartBi == null || macEndBi == null)
            {
                return false;
            }
            // Both bounds are inclusive, so an address equal to the start or the end matches.
            return macStartBi.compareTo(macAccessBi) <= 0
                    && macEndBi.compareTo(macAccessBi) >= 0;
        }
        else
        {
            // A line that is not a range is compared as text after the same dash-to-colon
            // normalisation as the device address.
            return macAccess.equals(line.replace("-", ":"));
        }
    }

    public BigInteger parseMacAddressAsBigInt(String str)
    {
        if (str == null || str.isEmpty())
        {
            return null;
        }
        String[] arr = str.split(":");
        // Six groups of exactly two characters are required; "aa:bb:cc:dd:ee:ff" becomes the hex
        // string "aabbccddeeff", and non-hex characters are rejected in toBigInt.
        if (arr.length == 6)
        {
            if (!isMacPartsValid(arr))
            {
                return null;
            }
            return toBigInt(str.replace(":", ""));
        }
        arr = str.split("-");
        if (arr.length == 6)
        {
            if (!isMacPartsValid(arr))
            {
                return null;
            }
            return toBigInt(str.replace("-", ""));
        }
        return null;
    }

    private boolean isMacPartsValid(final String[] arr)
    {
        for (String v : arr)
        {
            if (v.length() != 2)
            {
                return false;
            }
        }
        return true;
    }

    private BigInteger toBigInt(final String str)
    {
        try
        {
            return new BigInteger(str, 16);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    private static class Result
    {
        boolean hasMacAddress = false;
    }
}
