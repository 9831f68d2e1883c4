/*
 * Base service that keeps the Context passed to its constructor and supplies empty
 * activity-delegate hooks, with Initialize always returning true; unlike the other hooks,
 * Initialize and Release carry no @CallSuper.
 */
package com.cydabex;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;

public class LXBaseService implements LXIActivityDelegate {

    protected Context _context;

    public LXBaseService(Context context) {
        _context = context;
    }

    public boolean Initialize() { return true; }
    public void Release() {
    }

    @CallSuper
    public void destroy() {

    }

    @CallSuper
    public void pause() {

    }

    @CallSuper
    public void resume() {

    }

    @CallSuper
    public void activityResult( int requestCode, int resultCode, @Nullable Intent data ) {

    }
}
