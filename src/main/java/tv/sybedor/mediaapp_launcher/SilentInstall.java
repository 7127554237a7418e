/*
 * Installs an app update from a prompt screen. The constructor inflates the view and prepares a
 * four-frame text animation. show() attaches the view and starts install() once, and install()
 * picks either the system installer or a pm command. The pm command runs on an io thread, and its
 * outcome comes back on the main thread to finish(), which the flags let run at most once.
 * finish() stops the animation and posts the leave step on mRoot: at once on success, or after
 * three seconds on failure. hide() only detaches the view; an install already started still ends
 * in finish().
 */
package tv.sybedor.mediaapp_launcher;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

import kz.telecom.tv_launcher.R;

import tv.sybedor.mediaapp_launcher.common.Command;
import tv.sybedor.mediaapp_launcher.common.FragmentViewManager;
import tv.sybedor.mediaapp_launcher.common.IFragmentView;
import tv.sybedor.mediaapp_launcher.common.Router;

/**
 * Shows that an update is being installed and installs the apk the intent names, a file in
 * getFilesDir(), the way the intent's install method says. When done, whatever the outcome, it
 * leaves the screen, closes the update prompt it was started from, and runs the finish task, if
 * one is given.
 */
public class SilentInstall implements IFragmentView
{
    /**
     * Intent extra keys. The version code is only logged, and a missing one is logged as -1.
     */
    private static final String APK_FILE_NAME = "tv.sybedor.mediaapp_launcher.apk_file_name";
    private static final String APK_VERSION_CODE = "tv.sybedor.mediaapp_launcher.apk_version_code";
    private static final String INSTALL_METHOD = "tv.sybedor.mediaapp_launcher.install_method";

    /**
     * Delay between animation frames; four frames make one full cycle every two seconds.
     */
    private static final long ANIMATION_STEP_MS = 500;
    /**
     * How long the failure text stays on screen before the leave step runs.
     */
    private static final long ERROR_SHOW_TIME_MS = 3000;

    private Activity mActivity = null;
    private Intent mIntent = null;
    private ViewGroup mRoot = null;
    private Runnable mFinishTask = null;
    private Router mRouter = null;

    private View mMainView = null;
    private TextView mText = null;

    /**
     * True while mMainView is attached to mRoot; it keeps show() and hide() from adding or
     * removing the view twice.
     */
    private boolean mIsShown = false;
    /**
     * Set on the first show(), so install() never runs a second time.
     */
    private boolean mIsStarted = false;
    /**
     * Set by the first finish() call, so the leave step is posted only once.
     */
    private boolean mIsFinished = false;
    private int mAnimationIndex = 0;
    private Runnable mAnimation = null;

    public SilentInstall(Activity activity, Intent intent, ViewGroup root)
    {
        this(activity, intent, root, null);
    }

    public SilentInstall(Activity activity, Intent intent, ViewGroup root, Runnable finishTask)
    {
        mActivity = activity;
        mIntent = intent;
        mRoot = root;
        mFinishTask = finishTask;

        // The application must be a LauncherApp; any other Application class makes this cast throw
        // ClassCastException.
        LauncherApp app = (LauncherApp) mActivity.getApplication();
        mRouter = app.getRouter();

        LayoutInflater layoutInflater = mActivity.getLayoutInflater();
        mMainView = layoutInflater.inflate(R.layout.tv_sybedor_mediaapp_launcher_silent_install, null);
        mText = mMainView.findViewById(R.id.SilentInstallText);
        mText.setTypeface(app.getFontsProvider().getFont(FontsProvider.FontType.BASE));

        // Cycles the "installing" frames until the text is set to something else.
        mAnimation = () -> {
            // The index wraps 0, 1, 2, 3, 0; since it starts at 0, the first run shows frame 1.
            mAnimationIndex = (mAnimationIndex + 1) % 4;
            mText.setText(animationStringId(mAnimationIndex));
            // Reposts itself without end; only removeCallbacks in hide() and finish() stops the
            // loop.
            mText.postDelayed(mAnimation, ANIMATION_STEP_MS);
        };
    }

    @Override
    public String getTag()
    {
        // finish() looks this tag up in FragmentViewManager to learn whether this screen is on
        // top.
        return getClass().getName();
    }

    @Override
    public void show()
    {
        if (mIsShown) return;
        mIsShown = true;
        mRoot.addView(mMainView);

        // Shown again after a screen above it closes: the install runs only once.
        if (mIsStarted) return;
        mIsStarted = true;
        install();
    }

    @Override
    public void hide()
    {
        if (!mIsShown) return;
        mIsShown = false;
        // Stopping the animation here does not stop the install; its result still reaches
        // finish().
        mText.removeCallbacks(mAnimation);
        mRoot.removeView(mMainView);
    }

    /**
     * Keys are taken and ignored while installing.
     */
    @Override
    public boolean processKeyUp(int keyCode)
    {
        // Returning true for every key code keeps key handling on this screen until finish()
        // leaves it.
        return true;
    }

    private void install()
    {
        String fileName = mIntent.getStringExtra(APK_FILE_NAME);
        String method = mIntent.getStringExtra(INSTALL_METHOD);
        ScreenLog.message("SilentInstall", String.format("file: %s, version: %s, method: %s",
                fileName, mIntent.getIntExtra(APK_VERSION_CODE, -1), method));

        KnownDevices.AppInstallMethod installMethod;
        try
        {
            // valueOf throws NullPointerException for a missing extra and IllegalArgumentException
            // for an unknown name; both fall back to the system installer.
            installMethod = KnownDevices.AppInstallMethod.valueOf(method);
        }
        catch (IllegalArgumentException | NullPointerException e)
        {
            installMethod = KnownDevices.AppInstallMethod.PACKAGE_INSTALLER;
        }

        // A missing name or file fails before any method is tried, so the error text shows for
        // three seconds.
        if (fileName == null || !FileUtilities.fileExists(mActivity, fileName))
        {
            finish(false);
            return;
        }

        if (installMethod == KnownDevices.AppInstallMethod.PACKAGE_INSTALLER)
        {
            // The installer path shows no animation: FileUtilities sets the file's URI on a view
            // intent, and the system app is started with it.
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            FileUtilities.setFileUri(mActivity, installIntent, fileName);
            try
            {
                mActivity.startActivity(installIntent);
            }
            catch (RuntimeException e)
            {
                // A RuntimeException from startActivity, such as ActivityNotFoundException, ends
                // the install as a failure.
                ScreenLog.message("SilentInstall", "installer: " + e);
                finish(false);
                return;
            }
            // The system installer goes on by itself.
            finish(true);
            return;
        }

        // The animation runs only for the two pm methods, from this post until finish() removes
        // it.
        mText.post(mAnimation);
        // pm's -r flag replaces an app that is already installed; the path is the absolute one of
        // the name in the app's files directory.
        final String command = "pm install -r " + mActivity.getFileStreamPath(fileName).getAbsolutePath();
        // Any method other than PM_INSTALL_WITH_SU runs pm without su.
        final boolean asRoot = installMethod == KnownDevices.AppInstallMethod.PM_INSTALL_WITH_SU;
        // execute() blocks, so it runs on an io thread; its boolean comes back on the main thread
        // to finish(), and any exception becomes finish(false).
        Observable.fromCallable(() -> execute(command, asRoot))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::finish, e -> finish(false));
    }

    /**
     * Runs the command through su or directly, the way AppFilterController does; true when pm
     * answers "Success".
     */
    private static boolean execute(String command, boolean asRoot) throws Exception
    {
        // With su, a shell is started and the command is written to its input; without su, the
        // command itself is the process.
        Process process = Runtime.getRuntime().exec(asRoot ? "su" : command);
        DataOutputStream os = new DataOutputStream(process.getOutputStream());
        if (asRoot)
        {
            os.writeBytes(command + "\n");
        }
        // exit ends the su shell after the command, so its output reaches end of stream and the
        // read loop below stops.
        os.writeBytes("exit\n");
        // Flushing pushes the buffered bytes to the process before the reads below wait on it.
        os.flush();

        boolean success = false;
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        // Only standard output is read, until the process closes it; one line equal to Success
        // after trimming makes the result true, whatever else is printed.
        while ((line = reader.readLine()) != null)
        {
            ScreenLog.message("SilentInstall", line);
            success |= line.trim().equals("Success");
        }
        // The exit code is not checked; only the Success line decides the result.
        process.waitFor();
        return success;
    }

    /**
     * A failure stays on screen for a while first. The screen is left only when it is on top,
     * since BACK removes whatever is.
     */
    private void finish(boolean success)
    {
        if (mIsFinished) return;
        mIsFinished = true;
        // Removing the callbacks first keeps a pending frame from overwriting the error text set
        // below.
        mText.removeCallbacks(mAnimation);
        ScreenLog.message("SilentInstall", "install " + (success ? "done" : "failed"));

        Runnable leave = () -> {
            // The top check runs when leave runs, not when finish() is called, so a screen opened
            // above in the meantime is not closed by BACK.
            if (FragmentViewManager.getInstance().isItTop(getTag()))
            {
                mRouter.putCommand(Command.BACK);
            }
            // CLOSE_ASK_UPDATE and the finish task run whatever the outcome, and whether or not
            // BACK was sent.
            mRouter.putCommand(Command.CLOSE_ASK_UPDATE);
            if (mFinishTask != null)
            {
                mFinishTask.run();
            }
        };
        // Posted on the root, which stays attached, so it runs even if this screen is hidden.
        if (success)
        {
            mRoot.post(leave);
        }
        else
        {
            // The failure text replaces the animation frame, and the three-second delay lets it be
            // read before the screen is left.
            mText.setText(R.string.pm_install_error);
            mRoot.postDelayed(leave, ERROR_SHOW_TIME_MS);
        }
    }

    /**
     * Any index other than 1, 2 or 3, including 0, gives the first frame.
     */
    private static int animationStringId(int index)
    {
        switch (index)
        {
            case 1: return R.string.pm_install_animated_1;
            case 2: return R.string.pm_install_animated_2;
            case 3: return R.string.pm_install_animated_3;
            default: return R.string.pm_install_animated_0;
        }
    }
}
