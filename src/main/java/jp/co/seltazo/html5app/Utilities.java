/*
 * Two separate helpers that share no state. unzip extracts an archive into a directory; it rejects
 * entries that resolve outside that directory, creates missing parent directories and restores
 * entry timestamps. DownloadRemoteFile is an AsyncTask that copies a URL's content into a local
 * file on a background thread and returns the absolute path.
 */
package jp.co.seltazo.html5app;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utilities {

	/**
	 * zipファイルを解凍する
	 * @param srcZip zipファイル
	 * @param dstPath 出力先のディレクトリパス
	 * @throws IOException
	 */
	public static void unzip(File srcZip, File dstPath) throws IOException {
		final int BUFFER_SIZE = 8 * 1024;
		ZipEntry entry;
		ZipInputStream in;

		// ZIP InputStreamを生成
		in = new ZipInputStream(new BufferedInputStream(new FileInputStream(srcZip)));

		try {
			// バッファ領域を生成
			byte[] buffer = new byte[BUFFER_SIZE];

			// getNextEntry positions the stream at that entry's data, so the read loop below only
			// consumes the current entry.
			while ((entry = in.getNextEntry()) != null) {
				File path = new File(dstPath, entry.getName());

				// 出力先ディレクトリの外を指すエントリは拒否する
				String dstCanonical = dstPath.getCanonicalPath();
				String entryCanonical = path.getCanonicalPath();
				// Canonical paths resolve ".." and symbolic links. For example, with dstPath
				// /data/x, the entry "../y" becomes /data/y, which neither equals nor starts with
				// "/data/x/", so it throws. The appended separator stops a sibling such as
				// /data/xy from passing as inside /data/x.
				if (!entryCanonical.equals(dstCanonical) && !entryCanonical.startsWith(dstCanonical + File.separator)) {
					throw new IOException("Invalid zip entry: " + entry.getName());
				}

				File dirPath;

				if (entry.isDirectory()) {
					dirPath = path;
				}
				else {
					// A file entry may arrive before any entry for its folder, so its parent must
					// be created here before FileOutputStream can create the file.
					dirPath = path.getParentFile();
				}

				// mkdirs returns false when the directory already exists, so isDirectory is
				// checked first to keep that case from counting as a failure.
				if (!dirPath.isDirectory() && !dirPath.mkdirs()) {
					throw new FileNotFoundException("Cannot create directory: " + dirPath.getAbsolutePath());
				}

				if (entry.isDirectory()) {
					continue;
				}

				// 出力用FileOutputStreamの生成
				FileOutputStream out = new FileOutputStream(path);

				try {
					int size;
					// read returns -1 at the end of the current entry, not at the end of the
					// archive.
					while ((size = in.read(buffer)) != -1) {
						out.write(buffer, 0, size);
					}
				}
				finally {
					out.close();
				}

				// 有効な時間情報が取得できなかったときはsetLastModifiedを呼ばない。
				long timestamp = entry.getTime();
				if (timestamp > 0L) {
					path.setLastModified(entry.getTime());
				}
			}
		}
		finally {
			// Closing the ZipInputStream also closes the wrapped streams. When an entry is
			// rejected or a write fails, files already extracted stay on disk.
			in.close();
		}
	}

	/**
	 * params[0] is the URL and params[1] is the destination path. The path is returned once the
	 * whole file is copied; a copy that stops part way returns "".
	 */
	public static class DownloadRemoteFile extends AsyncTask<String, Void, String> {
		/**
		 * The streams are kept in fields so the finally block below can close them whichever step
		 * failed.
		 */
		InputStream inStream = null;
		FileOutputStream outStream = null;

		/*
		 * (非 Javadoc) preExecute doInBackgroud postExecute この順番で実行 doInBackgoudに引数を渡す postExecuteでdoInBackgoudの戻り値を受け取る
		 *
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/*
		 * (非 Javadoc) Activityがまで移行してからの処理
		 *
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(String result) {
		}

		/**
		 * params[1] is a full file path. Any file already there is deleted and recreated before
		 * the copy starts.
		 */
		@Override
		protected String doInBackground(String... params) {
			File outFile = null;
			try {
				URL url = new URL(params[0]);
				String saveFileName = params[1];
				URLConnection connection = url.openConnection();
				connection.connect();

				inStream = new BufferedInputStream(url.openStream(), 10240);
				outFile = new File(saveFileName);
				if (outFile.exists()) {
					outFile.delete();
				}
				outFile.createNewFile();
				outStream = new FileOutputStream(outFile);

				byte buf[] = new byte[5120];
				int len = 0;
				while ((len = inStream.read(buf)) != -1) {
					outStream.write(buf, 0, len);
				}
			}
			catch (Exception e) {
				if (e.getLocalizedMessage() != null) {
					Log.e("error", e.getLocalizedMessage());
				}
				// Clearing outFile is what makes any exception lead to the "" result. Bytes
				// already written stay in the file.
				outFile = null;
			}
			finally {
				// When the failure came before a stream was opened, that field is still null; the
				// resulting exception is caught and logged here and does not change the result.
				try {
					outStream.flush();
					outStream.close();
				}
				catch (Exception e) {
					if (e.getLocalizedMessage() != null) {
						Log.e("error", e.getLocalizedMessage());
					}
				}
				try {
					inStream.close();
				}
				catch (Exception e) {
					if (e.getLocalizedMessage() != null) {
						Log.e("error", e.getLocalizedMessage());
					}
				}
			}
			// 最後まで書けたときだけそのパスを返す
			if (outFile != null) {
				return outFile.getAbsolutePath();
			}
			// An empty string means the file was not downloaded whole.
			return "";
		}
	}
}
