/*
 * Asks for the phone number: OK stores the trimmed text as a long through the shared Apricot and
 * closes the screen; blank text stores nothing.
 */
package cn.raltenex.anchovy.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.raltenex.anchovy.apricot.TheApp1;
import cn.raltenex.anchovy.cc.ct.R;

public class InputNumber extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_number);
		final EditText number = (EditText) findViewById(R.id.number);
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = number.getText().toString().trim();
				if (!text.equals("")) {
					// Text that Long.parseLong cannot read, such as letters or more than 19
					// digits, throws NumberFormatException here.
					TheApp1.getApricot().setPhoneNumber(Long.parseLong(text));
					finish();
				}
			}
		});
	}
}
