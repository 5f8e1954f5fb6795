/*
 * Shows a list picker whose rows, title and layout come from the SystemController singleton. It
 * uses listData as a JSON array of row objects, listTitle for the bar, and listType to choose
 * which fields a row shows. loadList wraps each row object in a CellItem, and ListArrayAdapter
 * draws the title, subtitle, value title and picture of each one. Tapping an enabled row returns
 * that row's "value" string as the "value" extra with RESULT_OK and finishes. The Close button and
 * the Back key finish without setting a result. The SystemController fields must be filled before
 * this activity starts.
 */
package jp.co.seltazo.html5app;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.seltazo.html5app.common.SystemController;
import jp.dorrinia.jguidest.R;

import org.json.JSONObject;

public class MyListActivity extends ListActivity implements AdapterView.OnItemClickListener {
	private Handler _handler = new Handler();
	private int NAVI_H = 44;
	private SystemController _sys;
	private Activity _self;
	private RelativeLayout _baseLayout;
	private LinearLayout _rootLayout;

	/**
	 * listType codes: 5 to 8 show a picture, 2, 4, 6 and 8 a subtitle, and 3, 4, 7 and 8 a value
	 * title. For example, 6 gives a picture with a title and subtitle but no value.
	 */
	private final int LIST_TYPE_TITLE                   = 1;
	private final int LIST_TYPE_SUBTITLE                = 2;
	private final int LIST_TYPE_VALUE                   = 3;
	private final int LIST_TYPE_SUBTITLE_VALUE          = 4;
	private final int LIST_TYPE_PICTURE                 = 5;
	private final int LIST_TYPE_PICTURE_SUBTITLE        = 6;
	private final int LIST_TYPE_PICTURE_VALUE           = 7;
	private final int LIST_TYPE_PICTURE_SUBTITLE_VALUE = 8;

	ListView _list;

	private void loadList() {
		try {
			// Without data, ten placeholder rows are shown; their num of 0 makes isEnabled reject
			// taps, and their null cellData makes every getString in getView throw and fall back
			// to empty text.
			if ( _sys.listData == null ) {
				List<CellItem> objects;
				objects = new ArrayList<CellItem>();
				for ( int i = 0; i < 10; i++ ) {
					objects.add(new CellItem(null, "", "", 0, false));
				}
				
				this.setListAdapter(new ListArrayAdapter(getApplicationContext(), objects));
				this.getListView().setScrollingCacheEnabled(false);
				this.getListView().setOnItemClickListener(this);
				
			}else{
				List<CellItem> objects = new ArrayList<CellItem>();
				// Each array element becomes one row with num 1, which is what makes it tappable.
				for ( int i = 0; i < _sys.listData.length(); i++ ) {
					JSONObject node = _sys.listData.getJSONObject(i);
					objects.add(new CellItem(node, null, null, 1, false));
				}
				
				this.setListAdapter(new ListArrayAdapter(getApplicationContext(), objects));
				this.getListView().setScrollingCacheEnabled(false);
				this.getListView().setOnItemClickListener(this);
			}
		} catch (Exception e) {
			Log.d("[Error]", e.toString());
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Back finishes on key down without setResult, so the caller receives RESULT_CANCELED and
		// no value.
		if ( event.getAction() == KeyEvent.ACTION_DOWN )
		{
			switch ( event.getKeyCode() )
			{
				case KeyEvent.KEYCODE_BACK:
					finish();
					return true;
			}
		}
	
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature is requested before setContentView, because Android rejects window
		// features requested after the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list);
		_sys  = SystemController.getInstance();
		_self = this;
		Button btnClose = (Button)findViewById(R.id.btn_left);
		btnClose.setText(getResources().getString(R.string.LabelClose));
		btnClose.setTextColor(Color.DKGRAY);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView txtTitle = (TextView)findViewById(R.id.txt_title_bar);
		txtTitle.setText(_sys.listTitle);
		
		loadList();
	}

	/**
	 * A row without a "value" key still returns RESULT_OK, with an empty string as the value.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView listview = (ListView) parent;
		CellItem cell = (CellItem) listview.getItemAtPosition(position);
		String strRet = "";
		try {
			strRet = cell.cellData.getString("value");
		} catch (Exception e) {
		}
		Intent intent = new Intent();
		intent.putExtra("value", strRet);
		setResult(RESULT_OK, intent);
		finish();
	}

	public class ListArrayAdapter extends ArrayAdapter<CellItem> {
		private LayoutInflater mInflater;
		private List<CellItem> items;
		boolean isPic = false;
		boolean isSub = false;
		boolean isVal = false;

		/**
		 * Passes -1 as the layout resource because getView inflates my_list_cell itself. The three
		 * display flags are computed once, from the listType in force when the adapter is built.
		 */
		public ListArrayAdapter(Context context, List<CellItem> items) {
			super(context, -1, items);
			this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = items;
			isPic = (_sys.listType == LIST_TYPE_PICTURE || _sys.listType == LIST_TYPE_PICTURE_SUBTITLE || _sys.listType == LIST_TYPE_PICTURE_VALUE || _sys.listType == LIST_TYPE_PICTURE_SUBTITLE_VALUE);
			isSub = (_sys.listType == LIST_TYPE_SUBTITLE || _sys.listType == LIST_TYPE_SUBTITLE_VALUE || _sys.listType == LIST_TYPE_PICTURE_SUBTITLE || _sys.listType == LIST_TYPE_PICTURE_SUBTITLE_VALUE);
			isVal = (_sys.listType == LIST_TYPE_VALUE || _sys.listType == LIST_TYPE_SUBTITLE_VALUE || _sys.listType == LIST_TYPE_PICTURE_VALUE || _sys.listType == LIST_TYPE_PICTURE_SUBTITLE_VALUE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CellItem item = this.items.get(position);
			View view;
			// Rows are recycled, so each branch below sets the visibility of every field in both
			// states; otherwise a view would keep the shown or hidden state of the row it last
			// displayed.
			if ( convertView != null ) {
				view = convertView;
			}else{

				view = mInflater.inflate(R.layout.my_list_cell, null);
			}

			String strTxt = "";
			TextView tv_title;

			// Subtitle types show the title and subtitle pair and hide the single-line
			// cell_title_1; other types do the reverse.
			if ( isSub ) {
				tv_title = (TextView)view.findViewById(R.id.cell_title_1);
				tv_title.setVisibility(View.GONE);
				tv_title = (TextView)view.findViewById(R.id.cell_title);
				tv_title.setVisibility(View.VISIBLE);
				strTxt = "";
				try{strTxt = item.cellData.getString("title");}catch(Exception e){}
				tv_title.setText(strTxt);

				tv_title = (TextView)view.findViewById(R.id.cell_subtitle);
				tv_title.setVisibility(View.VISIBLE);
				strTxt = "";
				try{strTxt = item.cellData.getString("subtitle");}catch(Exception e){}
				tv_title.setText(strTxt);
			}else{
				tv_title = (TextView)view.findViewById(R.id.cell_title_1);
				tv_title.setVisibility(View.VISIBLE);
				strTxt = "";
				try{strTxt = item.cellData.getString("title");}catch(Exception e){}
				tv_title.setText(strTxt);

				tv_title = (TextView)view.findViewById(R.id.cell_title);
				tv_title.setVisibility(View.GONE);
				
				tv_title = (TextView)view.findViewById(R.id.cell_subtitle);
				tv_title.setVisibility(View.GONE);
			}

			if ( isVal ) {
				tv_title = (TextView)view.findViewById(R.id.cell_valuetitle);
				tv_title.setVisibility(View.VISIBLE);
				strTxt = "";
				try{strTxt = item.cellData.getString("valuetitle");}catch(Exception e){}
				tv_title.setText(strTxt);
			}else{
				tv_title = (TextView)view.findViewById(R.id.cell_valuetitle);
				tv_title.setVisibility(View.GONE);
			}

			if ( isPic ) {
				ImageView imgPicture = (ImageView)view.findViewById(R.id.cell_image);
				ProgressBar indicator = (ProgressBar)view.findViewById(R.id.cell_wait_bar);
				LinearLayout celBase = (LinearLayout)view.findViewById(R.id.cell_base);
				FrameLayout pictureBase = (FrameLayout)view.findViewById(R.id.cell_image_base);

				// The configured picture size is converted with v2r. If that gives 120 by 80 and
				// the screen is wider than it is tall, the picture frame becomes 60 by 40.
				int picW = _sys.v2r(_sys.listImgW);
				int picH = _sys.v2r(_sys.listImgH);
				
				// 横向きでは50%まで縮小
				if ( _sys.DH < _sys.DW ) {
					picW = picW/2;
					picH = picH/2;
				}
				
				LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(picW, picH);
				celBase.updateViewLayout(pictureBase, clp);
				FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(picW, picH);
				pictureBase.updateViewLayout(imgPicture, flp);
				// The indicator is shown, the image hidden, and a clear drawable set before
				// loading, so a recycled row never shows the previous row's picture while it
				// waits.
				indicator.setVisibility(View.VISIBLE);
				imgPicture.setVisibility(View.GONE);
				imgPicture.setImageDrawable(getContext().getResources().getDrawable(R.drawable.clear_color));
				try {
					strTxt = item.cellData.getString("picture");
					// Only http(s) addresses go to ImageLoadTask together with the image and indicator.
					// Anything else is read as a local file.
					if ( strTxt.startsWith("http://") ||  strTxt.startsWith("https://") ) {
						imgPicture.setTag(strTxt);
						ImageLoadTask imageLoadTask = new ImageLoadTask(imgPicture, indicator);
		                imageLoadTask.execute(strTxt);
					}else{
						indicator.setVisibility(View.GONE);
						try {
							// A relative path such as "img/a.png" resolves to
							// <filesDir>/contents/web/img/a.png.
							File fp = new File(MyListActivity.this._self.getFilesDir().toString() + "/contents/web/"+strTxt);
							InputStream is = new FileInputStream(fp);
							Bitmap bmp = BitmapFactory.decodeStream(is);
							is.close();
							imgPicture.setImageBitmap(bmp);
							imgPicture.setVisibility(View.VISIBLE);
						} catch (Exception e){
							_sys.log(e.getMessage());
						}
					}
				} catch (Exception e) {
					// 画像のない行では待機表示を消す
					indicator.setVisibility(View.GONE);
				}
				
				pictureBase = (FrameLayout)view.findViewById(R.id.cell_image_base);
				pictureBase.setVisibility(View.VISIBLE);
			}else{
				FrameLayout pictureBase = (FrameLayout)view.findViewById(R.id.cell_image_base);
				pictureBase.setVisibility(View.GONE);
			}
			
			return view;
		}

		/**
		 * Separator rows and rows with num below 1, such as the placeholders, cannot be selected.
		 */
		@Override
		public boolean isEnabled(int position) {
			CellItem item = getItem(position);
			return !item.isSeparator && item.num >= 1;
		}
	}

	/**
	 * One list row: cellData is the row's JSON object, and num of at least 1 together with
	 * isSeparator false makes the row selectable.
	 */
	public class CellItem {
		public JSONObject cellData;
		public String code;
		public String title;
		public int num;
		public boolean isSeparator;
		public boolean isCellLine = true;

		public CellItem(JSONObject cd, String c, String t, int n, boolean s) {
			cellData = cd;
			code = c;
			title = t;
			num = n;
			isSeparator = s;
		}
	}
}
