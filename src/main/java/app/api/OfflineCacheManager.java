/*
 * Keeps an offline copy of content on local storage. unzip extracts an archive into a folder.
 * updateImageCache gathers image paths from cached coupon and contents JSON rows, compares them
 * with the path sets saved on the previous pass, and hands the differences to syncImages, which
 * downloads new images and deletes ones no longer referenced. Extraction and image writes both
 * check that each resolved path stays inside its target folder. The shared database field supplies
 * the rows, the path building and the saved sets, and basePath is inserted into every image URL.
 */
package app.api;

import android.database.Cursor;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.lordarex.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineCacheManager {

    /**
     * シングルトンインスタンス
     */
    public static OfflineCacheManager instance;

    /**
     * インスタンスの取得
     */
    public static OfflineCacheManager getInstance() {
        // The instance is created lazily on the first call, and later calls return that same
        // object.
        if (instance == null) instance = new OfflineCacheManager();
        return instance;
    }

    /**
     * データベース
     */
    public CacheDatabase database = CacheDatabase.getInstance();

    /**
     * ファイルを解凍
     */
    public final boolean unzip(String folderPath, File zipFile) {
        String dirPath = folderPath;
        // The root folder is created first, so the canonical check and the file writes below have
        // an existing base to resolve against.
        ensureDirectory(dirPath, "");
        try (FileInputStream fis = new FileInputStream(zipFile);
             ZipInputStream zis = new ZipInputStream(fis)) {
            ZipEntry zipEntry = null;
            while ((zipEntry = zis.getNextEntry()) != null) {
                String targetPath = dirPath;
                String name = zipEntry.getName();
                // 解凍先ディレクトリの外を指すエントリは飛ばす
                String canonicalDir = new File(targetPath).getCanonicalPath();
                String canonicalTarget = new File(targetPath, name).getCanonicalPath();
                // The separator is added so that a sibling folder sharing a prefix does not pass
                // the check. For example, with root /a/out, an entry resolving to /a/output/x
                // fails. An entry named ../x resolves outside the root and is skipped.
                if (!canonicalTarget.startsWith(canonicalDir + File.separator)) {
                    continue;
                }
                // A file entry is written directly under targetPath, so if its parent folder has
                // no directory entry earlier in the archive, the FileOutputStream fails and unzip
                // returns false.
                if (zipEntry.isDirectory()) {
                    // ディレクトリを生成
                    ensureDirectory(targetPath, zipEntry.getName());
                } else {
                    // 通常のファイルを保存(失敗しても閉じる)
                    try (FileOutputStream fos = new FileOutputStream(targetPath
                            + "/" + zipEntry.getName());
                         BufferedOutputStream bos = new BufferedOutputStream(fos)) {

                        // ファイルを解凍
                        byte[] buffer = new byte[1024];
                        int length = -1;
                        // read returns -1 at the end of the current entry, not at the end of the
                        // archive, so the loop copies exactly one file.
                        while ((length = zis.read(buffer)) != -1) {
                            bos.write(buffer, 0, length);
                        }
                    }
                    zis.closeEntry();
                }
            }

        } catch (Exception e) {
            // Any failure stops extraction and returns false, and files already written stay on
            // disk.
            return false;
        }
        return true;
    }

    /**
     * Children are deleted before their folder, because File.delete does not remove a folder that
     * still has contents.
     */
    public final void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (String fileName : file.list()) {
                deleteRecursively(new File(file, fileName));
            }
        }
        file.delete();
    }

    public String getTopPageUrl() {
        return "file://" + App.appContext.getFilesDir().getPath() + "/offline/offline/top.html";
    }

    /**
     * An empty subDir produces a trailing slash, which File normalizes away. The result of mkdirs
     * is not checked.
     */
    public final void ensureDirectory(String baseDir, String subDir) {
        File file = new File(baseDir + "/" + subDir);
        if (!file.isDirectory()) {
            file.mkdirs();
        }
    }

    public String basePath = "";

    /**
     * 単一のファイルを取得
     *
     * @param urlString  URL
     * @param toFile     保存先
     * @param entityType リクエスト種別
     */
    public final boolean downloadFile(String urlString, File toFile
            , String entityType
    ) {
        // The file is removed first, so when the download fails or the code is not 200, no old copy
        // is left at toFile.
        if (toFile.exists()) {
            toFile.delete();
        }
        File dir = new File(toFile.getParent());
        // The parent folder is created so that FileOutputStream can open toFile.
        ensureExists(dir);
        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.url(urlString);
        builder.addHeader("Content-Type", entityType);
        Request request = builder.build();
        // 応答も入出力ストリームも、失敗したときを含めて閉じる
        try (Response body = client.newCall(request).execute()) {
            // Only status 200 counts as success; any other code, including other 2xx codes,
            // returns false and leaves nothing at toFile.
            if (200 == body.code()) {
                try (InputStream bis = body.body().byteStream();
                     DataOutputStream dos = new DataOutputStream(
                        new BufferedOutputStream(
                                new FileOutputStream(toFile)))) {
                    byte[] buffer = new byte[16384];
                    int bytesRead;
                    while ((bytesRead = bis.read(buffer)) != -1) {
                        dos.write(buffer, 0, bytesRead);
                    }
                }
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            // An IOException in the middle of the copy returns false, but the bytes already
            // written stay at toFile.
            return false;
        }
	}

    /**
     * Returns true whenever anything exists at the path, even a plain file.
     */
    public final boolean ensureExists(File dir) {
        if (dir.exists()) {
            return true;
        } else {
            return dir.mkdirs();
        }
    }

    /**
     * Compares the two sets in both directions. For example, with current {a,b} and latest {b,c},
     * c is downloaded, a is deleted and b is left alone. The method always returns true and
     * ignores each download's result, so a path whose download failed is still saved by the caller
     * and counts as current on the next pass.
     */
    public final boolean syncImages(String imageRootDir
            , Set<String> currentPathSet
            , Set<String> latestPathSet) {
        Set<String> addNewList = new HashSet<>();
        List<String> removeList = new ArrayList<>();
        for (String path : latestPathSet) {
            if (!currentPathSet.contains(path)) {
                addNewList.add(path);
            }
        }
        for (String path : currentPathSet) {
            if (!latestPathSet.contains(path)) {
                removeList.add(path);
            }
        }
        for (String path: addNewList) {
            // New Image Downloadしたい
            File toFile = new File(imageRootDir + "/" + path);
            // Paths that resolve outside imageRootDir, such as ../x, are skipped for both download
            // and delete.
            if (!isInsideDirectory(imageRootDir, toFile)) {
                continue;
            }
            String imageUrl = "https://images.example/" + basePath + "/" + path;
            downloadFile(imageUrl, toFile, "image");
        }
        for (String path: removeList) {
            // Old Imageを削除したい
            File file = new File(imageRootDir + "/" + path);
            if (!isInsideDirectory(imageRootDir, file)) {
                continue;
            }
            if (file.exists()) {
                file.delete();
            }
        }
        return true;
    }

    private boolean isInsideDirectory(String baseDir, File target) {
        try {
            // getCanonicalPath drops a trailing slash, so the separator is added back before the
            // prefix test. If canonicalisation fails, the path is treated as outside and skipped.
            String base = new File(baseDir + "/").getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * クーポンとコンテンツの画像を更新
     */
    public final boolean updateImageCache(String cacheDir) {
        Set<String> imagePathSet;

        CacheDatabase database = this.database;
        imagePathSet = new LinkedHashSet<>();
        // Each row's JSON gives one thumbnail path. The t_coupon_detail rows also give a full
        // image path. Both tables feed one LinkedHashSet, so a path that appears in both tables is
        // kept once.
        Cursor cursor = database.database.rawQuery("SELECT response_body FROM t_coupon", new String[0]);
        cursor.moveToFirst();
        try {
            // On an empty cursor, moveToFirst finds no row and getCount is 0, so the loop does not
            // run. Otherwise the row is read before moveToNext advances.
            for (int i = 0; i < cursor.getCount(); i++) {
                String responseBody = cursor.getString(cursor.getColumnIndex("response_body"));
                cursor.moveToNext();
                JSONObject json = new JSONObject(responseBody);
                String thumbnailImage = json.getString("thumbnail_image");
                String path = database.buildImagePath("coupon", String.valueOf(json.getInt("id")), thumbnailImage);
                // An empty result from buildImagePath is treated as "no image" and left out of the
                // set.
                if (!path.isEmpty()) {
                    imagePathSet.add(path);
                }
            }
            cursor.close();
            cursor = database.database.rawQuery("SELECT response_body FROM t_coupon_detail", new String[0]);
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                String responseBody = cursor.getString(cursor.getColumnIndex("response_body"));
                cursor.moveToNext();
                JSONObject json = new JSONObject(responseBody);
                String thumbnailImage = json.getString("thumbnail_image");
                int id = json.getInt("id");
                String thumbnailPath = database.buildImagePath("coupon", String.valueOf(id), thumbnailImage);
                if (!thumbnailPath.isEmpty()) {
                    imagePathSet.add(thumbnailPath);
                }
                String image = json.getString("image");
                String imagePath = database.buildImagePath("coupon", String.valueOf(id), image);
                if (!imagePath.isEmpty()) {
                    imagePathSet.add(imagePath);
                }
            }
            cursor.close();
        } catch (JSONException e) {
            cursor.close();
            // A null set marks the coupon pass as failed, so its sync and save are skipped below.
            imagePathSet = null;
        }
        // The previous coupon set is loaded before syncing, so only differences from the last
        // saved pass are downloaded or deleted.
        Set<String> currentImageSet = database.loadStringSet("couponImageList");
        // A body that does not parse leaves this pass's images and saved set as they were.
        if (imagePathSet != null) {
            syncImages(cacheDir, currentImageSet, imagePathSet);
            database.saveStringSet(imagePathSet, "couponImageList");
        }

        database = this.database;
        imagePathSet = new LinkedHashSet<>();
        // The contents pass runs even if the coupon pass failed. Each row lists its images as an
        // array, and every entry is keyed by the row's id.
        cursor = database.database.rawQuery("SELECT response_body FROM t_contents_detail", new String[0]);
        cursor.moveToFirst();
        try {
            for (int i = 0; i < cursor.getCount(); i++) {
                String responseBody = cursor.getString(cursor.getColumnIndex("response_body"));
                cursor.moveToNext();
                JSONObject json = new JSONObject(responseBody);
                JSONArray images = json.getJSONArray("images");
                String id = json.getString("id");
                for (int j = 0; j < images.length(); j++) {
                    String path = database.buildImagePath("contents", id, images.getString(j));
                    if (!path.isEmpty()) {
                        imagePathSet.add(path);
                    }
                }
            }
            cursor.close();
        } catch (JSONException e) {
            cursor.close();
            imagePathSet = null;
        }
        currentImageSet = database.loadStringSet("contentsImageList");
        // A body that does not parse leaves this pass's images and saved set as they were.
        if (imagePathSet != null) {
            // The saved contents set is replaced with the current set only after the sync call.
            syncImages(cacheDir, currentImageSet, imagePathSet);
            database.saveStringSet(imagePathSet, "contentsImageList");
        }

        // The method returns true whatever happened in either pass.
        return true;
    }
}
