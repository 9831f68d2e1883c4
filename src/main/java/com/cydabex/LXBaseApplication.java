/*
 * On creation, the application publishes itself through a static accessor and records its creating
 * thread. It then reads the package name, version and ANDROID_ID, and creates the application
 * delegates named in manifest meta-data, keeping them in a map keyed by class name. onTerminate
 * calls Release, which releases each stored delegate and empties the map. onCreate builds the map
 * before calling Initialize, because Initialize fills it.
 */
package com.cydabex;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.annotation.CallSuper;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.ralnovio.cydabex.LXSystemUtil;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class LXBaseApplication extends MultiDexApplication {

    private static LXBaseApplication _baseApplication = null;
    public static LXBaseApplication getBaseApplication() { return _baseApplication; }

    private long mThreadID = -1;
    public long getThreadID() {
        return mThreadID;
    }

    private String _androidID;
    public String getAndroidID() { return _androidID; }

    private String _packageName;
    // falls back to the system value until the package info has been loaded
    public String getPackageName() { return _packageName != null ? _packageName : super.getPackageName(); }

    private String _packageVersion;
    public String getPackageVersion() { return _packageVersion; }

    private int _packageVersionCode;
    public int getPackageVersionCode() { return _packageVersionCode; }

    private ConcurrentHashMap<String, LXBaseApplicationDelegate> _applicationDelegateMap;

    @Override
    public void onCreate() {
        // Set before super.onCreate, so getBaseApplication already works during the super call.
        this._baseApplication = this;

        super.onCreate();

        mThreadID = Thread.currentThread().getId();

        this._applicationDelegateMap = new ConcurrentHashMap<String, LXBaseApplicationDelegate>();

        Initialize();
    }

    @Override
    public void onTerminate() {
        Release();

        super.onTerminate();
    }

    @CallSuper
    public void Release() {
        // The null check covers a Release that runs before onCreate has built the map.
        if( this._applicationDelegateMap != null ) {
            Enumeration<LXBaseApplicationDelegate> delegates = this._applicationDelegateMap.elements();
            while( delegates.hasMoreElements() ) {
                LXBaseApplicationDelegate baseDelegate = delegates.nextElement();
                baseDelegate.Release();
            }
            // Cleared after releasing, so a second Release call finds nothing to release again.
            _applicationDelegateMap.clear();
        }
    }

    @CallSuper
    public boolean Initialize() {
        try {
            // packagename, version
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // From here on getPackageName returns this stored value instead of the system one.
            this._packageName = packageInfo.packageName;
            this._packageVersion = packageInfo.versionName;
            this._packageVersionCode = packageInfo.versionCode;

            // ANDROID_ID
            this._androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            // delegate
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo( this.getPackageName( ), PackageManager.GET_META_DATA);

            // Expects one string of ';'-separated class names. With no meta-data at all the bundle
            // is null, and the failure lands in the catch below and returns false.
            String delegateNames = appInfo.metaData.getString( "com.cydabex.ApplicationDelegate" );
            // For example, "a.B;c.D" yields two names, and each is looked up and set up on its own
            // pass of the loop below.
            String[] clazznames = delegateNames == null ? null : delegateNames.split( ";" );
            if( clazznames != null && clazznames.length > 0 ) {
                for( int i = 0 ; i < clazznames.length ; i++ ) {
                    Class<?> clazz = LXSystemUtil.FindClass( clazznames[i] );
                    if( clazz == null ) {
                        Log.println( Log.WARN, "CYDABEX", "[LXApplication] (Initialize) ApplicationDelegate : " + clazznames[i] + " not found" );
                        continue;
                    }
                    // Only direct subclasses pass this check; a class that extends a subclass of
                    // LXBaseApplicationDelegate is logged and skipped.
                    if( clazz.getSuperclass().equals( LXBaseApplicationDelegate.class ) == false ) {
                        Log.println( Log.WARN, "CYDABEX", "[LXApplication] (Initialize) ApplicationDelegate : " + clazznames[i] + " not delegate" );
                        continue;
                    }
                    // A name that appears twice in the list produces only one instance, the first
                    // one created.
                    if( _applicationDelegateMap.containsKey( clazznames[i] ) == true ) {
                        continue;
                    }

                    // Needs an accessible no-argument constructor; if newInstance throws, the
                    // catch ends the loop, the remaining names are not processed, and Initialize
                    // returns false.
                    LXBaseApplicationDelegate delegate = (LXBaseApplicationDelegate) clazz.newInstance();
                    if( delegate.Initialize( ) == false ) {
                        Log.println( Log.WARN, "CYDABEX", "[LXApplication] (Initialize) ApplicationDelegate : " + clazznames[i] + " fail" );
                    }
                    // A delegate whose Initialize returned false is still stored, so Release is
                    // still called on it later.
                    _applicationDelegateMap.put( clazznames[i], delegate );
                }
            }

            Log.println( Log.INFO, "CYDABEX", "[LXApplication] (Initialize) ok" );
            return true;
        } catch( Exception e ) {
            Log.println( Log.ERROR, "CYDABEX", "[LXApplication] (Initialize) error : " + e.getMessage() );
            // Delegates created before the exception stay in the map.
            return false;
        }
    }
}
