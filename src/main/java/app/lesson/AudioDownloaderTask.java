/*
 * Downloads one file, baseUrl followed by fileName, over HttpURLConnection on a background thread
 * and writes it to targetFile, reporting progress and the outcome to a DownloadListener on the
 * main thread. doInBackground returns true only when an HTTP 200 body has been copied completely,
 * and onPostExecute turns that into onSuccess(fileName) or onError. Most failures also show an
 * alert dialog, which showError posts to the main looper. A cancelled task skips onPostExecute and
 * calls the optional CancelCallback instead. downloaded records whether a 200 response arrived,
 * and LessonAudioProvider reads it to choose how to cancel.
 */
package app.lesson;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;

import app.config.TextReplacerHolder;

import com.ralvivex.englishvocab.R;
import com.ralvivex.englishvocab.activity.EnglishVocabApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class AudioDownloaderTask
	extends AsyncTask<Void, Float, Boolean>
{	
	public final Context context;
	public final String baseUrl;
	
	public final String fileName;
	public final File targetFile;

	public final String tag = "DownloaderTask";
	
	public boolean downloaded;

	public final DownloadListener downloadListener;
	public CancelCallback cancelCallback;
	
	public AudioDownloaderTask(
		final Context context,
		final String baseURL,
		final String fileName,
		final File targetFile,
		final DownloadListener listener)
	{
		this.context = context;
		this.baseUrl = TextReplacerHolder.getInstance().replaceSafely(baseURL,
				TextReplacerHolder.getInstance().sourceText,
				TextReplacerHolder.getInstance().replacementText);
		this.fileName = fileName;
		this.targetFile = targetFile;
		this.downloadListener = listener;		
		this.downloaded = false;
	}
	
	

	@Override
	public void onPreExecute()
	{
		super.onPreExecute();
	}


	@Override
	public Boolean doInBackground(Void... settings)
	{
		// The two parts are joined with no separator, so a base ending in "/vocab" and a file name
		// "12" give ".../vocab12".
		String urlString = baseUrl +  fileName;
		HttpURLConnection conn = null;
		URL url;
		try {
			url = new URL(urlString);
		} catch (MalformedURLException e) {
			// No dialog is shown here, but the false result still reaches the listener as onError.
			return false;
		}

		boolean success = false;
		
		//test network connection
		if(!EnglishVocabApp.instance.isNetworkAvailable())
		{
			showError(TextReplacerHolder.getInstance().errorMessage);
			return false;
		}

		try {
			conn = (HttpURLConnection) url.openConnection();
			// A connect wait over 4 s or a read stall over 10 s throws, and the catch below shows
			// the error and returns false.
			conn.setConnectTimeout(4 * 1000);
			conn.setReadTimeout(10 * 1000);

			if (isCancelled()) {
				conn.disconnect();
				return false;
			}

			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// Set before the body is read, so isDownloaded is already true while bytes are
				// still streaming and stays true if the copy then fails.
				downloaded = true;
				int contentLength = conn.getContentLength();

				InputStream input = conn.getInputStream();
				FileOutputStream output = new FileOutputStream(targetFile);

				publishProgress(0f);
				byte[] buffer = new byte[4096];
				int read = 0;
				int bytesread = 0;
				while ((read = input.read(buffer)) != -1) {
					output.write(buffer, 0, read);

					// Cancellation is checked after each 4096-byte chunk is written, so a
					// cancelled task leaves a partial file behind.
					if (isCancelled()) {
						output.close();
						input.close();
						conn.disconnect();

						return false;
					}

					bytesread += read;
					// getContentLength is -1 when the server sends no length; then only the
					// initial 0 is published. Example: 2048 of 8192 bytes gives 0.25.
					if (contentLength > 0) {
						publishProgress(bytesread / (float) contentLength);
					}
				}

				output.close();
				input.close();

				success = true;
			} else if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
				downloaded = false;
				publishProgress(0f);
				// onError follows from onPostExecute, since success stays false.
				conn.disconnect();
				showError(TextReplacerHolder.getInstance().errorMessage);
			}

		} catch (Exception e) {
			e.printStackTrace();
			showError(TextReplacerHolder.getInstance().errorMessage);
		}

		if (conn != null)
			conn.disconnect();

		return success;
	}
	
	@Override
	public void onProgressUpdate(Float... p)
	{
		// Clamped so the listener never sees a value above 1, even if more bytes arrive than
		// Content-Length declared.
		float progress = Math.min(1f, p[0]);
		downloadListener.onProgress(progress);
	}
	
	public String getFileName()
	{
		return fileName;
	}
	
	public void setCancelCallback(CancelCallback cancelCallback)
	{
		this.cancelCallback = cancelCallback;
	}

	@Override
	public void onCancelled(Boolean res)
	{
		// AsyncTask calls this on the main thread in place of onPostExecute once a cancelled
		// task's doInBackground returns.
		if(cancelCallback != null)
		{
			cancelCallback.onCancelled();
		}
	}



	public boolean isDownloaded()
	{
		return downloaded;
	}
	public void showError(final String msg)
	{
		// doInBackground runs off the main thread, so the dialog is built and shown on the
		// context's main looper.
		new Handler(context.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				new androidx.appcompat.app.AlertDialog.Builder(context, R.style.Base_Theme_AppCompat_Light_Dialog_Alert)
						.setMessage(msg)
						.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						})
						.show();
			}
		});
	}

	public static interface DownloadListener
	{
		public void onSuccess(final String fileName);
		public void onError();
		public void onProgress(float progress);
	}
	
	public static interface CancelCallback
	{
		public void onCancelled();
	}
	
	@Override
	public void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		
		if(result)
		{				
			downloadListener.onSuccess(fileName);
		}
		else
		{
			downloadListener.onError();
		}
	}
}
