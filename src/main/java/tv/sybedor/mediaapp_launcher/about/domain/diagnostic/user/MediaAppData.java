/*
 * Reads the logged-in user's login and operator from a content provider and delivers them as a
 * User through a Single. The query runs on the io scheduler and the result is observed on the
 * Android main thread, so subscribers can update views directly. A null cursor, or one with no
 * rows, yields an empty User.
 */
package tv.sybedor.mediaapp_launcher.about.domain.diagnostic.user;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class MediaAppData {
    private final static String TAG = MediaAppData.class.getName();

    private final ContentResolver contentResolver;

    public MediaAppData(Context context) {
        this.contentResolver = context.getContentResolver();
    }

    public Single<User> checkUserData() {
        return Single.fromCallable(() -> {
            Uri userUri = buildUri(ProviderContract.PATH_USER_DATA);
            Cursor cursor = contentResolver.query(userUri, null, null, null, null);

            if (cursor == null || cursor.getCount() == 0) { // user is not logged in
                if (cursor != null)
                    cursor.close();
                return new User();
            }
            // Only the first row is read, and the cursor is closed on both paths before returning.
            cursor.moveToFirst();

            String userLogin = cursor.getString(cursor.getColumnIndex("user_login"));
            String userOperator = cursor.getString(cursor.getColumnIndex("user_operator"));
            User user = new User(userLogin, userOperator);
            cursor.close();
            return user;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private Uri buildUri(String pathUserData) {
        return ProviderContract.BASE_CONTENT_URI.buildUpon().appendPath(pathUserData).build();
    }
}
