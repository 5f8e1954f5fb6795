package jp.co.seltazo.html5app;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.seltazo.html5app.common.Conf;
import jp.dorrinia.jguidest.R;

public class VersionActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトルを表示しない
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The no-title request above must come before setContentView.
        setContentView(R.layout.version);

        // バージョン情報をテキストビューにセット
        TextView tv = (TextView)findViewById(R.id.version_text);
        tv.setText(Conf.APPLICAN_VER);

        // ライセンス情報をテキストビューにセット
        TextView ctv = (TextView)findViewById(R.id.copyright_text);
        AssetManager as = getResources().getAssets();

        StringBuilder sb = new StringBuilder();
        BufferedReader br = null;
        // The inner finally closes the reader whether reading succeeded or not. An IOException
        // from opening, reading or closing is logged by the outer catch, and whatever lines were
        // read are still shown.
        try {
            try {
            	InputStream is = as.open("text/copyright.txt");
                br = new BufferedReader(new InputStreamReader(is));
                String buffer = null;
                while ((buffer = br.readLine()) != null) {
                    // readLine strips line terminators, so "\n" is added back after every line,
                    // including the last.
                    sb.append(buffer + "\n");
                }
            } finally {
               if (br != null) {
                  br.close();
               }
            }
        } catch (IOException e) {
            Log.i("[Error]", e.getMessage());
        }

        ctv.setText(sb.toString());
    }



}
