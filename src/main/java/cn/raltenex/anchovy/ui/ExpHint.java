/*
 * Assist screen whose text is the str_exp_hint string.
 */
package cn.raltenex.anchovy.ui;

import cn.raltenex.anchovy.cc.ct.R;

public class ExpHint extends AssistActivity {
	@Override
	protected CharSequence hint() {
		return getString(R.string.str_exp_hint);
	}
}
