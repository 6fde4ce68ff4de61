/*
 * An activity with no behavior of its own: onCreate and onResume only call through to Activity.
 */
package com.valterio.ca.taskbar2;

import android.app.Activity;
import android.os.Bundle;

public class quickList extends Activity {

	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);

	}

	public void onResume() {
		super.onResume();
	}
}
