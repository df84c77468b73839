/*
 * Hosts the game as a Cocos2dx activity and offers static entry points for UI work, stored values
 * and device queries. onCreate must run first: it publishes the instance and a main-thread Handler
 * into static fields that every static helper reads. It also adds an overlay layout on which video
 * views are placed. View changes are posted through that Handler, while createVideoView blocks its
 * caller until the posted view exists. Stored values go through the subclass's BaseSaveData, and
 * save() asks the subclass to persist it.
 */
package base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;

public abstract class BaseActivity extends Cocos2dxActivity {

    /**
     * Path of the external storage directory; concatenating with the empty string turns the File
     * into its path text.
     */
    public static final String ROOT_PATH = Environment
            .getExternalStorageDirectory() + "";

    // 탈옥관련 RootingFiles Path //
    public static final String ROOTING_PATH_1 = "/system/bin/su";
    public static final String ROOTING_PATH_2 = "/system/xbin/su";
    public static final String ROOTING_PATH_3 = "/system/app/SuperUser.apk";
    public static final String ROOTING_PATH_4 = "/data/data/com.noshufou.android.su";

    // 정리된 RootingFiles Path //
    public String[] RootFilesPath = { ROOT_PATH + ROOTING_PATH_1,
            ROOT_PATH + ROOTING_PATH_2, ROOT_PATH + ROOTING_PATH_3,
            ROOT_PATH + ROOTING_PATH_4 };
    /**
     * Written on the UI thread by the runnable that createVideoView posts, and polled on the
     * calling thread by getPendingVideoView; volatile makes that write visible to the polling
     * loop.
     */
    private volatile VideoView videoView = null;
    /**
     * Set in onCreate and read by the static helpers below, so those helpers depend on onCreate
     * having run; each newly created instance replaces the previous one.
     */
    protected static BaseActivity activity;
    protected static Handler handler;
    private RelativeLayout topLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // Created on the thread running onCreate, the main thread, so every Runnable posted
        // through it touches views on the UI thread.
        handler = new Handler();
        topLayout = new RelativeLayout(this);
        // Overlay layout inside the inherited frame layout; video views are added to it and
        // removed from it.
        mFrameLayout.addView(topLayout);
    }//end of onCreate(Bundle)

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }// end of onResume()

    // 종료 관련 플래그..
    protected boolean exitFlag = false;

    @Override
    public void onBackPressed() {
        // Two presses within two seconds exit: the first shows the toast and sets exitFlag, and a
        // Timer clears the flag 2000 ms later. For example, presses at 0 ms and 1500 ms finish the
        // activity, while presses at 0 ms and 2500 ms show the toast again.
        if (exitFlag) {
            finish();
        } else {
                Toast.makeText(this, "종료하시려면 한번 더 눌러주세요.", Toast.LENGTH_SHORT)
                        .show();
                exitFlag = true;
                // Each first press starts a new Timer, whose thread resets the flag.
                new Timer().schedule(new TimerTask() {

                    @Override
                    public void run() {
                        exitFlag = false;
                    }// end of run()

                }, 2000);// end of schedule(TimerTask, long)
        }
    }//end of onBackPressed()


    public VideoView createVideoView() {
        // Cleared first so the wait below returns the view created by this call rather than an
        // earlier one.
        videoView = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                videoView = new VideoView(BaseActivity.this);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                topLayout.addView(videoView, params);
            }
        });

        // Blocks until the posted runnable has run, so this must not be called on the handler's
        // own thread, where the runnable could never run while the loop spins.
        return getPendingVideoView();
    }//end of createVideoView()

    public void removeVideoView(final VideoView videoView) {
        // Removal and playback are posted, so they run later on the UI thread in the order they
        // were posted.
        handler.post(new Runnable() {
            @Override
            public void run() {
                topLayout.removeView(videoView);
            }
        });
    }//end of removeVideoView(VideoView)

    public void playVideoView(final VideoView videoView, final String videoFile) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                videoView.playVideo(videoFile);
            }
        });
    }//end of playVideoView(VideoView, String)

    // 핸들러에서 VideoView가 만들어질 때까지 기다린다.
    private VideoView getPendingVideoView() {
        try {
            // Initial 20 ms pause, then polling every 10 ms until videoView is non-null;
            // interrupts are swallowed and do not end the wait.
            Thread.sleep(20);
        } catch (InterruptedException e) {
        }

        while (videoView == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }

        return videoView;
    }//end of getPendingVideoView()

    public static BaseActivity getInstance() {
        return activity;
    }

    protected static void openUrl(final String url) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Any failure to start the view intent, such as no app able to handle the URI, is
                // caught and printed rather than thrown.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the calling thread, not through the handler; the duration is in milliseconds.
     */
    protected static void vibrate(int milliseconds) {
        ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE))
                .vibrate(milliseconds);
    }

    protected static void makeToast(final String message) {
        // Does nothing before onCreate has set the statics, or for a null or empty message.
        if (activity != null && handler != null) {
            if (message != null && message.length() > 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, message, Toast.LENGTH_LONG)
                                .show();
                    }//end of run()
                }); //end of handler.post(Runnable)
            }
        }
    }//end of makeToast(String)

    protected static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    protected static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The static getters and setters below all read and write the object this returns, and save()
     * calls saveIn.
     */
    public abstract BaseSaveData getSaveData();

    public abstract void saveIn();

    protected static void exitProgram() {
        activity.finish();
    }

    // RootFiles 생성 함수 //
    private File[] createFiles(String[] path) {
        // One File per path, in the same order; an empty array gives an empty result.
        File[] createFiles = new File[path.length];
        for (int i = 0; i < path.length; i++) {
            createFiles[i] = new File(path[i]);
        }

        return createFiles;
    }//end of createFiles(String[])

    // RootFiles 확인 함수 //
    private boolean checkRootingFiles(File... files) {
        // Becomes true at the first entry that exists and is a regular file; null entries, missing
        // paths and directories are skipped, and no arguments give false.
        boolean result = false;
        for (File file : files) {
            if (file == null || file.exists() == false
                    || file.isFile() == false) {
                continue;
            }

            result = true;
            break;
        }
        return result;
    }//end of checkRootingFiles(File)


    public static void save() {
        activity.saveIn();
    }

    /**
     * BaseSaveData passes these to HexMap, where a missing key reads as 0, false or null.
     */
    public static long getLong(String key) {
        return activity.getSaveData().getLong(key);
    }

    public static void setLong(String key, long value) {
        activity.getSaveData().setLong(key, value);
    }

    public static int getInt(String key) {
        return activity.getSaveData().getInt(key);
    }

    public static void setInt(String key, int value) {
        activity.getSaveData().setInt(key, value);
    }

    public static String getString(String key) {
        return activity.getSaveData().getString(key);
    }

    public static void setString(String key, String value) {
        activity.getSaveData().setString(key, value);
    }

    public static boolean getBoolean(String key) {
        return activity.getSaveData().getBoolean(key);
    }

    public static void setBoolean(String key, boolean value) {
        activity.getSaveData().setBoolean(key, value);
    }

}//end of class
