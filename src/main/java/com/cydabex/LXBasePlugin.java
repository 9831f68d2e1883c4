/*
 * Base plugin that holds a name and Context given at construction. Initialize hands off to
 * loadPlugin, so subclasses put their setup and success result in loadPlugin, while the activity
 * hooks here do nothing.
 */
package com.cydabex;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;

public class LXBasePlugin implements LXIActivityDelegate {

    protected String _pluginName;
    public String getPluginName() { return _pluginName; }

    protected Context _context;

    public LXBasePlugin( String name, Context context ) {
        this._pluginName = name;
        this._context = context;
    }

    @Override
    public boolean Initialize() {
        return loadPlugin();
    }

    @Override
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

    /**
     * Returns true by default; an override should call it first and stop on false, as
     * UnityRateUSPlugin does.
     */
    @CallSuper
    public boolean loadPlugin() { return true; }

}
