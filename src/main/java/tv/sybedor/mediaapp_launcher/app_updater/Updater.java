/*
 * Checks a server for a newer signed version description and downloads the apk it names into the
 * app's private files, publishing results and progress through Rx subjects. Callers set the URLs
 * and target file names, call prepare() to read the stored version file, then call checkUpdate(),
 * which starts a CheckUpdate AsyncTask. Its background step optionally fetches the minimum
 * supported version code, verifies the version file's signature against a bundled public key, and
 * downloads or resumes the apk into ".tmp" files. On the main thread, onPostExecute renames the
 * temp files over the targets only for UPDATE_RESULT_NEW_VERSION, reloads the current version and
 * publishes the result. State, the finishing flag, byte counters and the current version file are
 * shared between the task and callers under the Updater's monitor.
 */
package tv.sybedor.mediaapp_launcher.app_updater;

import android.content.Context;
import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.NoSuchProviderException;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

import tv.sybedor.mediaapp_launcher.FileUtilities;
import tv.sybedor.mediaapp_launcher.KnownDevices;
import tv.sybedor.mediaapp_launcher.ScreenLog;
import tv.sybedor.mediaapp_launcher.UrlQueryParameters;
import tv.sybedor.signature_tool.SignatureChecker;

public class Updater
{
    /**
     * Log prefix; when non-empty it is followed by a space in every message.
     */
    private String mName = "";
    private String mPackage = "";
    /**
     * When true, the task first downloads the minimum supported version code, and any failure
     * there ends the check as UPDATE_RESULT_INTERNET_FAILURE before the version file is fetched.
     */
    private boolean mCheckMinSupportedVersionCode = true;
    private String mMinSupportedVersionCodeUrl;
    /**
     * URL template in which APK_FILE_NAME_PARAMETER is replaced by the apk file name from the
     * server's version file.
     */
    private String mApkUrl;

    /**
     * Both names are relative and are resolved in the app's private files directory through
     * openFileInput and getFileStreamPath.
     */
    private String mApkTargetFile;
    private String mApkTmpFile;

    /**
     * The signature is fetched from this same URL with ".sig" appended.
     */
    private String mVersionCodeUrl;
    private String mVersionCodeTargetFile;
    private String mVersionCodeTmpFile;

    /**
     * Result codes, stored in mResult and emitted through mResultSubj when a check ends.
     */
    static public  final int UPDATE_RESULT_UNCHECKED = 0;
    static public  final int UPDATE_RESULT_SAME_VERSION = 1;
    static public  final int UPDATE_RESULT_NEW_VERSION = 2;
    static public  final int UPDATE_RESULT_INTERNET_FAILURE = 3;
    static public  final int UPDATE_RESULT_NEWER_VERSION_INSTALLED = 4;
    static public  final int UPDATE_RESULT_SIGNATURE_FAILURE = 5;

    private static final int STATE_IDLE = 1;
    private static final int STATE_CHECKING = 2;

    /**
     * Guarded by the Updater's monitor so that only one CheckUpdate task runs at a time.
     */
    private int mState = STATE_IDLE;
    /**
     * True only while onPostExecute is renaming the downloaded temp files into place.
     */
    private boolean mIsFinishing = false;
    /**
     * mTotalBytes is the full apk size including any resumed prefix, mSavedBytes is that prefix,
     * and mLoadedBytes is what the listener reports for the current transfer.
     */
    private int mTotalBytes = 0;
    private int mSavedBytes = 0;
    private int mLoadedBytes = 0;
    /**
     * -1 until a valid value has been parsed from the server.
     */
    private int mMinSupportedVersionCode = -1;
    /**
     * Null until prepare() runs; hasCurrentVersion, currentVersionCode, prepareData and the task
     * all dereference it, so prepare() must come first.
     */
    private VersionFile mCurrentVersionFile = null;
    /**
     * -1 means unknown and disables the UPDATE_RESULT_NEWER_VERSION_INSTALLED check.
     */
    private int mInstalledVersionCode = -1;
    private int mResult = UPDATE_RESULT_UNCHECKED;
    /**
     * A BehaviorSubject replays the last result to new subscribers, while the PublishSubject for
     * progress only reaches subscribers present at the time.
     */
    private BehaviorSubject<Integer> mResultSubj;
    private PublishSubject<Integer> mProgressSubj;

    //-----------------------------------------------------------------------------------------------------------
    // common
    Context mContext = null;
    private SignatureChecker mSignatureChecker = null;

    /**
     * Extra keys used by prepareData to describe the downloaded apk to whoever installs it.
     */
    public static final String UPDATER_APK_FILE_NAME = "tv.sybedor.mediaapp_launcher.apk_file_name";
    public static final String UPDATER_APK_VERSION_CODE = "tv.sybedor.mediaapp_launcher.apk_version_code";
    public static final String UPDATER_INSTALL_METHOD = "tv.sybedor.mediaapp_launcher.install_method";

    public static final String APK_FILE_NAME_PARAMETER = "%APK_FILE%";

    /**
     * Asset holding the public key that the version file's signature must verify against.
     */
    private static final String PUBLIC_KEY = "kaztelekom_public.der";


    //-----------------------------------------------------------------------------------------------------------
    // constructor
    public Updater(Context context)
    {
        mContext = context;
        mResultSubj =BehaviorSubject.create();
        mProgressSubj = PublishSubject.create();
        // The checker gets a callback that ignores its argument.
        mSignatureChecker = new SignatureChecker((id) -> {});
    }

    //-----------------------------------------------------------------------------------------------------------
    // methods
    public void setName(String name) {
        mName = name;
    }

    public void setUpdatedPackage(String pkg) { mPackage = pkg; }

    public void setCheckMinSupportedVersionCode(boolean check) {
        mCheckMinSupportedVersionCode = check;
    }

    public void setMinSupportedVersionCodeUrl(String url) {
        mMinSupportedVersionCodeUrl = url;
    }

    public void setApkUrl(String url) {
        mApkUrl = url;
    }

    /**
     * The temp name is derived here, e.g. "app.apk" gives "app.apk.tmp", so the target must be set
     * before a check starts.
     */
    public void setApkTargetFile(String file)
    {
        mApkTargetFile = file;
        mApkTmpFile = mApkTargetFile + ".tmp";
    }

    public void setVersionCodeUrl(String url) {
        mVersionCodeUrl = url;
    }

    public void setVersionCodeTargetFile(String file)
    {
        mVersionCodeTargetFile = file;
        mVersionCodeTmpFile = mVersionCodeTargetFile + ".tmp";
    }

    /**
     * Reads the stored target version file; a missing or unreadable file gives a version code of
     * -1.
     */
    public void prepare()
    {
        mCurrentVersionFile = loadVersionFile(mVersionCodeTargetFile);
        mState = STATE_IDLE;
    }

    public void setInstalledVersionCode(int version) {
        mInstalledVersionCode = version;
    }

    public void clearInstalledVersionCode() {
        mInstalledVersionCode = -1;
    }

    /**
     * Emits UPDATE_RESULT_UNCHECKED to subscribers without changing mResult.
     */
    public void resetResult(){
        mResultSubj.onNext(UPDATE_RESULT_UNCHECKED);
    }

    public Observable<Integer> getResult(){
        return mResultSubj;
    }

    public Observable<Integer> getProgress(){
        return mProgressSubj;
    }

    /**
     * Last result set by onPostExecute; UPDATE_RESULT_UNCHECKED until the first check finishes.
     */
    public int result(){
        return mResult;
    }

    public boolean checkUpdate()
    {
        synchronized (this)
        {
            // Returns false without starting a task while a check is running; the test and the
            // set share the lock.
            if (mState == STATE_CHECKING)
                return false;
            mState = STATE_CHECKING;
        }

        // Counters are reset so getLoadedPercent reports 0 until the apk download sets
        // mTotalBytes.
        mTotalBytes = 0;
        mSavedBytes = 0;
        mLoadedBytes = 0;

        // run asynchronous update
        CheckUpdate updateTask = new CheckUpdate(this);
        updateTask.execute();

        return true;
    }

    public boolean isChecking()
    {
        synchronized (this)
        {
            return mState == STATE_CHECKING;
        }
    }

    public boolean isFinishing()
    {
        synchronized (this)
        {
            return mIsFinishing;
        }
    }

    /**
     * Example: 400 resumed bytes plus 100 newly loaded of a 1000-byte total gives 50.0; a zero
     * total returns 0.
     */
    public float getLoadedPercent()
    {
        float loadedPercent = 0;
        synchronized (this)
        {
            if (mTotalBytes != 0)
            {
                loadedPercent = (float)(mLoadedBytes + mSavedBytes) / mTotalBytes * 100.0f;
            }
        }
        return loadedPercent;
    }

    public boolean hasCurrentVersion()
    {
        synchronized (this)
        {
            // -1 means the version file was absent or its version-code line could not be parsed.
            return mCurrentVersionFile.versionCode() != -1;
        }
    }

    public int currentVersionCode()
    {
        synchronized (this)
        {
            return mCurrentVersionFile.versionCode();
        }
    }

    public String currentVersionName()
    {
        synchronized (this)
        {
            return mCurrentVersionFile.versionName();
        }
    }

    public boolean hasMinSupportedVersionCode() {
        return mMinSupportedVersionCode != -1;
    }

    public int minSupportedVersionCode() {
        return mMinSupportedVersionCode;
    }

    /**
     * Example: a minimum of 10 with a current code of 10 gives true, while a current code of 11
     * gives false.
     */
    public boolean isForcedUpdate() {
        return minSupportedVersionCode() >= currentVersionCode();
    }

    /**
     * Builds an Intent carrying the target apk path, the current version code and the install
     * method reported by KnownDevices, which is also logged.
     */
    public Intent prepareData(){
        String prefix = mName;
        if(!prefix.equals("")){
            prefix += " ";
        }

        Intent intent = new Intent();

        intent.putExtra(UPDATER_APK_FILE_NAME, mApkTargetFile);
        intent.putExtra(UPDATER_APK_VERSION_CODE, mCurrentVersionFile.versionCode());

        KnownDevices.AppInstallMethod appInstallMethod = KnownDevices.getAppInstallMethod();
        intent.putExtra(UPDATER_INSTALL_METHOD, appInstallMethod.toString());

        ScreenLog.message( "Updater", prefix + "Method: " + appInstallMethod.name());

        return intent;
    }

    //===========================================================================================================
    // private methods
    private VersionFile loadVersionFile(String path)
    {
        int versionCode = -1;
        String apkFileName = "";
        String versionName = "";
        String apkFileMd5 = "";

        // load from disk
        try
        {
            // open file
            FileInputStream file_input = mContext.openFileInput(path);
            try
            {
                // create stream
                InputStreamReader input = new InputStreamReader(file_input);
                try
                {
                    // read lines
                    BufferedReader reader = new BufferedReader(input);
                    String line;
                    int index = 0;
                    while ((line = reader.readLine()) != null)
                    {
                        // skip comments and empty lines
                        if (line.startsWith("//") || line.startsWith("#") || line.length() == 0) continue;

                        if (index == 0) {
                            try {
                                // The version line is not trimmed, so surrounding spaces make
                                // parsing fail and leave -1; index still advances, so the next
                                // line is still read as the apk name.
                                versionCode = Integer.parseInt(line);
                            }
                            catch (Exception ignored) {

                            }
                        }
                        else if (index == 1)
                        {
                            line = line.trim();
                            apkFileName = line;
                        }
                        else if (index == 2) {
                            line = line.trim();
                            versionName = line;
                        }
                        else if (index == 3)
                        {
                            line = line.trim();
                            apkFileMd5 = line;
                            // Reading stops after the fourth field; any later lines are ignored.
                            break;
                        }
                        ++index;
                    }
                }
                finally 
                {
                    input.close();
                }
            }
            finally 
            {
            	file_input.close();
            }
        }
        catch (Exception ignored) {
            // a missing or unreadable file keeps the values read so far
        }

        VersionFile versionFile = new VersionFile();
        versionFile.setVersionCode(versionCode);
        versionFile.setApkFileName(apkFileName);
        versionFile.setVersionName(versionName);
        versionFile.setApkFileMd5(apkFileMd5);
        return versionFile;
    }

    //===========================================================================================================
    // class for storing version
    private static class VersionFile
    {
        private int mVersionCode = -1;
        private String mApkFileName = "";
        private String mVersionName = "";
        private String mApkFileMd5 = "";

        public VersionFile(){
            mVersionCode = -1;
            mApkFileName = "";
            mVersionName = "";
            mApkFileMd5 = "";
        }

        public void setVersionCode(int version){
            mVersionCode = version;
        }

        public int versionCode(){
            return mVersionCode;
        }

        public void setApkFileName(String value){
            mApkFileName = value;
        }

        public String apkFileName() {
            return mApkFileName;
        }

        public void setVersionName(String value){
            mVersionName = value;
        }

        public String versionName(){
            return mVersionName;
        }

        public String apkFileMd5() { return mApkFileMd5; }

        public void setApkFileMd5(String value) { mApkFileMd5 = value; }

        /**
         * Equal only when all four fields match exactly; string comparison is case-sensitive, so
         * the md5 hex must match in case too.
         */
        public boolean cmp(int version, String apk_file_name, String name, String apk_file_md5){
            if (mVersionCode != version) return false;
            if (!mApkFileName.equals(apk_file_name)) return false;
            if (!mVersionName.equals(name)) return false;
            if (!mApkFileMd5.equals(apk_file_md5)) return false;
            return true;
        }

        public boolean cmp(VersionFile versionFile){
            return cmp(versionFile.versionCode(), versionFile.apkFileName(), versionFile.versionName(), versionFile.apkFileMd5());
        }

        /**
         * The names must match; md5 values are compared only when both are non-empty. Example:
         * same name with current md5 "" and server md5 "abc" gives true, and the caller then
         * checks the apk on disk.
         */
        public boolean sameApkFile(VersionFile versionFile) {
            if (!mApkFileName.equals(versionFile.apkFileName())) return false;
            if (!mApkFileMd5.equals("") && !versionFile.apkFileMd5().equals("")) {
                return mApkFileMd5.equals(versionFile.apkFileMd5());
            }
            return true;
        }

        public void clear() {
            mVersionCode = -1;
            mApkFileName = "";
            mVersionName = "";
            mApkFileMd5 = "";
        }
    }

    //===========================================================================================================
    // class for checking updating
    private class CheckUpdate extends AsyncTask<String, String, Integer> implements FileUtilities.BytesLoadedListener
    {
        /**
         * The same Updater as the outer instance, used as the lock that matches the
         * synchronized(this) blocks in Updater's methods.
         */
        private Updater mUpdater = null;

        public CheckUpdate(Updater updater)
        {
            super();
            mUpdater = updater;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... strings)
        {
            boolean success = true;
            int result = UPDATE_RESULT_SAME_VERSION;

            String prefix = mName;
            if(!prefix.equals("")){
                prefix += " ";
            }

            ScreenLog.message("Updater", prefix + String.format("Started update check at %d...", Calendar.getInstance().getTimeInMillis() / 1000));

            // common client
            AndroidHttpClient client = AndroidHttpClient.newInstance("lifestream:android_stb_launcher");

            if(mCheckMinSupportedVersionCode) {
                // part 1: download minSupportedVersionCode file
                try {
                    // Every request URL is passed through UrlQueryParameters.addQuery before use.
                    String minSupportedVersionCodeUrl = UrlQueryParameters.addQuery(mMinSupportedVersionCodeUrl);

                    HttpGet minSupportedVersionCodeRequest = new HttpGet(minSupportedVersionCodeUrl);
                    HttpResponse minSupportedVersionCodeResponse = client.execute(minSupportedVersionCodeRequest);

                    if (minSupportedVersionCodeResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        String supportedVersionCode = FileUtilities.inputStreamToString(minSupportedVersionCodeResponse.getEntity().getContent());
                        // An empty body or a non-integer counts as failure; since parseInt throws
                        // before assignment, the previous minimum is kept.
                        if (!supportedVersionCode.equals("")) {
                            int currentSupportedVersionCode = mMinSupportedVersionCode;
                            try {
                                mMinSupportedVersionCode = Integer.parseInt(supportedVersionCode.trim());
                                if (currentSupportedVersionCode != mMinSupportedVersionCode)
                                    ScreenLog.message("Updater", prefix + String.format("New min supported versionCode: %d", mMinSupportedVersionCode));
                            } catch (Exception ignored) {
                                success = false;
                            }
                        } else {
                            success = false;
                        }
                    } else {
                        success = false;
                        ScreenLog.message("Updater", prefix + String.format("Failed to download: %s", minSupportedVersionCodeUrl));
                    }
                } catch (Exception ex) {
                    success = false;
                    ScreenLog.message("Updater", prefix + String.format("Something is wrong: %s", ex.getMessage()));
                }

                if (!success) {
                    client.close();
                    return UPDATE_RESULT_INTERNET_FAILURE;
                }
            }

            // part 2: load version file
            VersionFile tmpVersionFile = loadVersionFile(mVersionCodeTmpFile);
            String md5Hex, signValueUrl;
            byte[] versionCodeFileBytes, keyBytes, signValueFileBytes;

            // part 3: download signature value and file for checking
            try {
                // ".sig" is appended before query parameters are added, e.g. ".../version.txt"
                // becomes ".../version.txt.sig" plus the query.
                signValueUrl = UrlQueryParameters.addQuery(mVersionCodeUrl + ".sig");
                HttpGet signValueRequest = new HttpGet(signValueUrl);
                HttpResponse signValueResponse = client.execute(signValueRequest);
                if (signValueResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    success = false;
                    ScreenLog.message("Updater", prefix + String.format("Failed to download: %s", signValueUrl));
                    client.close();
                    return UPDATE_RESULT_INTERNET_FAILURE;
                }
                signValueFileBytes = FileUtilities.inputStreamToBytes(signValueResponse.getEntity().getContent());

                String versionCodeUrl = UrlQueryParameters.addQuery(mVersionCodeUrl);
                HttpGet versionCodeRequest = new HttpGet(versionCodeUrl);
                HttpResponse versionCodeResponse = client.execute(versionCodeRequest);
                if (versionCodeResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    success = false;
                    ScreenLog.message("Updater", String.format(prefix + "Failed to download: %s", versionCodeUrl));
                    client.close();
                    return UPDATE_RESULT_INTERNET_FAILURE;
                }
                versionCodeFileBytes = FileUtilities.inputStreamToBytes(versionCodeResponse.getEntity().getContent());

                keyBytes = FileUtilities.inputStreamToBytes(mContext.getAssets().open(PUBLIC_KEY));

                boolean isSignatureValid;

                try {
                    // Verification runs over the raw downloaded bytes before anything is written;
                    // only NoSuchProviderException is handled here, and other exceptions reach the
                    // outer catch and give UPDATE_RESULT_INTERNET_FAILURE.
                    isSignatureValid = mSignatureChecker.verifySignature(versionCodeFileBytes, keyBytes, signValueFileBytes);
                } catch (NoSuchProviderException ex) {
                    ScreenLog.message("Updater", prefix + "Verify error: " + ex);
                    isSignatureValid = false;
                }
                if (isSignatureValid) {
                    ScreenLog.message("Updater", prefix + "Signature is valid");
                } else {
                    ScreenLog.message("Updater", prefix + "Signature is not valid");
                    client.close();
                    return UPDATE_RESULT_SIGNATURE_FAILURE;
                }


                // load version file from server
                if (!FileUtilities.inputStreamToFile(mContext, new ByteArrayInputStream(versionCodeFileBytes), mVersionCodeTmpFile, true, null, null))
                {
                    success = false;
                    ScreenLog.message("Updater", String.format(prefix + "Failed to download or write: %s", versionCodeUrl));
                }
                VersionFile serverVersionFile = loadVersionFile(mVersionCodeTmpFile);
                // A server file whose version code cannot be parsed is treated as an internet
                // failure.
                if (serverVersionFile.versionCode() == -1)
                {
                    success = false;
                }

                if (!success)
                {
                    client.close();
                    return UPDATE_RESULT_INTERNET_FAILURE;
                }

                // Example: with installed code 42, a server code of 42 returns
                // UPDATE_RESULT_NEWER_VERSION_INSTALLED and 43 continues; skipped when the
                // installed code is -1.
                if (mInstalledVersionCode != -1 && serverVersionFile.versionCode() <= mInstalledVersionCode) {
                    ScreenLog.message("Updater", prefix + String.format("Version on server is older or the same that installed"));
                    client.close();
                    return UPDATE_RESULT_NEWER_VERSION_INSTALLED;
                }


                // compare version files
                if (serverVersionFile.cmp(mCurrentVersionFile))
                {
                    ScreenLog.message("Updater", prefix + String.format("Same version, nothing to do"));
                    client.close();
                    return UPDATE_RESULT_SAME_VERSION;
                }

                // part 4: apk file check - same or exist
                boolean skipApkFileLoading = mCurrentVersionFile.sameApkFile(serverVersionFile);

                // If only the server lists an md5, the target apk on disk is hashed, and a
                // mismatch forces a download.
                if(skipApkFileLoading == true && mCurrentVersionFile.apkFileMd5().equals("") && !serverVersionFile.apkFileMd5().equals("")) {
                    md5Hex = FileUtilities.calculateMd5Hex(mContext, mApkTargetFile);
                    if (!md5Hex.equals(serverVersionFile.apkFileMd5())) skipApkFileLoading = false;
                }

                if(!skipApkFileLoading) {
                    String apkFile = serverVersionFile.apkFileName();
                    // Example: a template ending in "/%APK_FILE%" with server name "app-43.apk"
                    // ends in "/app-43.apk".
                    String apkFileUrl = mApkUrl.replace(APK_FILE_NAME_PARAMETER, apkFile);
                    apkFileUrl = UrlQueryParameters.addQuery(apkFileUrl);

                    ScreenLog.message("Updater", String.format(prefix + "Loading new apk: %s", apkFileUrl));
                    int savedBytes = -1;
                    // skip already loaded part
                    if (serverVersionFile.cmp(tmpVersionFile))
                    {
                        savedBytes = FileUtilities.fileSize(mContext, mApkTmpFile);
                    }
                    // expected size of the loaded file, -1 if unknown
                    int bytesSize = -1;
                    try {
                        HttpGet apkFileRequest = new HttpGet(apkFileUrl);
                        if (savedBytes != -1) {
                            ScreenLog.message( "Updater", prefix + String.format("Continuing download from %d bytes", savedBytes));
                            // "bytes=N-" asks for the rest of the file starting at offset N.
                            apkFileRequest.addHeader("Range", String.format("bytes=%d-", savedBytes));
                        }
                        HttpResponse apkFileResponse = client.execute(apkFileRequest);

                        boolean alreadyLoaded = false;
                        if (savedBytes != -1) {
                            // A resumed request answered with anything other than 206 or 416 is
                            // repeated as a plain GET, and savedBytes is reset to -1 so the temp
                            // apk is truncated.
                            if (apkFileResponse.getStatusLine().getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT &&
                                    apkFileResponse.getStatusLine().getStatusCode() != HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                                ScreenLog.message("Updater", prefix + "Range is not supported, downloading whole file");
                                apkFileRequest = new HttpGet(apkFileUrl);
                                apkFileResponse = client.execute(apkFileRequest);
                                if (apkFileResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                                    ScreenLog.message( "Updater", String.format(prefix + "Failed to download: %s", apkFileUrl));
                                    client.close();
                                    return UPDATE_RESULT_INTERNET_FAILURE;
                                }
                                savedBytes = -1;
                            }
                            // the server responds with 416 if Range exceeds total length of file
                            else if (apkFileResponse.getStatusLine().getStatusCode() == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                                // Nothing is written in this case; bytesSize stays -1, so the size
                                // check is skipped but the md5 check still runs.
                                alreadyLoaded = true;
                            }
                        } else if (apkFileResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                            ScreenLog.message( "Updater", String.format(prefix + "Failed to download: %s", apkFileUrl));
                            client.close();
                            return UPDATE_RESULT_INTERNET_FAILURE;
                        }

                        if (!alreadyLoaded) {
                            HttpEntity entity = apkFileResponse.getEntity();
                            boolean isTruncate = false;
                            // Counters are set under the lock so getLoadedPercent sees a
                            // consistent pair. Example: 400 saved bytes and a content length of
                            // 600 give a total and bytesSize of 1000; an unknown length gives a
                            // total of 400 and bytesSize -1.
                            synchronized (mUpdater)
                            {
                                mSavedBytes = 0;
                                if (savedBytes != -1) {
                                    mSavedBytes = savedBytes;
                                }
                                if (entity.getContentLength() >= 0)
                                {
                                    mTotalBytes = (int) entity.getContentLength();
                                    mTotalBytes += mSavedBytes;
                                }
                                else {
                                    mTotalBytes = mSavedBytes;
                                }
                                bytesSize = (entity.getContentLength() >= 0) ? mTotalBytes : -1;
                                // The temp apk is truncated only for a fresh download; a resumed
                                // one is appended to.
                                isTruncate = savedBytes == -1;
                            }

                            // Passing this as the listener routes byte counts to OnBytesLoaded.
                            if (!FileUtilities.inputStreamToFile(mContext, entity.getContent(), mApkTmpFile, isTruncate, null, this)) {
                                ScreenLog.message( "Updater", String.format(prefix + "Failed to download or write: %s", apkFileUrl));
                                client.close();
                                return UPDATE_RESULT_INTERNET_FAILURE;
                            }

                            if (savedBytes != -1) {
                                ScreenLog.message( "Updater", String.format(prefix + "Loaded apk file with resumed download and it's size: %d", FileUtilities.fileSize(mContext, mApkTmpFile)));
                            }
                        }
                    }
                    catch (Exception ex) {
                        // Any exception while fetching or writing the apk ends the check below as
                        // an internet failure.
                        success = false;
                        ScreenLog.message( "Updater", prefix + String.format("Something is wrong: %s", ex.getMessage()));
                    }

                    if (!success)
                    {
                        client.close();
                        return UPDATE_RESULT_INTERNET_FAILURE;
                    }

                    // The file on disk must equal the expected total, which covers the resumed
                    // prefix as well as the new bytes.
                    if(bytesSize != -1)
                    {
                        int fileSize = FileUtilities.fileSize(mContext, mApkTmpFile);
                        if(fileSize != bytesSize){
                            ScreenLog.message( "Updater", String.format(prefix + "Wrong file size, desired: %d, actual: %d", bytesSize, fileSize));
                            client.close();
                            return UPDATE_RESULT_INTERNET_FAILURE;
                        }
                    }

                    // The md5 is checked over the whole temp apk on every download path; on
                    // mismatch the temp file is deleted so the corrupt data is not kept.
                    md5Hex = FileUtilities.calculateMd5Hex(mContext, mApkTmpFile);
                    if (!md5Hex.equals(serverVersionFile.apkFileMd5()))
                    {
                        FileUtilities.deleteFile(mContext, mApkTmpFile);
                        ScreenLog.message( "Updater", String.format(prefix + "Wrong md5 check sum for apk file"));
                        client.close();
                        return UPDATE_RESULT_INTERNET_FAILURE;
                    }
                } else {
                    // The current apk is reused, so a stale temp apk must not be renamed over it.
                    FileUtilities.deleteFile(mContext, mApkTmpFile);
                }
            }
            catch (Exception ex)
            {
                success = false;
                ScreenLog.message("Updater", prefix + String.format("Something is wrong: %s", ex.getMessage()));
                client.close();
                return UPDATE_RESULT_INTERNET_FAILURE;
            }

            // result starts as UPDATE_RESULT_SAME_VERSION, so with success it becomes
            // UPDATE_RESULT_NEW_VERSION, which tells onPostExecute to move the temp files into
            // place.
            if (success && result == UPDATE_RESULT_SAME_VERSION)
            {
                result = UPDATE_RESULT_NEW_VERSION;
            }
            else
            {
                result = UPDATE_RESULT_INTERNET_FAILURE;
            }

            client.close();

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // mResult is set before the subject emits, so subscribers that call result() read the
            // new value.
            mResult = result;

            String prefix = mName;
            if(!prefix.equals("")){
                prefix += " ";
            }

            ScreenLog.message( "Updater", String.format(prefix + "Update check finished"));
            // For every result except a new version, the task returns to idle and leaves the files
            // as they are.
            if (result != UPDATE_RESULT_NEW_VERSION) {
                synchronized (mUpdater)
                {
                    mState = STATE_IDLE;
                    mIsFinishing = false;
                }
                mResultSubj.onNext(result);
                return;
            }

            synchronized (mUpdater)
            {
                // Raised so callers polling isFinishing can see that the files are being replaced.
                mIsFinishing = true;
            }

            // just rename files
            renameFile(mApkTmpFile, mApkTargetFile);
            renameFile(mVersionCodeTmpFile, mVersionCodeTargetFile);

            // reload current version file
            VersionFile versionFile = loadVersionFile(mVersionCodeTargetFile);
            synchronized (mUpdater)
            {
                mCurrentVersionFile = versionFile;
                mState = STATE_IDLE;
                mIsFinishing = false;
            }

            ScreenLog.message( "Updater", String.format(prefix + "Loaded new version, versionCode: %d, versionName: %s", versionFile.versionCode(), versionFile.versionName()));
            mResultSubj.onNext(result);
        }

        @Override
        public void OnBytesLoaded(int loadedBytes) {
            mLoadedBytes = loadedBytes;

            float loadedPercent = 0;
            if (mTotalBytes != 0)
                loadedPercent = (float)(mLoadedBytes + mSavedBytes) / mTotalBytes * 100.0f;

            mProgressSubj.onNext((int) loadedPercent);
        }

        /**
         * Both relative names resolve to the app's private files directory, and the boolean
         * returned by renameTo is not checked.
         */
        private void renameFile(String oldPath, String newPath) {
            mContext.getFileStreamPath(oldPath).renameTo(mContext.getFileStreamPath(newPath));
        }
    }

    //===========================================================================================================
    @Override
    public String toString() {
        // mCurrentVersionFile appears with Object's default toString, since VersionFile does not
        // override it.
        return "Updater{" +
                "mName='" + mName + '\'' +
                ", mPackage='" + mPackage + '\'' +
                ", mCheckMinSupportedVersionCode=" + mCheckMinSupportedVersionCode +
                ", mMinSupportedVersionCodeUrl='" + mMinSupportedVersionCodeUrl + '\'' +
                ", mApkUrl='" + mApkUrl + '\'' +
                ", mApkTargetFile='" + mApkTargetFile + '\'' +
                ", mApkTmpFile='" + mApkTmpFile + '\'' +
                ", mVersionCodeUrl='" + mVersionCodeUrl + '\'' +
                ", mVersionCodeTargetFile='" + mVersionCodeTargetFile + '\'' +
                ", mVersionCodeTmpFile='" + mVersionCodeTmpFile + '\'' +
                ", mState=" + mState +
                ", mIsFinishing=" + mIsFinishing +
                ", mTotalBytes=" + mTotalBytes +
                ", mSavedBytes=" + mSavedBytes +
                ", mLoadedBytes=" + mLoadedBytes +
                ", mMinSupportedVersionCode=" + mMinSupportedVersionCode +
                ", mCurrentVersionFile=" + mCurrentVersionFile +
                ", mInstalledVersionCode=" + mInstalledVersionCode +
                '}';
    }
}
