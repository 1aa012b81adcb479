/*
 * Shows the in-memory lines from TDebug.logs and offers a command line. Pressing Enter runs the
 * text through TLog's TCmd dispatcher and appends the result, while a null result resets the hit
 * counter and closes the screen. The send button passes all displayed text to
 * TDebug.initShareIntent.
 */
package com.brabevel.logs;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brabevel.R;

public class TLogPage extends Activity {

	private TextView _txvLog;
	private ScrollView _slvLog;

	private EditText _etxCmd;

	private TLog _tlog;
	
	public TLogPage() {
		_tlog = TLog.Instant();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.log_view);
		_txvLog = (TextView) findViewById(R.id.txvLog);
		_slvLog = (ScrollView) findViewById(R.id.slvLog);
		_etxCmd = (EditText) findViewById(R.id.etxCmd);
		
		findViewById(R.id.btn_log_send).setOnClickListener(new View.OnClickListener (){

			@Override
			public void onClick(View v) {
				TDebug.initShareIntent(TLogPage.this, _txvLog.getText().toString());
			}
			
		});

		setCmdClickListener();
		
		for(String s : TDebug.logs) {
			_txvLog.append(s + "\n");
		}
	}

	public void setCmdClickListener() {
		_etxCmd.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The key action is not checked, so both the press and the release of Enter reach
				// here. On the second pass the field is already cleared, and an empty command
				// gives empty output.
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_ENTER:
					String res = _tlog.doCmd(_etxCmd.getText().toString());
					if (res == null) {
						_tlog.clearHit();
						finish();
					} else {
						_txvLog.append(res);
					}
					
					_etxCmd.setText("");

					_slvLog.fullScroll(ScrollView.FOCUS_DOWN);
					break;
				}
				// Returning false lets the EditText handle the key as well.
				return false;
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// Scrolls to the newest lines whenever focus changes, including when the screen first gets
		// focus.
		_slvLog.fullScroll(ScrollView.FOCUS_DOWN);
	}

}
