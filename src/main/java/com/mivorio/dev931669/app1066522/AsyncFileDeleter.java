package com.mivorio.dev931669.app1066522;

import android.os.AsyncTask;

import java.io.File;

// Deletes files in the background and reports on the UI thread whether all of them are gone.
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleteComplete(boolean success);
	}

	private final DeleteCallback callback;

	public AsyncFileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A file that is already gone counts as deleted. One failure makes the result false,
			// but the remaining paths are still tried.
			success &= file.delete() || !file.exists();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// A null callback is allowed; the result is then dropped.
		if (callback != null)
			callback.onDeleteComplete(success);
	}
}
