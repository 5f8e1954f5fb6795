/*
 * Keeps one shared list of URL patterns that decides which addresses the app may open. The load
 * methods rebuild that list: load(File) always seeds the built-in API scheme and the app's own web
 * folder, then adds each allowed entry from whitelist.xml, walking it with a three-stage state
 * machine. load(Context, File) then rewrites app-cache, app-ext-cache, app-file and app-ext-file
 * entries into file URIs of the matching app directories. isAllowedUrl turns each wildcard pattern
 * into a regular expression and accepts a URL if any pattern matches it whole.
 */
package jp.co.seltazo.html5app.common;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Whitelist {

    // ============================================================================================
    // プロパティ定数定義
    // ============================================================================================
    public static final String APPLICAN_WHITELIST_URI_SCHEME_APP_CACHE = "app-cache://";
    public static final String APPLICAN_WHITELIST_URI_SCHEME_APP_EXT_CACHE = "app-ext-cache://";
    public static final String APPLICAN_WHITELIST_URI_SCHEME_APP_FILE = "app-file://";
    public static final String APPLICAN_WHITELIST_URI_SCHEME_APP_EXT_FILE = "app-ext-file://";

    // ============================================================================================
    // ローカル定数定義
    // ============================================================================================
    private static final String APPLICAN_WHITELIST_URL = "/contents/web/whitelist.xml";
    private static final String APPLICAN_WHITELIST_ROOT_TAG = "applican-whitelist";
    private static final String APPLICAN_WHITELIST_RULE_TAG = "allowed";

    // ============================================================================================
    // プロパティ
    // ============================================================================================
    private final Vector<String> allowedUrlList = new Vector<String>();

    // ============================================================================================
    // インナークラス定義
    // ============================================================================================
    private static final class InstanceHolder {
        /**
         * The holder class is loaded only on first getSharedInstance call, which creates the
         * single instance lazily.
         */
        private static final Whitelist instance = new Whitelist();
    }
    /**
     * Tracks nesting depth while parsing: outside the root, inside applican-whitelist, or inside
     * an allowed element.
     */
    private static enum WhiteListXmlParsingStage {
        WHITELIST_XML_PARSING_STAGE_ROOT,
        WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST,
        WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_ALLOWED,
    }

    // ============================================================================================
    // コンストラクタ
    // ============================================================================================
    private Whitelist() {
        //nop
    }

    // ============================================================================================
    // インスタンスゲッター
    // ============================================================================================
    public static Whitelist getSharedInstance() {
        return Whitelist.InstanceHolder.instance;
    }

    // ============================================================================================
    // ● 許可されたURLかをチェックする。
    // ============================================================================================
    public boolean isAllowedUrl(final String destUrl) {
        for (final String pattern : allowedUrlList) {
            final String pat = pattern.replace(".", "\\.").replace("?", ".{1}")
                    .replace("*", ".*?");
            if (destUrl.matches(pat)) {
                return true;
            }
        }
        return false;
    }

    // ============================================================================================
    // ● ホワイトリストのロード(アプリ側でホワイトリストのスキームをAndroid側の固有URIに変換)
    // ============================================================================================
    public void load(Context context, File contentsFileDirectory) {

        // Rebuilds the list from scratch first, so the scheme rewriting below works on fresh
        // entries only.
        load(contentsFileDirectory);

        for (int i = 0; i < allowedUrlList.size(); i++) {
            String allowedUrl = allowedUrlList.get(i);
            if (allowedUrl == null) {
                continue;
            }
            File resourceDirectory = null;

            // The schemes are tried in fixed order and found anywhere in the entry, not only at
            // its start; entries with none of them are left as they are.
            final int cache_index = allowedUrl.indexOf(Whitelist.APPLICAN_WHITELIST_URI_SCHEME_APP_CACHE);
            int url_index = -1;
            if (cache_index < 0) {
                final int ext_cache_index = allowedUrl.indexOf(Whitelist.APPLICAN_WHITELIST_URI_SCHEME_APP_EXT_CACHE);
                if (ext_cache_index < 0) {
                    final int file_index = allowedUrl.indexOf(Whitelist.APPLICAN_WHITELIST_URI_SCHEME_APP_FILE);
                    if (file_index < 0) {
                        final int ext_file_index = allowedUrl.indexOf(Whitelist.APPLICAN_WHITELIST_URI_SCHEME_APP_EXT_FILE);
                        if (ext_file_index < 0) {
                            continue;
                        }
                        url_index = ext_file_index + Whitelist.APPLICAN_WHITELIST_URI_SCHEME_APP_EXT_FILE.length();
                        resourceDirectory = context.getExternalFilesDir(null);
                    } else {
                        url_index = file_index + Whitelist.APPLICAN_WHITELIST_URI_SCHEME_APP_FILE.length();
                        resourceDirectory = context.getFilesDir();
                    }
                } else {
                    url_index = ext_cache_index + Whitelist.APPLICAN_WHITELIST_URI_SCHEME_APP_EXT_CACHE.length();
                    resourceDirectory = context.getExternalCacheDir();
                }
            } else {
                url_index = cache_index + Whitelist.APPLICAN_WHITELIST_URI_SCHEME_APP_CACHE.length();
                resourceDirectory = context.getCacheDir();
            }

            if (resourceDirectory != null) {
                StringBuilder url = new StringBuilder();
                url.append(Uri.fromFile(resourceDirectory));
                url.append(allowedUrl.substring(url_index));
                allowedUrlList.set(i, url.toString());
            }
        }
    }

    // ============================================================================================
    // ● ホワイトリストのロード
    // ============================================================================================
    public void load(File contentsFileDirectory) {

        String selfUrl = null;
        if (contentsFileDirectory != null) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(Uri.fromFile(contentsFileDirectory));
            stringBuilder.append("/contents/web/*");
            selfUrl = stringBuilder.toString();
        }

        boolean needDefault = true;
        allowedUrlList.clear();
        // These defaults are always first in the list, before any entry read from the file.
        allowedUrlList.add("applican-api://*");
        if (null != selfUrl) {
            allowedUrlList.add(selfUrl);
        }

        // If contentsFileDirectory is null, java.io.File treats the child path alone, so the
        // absolute path "/contents/web/whitelist.xml" is read.
        try (FileReader xmlReader = new FileReader(new File(contentsFileDirectory, APPLICAN_WHITELIST_URL))) {
            XmlPullParser parser = Xml.newPullParser();

            parser.setInput(xmlReader);

            WhiteListXmlParsingStage state = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_ROOT;

            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName().trim();
                        switch (state) {
                            // A start tag moves one level deeper only when it has the expected
                            // name, compared ignoring case; other tags leave the stage unchanged.
                            case WHITELIST_XML_PARSING_STAGE_ROOT:
                                if (APPLICAN_WHITELIST_ROOT_TAG
                                        .equalsIgnoreCase(tag)) {
                                    state = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST;
                                }
                                break;
                            case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST:
                                if (APPLICAN_WHITELIST_RULE_TAG
                                        .equalsIgnoreCase(tag)) {
                                    state = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_ALLOWED;
                                }
                                break;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        String text = parser.getText();
                        switch (state) {
                            // Only text inside an allowed element is kept, trimmed; text elsewhere
                            // in the document is ignored.
                            case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_ALLOWED:
                                if (!TextUtils.isEmpty(text)) {
                                    allowedUrlList.add(text.trim());
                                }
                                break;
                        }
                        break;
                    // An end tag moves the stage back up one level.
                    case XmlPullParser.END_TAG:
                        switch (state) {
                            case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST_ALLOWED:
                                state = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST;
                                break;
                            case WHITELIST_XML_PARSING_STAGE_APPLICAN_WHITELIST:
                                state = WhiteListXmlParsingStage.WHITELIST_XML_PARSING_STAGE_ROOT;
                                break;
                        }

                        break;
                }// end swtich

            }// end for

            // Reached only after the whole document parsed, so the entries read from it are kept.
            needDefault = false;

        } catch (FileNotFoundException e) {
            // With no whitelist file at all, "*" is added and every URL is allowed.
            allowedUrlList.add("*");
            needDefault = false;

        } catch (XmlPullParserException e) {
            Log.e("Error",
                    ("XML Pull parser error: " + e.getLocalizedMessage()));
        } catch (IOException e) {
            Log.e("Error", ("IO error: " + e.getLocalizedMessage()));
        }

        // After a parse or IO error the list is reset to the two defaults, so entries read before
        // the error are dropped.
        if (needDefault) {
            allowedUrlList.clear();
            allowedUrlList.add("applican-api://*");
            if (null != selfUrl) {
                allowedUrlList.add(selfUrl);
            }
        }

    }

}
