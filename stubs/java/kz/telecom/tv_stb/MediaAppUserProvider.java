// Stand-in for the media app's user provider (content://kz.telecom.tv_stb.mediaapp_provider/user).
// It answers one row with the columns user_login and user_operator, from the system properties
// mediaapp.login and mediaapp.operator that the run gives; with no login nobody is logged in and
// no row is answered.
package kz.telecom.tv_stb;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class MediaAppUserProvider extends ContentProvider {
    private static final String PATH_USER = "user";
    private static final String[] USER_COLUMNS = {"user_login", "user_operator"};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (!PATH_USER.equals(uri.getLastPathSegment())) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(USER_COLUMNS);
        String login = System.getProperty("mediaapp.login", "");
        if (!login.isEmpty()) {
            cursor.addRow(new Object[]{login, System.getProperty("mediaapp.operator", "")});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
