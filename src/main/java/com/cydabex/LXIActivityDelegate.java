/*
 * A shared lifecycle contract: Initialize and Release bracket the object's work, while the other
 * four mirror the host activity's events.
 */
package com.cydabex;

import android.content.Intent;
import android.support.annotation.Nullable;

/**
 * The callbacks that activity delegates, plugins and service objects share.
 */
public interface LXIActivityDelegate {

    boolean Initialize();

    void Release();

    void destroy();

    void pause();

    void resume();

    void activityResult( int requestCode, int resultCode, @Nullable Intent data );
}
