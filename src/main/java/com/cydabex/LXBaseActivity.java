/*
 * Base Android activity that stores the most recently created instance in a static field for
 * getBaseActivity and records the id of the thread that ran onCreate. The request-code constants
 * set aside blocks for activity, service, delegate and plugin requests.
 */
package com.cydabex;

import android.app.Activity;
import android.os.Bundle;

public class LXBaseActivity extends Activity implements LXIBaseActivity {

	public static final int REQUEST_CODE_BASE = 1000;
	/**
	 * Resolves to 2000, and the delegate base below to 3000; plugin codes start at 5000, so
	 * UnityRateUSPlugin's 5001 and 5002 fall in the plugin block.
	 */
	public static final int REQUEST_SERVICE_CODE_BASE = REQUEST_CODE_BASE + 1000;
    public static final int REQUEST_DELEGATE_CODE_BASE = REQUEST_SERVICE_CODE_BASE + 1000;
	public static final int REQUEST_PLUGIN_CODE_BASE = 5000;

    private static LXBaseActivity _baseActivity = null;
    public static LXBaseActivity getBaseActivity() { return _baseActivity; }

	private long mThreadID = -1;
	public long getThreadID() {return mThreadID;}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so getBaseActivity already returns this instance while
		// the super call runs.
		this._baseActivity = this;
		super.onCreate(savedInstanceState);
		mThreadID = Thread.currentThread().getId();
	}

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
