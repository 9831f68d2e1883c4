/*
 * Main activity that stores itself in a static field and forwards creation, pause, resume, destroy
 * and activity results to the LXSystemUtil singleton.
 */
package com.cydabex;

import android.content.Intent;
import android.os.Bundle;

import com.ralnovio.cydabex.LXSystemUtil;

public class LXMainActivity extends LXBaseActivity
{
    private static LXMainActivity _mainActivity = null;
    public static LXMainActivity getMainActivity()
    {
        return _mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate so code run during base creation can already reach it
        // through getMainActivity.
        _mainActivity = this;

        super.onCreate(savedInstanceState);

        LXSystemUtil.getSingletonAndCreate(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        LXSystemUtil.getSingleton().Pause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        LXSystemUtil.getSingleton().Resume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The singleton is destroyed after the base activity's own teardown.
        LXSystemUtil.getSingleton().Destroy();
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data)
    {
        super.onActivityResult(requestCode, responseCode, data);

        LXSystemUtil.getSingleton().ActivityResult(requestCode, responseCode, data);
    }
}
