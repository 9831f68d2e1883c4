/*
 * Holds no state, so both hooks are pure defaults, and a subclass wraps its own setup and teardown
 * around them.
 */
package com.cydabex;

import android.support.annotation.CallSuper;

/**
 * Created by LXBaseApplication from the manifest meta-data. Initialize reports success and Release
 * is a no-op here. Overrides must call super.
 */
public class LXBaseApplicationDelegate {

    @CallSuper
    public boolean Initialize() { return true; }

    @CallSuper
    public void Release() {  }
}
