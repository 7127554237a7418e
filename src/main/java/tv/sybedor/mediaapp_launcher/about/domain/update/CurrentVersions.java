/*
 * Reports the installed versions of a fixed media application package and of this launcher's own
 * package. It also holds a firmware version, read once at construction, and formats 8-character
 * firmware strings with slashes. Versions come from InstalledApplicationsList lookups on each
 * call, with "-" returned for a missing package. mediaAppNotInstalled builds on
 * getMediaAppVersion.
 */
package tv.sybedor.mediaapp_launcher.about.domain.update;

import android.content.Context;

import tv.sybedor.mediaapp_launcher.applications.InstalledApplication;
import tv.sybedor.mediaapp_launcher.applications.InstalledApplicationsList;

public class CurrentVersions
{
	private static final String TAG = CurrentVersions.class.getName();


    private static final String VERSIONS_PREF = "version_pref";
    private static final String MEDIAAPP_VER_KEY = "mediaapp_ver_pref_key";


    private String firmwareVersion;
    private final Context context;

    public CurrentVersions(Context context)
    {
        this.context = context;

        DeviceInfo deviceInfo = new DeviceInfo();

        // Read only here. getFirmwareVersion returns this cached value and never reads it again.
        firmwareVersion = deviceInfo.getValue("firmware_version");
    }

    public String getMediaAppVersion()
	{
        final InstalledApplication application = InstalledApplicationsList.app(context, "kz.telecom.tv_stb");

        if (application == null)
            return "-";

        return application.versionName();
	}

	public String getLauncherVersion()
	{
        final InstalledApplication application = InstalledApplicationsList.app(context, context.getPackageName());

        if (application == null)
        {
            // Потенциально без обработки такая ситуация невозможна
            return "-";
        }

        return application.versionName();
	}

	public String getFirmwareVersion()
	{
        return firmwareVersion;
	}

    public boolean mediaAppNotInstalled()
    {
        // Null and empty count as not installed, along with the "-" marker that getMediaAppVersion
        // returns for a missing package.
        final String version = getMediaAppVersion();

        if (version == null)
            return true;

        if (version.isEmpty())
            return true;

        if (version.equals("-"))
            return true;

        return false;
    }

    public static String formatFirmwareVersion(String firmwareVersionStr)
    {
        if (firmwareVersionStr == null)
            return "";

        // Only 8-character input is rearranged. Any other length is returned unchanged, and null
        // becomes an empty string.
        if (firmwareVersionStr.length() != 8)
            return firmwareVersionStr;

        StringBuilder version = new StringBuilder();

        // Puts characters 6-7 first, then 4-5, then 0-3, joined by slashes. For example,
        // "20191231" becomes "31/12/2019".
        version.append(firmwareVersionStr.substring(6)).append("/");
        version.append(firmwareVersionStr.substring(4, 6)).append("/");
        version.append(firmwareVersionStr.substring(0, 4));

        return version.toString();
    }
}
