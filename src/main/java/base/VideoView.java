/*
 * Video view that reports the end of playback to a native method, whether a video completes, fails
 * or is cut short by a touch. BaseActivity creates, plays and removes it on the UI thread.
 */
package base;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;

public class VideoView extends android.widget.VideoView implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	Context mContext;

	public VideoView(Context context) {
		super(context);

		mContext = context;

		this.setOnErrorListener(this);
		this.setOnCompletionListener(this);
	}

	public void playVideo(String videoName) {
		Uri video;
		if (!videoName.contains(".")) {
			video = Uri.parse("android.resource://" + mContext.getPackageName()
					+ "/raw/" + videoName);
		} else {
			video = Uri.parse(videoName);
		}

		this.setVideoURI(video);
		this.requestFocus();
		this.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		notifyVideoPlaybackEnd();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is consumed, but only a touch during playback stops it and notifies, so taps
		// after the end send nothing more.
		if (this.isPlaying()) {
			stopPlayback();
			notifyVideoPlaybackEnd();
		}

		return true;
	}

	private void notifyVideoPlaybackEnd() {
		nativeNotifyVideoPlaybackEnd();
	}

	private static native void nativeNotifyVideoPlaybackEnd();

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false leaves the error unhandled, so MediaPlayer calls the completion listener
		// and onCompletion still notifies the native side.
		return false;
	}

}
