/*
 * Lists each report from ComplainItem.loadComplainItems as one EventItemView row, problem type
 * then content, inside a scroll view. Rows are built once in onCreate, so later changes show only
 * on a new screen.
 */
package cn.raltenex.anchovy.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class MainUI extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout list = new LinearLayout(this);
		list.setOrientation(LinearLayout.VERTICAL);
		for (ComplainItem item : ComplainItem.loadComplainItems()) {
			list.addView(new EventItemView(this, item.problemType, item.content));
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(list);
		setContentView(scroll);
	}
}
