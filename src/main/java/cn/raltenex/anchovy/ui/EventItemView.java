/*
 * Row view that inflates event_list_item_value into itself and sets its name and value text views
 * from the constructor arguments, so each instance shows fixed text from creation.
 */
package cn.raltenex.anchovy.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.raltenex.anchovy.cc.ct.R;

public class EventItemView extends LinearLayout {

	public EventItemView(Context context, String name, String value) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated views as children, which is what lets
		// findViewById on this view find them.
		inflater.inflate(R.layout.event_list_item_value, this);
		TextView nameText = (TextView) findViewById(R.id.name);
		nameText.setText(name);
		TextView valueText = (TextView) findViewById(R.id.value);
		valueText.setText(value);
	}

}
