/*
 * Shows one text view built in code; onCreate calls the overridable hint() before setContentView,
 * so a subclass changes only the text.
 */
package cn.raltenex.anchovy.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import cn.raltenex.anchovy.cc.ct.R;

/**
 * 显示一段说明文字；ExpHint、AboutActivity 换用各自的文字
 */
public class AssistActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView hint = new TextView(this);
		hint.setText(hint());
		setContentView(hint);
	}

	protected CharSequence hint() {
		return getString(R.string.str_assist_hint);
	}
}
