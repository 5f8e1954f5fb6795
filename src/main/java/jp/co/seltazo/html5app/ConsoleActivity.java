/*
 * Shows the lines kept in SystemController's consoleArray as a scrolling list below a dark title
 * bar. The bar holds a close button and a delete button, and the delete button asks for
 * confirmation before clearing the array. Every view is placed with fixed coordinates passed to
 * _sys.createParam. updateConsoleList copies the current lines into a fresh adapter, both at start
 * and after a clear.
 */
package jp.co.seltazo.html5app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.common.util.ImageButton;
import jp.co.seltazo.html5app.common.SystemController;
import jp.dorrinia.jguidest.R;

public class ConsoleActivity extends Activity {

	private SystemController _sys;
	private Activity	_self;
	private RelativeLayout	_baseLayout;
	private LinearLayout	_rootLayout;
	/**
	 * Height of the top bar; the list starts at this offset and fills the rest of _sys.baseH.
	 */
	private int				NAVI_H = 44;

	ListView	_list;


	/**
	 * Wraps one console line for the adapter.
	 */
	public class CellItem {
		public String log;
		
		public CellItem(String name) {
			this.log   = name;
		}
	}

    public class ListArrayAdapter extends ArrayAdapter<CellItem> {
        private LayoutInflater mInflater;
        private List<CellItem> items;

        public ListArrayAdapter(Context context, List<CellItem> items){
        	
            // The resource id -1 is never used, because getView is overridden and inflates its own
            // cell layout.
            super(context, -1, items);
            this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;
        }


        public View getView(int position, View convertView, ViewGroup parent){

            final CellItem item = items.get(position);
            // Recycled rows arrive here with the colours of an earlier item, so the background and
            // text colour are both reset below for every position.
            if(convertView == null) convertView = mInflater.inflate(R.layout.console_list_cell , null);
            
            TextView txt = (TextView)convertView.findViewById(R.id.cell_txt_log);
            txt.setText(item.log);
            
            // The default text colour is the same dark grey as the title bar.
            int r=52, g=54, b=63;
            // A line is shown in red on pale pink only when "window.onerror" appears after its
            // first character; a line starting with it at index 0 stays plain.
            if (item.log.indexOf("window.onerror") > 0) {
            	r =0xe5; g=0x39; b=0x52;
            	convertView.setBackgroundColor(Color.rgb(0xf8,0xf2,0xf3)); 
            } else {
            	convertView.setBackgroundColor(Color.rgb(0xff,0xff,0xff));
            }
            
            txt.setTextColor(Color.rgb(r, g, b)); 

            return convertView;
        }

    }
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		_sys = SystemController.getInstance();
		_self = this;

		_rootLayout=new LinearLayout(this);
		_rootLayout.setOrientation(LinearLayout.VERTICAL);
		_rootLayout.setBackgroundColor(Color.BLACK);
		_rootLayout.setGravity(Gravity.CENTER);
		
		setContentView(_rootLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		_baseLayout = new RelativeLayout(this);
		_baseLayout.setBackgroundColor(Color.WHITE);
		_rootLayout.addView(_baseLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		{
			View	view = new View(this);
			view.setBackgroundColor(Color.rgb(52, 54, 63));
			_baseLayout.addView(view, _sys.createParam(0, 0, _sys.baseW, NAVI_H));
		}
		{
			ImageView imv = new ImageView(this);
			imv.setImageResource(R.drawable.debug_log_title);
			imv.setScaleType(ImageView.ScaleType.FIT_XY);
			// The 320-wide title image is centred: its x is half of baseW minus 320.
			_baseLayout.addView(imv, _sys.createParam((_sys.baseW-320)/2, 0, 320, NAVI_H));
		}
		{
			ImageButton	backbtn=new ImageButton(this);
			backbtn.setImageResource(R.drawable.debug_close_btn_set);
			_baseLayout.addView(backbtn, _sys.createParam(6,6, 30, 30));	
			backbtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}
		{
			ImageButton	backbtn=new ImageButton(this);
			backbtn.setImageResource(R.drawable.debug_delete_btn_set);
			// Mirrors the close button's 6-pixel margin from the right edge, for a 30-pixel
			// button.
			_baseLayout.addView(backbtn, _sys.createParam(_sys.baseW-6-30,6, 30, 30));	
			backbtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					AlertDialog.Builder alert = new AlertDialog.Builder(_self);

					alert.setTitle(getResources().getString(R.string.LabelConfirmation));
					alert.setMessage(getResources().getString(R.string.LabelClearlog));
					alert.setPositiveButton(getResources().getString(R.string.LabelButtonYes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Clears the shared array that updateConsoleList reads, then rebuilds the
						// list, which shows empty.
						_sys.consoleArray.clear();
						updateConsoleList();
					}})
					.setNegativeButton(getResources().getString(R.string.LabelButtonCancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
								
					}});
					alert.show();
				}
			});
		}
		_list = new ListView(_self);
		_baseLayout.addView(_list, _sys.createParam(0, NAVI_H, _sys.baseW, _sys.baseH-NAVI_H));
		updateConsoleList();
			
	}
	
	/**
	 * Builds a new adapter from a copy of the current lines. A null or empty array gives an empty
	 * list, and an exception while copying is swallowed, so the lines copied so far are still
	 * shown.
	 */
	private void updateConsoleList() {
		/* リスト更新 */
		List<CellItem> items = new ArrayList<CellItem>();
		if (_sys.consoleArray != null && _sys.consoleArray.size() > 0) {
		    try {
				for(int i=0, count=_sys.consoleArray.size(); i < count; i++) {
					items.add(new CellItem(_sys.consoleArray.get(i)));
				}
			} catch(Exception e) { 
			}
		}
		final ListArrayAdapter adapter = new ListArrayAdapter(getApplicationContext(),items);
		_list.setAdapter(adapter);
		
	}


}
