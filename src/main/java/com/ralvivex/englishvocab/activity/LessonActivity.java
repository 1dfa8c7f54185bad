/*
 * Shows one vocabulary lesson. It loads the word's details from the SQLite database and renders
 * them as generated HTML in a WebView, and it lets the user play lesson audio, record their own
 * voice and play that recording back. Links in the page call SetURL, which reaches the AudioBridge
 * JavaScript interface; the bridge plays a cached file or asks LessonAudioProvider to download it,
 * showing download progress meanwhile. The three media objects are shared fields; start paths
 * pause or release the conflicting ones, and most paths end in updateControls, which derives every
 * button state from which fields are non-null and playing. Billing results decide whether ads show
 * and rebuild the navigation links.
 */
package com.ralvivex.englishvocab.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import app.config.AudioFileStatus;
import app.lesson.AnalyticsLogger;
import app.lesson.DatabaseHelper;
import app.lesson.LessonAudioProvider;
import app.vocab.BillingProduct;
import app.vocab.FileEntry;
import app.vocab.WordDetails;
import app.vocab.WordItem;
import app.vocab.WordRecord;

import com.android.vending.billing.IInAppBillingService;
import com.ralvivex.englishvocab.R;
import com.ralvivex.englishvocab.common.CommonActivity;
import com.ralvivex.englishvocab.widget.ProgressIndicator;
import com.ralvivex.englishvocab.widget.ProgressScroller;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Activity that owns the lesson screen. The JavaScript bridge and the media completion callbacks
 * do not touch the players directly; they post their work through handler so it runs on the thread
 * the handler belongs to.
 */
public class LessonActivity extends CommonActivity {
    /**
     * Bound to the looper of the thread that constructs the activity. Bridge calls, completion
     * callbacks and the 30-second recording timeout go through it.
     */
    public Handler handler;
    /**
     * Drives the audio progress bar: message 0 refreshes the bar and reschedules itself while
     * audioPlayer is playing.
     */
    public PlaybackHandler playbackHandler;

    /**
     * Non-null from startRecording's successful prepare until a release; updateControls treats
     * non-null as recording (voice state 13) unless a voice player exists.
     */
    public MediaRecorder recorder;
    /**
     * Lesson clip player; null until the bridge starts a clip and again after stopAudio or
     * releaseAllPlayers, while a finished clip keeps its player, rewound and paused.
     */
    public MediaPlayer audioPlayer;
    /**
     * Plays back the recorded file; released on completion, so it is usually null between plays.
     */
    public MediaPlayer voicePlayer;

    public WebView webView;
    public ProgressScroller audioProgress;
    /**
     * Its visibility doubles as the downloading flag that updateControls reads.
     */
    public ProgressIndicator downloadProgress;
    public ImageView audioButton;
    public ImageView recordButton;
    public ImageView playButton;

    /**
     * Details of the current word, filled by loadLesson; buildLessonHtml, the favorite menu and
     * the analytics events read it.
     */
    public WordDetails lesson;
    /**
     * Word currently shown; null until loadLesson runs, and bindLessonViews does nothing while it
     * is null.
     */
    public String lessonTitle;

    /**
     * Creating both handlers here binds them to the thread that constructs the activity.
     */
    public LessonActivity() {
        handler = new Handler();
        playbackHandler = new PlaybackHandler(this);
    }

    /**
     * Asks BillingProduct for the product list and applies whatever it returns at once, then again
     * when the listener fires. onDownloadsLoaded can therefore run twice for one refresh: first
     * with the immediate result (possibly null), then with the loaded list, or with null on
     * failure.
     */
    public final void refreshDownloads() {
        BillingProduct.ProductListener listener = new BillingProduct.ProductListener() {
            @Override
            public void onLoaded(SparseArray<BillingProduct> products) {
                onDownloadsLoaded(products);
            }
            @Override
            public void onFailed() {
                onDownloadsLoaded(null);
            }
        };

        SparseArray<BillingProduct> cachedProducts = BillingProduct.loadProducts(this, getBillingService(), listener);
        onDownloadsLoaded(cachedProducts);
    }

    /**
     * Shows ads only when a list is present and holds no premium product; a null list hides them.
     * Afterwards it rebuilds the prev/next links when a lesson is loaded, so they are rebuilt
     * after each billing update.
     */
    public final void onDownloadsLoaded(final SparseArray<BillingProduct> products) {
        if ((products == null) || BillingProduct.isPremiumIn(products)) {
            hideAds();
        } else {
            showAds();
        }
        if (lessonTitle != null) {
            bindLessonViews();
        }
    }

    /**
     * Refreshes the product list as soon as the billing service connects, so ads and links use its
     * data.
     */
    @Override
    public void onBillingConnected(IInAppBillingService billingService) {
        refreshDownloads();
    }

    /**
     * Builds the previous/next navigation for the current word. The list_type intent extra picks
     * the source: "section" walks neighbouring words in the section, "bookmark" walks the
     * bookmarked list, and any other value, including a missing extra, hides both links.
     */
    public final void bindLessonViews() {
        if (lessonTitle == null) {
            return;
        }

        final boolean isSectionWords = "section".equals(getIntent().getStringExtra("list_type"));
        final boolean isBookmarked = "bookmark".equals(getIntent().getStringExtra("list_type"));
        SQLiteDatabase db = DatabaseHelper.getInstance(this).getReadableDatabase();
        final WordItem prevLesson = isSectionWords ? WordItem.getPreviousWord(db, lessonTitle) : (isBookmarked ? WordItem.getNextBookmarked(db, lessonTitle) : null);
        final WordItem nextLesson = isSectionWords ? WordItem.getNextWord(db, lessonTitle) : (isBookmarked ? WordItem.getPreviousBookmarked(db, lessonTitle) : null);

        // set title
        TextView textTitle = findViewById(R.id.lesson_title);
        textTitle.setText(lessonTitle);

        // set navigation links; Russian shows the word without the label
        String lang = Locale.getDefault().getLanguage();
        boolean textDirRtl = isDeviceRtl();
        boolean differentLang = !"ru".equals(lang);

        TextView btnPrev = findViewById(R.id.lesson_prev);
        if (prevLesson == null) {
            btnPrev.setVisibility(View.GONE);
        } else {
            btnPrev.setVisibility(View.VISIBLE);

            String prevText = getString(R.string.lesson_page_02);
            // In left-to-right layouts the previous link points left, e.g. "<< apple (label)", or
            // "<< apple" in Russian. In right-to-left layouts the arrow follows the word and the
            // label comes first.
            String prevWordNav = textDirRtl ?
                    (differentLang ? ("(" + prevText + ") " + prevLesson.word + " >>") : (prevLesson.word + " >>")) :
                    (differentLang ? ("<< " + prevLesson.word + " (" + prevText + ")") : ("<< " + prevLesson.word));
            btnPrev.setText(prevWordNav);
            // A neighbour that is not available stays visible but disabled, and no click listener
            // is attached.
            boolean prevAvailable = prevLesson.isAvailable();
            btnPrev.setEnabled(prevAvailable);
            if (prevAvailable)
            {
                btnPrev.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Swaps the lesson in place through reloadLesson instead of starting
                        // another activity.
                        reloadLesson(prevLesson.word);
                    }
                });
            }

        }

        TextView btnNext = findViewById(R.id.lesson_next);
        if (nextLesson == null) {
            btnNext.setVisibility(View.GONE);
        } else {
            btnNext.setVisibility(View.VISIBLE);

            String nextText = getString(R.string.lesson_page_03);
            // Mirror image of the previous link: in left-to-right layouts it reads e.g. "(label)
            // pear >>".
            String nextWordNav = textDirRtl ?
                    (differentLang ? ("<< " + nextLesson.word + " (" + nextText + ")") : ("<< " + nextLesson.word)) :
                    (differentLang ? ("(" + nextText + ") " + nextLesson.word + " >>") : (nextLesson.word + " >>"));
            btnNext.setText(nextWordNav);
            boolean nextAvailable = nextLesson.isAvailable();
            btnNext.setEnabled(nextAvailable);
            if (nextAvailable) {
                btnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reloadLesson(nextLesson.word);
                    }
                });
            }
        }
    }

    /**
     * Configures the WebView for the generated page and loads it from a string. JavaScript must
     * stay enabled because every audio link calls SetURL, which forwards to the bridge. DOM
     * storage and built-in zoom are turned on, and page load progress is fed to the window
     * progress.
     */
    public final void setupWebView() {
        try {
            WebSettings webSettings = webView.getSettings();
            webSettings.setBuiltInZoomControls(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, final int progress) {
                    // Page progress 0..100 scaled to the window progress range 0..10000, e.g. 50
                    // becomes 5000.
                    setProgress(progress * 100);
                }
            });
            // The name must match the AndroidFunction object used by the script from
            // buildLessonHtml. Calls from the page arrive on a WebView background thread, not the
            // main thread, which is why AudioBridge posts its work.
            webView.addJavascriptInterface(new AudioBridge(this), "AndroidFunction");

            String html = buildLessonHtml();
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", "");
        } catch (NullPointerException ex) {
            //ignore it
        }
    }

    /**
     * Each attribute builder produces an onclick handler that passes basePath + audioName + suffix
     * to SetURL and returns false so the "#" href is not followed. For example, basePath "a/" and
     * audioName "cat" give 'a/cat01.mp3'. This suffix is used for the word link.
     */
    public final String firstAudioAttribute(String basePath, String audioName) {
        return "onclick=\"JavaScript:SetURL('" + basePath + audioName + "01.mp3');return false;\"";
    }

    /**
     * Suffix 02.mp3, used for the meaning link.
     */
    public final String secondAudioAttribute(String basePath, String audioName) {
        return "onclick=\"JavaScript:SetURL('" + basePath + audioName + "02.mp3');return false;\"";
    }

    /**
     * No suffix, used for the first button under each word.
     */
    public final String audioAttribute(String basePath, String audioName) {
        return "onclick=\"JavaScript:SetURL('" + basePath + audioName + ".mp3');return false;\"";
    }

    /**
     * Suffix -pause.mp3, used for the second button under each word.
     */
    public final String pauseAudioAttribute(String basePath, String audioName) {
        return "onclick=\"JavaScript:SetURL('" + basePath + audioName + "-pause.mp3');return false;\"";
    }

    /**
     * Renders lesson.entries as one full-width table. Each record gets a heading row (word linked
     * to its 01 clip, optional localized form, part of speech, meaning linked to its 02 clip), a
     * light separator, a row with two audio buttons, and then one row per usage example. Requires
     * lesson to be loaded.
     */
    public final String buildLessonHtml() {
        StringBuilder htmlBuilder = new StringBuilder();
        htmlBuilder.append("<html>");
        htmlBuilder.append("<head>");
        htmlBuilder.append("<meta charset=\"UTF-8\">");
        htmlBuilder.append("<style> a { text-decoration: none; } </style>");
        htmlBuilder.append("</head>");
        // SetURL is the single entry point that every generated onclick uses to reach the Java
        // bridge.
        htmlBuilder.append("<script type=\"text/javascript\">");
        htmlBuilder.append("function SetURL(url)");
        htmlBuilder.append("{");
        htmlBuilder.append("    AndroidFunction.playAudio(url);");
        htmlBuilder.append("}");
        htmlBuilder.append("</script>");
        htmlBuilder.append("<body style=\"background-color:transparent;color:#484a4f;padding:40 0 64 0;margin: 0; \">");
        htmlBuilder.append("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
        // index only tells the first record apart, so the darker divider goes between records and
        // never before the first one.
        int index = 0;
        for (WordRecord wordRecord : this.lesson.entries) {
            if (index != 0) {
                htmlBuilder.append("<tr><td style=\"height:1px; background-color:#e4e5e7;\"> </td></tr>");
            }

            htmlBuilder.append("<tr><td style=\"padding-left: 13px; padding-right: 13px; padding-top: 13px; padding-bottom: 13px;\" >");
            htmlBuilder.append("<a ");
            htmlBuilder.append(firstAudioAttribute(wordRecord.audioPath, wordRecord.wordText));
            htmlBuilder.append(" href=\"#\"");
            htmlBuilder.append(">");
            htmlBuilder.append("<font size=\"5\"><b>");
            htmlBuilder.append(wordRecord.wordText);
            htmlBuilder.append("</b></font>");
            htmlBuilder.append("</a> ");
            // The localized form is printed only when it is non-null and non-empty; the part of
            // speech that follows is printed unconditionally.
            if ((wordRecord.wordTextLocale != null) && (wordRecord.wordTextLocale.length() > 0)) {
                htmlBuilder.append("<font size=\"4\">(");
                htmlBuilder.append(wordRecord.wordTextLocale);
                htmlBuilder.append(")</font> ");
            }
            htmlBuilder.append("<font size=\"3\">(");
            htmlBuilder.append(wordRecord.part);
            htmlBuilder.append("): </font> ");
            htmlBuilder.append("<a ");
            htmlBuilder.append(secondAudioAttribute(wordRecord.audioPath, wordRecord.wordText));
            htmlBuilder.append(" href=\"#\"");
            htmlBuilder.append(">");
            htmlBuilder.append("<font size=\"3\">");
            htmlBuilder.append(wordRecord.meaning);
            htmlBuilder.append("</font>");
            htmlBuilder.append("</a> ");
            htmlBuilder.append("</td></tr>");

            htmlBuilder.append("<tr><td style=\"height:1px; background-color:#f3f4f5;\"> </td></tr>");

            htmlBuilder.append("<tr><td><table>");
            htmlBuilder.append("<tr>");
            htmlBuilder.append("<td align=\"left\" style=\"padding-left: 14px; padding-right: 7px; padding-top: 13px; padding-bottom: 13px;\" >");
            htmlBuilder.append("<button dir=\"auto\" style=\"padding-left: 15px; padding-right: 15px; padding-top: 5px; padding-bottom: 5px;\" ");
            htmlBuilder.append(audioAttribute(wordRecord.audioPath, wordRecord.wordText));
            htmlBuilder.append(">");
            // Button labels come from string resources so they follow the app locale.
            htmlBuilder.append(getString(R.string.lesson_page_04));
            htmlBuilder.append("</button>");
            htmlBuilder.append("</td><td align=\"left\" style=\"padding-left: 7px; padding-right: 14px; padding-top: 13px; padding-bottom: 13px;\" >");
            htmlBuilder.append("<button dir=\"auto\" style=\"padding-left: 15px; padding-right: 15px; padding-top: 5px; padding-bottom: 5px;\" ");
            htmlBuilder.append(pauseAudioAttribute(wordRecord.audioPath, wordRecord.wordText));
            htmlBuilder.append(">");
            htmlBuilder.append(getString(R.string.lesson_page_05));
            htmlBuilder.append("</button>");
            htmlBuilder.append("</td>");
            htmlBuilder.append("</tr></table></td></tr>");

            // Each usage example becomes its own row: the usage underlined in bold, then the
            // example sentence.
            for (WordRecord.UsageExample exampleMeaning : wordRecord.usageExamples) {
                htmlBuilder.append("<tr><td style=\"padding-left: 13px; padding-right: 13px; padding-top: 4px; padding-bottom: 4px;\" >");
                htmlBuilder.append("<font size=\"4\"><b><u>");
                htmlBuilder.append(exampleMeaning.usage);
                htmlBuilder.append("</u></b></font><br /><br />");
                htmlBuilder.append(exampleMeaning.example);
                htmlBuilder.append("<br /><br />");
                htmlBuilder.append("</td></tr>");
            }

            index++;
        }
        htmlBuilder.append("</table>");
        htmlBuilder.append("</body></html>");
        return htmlBuilder.toString();
    }

    /**
     * Returns true only when it has just asked for RECORD_AUDIO. The caller then stops, so a tap
     * that triggers the prompt does not start recording and the user taps again after granting.
     * Below API 23 permissions are granted at install, so it returns false without asking.
     */
    public boolean requestRecordPermission() {
        boolean requested = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                requested = true;
                String[] permissions = { Manifest.permission.RECORD_AUDIO };
                ActivityCompat.requestPermissions(this, permissions, 1);
            }
        }
        return requested;
    }

    public class AudioBridge {
        public Context context;
        public AudioBridge(Context mContext) {
            context = mContext;
        }

        /**
         * Receives the path built by the onclick handler, logs it, then posts all player work to
         * handler. That work stops audio and voice playback, maps the URL to its cache path, and
         * either plays the cached file at once or requests a download whose progress drives
         * downloadProgress.
         */
        @JavascriptInterface
        public void playAudio(final String audioUrl) {
            System.out.println("Play audio path: " + audioUrl);
            AnalyticsLogger.logActionEvent(getApplication(), "Play Audio", audioUrl);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stopAudio(false);
                    stopVoice(false);
                    updateControls();

                    String localAudioPath = FileEntry.getCachePathFor(getApplicationContext(), audioUrl);
                    if (AudioFileStatus.isDownloaded(getApplicationContext(), localAudioPath)) {
                        dismissDownloadProgress();
                        if (!isPlayingVoice() && !hasRecorder()) {
                            startPlayingAudio(localAudioPath);
                        }
                        return;
                    }

                    LessonAudioProvider.getInstance().requestAudio(LessonActivity.this, audioUrl, new LessonAudioProvider.AudioCallback() {
                        @Override
                        public void onProgress(float progress) {
                            setDownloadProgress(progress);
                        }

                        @Override
                        public void onReady(String remoteUrl, String localPath) {
                            dismissDownloadProgress();
                            // The download finishes later, so by then the user may have started
                            // recording or voice playback; in that case the downloaded clip is not
                            // played.
                            if (!isPlayingVoice() && !hasRecorder()) {
                                startPlayingAudio(localPath);
                            }
                        }

                        @Override
                        public void onError(String remoteUrl, String message) {
                            dismissDownloadProgress();
                            // context is the activity passed to the bridge. No dialog is shown
                            // once it is finishing, since showing a dialog on a finishing activity
                            // can fail.
                            if (!((Activity) context).isFinishing()) {
                                AlertDialog.Builder errorBoxBuilder = new AlertDialog.Builder(LessonActivity.this, R.style.Base_Theme_AppCompat_Light_Dialog_Alert);
                                errorBoxBuilder.setMessage(R.string.error_audio_download);
                                // The OK button only dismisses the dialog; the user retries by
                                // tapping the link again.
                                errorBoxBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int arg1) {
                                    }
                                });
                                errorBoxBuilder.show();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Making the indicator visible is what switches updateControls into downloading state 3, which
     * disables the audio seek bar.
     */
    public final void setDownloadProgress(float progress) {
        downloadProgress.setVisibility(View.VISIBLE);
        downloadProgress.setProgress(progress);
        updateControls();
    }

    /**
     * Hiding the indicator ends downloading state 3 on the next control update, which this call
     * triggers.
     */
    public final void dismissDownloadProgress() {
        downloadProgress.setVisibility(View.GONE);
        updateControls();
    }

    /**
     * A recording counts only if the file exists and is non-empty; otherwise the play button stays
     * disabled in idle state.
     */
    public final boolean hasRecordedFile() {
        File recordFile = getRecordFile();
        return recordFile != null && recordFile.exists() && recordFile.length() > 0;
    }

    public final boolean isPlayingVoice() {
        return voicePlayer != null && voicePlayer.isPlaying();
    }

    public final boolean hasRecorder() {
        return recorder != null;
    }

    /**
     * Play/pause button. It does nothing until a clip has been loaded through the bridge. A
     * finished clip stays loaded at position 0 (see rewindAudio), so pressing again replays it.
     */
    public final void toggleAudio() {
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                pauseAudio(true);
            } else {
                resumeAudio();
            }
        }
    }

    /**
     * Voice button: with no player it starts playback of the recorded file; a playing player is
     * stopped and released rather than paused; an existing paused player resumes.
     */
    public final void onPlayClicked() {
        if (voicePlayer == null) {
            startVoicePlayback();
        } else if (voicePlayer.isPlaying()) {
            stopVoice(true);
        } else {
            resumeVoice();
        }
    }

    /**
     * A tap that just showed the permission prompt is dropped. Otherwise the button toggles
     * between starting a new recording and releasing the running recorder, whose stop() finalizes
     * the file.
     */
    public final void onRecordClicked() {
        if (requestRecordPermission()) {
            return;
        }
        if (recorder == null) {
            startRecording();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    releaseRecorder(true);
                }
            });
        }
    }

    /**
     * Maps a 0..1 fraction from the scroller to milliseconds; e.g. 0.25 of an 8000 ms clip seeks
     * to 2000. A zero duration is ignored. Seeking a paused clip also resumes it; a playing clip
     * only refreshes the bar because its polling loop is already running.
     */
    public final void seekAudioTo(float progress) {
        if (audioPlayer != null) {
            final int duration = audioPlayer.getDuration();
            if (duration == 0) {
                return;
            }
            final int seekPos = (int)(duration * progress);
            audioPlayer.seekTo(seekPos);
            if (!audioPlayer.isPlaying()) {
                resumeAudio();
            } else {
                updateProgressBar();
            }
        }
    }

    /**
     * Runs on clip completion. It stops the polling loop, returns to the start and pauses, keeping
     * the player so the clip can be replayed without preparing it again.
     */
    public final void rewindAudio() {
        if (audioPlayer != null) {
            playbackHandler.removeMessages(0);
            audioPlayer.seekTo(0);
            audioPlayer.pause();
        }
        updateControls();
    }

    /**
     * Removing message 0 ends the 250 ms polling loop so the bar stays at the paused position.
     * Callers that refresh controls later pass false to skip a redundant update.
     */
    public final void pauseAudio(boolean updateControls) {
        if (audioPlayer != null) {
            playbackHandler.removeMessages(0);
            audioPlayer.pause();
        }
        if (updateControls) {
            updateControls();
        }
    }

    /**
     * Voice playback and any recording are released first because only one source plays at a time.
     * Message 0 restarts the progress loop.
     */
    public final void resumeAudio() {
        if (audioPlayer != null && !audioPlayer.isPlaying()) {
            stopVoice(false);
            playbackHandler.sendEmptyMessage(0);
            audioPlayer.start();
            updateControls();
        }
    }

    /**
     * Releases the player entirely, so afterwards the audio state is 0 and toggleAudio does
     * nothing.
     */
    public final void stopAudio(boolean updateControls) {
        if (audioPlayer != null) {
            playbackHandler.removeMessages(0);
            audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
        if (updateControls) {
            updateControls();
        }
    }

    /**
     * Also releases the recorder, so stopping voice playback ends a recording in progress too.
     */
    public final void stopVoice(boolean updateControls) {
        releaseVoiceResources(updateControls);
    }

    /**
     * Only a paused existing voice player resumes. A running recording is finished first and
     * lesson audio paused, keeping one sound source at a time.
     */
    public final void resumeVoice() {
        if (voicePlayer != null && !voicePlayer.isPlaying()) {
            releaseRecorder(false);
            pauseAudio(false);
            voicePlayer.start();
            updateControls();
        }
    }

    /**
     * Builds a fresh player for audioPath after releasing both players. prepare() is synchronous
     * and blocks until the local file is ready. If it throws IOException, audioPlayer stays null
     * and the controls show audio state 0.
     */
    public final void startPlayingAudio(String audioPath) {
        stopAudio(false);
        stopVoice(false);
        audioPlayer = new MediaPlayer();
        try {
            audioPlayer.setDataSource(audioPath);
            audioPlayer.prepare();
        } catch (IOException e) {
            audioPlayer = null;
        }
        if (audioPlayer != null) {
            // MediaPlayer calls back on its own looper, so the rewind is posted through handler to
            // run alongside the other player calls.
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            rewindAudio();
                        }
                    });
                }
            });
            // Polling starts with playback so the bar follows the clip from position 0.
            playbackHandler.sendEmptyMessage(0);
            audioPlayer.start();
        }
        updateControls();
    }

    /**
     * Plays the recorded file only if it exists and is non-empty. Lesson audio is paused rather
     * than released so it can be resumed later, and any earlier voice player or recorder is
     * released. On completion the player is released, so the next tap prepares the file anew.
     */
    public final void startVoicePlayback() {
        File recordFile = getRecordFile();
        if (recordFile == null || !recordFile.exists() || recordFile.length() == 0) {
            return;
        }
        String voicePath = recordFile.getPath();
        pauseAudio(false);
        releaseVoiceResources(false);

        voicePlayer = new MediaPlayer();
        try {
            voicePlayer.setDataSource(voicePath);
            voicePlayer.prepare();
        } catch (IOException e) {
            voicePlayer = null;
        }
        if (voicePlayer != null) {
            voicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            releaseVoiceResources(true);
                        }
                    });
                }
            });
            voicePlayer.start();
        }
        updateControls();

        AnalyticsLogger.logActionEvent(getApplication(), "Play Voice", lesson.wordText);
    }

    /**
     * Records the microphone into the one file from getRecordFile, so each new take replaces the
     * previous one. Lesson audio is paused and any voice playback or earlier recorder released
     * first.
     */
    public final void startRecording() {
        File recordFile = getRecordFile();
        if (recordFile == null) {
            return;
        }

        pauseAudio(false);
        releaseVoiceResources(false);

        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

        // On API 10 and later it records AAC in an MPEG-4 container at 44.1 kHz and 96 kbit/s.
        // Older devices use AMR narrowband in 3GP at 8 kHz and 12.2 kbit/s.
        int encoder = MediaRecorder.AudioEncoder.AMR_NB;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(96 * 1000);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            encoder = MediaRecorder.AudioEncoder.AAC;
        } else {
            recorder.setAudioSamplingRate(8000);
            recorder.setAudioEncodingBitRate(12200);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        }
        // The encoder is set after the output format, as MediaRecorder requires, and prepare
        // follows once the output file is set.
        recorder.setAudioEncoder(encoder);
        recorder.setOutputFile(recordFile.getPath());
        // A failed prepare leaves recorder null, so updateControls never enters recording state
        // and the timeout below returns at once.
        try {
            recorder.prepare();
        } catch (final Throwable e) {
            e.printStackTrace();
            recorder = null;
        }
        // Controls are updated before start so the record button already shows its stop icon.
        updateControls();
        if (recorder != null) {
            recorder.start();
        }

        // stop the recording after 30 seconds unless a new one has started
        final MediaRecorder currentRecorder  = recorder;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the recorder started by this call may be stopped here; if none started, or
                // the user stopped it or started a new recording within 30 seconds, the timer does
                // nothing.
                if (currentRecorder == null || recorder != currentRecorder) {
                    return;
                }
                releaseVoiceResources(true);
            }
        }, 30000L);

        AnalyticsLogger.logActionEvent(getApplication(), "Record Voice", lesson.wordText);
    }

    /**
     * Stops and releases the audio player, voice player and recorder, in that order, and nulls the
     * fields; used when leaving the screen or switching lessons. The finally block refreshes
     * controls even after an exception.
     */
    public final void releaseAllPlayers() {
        try {
            if (audioPlayer != null) {
                audioPlayer.stop();
                audioPlayer.release();
                audioPlayer = null;
            }
            if (voicePlayer != null) {
                voicePlayer.stop();
                voicePlayer.release();
                voicePlayer = null;
            }
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
        } catch (RuntimeException ex) {
            // stop() throws when nothing was recorded yet; the recorder is released all the same.
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        } finally {
            updateControls();
        }
    }

    /**
     * Releases the two users of the record file, the voice player and the recorder. Stopping the
     * recorder here is what ends a take, both from a voice-play tap and from the 30-second timer.
     */
    public final void releaseVoiceResources(boolean updateControls) {
        try {
            if (voicePlayer != null) {
                voicePlayer.stop();
                voicePlayer.release();
                voicePlayer = null;
            }
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
        } catch (RuntimeException ex) {
            // stop() throws when nothing was recorded yet; the recorder is released all the same.
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        } finally {
            if (updateControls) {
                updateControls();
            }
        }
    }
    
    /**
     * Ends a recording without touching the voice player; used by the record button and before
     * voice playback resumes.
     */
    public final void releaseRecorder(boolean updateControls) {
        try {
            if (recorder != null) {
            	recorder.stop();
                recorder.release();
                recorder = null;
            }
        } catch (RuntimeException ex) {
            // stop() throws when nothing was recorded yet; the recorder is released all the same.
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        } finally {
            if (updateControls) {
                updateControls();
            }
        }    
    }

    /**
     * Prefers the external cache (API 8+) and falls back to the internal cache when the external
     * one is unavailable and returns null. The name is always "recorded", so a single take is kept
     * and shared by every lesson.
     */
    public final File getRecordFile() {
        File cacheDir = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            cacheDir = getExternalCacheDir();
        }
        if (cacheDir == null) {
            cacheDir = getCacheDir();
        }
        return new File(cacheDir, "recorded");
    }

    /**
     * Recomputes every control from the media fields instead of tracking state separately, so any
     * method that changes a player or recorder can call it. A voice player that exists but is not
     * playing counts as paused (12) ahead of any recorder.
     */
    public final void updateControls() {
        // audio state: 0 none, 1 playing, 2 paused, 3 downloading
        boolean downloading = downloadProgress.getVisibility() == View.VISIBLE;
        int audioState = downloading ? 3 :
                ((audioPlayer == null) ? 0 :
                (audioPlayer.isPlaying() ? 1 : 2));
        // voice state: 10 idle, 11 playing, 12 paused, 13 recording
        boolean isPlayingVoice = (voicePlayer != null) && voicePlayer.isPlaying();
        int voiceState = isPlayingVoice ? 11 : ((voicePlayer != null) ? 12 :
                ((recorder != null) ? 13 : 10));

        // The seek bar is locked only while a download is in progress.
        audioProgress.setEnabled(audioState != 3);

        // Play is enabled when not recording and either a voice player exists or a non-empty
        // recording file is present; e.g. idle with no file gives false, and while recording (13)
        // it is false.
        playButton.setEnabled((voiceState != 13) && ((voiceState != 10) || hasRecordedFile()));
        playButton.setImageResource(voiceState == 11 ? R.drawable.ic_stop : R.drawable.ic_play);
        playButton.setBackgroundResource(voiceState == 11 ? R.drawable.clickable_overlay_blue_bg : R.drawable.clickable_overlay_green_bg);

        // Record is disabled only while the recording plays back; during recording it shows stop
        // on a blue background.
        recordButton.setEnabled(voiceState != 11);
        recordButton.setImageResource(voiceState != 13 ? R.drawable.ic_record : R.drawable.ic_stop);
        recordButton.setBackgroundResource(voiceState != 13 ? R.drawable.clickable_overlay_red_bg : R.drawable.clickable_overlay_blue_bg);

        updateProgressBar();
    }

    /**
     * Shows position/duration clamped to 0..1; e.g. 1500 ms of 6000 ms gives 0.25. With no player
     * or a zero duration it shows 0.
     */
    public final void updateProgressBar() {
        float progress = 0;
        if (audioPlayer != null) {
            final int duration = audioPlayer.getDuration();
            final int position = audioPlayer.getCurrentPosition();
            progress = (duration == 0) ? 0 : Math.max(0, Math.min(1, position / (float)duration));
        }
        audioProgress.setProgress(progress);
    }

    /**
     * lessonTitle is set first so bindLessonViews can build the links. lesson is then read from
     * the database before the page is built, because buildLessonHtml reads it. Last, the menu is
     * invalidated so onPrepareOptionsMenu shows the new bookmark state.
     */
    public final void loadLesson(String title) {
        lessonTitle = title;
        bindLessonViews();

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        lesson = WordDetails.loadWord(db, title);

        setupWebView();
        invalidateOptionsMenu();
    }

    /**
     * Cancels any pending download and releases all players and the recorder before the new word
     * loads, so nothing from the previous word keeps playing or recording.
     */
    public final void reloadLesson(String title) {
        dismissDownloadProgress();
        LessonAudioProvider.getInstance().cancelDownload();
        releaseAllPlayers();
        loadLesson(title);
    }

    /**
     * Views are bound before updateControls, which reads downloadProgress, audioProgress and both
     * voice buttons. The word comes from the "word" intent extra. Asking for the microphone
     * permission up front means a later record tap need not prompt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lesson);

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.lesson_page_01);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        webView = findViewById(R.id.webView);
        // Built-in zoom is enabled later in setupWebView, but the on-screen zoom buttons are
        // hidden on API 11+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        }

        recordButton = findViewById(R.id.btn_voice_record);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecordClicked();
            }
        });
        playButton = findViewById(R.id.btn_voice_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayClicked();
            }
        });

        audioButton = findViewById(R.id.btn_audio_play);
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAudio();
            }
        });
        audioProgress = findViewById(R.id.audio_progress);
        audioProgress.setOnProgressScrollListener(new ProgressScroller.OnProgressScrollListener() {
            @Override
            public void onProgressScroll(float progress) {
                seekAudioTo(progress);
            }
        });
        downloadProgress = findViewById(R.id.download_progress);

        updateControls();
        loadLesson(getIntent().getStringExtra("word"));

        requestRecordPermission();
        AnalyticsLogger.logScreenView(getApplication(), "Lesson Screen");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, so ads and links follow purchases made
        // elsewhere.
        refreshDownloads();
    }

    /**
     * Leaving the screen cancels downloads and frees the microphone and players. Nothing is
     * restored in onStart, so the user starts audio again on return.
     */
    @Override
    public void onStop() {
        LessonAudioProvider.getInstance().cancelDownload();
        releaseAllPlayers();
        super.onStop();
    }

    @Override
    public boolean needsBillingService() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The item starts with the unfavorite icon; onPrepareOptionsMenu sets the real icon from
        // lesson.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, R.id.favorite, Menu.NONE, "").setIcon(R.drawable.ic_unfavorite), MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Reads lesson, so it must run after loadLesson; the icon follows the bookmark flag.
        MenuItem favoriteMenuItem = menu.findItem(R.id.favorite);
        favoriteMenuItem.setIcon(lesson.bookmarked ? R.drawable.ic_favorite : R.drawable.ic_unfavorite);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up does the same cleanup as back before finishing.
                LessonAudioProvider.getInstance().cancelDownload();
                releaseAllPlayers();
                finish();
                return true;
            case R.id.favorite:
                // Toggles the bookmark and refreshes the icon. It then sets RESULT_OK with the
                // word and its new favorite flag so the launching screen can update; after several
                // toggles the last state is the result.
                lesson.setBookmark(this, !lesson.bookmarked);
                invalidateOptionsMenu();
                AnalyticsLogger.logActionEvent(getApplication(), lesson.bookmarked ? "Favorite" : "Unfavorite", lesson.wordText);

                Intent result = new Intent();
                result.putExtra("word", lesson.wordText);
                result.putExtra("favorite", lesson.bookmarked);
                setResult(RESULT_OK, result);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Cleanup comes first so no download or recording outlives the screen.
        LessonAudioProvider.getInstance().cancelDownload();
        releaseAllPlayers();
        super.onBackPressed();
    }

    /**
     * Static, with a weak reference, so pending delayed messages do not keep a finished activity
     * alive; handleMessage drops a message once the activity is gone.
     */
    public static class PlaybackHandler extends Handler {
        public final WeakReference<LessonActivity> activityRef;

        public PlaybackHandler(LessonActivity activity) {
            activityRef = new WeakReference<LessonActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LessonActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Message 0 refreshes the bar and reschedules itself every 250 ms while audio plays.
            // pauseAudio, rewindAudio and stopAudio remove pending messages to end the loop, and
            // the loop also stops by itself at the first tick after playback ends.
            switch (msg.what) {
                case 0: {
                    activity.updateProgressBar();
                    if ((activity.audioPlayer != null) && activity.audioPlayer.isPlaying()) {
                        sendMessageDelayed(obtainMessage(0), 250L);
                    }
                    break;
                }
            }
        }
    }
}
