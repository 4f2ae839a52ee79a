package com.meldetec.musikinstrumenindia;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound (RINGTONE_TYPE): copies it (the
 * asset in AUDIO_FOLDER, else the cached file of a remote track, else the file read from its URL)
 * to the public Ringtones, Notifications or Alarms folder, adds it to MediaStore.Audio and sets it
 * with RingtoneManager, off the main thread. Then it broadcasts RINGTONE_SET or ERROR and tells the
 * user with a toast.
 */
public class SetRingtoneService extends Service {
	private static final String PREFIX = "com.meldetec.musikinstrumenindia.SetRingtoneService.";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return setSound(item, folder, type);
			}

			@Override
			protected void onPostExecute(Boolean set) {
				Intent result = new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR"));
				result.addCategory(Intent.CATEGORY_DEFAULT);
				sendBroadcast(result);
				int message = !set ? R.string.ringtone_not_set
						: type == RingtoneManager.TYPE_NOTIFICATION ? R.string.ringtone_set_notification
						: type == RingtoneManager.TYPE_ALARM ? R.string.ringtone_set_alarm : R.string.ringtone_set_ringtone;
				Toast.makeText(SetRingtoneService.this, getString(message, item.title), Toast.LENGTH_LONG).show();
				stopSelf(startId);
			}
		}.execute();
		return START_NOT_STICKY;
	}

	/**
	 * From Android 10 the media store writes the public folders: the row is made first and the
	 * copy goes into its file. Before that the app writes the file and the row names its path.
	 */
	private boolean setSound(AudioItem item, String folder, int type) {
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String cached = item.isAsset() ? null : AudioCacheMap.EMPTY_CACHE.createItemPath(item.uri);
		String name = new File(item.isAsset() ? item.uri : cached).getName();
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
		try (InputStream in = item.isAsset() ? getAssets().open(item.assetPath(folder))
				: new File(cached).exists() ? new FileInputStream(cached) : new URL(item.uri).openStream()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			} else {
				target.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
				// The row of an earlier copy would refuse the new one.
				resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { target.getAbsolutePath() });
			}
			Uri uri = resolver.insert(table, values);
			if (uri == null) {
				return false;
			}
			try (OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? resolver.openOutputStream(uri) : new FileOutputStream(target)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
