/*
 * Default activity-delegate hooks in which Initialize reports success and the others do nothing;
 * @CallSuper asks any override to call these base versions.
 */
package com.cydabex;

import android.content.Intent;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;

public class LXBaseActivityDelegate implements LXIActivityDelegate {

    @CallSuper
    public boolean Initialize() { return true; }

    @CallSuper
    public void Release() {  }

    @CallSuper
    public void destroy() {  }

    @CallSuper
    public void pause() {  }

    @CallSuper
    public void resume() {  }

    @CallSuper
    public void activityResult( int requestCode, int resultCode, @Nullable Intent data ) {

    }
}
