/*
 * Singleton that downloads a lesson's audio into one shared cache file through at most one
 * AudioDownloaderTask and hands its path to an AudioCallback. currentLessonId names the lesson
 * whose audio the file holds, and downloadTask is the running download, if any. A new request for
 * the lesson already downloading is dropped. A request for a different lesson cancels the running
 * task; if that task already got a 200 response, the restart waits for its CancelCallback. A
 * cached file for the current lesson is reported at once, with no download.
 */
package app.lesson;

import android.content.Context;
import android.os.Build;

import app.config.TextReplacerHolder;

import java.io.File;

public class LessonAudioProvider
{
    public final String tag = "LessonAudioProvider";

	public AudioDownloaderTask downloadTask;
	public String currentLessonId;

	public static LessonAudioProvider instance =
		new LessonAudioProvider();
	
	public LessonAudioProvider()
	{
	//do nothing
	}
	
	public static LessonAudioProvider getInstance()
	{
		return instance;
	}
	
	public void cancelDownload()
	{
		if(downloadTask == null) return;
		
		// The callback is cleared first so that cancelling does not set off a restart.
		downloadTask.setCancelCallback(null);
		downloadTask.cancel(true);
		downloadTask = null;
	}
	
	public final File getCacheFile(Context context)
	{
		File cacheDir = null;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO){
            cacheDir = context.getExternalCacheDir();
        }		
		// getExternalCacheDir returns null when shared storage is unavailable; the internal cache
		// is used then.
		if (null == cacheDir) cacheDir = context.getCacheDir();
		
		// Every lesson uses this one file, so each download overwrites the previous lesson's
		// audio; that is why currentLessonId is tracked.
		return new File(cacheDir, "lesson_audio.mp3");
	}
	
	public void requestAudio(final Context context,
		final String lessonId,
		final AudioCallback callback)
	{		
		if(downloadTask != null)
		{
			// A repeat request for the downloading lesson returns here without registering its
			// callback, so only the first caller's callback receives the result.
			if(downloadTask.getFileName().equals(lessonId))
			{
				return;
			}			
			else if(downloadTask.isDownloaded())
			{
				//restart the request once the running task reports its cancellation
				downloadTask.setCancelCallback(new AudioDownloaderTask.CancelCallback()
				{
					@Override
					public void onCancelled()
					{							
						// Cleared before re-entering so that the retry takes the fresh-download
						// path below instead of this branch.
						downloadTask = null;
						requestAudio(context, lessonId, callback);
					}
				});
				
				downloadTask.cancel(true);
				return;
			}			
			else
			{
				// A task with no 200 response yet is cancelled without a callback and replaced at
				// once.
				downloadTask.setCancelCallback(null);
				downloadTask.cancel(true);
				downloadTask = null;
			}
		}

		File targetFile = getCacheFile(context);
		
		if(currentLessonId != null &&  // must check to prevent NPE crash below
			currentLessonId.equals(lessonId) &&
			targetFile.exists() && targetFile.length() > 0)
		{
			notifyReady(targetFile, callback); //DUPLICATE REQUEST >> EXIT
			return;
		}
		else
		{
			// Cleared because the cache file is about to be overwritten by another lesson's audio.
			currentLessonId = null;
		}
		
		// make sure the AsyncTask class is loaded before the task is created
		try
		{
			Class.forName("android.os.AsyncTask");
		}
		catch(Throwable e)
		{
		}
		
		downloadTask = new AudioDownloaderTask(context,
			TextReplacerHolder.getInstance().replaceSafely
				("https://downloads.example/apps/vocab",
				TextReplacerHolder.getInstance().sourceText,
				TextReplacerHolder.getInstance().replacementText),
			lessonId, targetFile,
			new AudioDownloaderTask.DownloadListener()
			{
				@Override
				public void onSuccess(final String result)
				{
					if(!lessonId.equals(result)) {
						return;
					}

					downloadTask = null;
					currentLessonId = result;

					notifyReady(targetFile, callback);
				}
				
				@Override
				public void onError()
				{
					downloadTask = null;
					currentLessonId = null;

					// The message passed to the callback is always the fixed text "Error".
					callback.onError(lessonId, "Error");
				}
				
				@Override
				public void onProgress(float progress)
				{
					callback.onProgress(progress);
				}
			});
		
		downloadTask.execute();
	}
	
	public final void notifyReady(File targetFile, AudioCallback callback)
	{
		// Reports currentLessonId, which a successful download has just set to that lesson.
		callback.onReady(currentLessonId, targetFile.getPath());
	}

	public static interface AudioCallback
	{
		public void onReady(String lessonId, String filePath);
		public void onProgress(float progress);
		public void onError(String lessonId, String errorMessage);
	}
}
