/*
 * Plays a tutorial video chosen by the device language, downloading it into a cache directory when
 * no stored copy exists and playing the stored copy otherwise. onStart either plays the existing
 * file or starts a download whose success callback renames the temp file and then starts playback;
 * onStop cancels any download and stops the player. Orientation changes move the shared video and
 * loading views between a portrait container and a fullscreen landscape container, then resume
 * playback at the saved position. Reaching the end of the video or tapping skip closes the screen.
 */
package com.ralvivex.englishvocab.activity;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.config.TextReplacer;
import app.config.TextReplacerHolder;
import app.lesson.AnalyticsLogger;
import app.lesson.AudioDownloaderTask;

import com.ralvivex.englishvocab.R;
import com.ralvivex.englishvocab.common.CommonActivity;

import java.io.File;
import java.util.Locale;

public class TutorialActivity extends CommonActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		
		// initViews must run after setContentView because it looks up and wires the views; no
		// video is loaded until onStart.
		initViews();
		
		AnalyticsLogger.logScreenView(getApplication(), "Tutorial Screen");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Set before playback or download begins so the delayed skip-button callback posted from
		// showLoading can tell the screen is visible.
		isStarted = true;
		// Only the existence of the per-language file is checked, so a copy kept from an earlier
		// successful download plays without a new download.
		if (isVideoDownloaded()) {
			startPlayback();
		} else {
			startDownload();
		}
		
		int sw = getScreenWidth();
		
		ViewGroup.LayoutParams params = portraitContainer.getLayoutParams();
		// The portrait container gets a 16:9 height from the screen width using integer division,
		// e.g. a width of 1080 px gives 1080*9/16 = 607 px.
		params.height = sw * 9 / 16;
		portraitContainer.setLayoutParams(params);
	}
	
	@Override
	public void onStop() {
		isStarted = false;
		// Cancelling and clearing the task here means the next onStart starts a fresh download
		// instead of relying on a stopped one.
		if (downloadTask != null) {
			downloadTask.cancel(true);
			downloadTask = null;
		}
		videoView.stopPlayback();
		
		super.onStop();
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// The position is captured and the player paused before the video view is moved to the
		// other container; pos stays -1 when nothing was playing, so no resume is scheduled.
		final boolean playing = videoView.isPlaying();
		final int pos;
		if (playing) {
			pos = videoView.getCurrentPosition();
			videoView.pause();
		} else {
			pos = -1;
		}
		
		// Any orientation other than landscape or portrait leaves the current layout untouched.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setLandscapeLayout();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setPortraitLayout();
		}
		
		if (playing && pos >= 0) {
			// Seeking and restarting are posted to the view's queue so they run after this
			// callback returns and the moved view has been attached to its new parent.
			videoView.post(new Runnable() {
				@Override public void run() {
					videoView.seekTo(pos);
					videoView.start();
				}
			});
		}
	}
	
	public final void initViews() {
		// The screen starts in the portrait arrangement; only onConfigurationChanged switches to
		// landscape.
		isPortrait = true;
		
		portraitLayout = findViewById(R.id.layout_portrait);
		landscapeLayout = findViewById(R.id.container_landscape);
		portraitContainer = findViewById(R.id.container_portrait);
		landscapeContainer = findViewById(R.id.container_landscape);
		loadingView = findViewById(R.id.tutorial_loading);
		downloadProgress = findViewById(R.id.download_progress);
		
		final MediaController mediaController = new MediaController(this);
		
		videoView = findViewById(R.id.tutorial_video);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override public void onPrepared(MediaPlayer mp) {
				// Preparation is the point where the loading view gives way to the video, and the
				// controls are shown once.
				showVideoPlayer();
				mediaController.show();
			}
		});
		videoView.setMediaController(mediaController);
		
		skipButton = findViewById(R.id.btn_skip);
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});
		
		// Loading stays hidden until showLoading runs from startDownload.
		loadingView.setVisibility(View.INVISIBLE);
	}
	
	public final void startDownload() {
		showLoading();
		// The bar stays indeterminate until the first onProgress report arrives.
		downloadProgress.setIndeterminate(true);
		
		final String videoName = getInstructionVideoName();
		final File tmp = getTempFile();
		
		downloadTask = new AudioDownloaderTask(this, getInstructionUrl(), videoName, tmp, new AudioDownloaderTask.DownloadListener() {
			@Override public void onProgress(float p) {
				downloadProgress.setIndeterminate(false);
				downloadProgress.setMax(1000);
				// Progress p is a fraction scaled onto 0..1000, so p = 0.25 shows 250 of 1000.
				downloadProgress.setProgress((int) (1000 * p));
			}
			
			@Override public void onSuccess(String filename) {
				// A callback naming any file other than the requested one is ignored, leaving the
				// task and temp file untouched.
				if (!videoName.equals(filename)) {
					return;
				}
				downloadTask = null;
				// The task is given the temp file; the per-language file that isVideoDownloaded
				// checks only appears through this rename.
				tmp.renameTo(getVideoFile());
				startPlayback();
			}
			
			@Override public void onError() {
				// On failure the task reference is dropped, but the loading view and skip button
				// stay on screen and no retry is made here.
				downloadTask = null;
			}
		});
		downloadTask.execute();
		
		// The flag is written as soon as the download starts, whatever its outcome, while
		// showLoading above read it before this point; later attempts therefore show skip at once.
		markDownloadTried();
	}
	
	public final void setPortraitLayout() {
		isPortrait = true;
		
		Window win = getWindow();
		// Fullscreen is cleared and FORCE_NOT_FULLSCREEN added, the reverse of setLandscapeLayout.
		win.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		getSupportActionBar().show();
		
		// Views are moved only when they sit in the other container, so calling this while already
		// in portrait leaves them where they are.
		if (videoView.getParent() == landscapeContainer) {
			landscapeContainer.removeView(videoView);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.CENTER;
			portraitContainer.addView(videoView, params);
		}
		
		if (loadingView.getParent() == landscapeContainer) {
			landscapeContainer.removeView(loadingView);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.CENTER;
			portraitContainer.addView(loadingView, params);
		}
		
		portraitLayout.setVisibility(View.VISIBLE);
		landscapeLayout.setVisibility(View.INVISIBLE);
	}
	
	public final void setLandscapeLayout() {
		isPortrait = false;
		
		Window win = getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		win.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		
		getSupportActionBar().hide();
		
		if (videoView.getParent() == portraitContainer) {
			portraitContainer.removeView(videoView);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.CENTER;
			landscapeContainer.addView(videoView, params);
		}
		
		if (loadingView.getParent() == portraitContainer) {
			portraitContainer.removeView(loadingView);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.CENTER;
			landscapeContainer.addView(loadingView, params);
		}
		
		portraitLayout.setVisibility(View.INVISIBLE);
		landscapeLayout.setVisibility(View.VISIBLE);
	}
	
	public final int getScreenWidth() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// Display.getSize reports the size in the current orientation, so in landscape this is the
		// longer side.
		display.getSize(size);
		return size.x;
	}
	
	public final void startPlayback() {
		videoView.requestFocus();
		// VideoView prepares the file asynchronously; the prepared listener set in initViews then
		// swaps the loading view for the video.
		videoView.setVideoPath(getVideoFile().getPath());
		videoView.start();
	}
	
	public final String getInstructionVideoName() {
		// Language codes pick a localized file: both the older and newer codes for Hebrew (iw, he)
		// and Indonesian (in, id) map to one file, zh maps to the cn file, and any other language
		// falls back to English.
		String lang = Locale.getDefault().getLanguage();
		if ("fr".equals(lang)) {
			return "fr_instruction.mp4";
		} else if ("ko".equals(lang)) {
			return "ko_instruction.mp4";
		} else if ("ar".equals(lang)) {
			return "ar_instruction.mp4";
		} else if ("bn".equals(lang)) {
			return "bn_instruction.mp4";
		} else if ("hi".equals(lang)) {
			return "hi_instruction.mp4";
		} else if ("ta".equals(lang)) {
			return "ta_instruction.mp4";
		} else if ("zh".equals(lang)) {
			return "cn_instruction.mp4";
		} else if ("de".equals(lang)) {
			return "de_instruction.mp4";
		} else if ("iw".equals(lang)) {
			return "il_instruction.mp4";
		} else if ("he".equals(lang)) {
			return "il_instruction.mp4";
		} else if ("in".equals(lang)) {
			return "id_instruction.mp4";
		} else if ("id".equals(lang)) {
			return "id_instruction.mp4";
		} else if ("it".equals(lang)) {
			return "it_instruction.mp4";
		} else if ("ja".equals(lang)) {
			return "ja_instruction.mp4";
		} else if ("pl".equals(lang)) {
			return "pl_instruction.mp4";
		} else if ("pt".equals(lang)) {
			return "pt_instruction.mp4";
		} else if ("ru".equals(lang)) {
			return "ru_instruction.mp4";
		} else if ("es".equals(lang)) {
			return "es_instruction.mp4";
		} else if ("th".equals(lang)) {
			return "th_instruction.mp4";
		} else if ("tr".equals(lang)) {
			return "tr_instruction.mp4";
		} else if ("vi".equals(lang)) {
			return "vi_instruction.mp4";
		} else {
			return "en_instruction.mp4";
		}
	}
	
	public final String getInstructionUrl() {
		// The base address is passed through the shared TextReplacer together with its sourceText
		// and replacementText fields.
		TextReplacer h = TextReplacerHolder.getInstance();
		return h.replaceSafely("https://media.example/apps/vocab/video/vocabapp/instructions/",
				h.sourceText,
				h.replacementText);
	}
	
	public final File getTempFile() {
		File dir = null;
		// The external cache is used when available and the internal cache otherwise, the same
		// choice getVideoFile makes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			dir = getExternalCacheDir();
		}
		if (dir == null) {
			dir = getCacheDir();
		}
		return new File(dir, getTempFileName());
	}
	
	public final String getTempFileName() {
		return "tutorial_tmp.mp4";
	}
	
	public final File getVideoFile() {
		File dir = getExternalCacheDir();
		if (dir == null) {
			dir = getCacheDir();
		}
		return new File(dir, getVideoFileName());
	}
	
	public final String getVideoFileName() {
		// The stored name uses the raw language code, unlike the download name, so zh stores
		// tutorial_zh.mp4 from cn_instruction.mp4 and each language keeps its own copy.
		String lang = Locale.getDefault().getLanguage();
		return "tutorial_" + lang + ".mp4";
	}
	
	public final boolean isVideoDownloaded() {
		File f = getVideoFile();
		return f.exists();
	}
	
	public final boolean isFirstDownloadAttempt() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Stays true until markDownloadTried writes the flag; nothing in this class clears it.
		return !prefs.getBoolean("tutorial_download_tried", false);
	}
	
	public final void markDownloadTried() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putBoolean("tutorial_download_tried", true).apply();
	}
	
	public final void showLoading() {
		loadingView.setVisibility(View.VISIBLE);
		if (isFirstDownloadAttempt()) {
			skipButton.setVisibility(View.INVISIBLE);
			// On the first attempt skip stays hidden for 5 seconds, and the delayed callback
			// checks isStarted so it doesn't reveal the button after the screen has stopped.
			skipButton.postDelayed(new Runnable() {
				@Override public void run() {
					if (isStarted) {
						skipButton.setVisibility(View.VISIBLE);
					}
				}
			}, 5 * 1000);
		} else {
			skipButton.setVisibility(View.VISIBLE);
		}
	}
	
	public final void showVideoPlayer() {
		loadingView.setVisibility(View.INVISIBLE);
		skipButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Set by the layout methods to record which orientation arrangement was applied last.
	 */
	public boolean isPortrait;
	public View portraitLayout;
	public View landscapeLayout;
	public FrameLayout portraitContainer; 
	public FrameLayout landscapeContainer;
	public View loadingView;
	public ProgressBar downloadProgress;
	public VideoView videoView;
	public View skipButton;
	
	/**
	 * Non-null only while a download runs; cleared on success, on error and in onStop.
	 */
	public AudioDownloaderTask downloadTask;
	
	/** Lets a download or a delayed callback tell that the activity has stopped. */
	public boolean isStarted = false;
}
