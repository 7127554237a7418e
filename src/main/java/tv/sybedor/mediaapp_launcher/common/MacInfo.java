/*
 * Reads the eth0 and wlan0 MAC addresses, first from the sysfs address file and, when that yields
 * nothing, from NetworkInterface enumeration. Every path returns an empty string instead of null
 * and swallows errors. A sysfs value keeps its original case with dashes turned into colons, while
 * the fallback produces uppercase, colon-separated hex.
 */
package tv.sybedor.mediaapp_launcher.common;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class MacInfo
{
    private final String TAG = MacInfo.class.getName();
    private final boolean ENABLE_LOG = false;

    public String getEthMacAddress()
    {
        String mac = getMacFromSysfs("/sys/class/net/eth0/address");
        if (mac.isEmpty())
        {
            mac = getMacFromNI("eth0");
        }
        return mac;
    }

    public String getWifiMacAddress()
    {
        String mac = getMacFromSysfs("/sys/class/net/wlan0/address");
        if (mac.isEmpty())
        {
            mac = getMacFromNI("wlan0");
        }
        return mac;
    }

    private String getWiFiMacFromProperty()
    {
        return getSystemProperty("ro.boot.wmac");
    }

    private String getSystemProperty(String propName)
    {
        String mac = "";

        try
        {
            // android.os.SystemProperties is reached by reflection, and any failure leaves the
            // result empty.
            Class<?> spClass = Class.forName("android.os.SystemProperties");
            Method getMethod = spClass.getDeclaredMethod("get", new Class<?>[]{String.class});
            mac = (String) getMethod.invoke(null, new Object[]{propName});
        }
        catch (Exception ignored)
        {
        }

        return mac == null ? "" : mac;
    }

    private String getMacFromNI(final String itf)
    {
        try
        {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces)
            {

                // Names match case-insensitively, and the first matching interface decides the
                // result.
                if (!intf.getName().equalsIgnoreCase(itf)) continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";

                StringBuilder buf = new StringBuilder();
                // Each byte is printed as two uppercase hex digits plus a colon, so bytes 0x00 and
                // 0x1A give "00:1A:" before the trailing colon is removed.
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        }
        catch (Exception ignored)
        {
        }
        return "";
    }

    private String getMacFromSysfs(String dirName)
    {
        String res = "";
        File f = new File(dirName);
        if (f.exists())
        {
            try
            {
                try (FileInputStream fis = new FileInputStream(f))
                {
                    byte[] b = new byte[2048];
                    // A single read of up to 2048 bytes is taken. For an empty file read returns
                    // -1, the String constructor throws, and the result stays empty.
                    int read = fis.read(b);
                    res = new String(b, 0, read).trim().replace("-", ":");
                }
            }
            catch (Exception e)
            {
            }
        }
        return res;
    }
}
