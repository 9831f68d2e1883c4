/*
 * Acts as a per-process singleton between the host Android activity and the app's add-on objects.
 * It finds the activity and its kind, reads package data, the Android ID and manifest meta-data,
 * and builds the activity delegates named in that meta-data. getSingleton or getSingletonAndCreate
 * runs CreateInstance, which constructs the object and calls Initialize; the delegates' Initialize
 * calls are posted to a Handler and run about 100 ms later. The host then forwards lifecycle and
 * activity-result events through Pause, Resume, Destroy and ActivityResult, which call same-named
 * methods on delegates and plugins by reflection via GetMethod. When the manifest flag asks for
 * it, Initialize starts a Play update check that can launch an immediate update flow, whose result
 * returns under request code 1100.
 */
package com.ralnovio.cydabex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.cydabex.LXBaseActivityDelegate;
import com.cydabex.LXBasePlugin;
import com.cydabex.LXIABManager;
import com.cydabex.LXBaseService;
import com.cydabex.LXMainActivity;
import com.cydabex.crypt.LXCryptUtil;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class LXSystemUtil {
	/**
	 * Request code handed to startUpdateFlowForResult; ActivityResult matches it to log the
	 * outcome of the immediate update flow.
	 */
	public static final int REQUEST_CODE_GOOGLEPLAY_UPDATE = 1100;

	/**
	 * Message 'what' value that the handler treats as the cue to run InitializeImpl.
	 */
	public static final int HANLDE_MESSAGE_INITIALIZE = 1;

	/**
	 * Kind of host activity, stored in _contextType by CreateInstance: 0 by default, 1 when the
	 * activity is Unity-based, 2 when it is the custom main activity.
	 */
	public static final int ACTIVITY_TYPE_NORMAL = 0;
	public static final int ACTIVITY_TYPE_UNITY3D = 1;
	public static final int ACTIVITY_TYPE_CUSTOM = 2;

	/**
	 * Set only by getSingletonAndCreate; it stays null when creation fails, so a later call tries
	 * again.
	 */
	private static LXSystemUtil _singleton = null;

	private int _contextType = ACTIVITY_TYPE_NORMAL;
	private Context _context;
	/**
	 * Stays -1 (and the name empty) until Initialize records the thread it ran on.
	 */
	private long _threadID = -1;
	private String _threadName = "";

	private String _packageName;
	private String _packageVersion;
	private int    _packageVersionCode;

	private String _androidID;
	/**
	 * Filled by Initialize from the Android ID via LXCryptUtil.MD5HashString; stays null if the
	 * package lookup throws first.
	 */
	private String _androidHashID;

	/**
	 * new Handler() with no Looper binds to the Looper of the thread that constructs this object,
	 * so InitializeImpl runs on that thread. Removing any still-queued copies first collapses
	 * several initialize messages into one run.
	 */
	private Handler _mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HANLDE_MESSAGE_INITIALIZE) {
				_mainHandler.removeMessages(HANLDE_MESSAGE_INITIALIZE);
				InitializeImpl();
			}
		}
	};

	/**
	 * Application meta-data kept by LoadMetadata; null until then.
	 */
	private Bundle _metaDataBundle = null;

	/**
	 * Service objects in creation order; a class made twice is held twice.
	 */
	private ArrayList<LXBaseService> _serviceObjectMap = null;

	/**
	 * Plugins keyed by getPluginName(); a plugin with an existing name replaces the earlier entry.
	 */
	private ConcurrentHashMap<String, LXBasePlugin> _pluginObjectMap = null;

	// Activity委託
	private ConcurrentHashMap<String, LXBaseActivityDelegate> _activityDelegateMap = null;

	// Google Play
	private boolean _checkGooglePlayUpdate = false;
	/**
	 * True from the start of CheckGooglePlayUpdate until its completion listener runs.
	 */
	private boolean _startingGooglePlayUpdate = false;
	private AppUpdateManager _appUpdateManager = null;
	/**
	 * Latest update info from the Play check; null while a check is pending or after a failure.
	 */
	private AppUpdateInfo _appUpdateInfo = null;

	// Singleton:
	public static LXSystemUtil getSingleton() {
		// Passes no activity, so CreateInstance has to find the activity itself.
		return (_singleton == null) ? getSingletonAndCreate(null) : _singleton;
	}
	
	public static LXSystemUtil getSingletonAndCreate(Activity context) {
		if (_singleton == null) {
			_singleton = LXSystemUtil.CreateInstance(context);
		}

		return _singleton;
	}

	/**
	 * Picks the host activity and its kind, then builds and initializes the instance; any failure
	 * yields null.
	 */
	private static LXSystemUtil CreateInstance(Activity context) {
		LXSystemUtil result = null;

		try {
			int context_type = ACTIVITY_TYPE_NORMAL;

			// When the Unity player class exists, the custom-activity branch is never tried, and a
			// null argument falls back to UnityPlayer.currentActivity.
			Class<?> clazz_unityplayer_activity = FindClass("com.unity3d.player.UnityPlayerActivity");
			if (clazz_unityplayer_activity != null) {
				if (context == null) {
					context = UnityPlayer.currentActivity;
				}

				// Matching is by substring of the class name and its direct superclass only. For
				// example, a class x.Game extending com.unity3d.player.UnityPlayerActivity has a
				// superclass name containing UnityPlayerActivity, so the kind becomes 1.
				if (context.getClass().getName().indexOf("UnityPlayerActivity") >= 0 || context.getClass().getSuperclass().getName().indexOf("UnityPlayerActivity") >= 0 || context.getClass().getSuperclass().getName().indexOf("LXUnityMainActivity") >= 0) {
					context_type = ACTIVITY_TYPE_UNITY3D;
				}
			} else {
				// Checked only when the Unity player class is absent; a null argument falls back
				// to LXMainActivity.getMainActivity().
				Class<?> clazz_custom_activity = FindClass("com.ralnovio.cydabex.LXCustomMainActivity");
				if (clazz_custom_activity != null) {
					if (context == null) {
						context = LXMainActivity.getMainActivity();
					}
					
					if (context.getClass().getName().indexOf("LXCustomMainActivity") >= 0 || context.getClass().getSuperclass().getName().indexOf("LXMainActivity") >= 0) {
						context_type = ACTIVITY_TYPE_CUSTOM;
					}
				}
			}
			
			// A null context reaches here only when neither activity class is present and none was
			// passed, and null is returned. A null fallback activity in the branches above makes
			// getClass throw instead, which the catch logs, also giving null.
			if (context != null) {
				result = new LXSystemUtil(context_type, context);
				// A false Initialize discards the instance, so the singleton stays unset.
				if (! result.Initialize()) {
					result = null;
				}
			}
		} catch (Exception e) {
			// android.util.Log
			Log.println(Log.ERROR, "CYDABEX", "error : " + e.getMessage());
		}

		return result;
	}

	// Returns null instead of throwing when the class is not in the app.
	public static Class<?> FindClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * Only stores the kind and context and creates empty collections; package data, thread and
	 * delegates are filled later by Initialize.
	 */
	public LXSystemUtil(int type, Context context)  {
		_contextType = type;
		_context = context;

		_serviceObjectMap = new ArrayList<LXBaseService>();
		_pluginObjectMap = new ConcurrentHashMap<String, LXBasePlugin>();

		// Activity委託
		_activityDelegateMap = new ConcurrentHashMap<String, LXBaseActivityDelegate>();
	}

	public Context getContext() {
		return _context;
	}

	// Properties:
	public long getThreadID() {
		return _threadID;
	}

	public String getThreadName() {
		return _threadName;
	}

	public String getBuildBorad() {
		return android.os.Build.BOARD;
	}

	public String getBuildManufacturer() {
		return android.os.Build.MANUFACTURER;
	}

	public int getBuildSDKLevel() {
		return android.os.Build.VERSION.SDK_INT;
	}

	public String getBuildReleaseDesc() {
		return android.os.Build.VERSION.RELEASE;
	}

	public String getBuildID() {
		return android.os.Build.ID;
	}

	public String getBuildModel() {
		return android.os.Build.MODEL;
	}

	public String getBuildBrandDesc() {
		return android.os.Build.BRAND;
	}

	public String getBuildProductDesc() {
		return android.os.Build.PRODUCT;
	}

	public String getBuildDeviceDesc() {
		return android.os.Build.DEVICE;
	}

	public String getPackageName() {
		return _packageName;
	}

	public String getPackageVersion() {
		return _packageVersion;
	}

	public int getPackageVersionCode() {
		return _packageVersionCode;
	}

	public String getAndroidID() {
		return _androidID;
	}

	public String getAndroidHashID() {
		return _androidHashID;
	}
	
	// # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # #
	// # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # #
	// # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # # #
	
	public void Release() {
		
	}

	// Initialize可override
	public boolean Initialize() {
		// Stays false and is returned only by the two early exits below; every other path,
		// including a caught exception, ends in true.
		boolean result = false;

		_threadID = Thread.currentThread().getId();
		_threadName = Thread.currentThread().getName();

		Log.println(Log.INFO, "CYDABEX", "Initialize module (system) ...");

		Log.println(Log.INFO, "CYDABEX",
				String.format("Info : release %s (SDK: %d), thread : (%d) %s",
						Build.VERSION.RELEASE,
						Build.VERSION.SDK_INT,
						_threadID,
						_threadName));

		// An exception here, for example from the package lookups, is logged and Initialize still
		// returns true, but the update check and the delayed delegate initialization are then
		// skipped.
		try {
			// ---------------------------------------------------------------------- PackageManager
			PackageInfo pkg_info = _context.getPackageManager().getPackageInfo(_context.getApplicationContext().getPackageName(), 0);

			// package name
			_packageName = pkg_info.packageName;
			// version name
			_packageVersion = pkg_info.versionName;
			// version code
			_packageVersionCode = pkg_info.versionCode;

			_androidID = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// Both IDs are written before the meta-data lookup, so they are set even when
			// Initialize later returns false.
			_androidHashID = LXCryptUtil.MD5HashString(_androidID);

			// GET_META_DATA is needed for app_info.metaData to be filled; without it LoadMetadata
			// would see null and Initialize would fail.
			ApplicationInfo app_info = _context.getPackageManager().getApplicationInfo(pkg_info.packageName, PackageManager.GET_META_DATA);

			// metadata / activity delegate...
			if (LoadMetadata(app_info)) {
				// Missing meta-data, or a delegate class that throws while loading, makes
				// Initialize return false and CreateInstance drop the instance.
				if (! LoadActivityDelegateAll(app_info)) {
					return result;
				}
			} else {
				return result;
			}

			Log.println(Log.INFO, "CYDABEX", String.format("Context : (%d) [%s], Android ID : (%s) %s, Update (%s)",
									_contextType,
									_context == null ? "" : _context.getClass().getName(),
									_androidID,
									_androidHashID,
									(_checkGooglePlayUpdate ? "True" : "False")));

			// Google Play
			if (_checkGooglePlayUpdate) {
				_appUpdateManager = AppUpdateManagerFactory.create(_context);
				// The check runs asynchronously; its true return only means the request was sent,
				// so nothing waits here.
				if (CheckGooglePlayUpdate()) {
					// waiting
				} else {
					// skip
				}
			}

			// activity delegates are initialized later on the handler
			_mainHandler.sendEmptyMessageDelayed(HANLDE_MESSAGE_INITIALIZE, 100);
		} catch (Exception e) {
			Log.println(Log.ERROR, "CYDABEX", "Initialize module (system) error : " + e.getMessage());
		}

		return true;
	}

	/**
	 * Runs from the handler about 100 ms after Initialize, so delegate Initialize calls never
	 * happen inside CreateInstance.
	 */
	public boolean InitializeImpl() {
		return InitActivityDelegateAll();
	}

	/**
	 * Reads the com.cydabex.ActivityDelegate meta-data entry, which may be a string array or one
	 * string split on ';'; for example "a.One;b.Two" gives two names. An absent entry counts as
	 * success with no delegates. Each class found is created with its no-argument constructor and
	 * stored under its name, and an exception from any one ends the loop and returns false.
	 */
	protected boolean LoadActivityDelegateAll(ApplicationInfo app_info) {
		boolean result = false;
		String clazznames[];
		Class<?> clazz;

		try {
			if (app_info != null) {
				Object obj_metadata = app_info.metaData.get("com.cydabex.ActivityDelegate");
				if (obj_metadata == null) {
					return true;
				}
				if (obj_metadata.getClass().isArray()) {
					clazznames = app_info.metaData.getStringArray("com.cydabex.ActivityDelegate");
				} else {
					clazznames = app_info.metaData.getString("com.cydabex.ActivityDelegate", "").split(";");
				}
				if (clazznames != null && clazznames.length > 0) {
					for (int i = 0; i < clazznames.length; i++) {
						// create activity delegate
						clazz = FindClass(clazznames[i]);
						if (clazz != null) {
							// Only classes whose direct superclass is LXBaseActivityDelegate are
							// accepted; a deeper subclass is skipped with a warning.
							if (! clazz.getSuperclass().equals(LXBaseActivityDelegate.class)) {
								Log.println(Log.WARN, "CYDABEX", "[LXActivity] (Load) ActivityDelegate : " + clazznames[i] + " not delegate");
								continue;
							}
							// check duplicate
							if (! _activityDelegateMap.containsKey(clazznames[i])) {
								// A name listed twice keeps the first instance.
								LXBaseActivityDelegate delegate = (LXBaseActivityDelegate) clazz.newInstance();
								Log.println(Log.INFO, "CYDABEX", "[LXActivity] (Load) ActivityDelegate : " + clazznames[i] + " ok");
								_activityDelegateMap.put(clazznames[i], delegate);
							}
						} else {
							Log.println(Log.WARN, "CYDABEX", "[LXActivity] (Load) ActivityDelegate : " + clazznames[i] + " not found");
						}
					}
				}
				result = true;
			}
		} catch (Exception e) {
			Log.println(Log.ERROR, "CYDABEX", "Load activity delegate error : " + e.getMessage());
		}

		return result;
	}

	/**
	 * Calls Initialize on every loaded delegate in the map's iteration order, not the meta-data
	 * order. A delegate returning false is only logged; an exception stops the loop and makes the
	 * result false.
	 */
	protected boolean InitActivityDelegateAll() {
		// return value
		boolean result = false;

		if (_activityDelegateMap == null) {
			return false;
		} else if (_activityDelegateMap.size() == 0) {
			return true;
		}

		try {
			LXBaseActivityDelegate elem;

			Enumeration<LXBaseActivityDelegate> enumeration = _activityDelegateMap.elements();
			while (enumeration.hasMoreElements()) {
				elem = enumeration.nextElement();
				if (null == elem) {
					break;
				}

				if (! elem.Initialize()) {
					Log.println(Log.ERROR, "CYDABEX", "[LXActivity] (Initialize) ActivityDelegate : (" + elem.getClass().getName() + ") error");
				}
			}

			result = true;
		} catch (Exception e) {
			Log.println(Log.ERROR, "CYDABEX", "Init activity delegate error : " + e.getMessage());
		}

		return result;
	}

	// finds a method by name and argument count, preferring one whose parameter classes equal the argument classes
	protected Method GetMethod(Class<?> clazz, String methodname, Object... args) throws Exception {
		// Holds the last name-and-arity match seen, so when no candidate's classes match exactly,
		// that last candidate is returned rather than null. For example, args (Integer 5, Integer
		// 0, Intent) fail the class test against activityResult(int, int, Intent) but still select
		// it, and invoke then unboxes them.
		Method method_result = null;
		Method[] methods;
		boolean peq;
		int i, n;

		// exact class match only; boxed values do not match primitive parameters
		methods = clazz.getDeclaredMethods();
		if (methods != null) {
			for (i = 0; i < methods.length; i++) {
				if (! methods[i].getName().equals(methodname)) {
					continue;
				}

				Class<?>[] pt = methods[i].getParameterTypes();
				if (pt.length != args.length) {
					continue;
				}

				method_result = methods[i];

				peq = true;
				for (n = 0; n < args.length; n++) {
					// A null argument matches any parameter type.
					if (args[n] == null) {
						continue;
					}
					if (! args[n].getClass().equals(pt[n])) {
						peq = false;
						break;
					}
				}

				if (peq) {
					break;
				}
			} // for
		}

		// Falls back to public methods, inherited ones included, only when the class itself
		// declares no method with this name and argument count.
		if (method_result == null) {
			methods = clazz.getMethods();
			for (i = 0; i < methods.length; i++) {
				if (! methods[i].getName().equals(methodname)) {
					continue;
				}

				Class<?>[] pt = methods[i].getParameterTypes();
				if (pt.length != args.length) {
					continue;
				}

				method_result = methods[i];

				peq = true;
				for (n = 0; n < args.length; n += 1) {
					if (args[n] == null) {
						continue;
					}
					if (! args[n].getClass().equals(pt[n])) {
						peq = false;
						break;
					}
				}

				if (peq) {
					break;
				}
			} // for
		}

		// Null when no method of that name and argument count exists.
		return method_result;
	}

	// Activity委託
	protected boolean InvokeActivityDelegateAll(String methodname, Object... args) {
		// return value
		boolean result = false;

		// No delegates counts as success. A delegate lacking the method is skipped, while the
		// first exception from lookup or invoke stops the remaining delegates and returns false.
		if (_activityDelegateMap == null) {
			return false;
		} else if (_activityDelegateMap.size() == 0) {
			return true;
		}

		try {
			LXBaseActivityDelegate elem;
			Method		method;

			Enumeration<LXBaseActivityDelegate> enumeration = _activityDelegateMap.elements();
			while (enumeration.hasMoreElements()) {
				elem = enumeration.nextElement();
				if (null == elem) {
					break;
				}

				method = GetMethod(elem.getClass(), methodname, args);
				if (method != null) {
					method.invoke(elem, args);
				}
			}

			result = true;
		} catch (Exception e) {
			Log.println(Log.ERROR, "CYDABEX", "Invoke activity delegate method (" + methodname + ") error : " + e.getMessage());
		}

		return result;
	}

	/**
	 * Fails only when the application info or its meta-data bundle is null; the update flag
	 * defaults to false when absent.
	 */
	protected boolean LoadMetadata(ApplicationInfo app_info) {
		boolean result = false;

		if (app_info != null) {
			_metaDataBundle = app_info.metaData;

			if (_metaDataBundle != null) {
				// google play	
				_checkGooglePlayUpdate = _metaDataBundle.getBoolean("com.cydabex.check:google_play_update", false);

				result = true;
			}
		}

		return result;
	}

	public Bundle getMetadataBundle() {
		return _metaDataBundle;
	}

	/**
	 * Starts an async Play update-info request and returns true once it is issued, or false below
	 * SDK 21 (Lollipop) or without a manager. The failure and success listeners only record and
	 * log; the completion listener overwrites _appUpdateInfo with the task result and starts an
	 * immediate update when one is available and allowed.
	 */
	protected boolean CheckGooglePlayUpdate() {
		boolean result = false;

		if (_appUpdateManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}

		try {
			_startingGooglePlayUpdate = true;
			_appUpdateInfo = null;

			Task<AppUpdateInfo> task = _appUpdateManager.getAppUpdateInfo();
			task.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					_appUpdateInfo = null;
					Log.println(Log.WARN, "CYDABEX", "(checkGooglePlayUpdate) fail : " + e.getMessage());
				}
			});
			task.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
				@Override
				public void onSuccess(AppUpdateInfo aui) {
					// Keeps a value that is already set; the completion listener overwrites it
					// anyway.
					if (_appUpdateInfo == null) {
						_appUpdateInfo = aui;
					}

					Log.println(Log.WARN, "CYDABEX", "(checkGooglePlayUpdate) ok : update (" + aui.updateAvailability() + ") version code (" + aui.availableVersionCode() + ") "
						+ ((_appUpdateInfo.updateAvailability() == UpdateAvailability.UNKNOWN)? "[Unknow]" :
											(_appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_NOT_AVAILABLE) ? "[Not Available]" :
											(_appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) ? "[Available]" : "[Error]"));
				}
			});
			task.addOnCompleteListener(new OnCompleteListener<AppUpdateInfo>() {
				@Override
				public void onComplete(Task<AppUpdateInfo> task) {
					_startingGooglePlayUpdate = false;
					if (! task.isSuccessful()) {
						Log.println(Log.WARN, "CYDABEX", "(checkGooglePlayUpdate) fail : unknow");
					} else {
						AppUpdateInfo aui = task.getResult();
						_appUpdateInfo = aui;
						Log.println(Log.WARN, "CYDABEX", "(checkGooglePlayUpdate) info : version code (current)" + getPackageVersionCode() + " (available)" +  aui.availableVersionCode() + " "
													+ ((_appUpdateInfo.updateAvailability() == UpdateAvailability.UNKNOWN)? "[Unknow]" :
													(_appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_NOT_AVAILABLE) ? "[Not Available]" :
													(_appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) ? "[Available]" : "[Error]"));
						// only immediate update is used
						if (_appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
									&& _appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
							ProcessGooglePlayUpdate(_appUpdateInfo);
						}
					}
				}
			});

			result = true;
		} catch (Exception e) {
			Log.println(Log.ERROR, "CYDABEX", "(checkGooglePlayUpdate) error : " + e.getMessage());
		}

		return result;
	}

	/**
	 * Casts the stored context to Activity; a non-Activity context throws, which is logged and
	 * gives false. The outcome comes back to ActivityResult under REQUEST_CODE_GOOGLEPLAY_UPDATE.
	 */
	protected boolean ProcessGooglePlayUpdate(AppUpdateInfo aui) {
		boolean result = false;

		if (_appUpdateManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return false;
		}

		try {
			result = _appUpdateManager.startUpdateFlowForResult(
					aui,
					AppUpdateType.IMMEDIATE,
					(Activity)_context,
					REQUEST_CODE_GOOGLEPLAY_UPDATE);
		} catch (Exception e) {
			Log.println(Log.ERROR, "CYDABEX", "(checkGooglePlayUpdate) error : " + e.getMessage());
		}

		return result;
	}

	/**
	 * Delegates are notified before plugins; each group stops at its first failing call.
	 */
	public void Destroy() {
		InvokeActivityDelegateAll("destroy");
		InvokePluginObjectAll("destroy");
	}

	public void Pause() {
		InvokeActivityDelegateAll("pause");
		InvokePluginObjectAll("pause");

		// The subclass hook runs only after delegates and plugins have been told.
		OnPause();
	}

	public void Resume() {
		// Google Play
		if (_checkGooglePlayUpdate && _appUpdateManager != null) {
			// Asks for fresh update info and starts the update flow again once the download has
			// finished.
			_appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
				@Override
				public void onSuccess(AppUpdateInfo aui) {
					if (aui.installStatus() == InstallStatus.DOWNLOADED) {
						ProcessGooglePlayUpdate(aui);
					}
				}
			});
		}

		// Delegate and plugin resume calls run right away, without waiting for the update-info
		// request above.
		InvokeActivityDelegateAll("resume");
		InvokePluginObjectAll("resume");

		OnResume();
	}

	@CallSuper
	protected void OnPause() {
		// override
	}

	@CallSuper
	protected void OnResume() {
		// override
	}

	/**
	 * Every request code, 1100 included, is forwarded to delegates, plugins and LXIABManager, with
	 * the ints boxed and matched by GetMethod as described there. Only OnActivityResult decides
	 * the return value.
	 */
	public boolean ActivityResult(int requestCode, int resultCode, Intent data) {
		// Google Play
		switch (requestCode) {
			case LXSystemUtil.REQUEST_CODE_GOOGLEPLAY_UPDATE: {
				if (resultCode == Activity.RESULT_OK) {
					Log.println(Log.WARN, "CYDABEX", "(checkGooglePlayUpdate) result : ok");
				} else if (resultCode == Activity.RESULT_CANCELED) {
					Log.println(Log.WARN, "CYDABEX", "(checkGooglePlayUpdate) result : canceled");
				} else {
					Log.println(Log.WARN, "CYDABEX", "(checkGooglePlayUpdate) result : unknow");
				}
			} break;
			default:
				break;
		}

		InvokeActivityDelegateAll("activityResult", requestCode, resultCode, data);
		InvokePluginObjectAll("activityResult", requestCode, resultCode, data);
		LXIABManager.getSingleton().activityResult(requestCode, resultCode, data);

		return OnActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Default result is true.
	 */
	@CallSuper
	protected boolean OnActivityResult(int requestCode, int resultCode, Intent data) {
		// override
		return true;
	}

	// ---------------------------- Service Object
	public <T extends LXBaseService> T makeServiceObject(@NonNull Class<T> clazz) {
		T so = null;

		try {
			// getConstructor finds only a public constructor taking exactly Context; otherwise it
			// throws, the error is logged and null is returned.
			Constructor<T> c = clazz.getConstructor(Context.class);
			so = c.newInstance(getContext());
			if (so == null) {
				return null;
			}

			// An object whose Initialize fails is returned as null and not kept.
			if (! so.Initialize()) {
				return null;
			}

			_serviceObjectMap.add(so);
		} catch (Exception e) {
			Log.println(Log.ERROR, "CYDABEX", "<makeServiceObject> (" + clazz.getName() + ") error : " + e.getMessage());
			so = null;
		}

		return so;
	}

	/**
	 * Same pattern as InvokeActivityDelegateAll, but over the service list in creation order.
	 */
	protected boolean InvokeServiceObjectAll(String methodname, Object... args) {
		// return value
		boolean result = false;

		if (_serviceObjectMap == null) {
			return false;
		} else if (_serviceObjectMap.size() == 0) {
			return true;
		}

		try {
			LXBaseService elem;
			Method		method;

			for (Iterator<LXBaseService> iter = _serviceObjectMap.iterator(); iter.hasNext(); ) {
				elem = iter.next();
				if (null == elem) {
					break;
				}

				method = GetMethod(elem.getClass(), methodname, args);
				if (method != null) {
					method.invoke(elem, args);
				}
			}

			result = true;
		} catch (Exception e) {
			Log.println(Log.ERROR, "CYDABEX", "Invoke service object method (" + methodname + ") error : " + e.getMessage());
		}

		return result;
	}

	// ---------------------------- Plugin Object
	public <T extends LXBasePlugin> T makePluginObject(@NonNull Class<T> clazz) {
		T po = null;

		try {
			// Needs a public (String, Context) constructor; the name passed is the class's simple
			// name.
			Constructor<T> c = clazz.getConstructor(String.class, Context.class);
			po = c.newInstance(clazz.getSimpleName(), getContext());
			if (po == null) {
				return null;
			}

			if (! po.Initialize()) {
				return null;
			}

			// Keyed by getPluginName(), so a second plugin reporting the same name replaces the
			// first in the map.
			_pluginObjectMap.put(po.getPluginName(), po);

			Log.println(Log.INFO, "CYDABEX", "<makePluginObject> Loaded plugin : " + po.getClass().getSimpleName());
		} catch (Exception e) {
			Log.println(Log.ERROR, "CYDABEX", "<makePluginObject> (" + clazz.getName() + ") error : " + e.getMessage());
			po = null;
		}

		return po;
	}

	/**
	 * Like InvokeActivityDelegateAll, over plugins in map order: missing methods are skipped and
	 * the first exception ends the pass with false.
	 */
	protected boolean InvokePluginObjectAll(String methodname, Object... args) {
		// return value
		boolean result = false;

		if (_pluginObjectMap == null) {
			return false;
		} else if (_pluginObjectMap.size() == 0) {
			return true;
		}

		try {
			LXBasePlugin elem;
			Method		method;

			Enumeration<LXBasePlugin> enumeration = _pluginObjectMap.elements();
			while (enumeration.hasMoreElements()) {
				elem = enumeration.nextElement();
				if (null == elem) {
					break;
				}

				method = GetMethod(elem.getClass(), methodname, args);
				if (method != null) {
					method.invoke(elem, args);
				}
			}

			result = true;
		} catch (Exception e) {
			Log.println(Log.ERROR, "CYDABEX", "Invoke plugin object method (" + methodname + ") error : " + e.getMessage());
		}

		return result;
	}




} // class...
