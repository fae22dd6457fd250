/*
 * Runs MainActivity through Robolectric's create-to-resume setup with empty storage and prints
 * what appears: each tab label, the debug button text and the newest alert dialog's title.
 * Draining the main looper first lets posted work such as dialogs appear.
 */
package cn.raltenex.anchovy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.TabHost;

import cn.raltenex.anchovy.cc.ct.R;
import cn.raltenex.anchovy.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app under Robolectric, as a new user would, and prints what its first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		// Tags are "1", "2" and so on; the loop stops at the first tag with no spec, so every tab
		// is printed whatever their number.
		for (int tag = 1; shadowOf(tabHost).getSpecByTag("" + tag) != null; tag++) {
			System.out.println("标签 " + shadowOf(shadowOf(tabHost).getSpecByTag("" + tag)).getIndicatorLabel());
		}
		System.out.println("按钮 " + ((Button) activity.findViewById(R.id.ui_debug)).getText());
		System.out.println("对话框 " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
