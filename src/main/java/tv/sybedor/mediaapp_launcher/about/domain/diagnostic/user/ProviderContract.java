/*
 * Defines the provider's authority and the "user" path from which MediaAppData builds its query
 * URI.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.user;

import android.net.Uri;

public class ProviderContract {
    public static final String CONTENT_AUTHORITY = "kz.telecom.tv_stb.mediaapp_provider";
    public static final String PATH_USER_DATA = "user";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
}
