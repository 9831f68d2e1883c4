/*
 * Checks under Robolectric how the host starts and forwards events. Application start records
 * package data and builds the app delegates named in metadata. Activity start fills the
 * LXSystemUtil singleton and initializes activity delegates only later, then lifecycle events and
 * activity results reach delegates before plugins. Every override below appends to the shared
 * static calls list, so each test clears it after its setup and then compares the exact order. The
 * last test reloads LXSystemUtil in a loader that refuses com.unity3d classes.
 */
package com.cydabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ralnovio.cydabex.LXSystemUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

// App start, activity start, lifecycle forwarding, plugin and service objects.
@RunWith(RobolectricTestRunner.class)
public class SystemTest extends HostBase {

    /**
     * Shared by all nested classes and tests. Setup such as startActivity can already add entries,
     * such as a delegate's Initialize, so each test clears it before the part it checks.
     */
    static final List<String> calls = new ArrayList<>();

    /**
     * Records before calling the base, so the entry appears whatever the base Initialize or
     * Release then does.
     */
    public static class AppDelegate extends LXBaseApplicationDelegate {
        @Override public boolean Initialize() { calls.add("app Initialize"); return super.Initialize(); }
        @Override public void Release() { calls.add("app Release"); super.Release(); }
    }

    /**
     * Initialize records first. Pause, resume, destroy and activityResult record after the base
     * method, so their entry means the base step has already run.
     */
    public static class ActivityDelegate extends LXBaseActivityDelegate {
        @Override public boolean Initialize() { calls.add("delegate Initialize"); return super.Initialize(); }
        @Override public void pause() { super.pause(); calls.add("delegate pause"); }
        @Override public void resume() { super.resume(); calls.add("delegate resume"); }
        @Override public void destroy() { super.destroy(); calls.add("delegate destroy"); }
        @Override public void activityResult(int requestCode, int resultCode, Intent data) {
            super.activityResult(requestCode, resultCode, data);
            calls.add("delegate activityResult " + requestCode);
        }
    }

    // Not a direct subclass of LXBaseActivityDelegate: never created.
    public static class IndirectDelegate extends ActivityDelegate {
    }

    /**
     * Entries use getPluginName, which the expected list in lifecycleReachesDelegatesAndPlugins
     * requires to be "Plugin" for an object made from Plugin.class.
     */
    public static class Plugin extends LXBasePlugin {
        public Plugin(String name, Context context) { super(name, context); }
        @Override public void pause() { super.pause(); calls.add(getPluginName() + " pause"); }
        @Override public void resume() { super.resume(); calls.add(getPluginName() + " resume"); }
        @Override public void destroy() { super.destroy(); calls.add(getPluginName() + " destroy"); }
        @Override public void activityResult(int requestCode, int resultCode, Intent data) {
            super.activityResult(requestCode, resultCode, data);
            calls.add(getPluginName() + " activityResult " + requestCode);
        }
    }

    /**
     * Runs the base load but reports failure, which makePluginObject is expected to answer with
     * null and by not keeping the object.
     */
    public static class FailingPlugin extends Plugin {
        public FailingPlugin(String name, Context context) { super(name, context); }
        @Override public boolean loadPlugin() { super.loadPlugin(); return false; }
    }

    public static class Service extends LXBaseService {
        public Service(Context context) { super(context); }
        @Override public boolean Initialize() { calls.add("service Initialize"); return super.Initialize(); }
    }

    /**
     * Fails without calling the base Initialize and without recording, so it adds nothing to
     * calls.
     */
    public static class FailingService extends LXBaseService {
        public FailingService(Context context) { super(context); }
        @Override public boolean Initialize() { return false; }
    }

    @Test
    public void appStartRecordsPackageAndCreatesDelegatesOnce() {
        LXBaseApplication application = (LXBaseApplication) app;
        calls.clear();
        // The same class is listed twice, separated by ';'. The single "app Initialize" expected
        // below shows that a class is created once however often it is named.
        putMetaData("com.cydabex.ApplicationDelegate", AppDelegate.class.getName() + ";" + AppDelegate.class.getName());

        assertTrue(application.Initialize());
        assertEquals("com.cydabex", application.getPackageName());
        assertEquals("1.0", application.getPackageVersion());
        assertEquals(1, application.getPackageVersionCode());
        assertEquals(ANDROID_ID, application.getAndroidID());
        assertEquals(List.of("app Initialize"), calls);

        application.onTerminate();
        assertEquals(List.of("app Initialize", "app Release"), calls);
    }

    @Test
    public void activityStartLoadsInfoAndInitializesDirectDelegatesLater() {
        calls.clear();
        // IndirectDelegate extends ActivityDelegate rather than the base delegate class directly,
        // so it is only logged as not a delegate.
        putMetaData("com.cydabex.ActivityDelegate", ActivityDelegate.class.getName() + ";" + IndirectDelegate.class.getName());

        LXMainActivity activity = Robolectric.buildActivity(LXMainActivity.class).create().get();
        LXSystemUtil util = LXSystemUtil.getSingleton();
        assertSame(activity, util.getContext());
        assertEquals("com.cydabex", util.getPackageName());
        assertEquals(ANDROID_ID, util.getAndroidID());
        assertEquals("4032af8d61035123906e58e067140cc5", util.getAndroidHashID());
        assertTrue(util.getMetadataBundle().getBoolean("com.cydabex.check:purchase"));
        assertTrue(calls.isEmpty());

        // The direct delegate's Initialize appears only after idle(100), and exactly once.
        idle(100);
        assertEquals(List.of("delegate Initialize"), calls);
        assertTrue(logged(IndirectDelegate.class.getName() + " not delegate"));
    }

    @Test
    public void lifecycleReachesDelegatesAndPlugins() {
        putMetaData("com.cydabex.ActivityDelegate", ActivityDelegate.class.getName());
        ActivityController<LXMainActivity> controller = startActivity();
        // Made before calls is cleared, so only events after setup are compared; each event must
        // reach the delegate first, then the plugin.
        LXSystemUtil.getSingleton().makePluginObject(Plugin.class);
        calls.clear();

        controller.pause().resume();
        controller.get().onActivityResult(42, Activity.RESULT_OK, null);
        // Stop adds nothing, because neither Plugin nor ActivityDelegate overrides it.
        controller.pause().stop().destroy();

        assertEquals(List.of("delegate pause", "Plugin pause", "delegate resume", "Plugin resume",
                "delegate activityResult 42", "Plugin activityResult 42",
                "delegate pause", "Plugin pause", "delegate destroy", "Plugin destroy"), calls);
    }

    @Test
    public void pluginAndServiceObjectsAreKeptOnlyWhenTheyInitialize() {
        startActivity();
        LXSystemUtil util = LXSystemUtil.getSingleton();
        calls.clear();

        assertNotNull(util.makePluginObject(Plugin.class));
        assertNull(util.makePluginObject(FailingPlugin.class));
        assertNotNull(util.makeServiceObject(Service.class));
        assertNull(util.makeServiceObject(FailingService.class));
        // Expect one pause entry, from Plugin; FailingPlugin would add one of its own had it been
        // kept.
        util.Pause();

        assertEquals(List.of("service Initialize", "Plugin pause"), calls);
        // Read by reflection as a List; only Service, whose Initialize succeeded, may be in it.
        List<LXBaseService> services = ReflectionHelpers.getField(util, "_serviceObjectMap");
        assertEquals(1, services.size());
    }

    // An app built without the Unity player classes: LXSystemUtil is loaded where com.unity3d is missing.
    @Test
    public void activityStartWorksWithoutUnityPlayerClasses() throws Exception {
        ClassLoader host = getClass().getClassLoader();
        // Defines LXSystemUtil, and every class whose name starts with its name (nested ones
        // included), from the host's class files itself. It refuses com.unity3d classes and leaves
        // all else to the host, so LXSystemUtil's Unity references resolve here and fail.
        ClassLoader withoutUnity = new ClassLoader(host) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("com.unity3d.")) {
                    throw new ClassNotFoundException(name);
                } else if (!name.startsWith(LXSystemUtil.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                // Without findLoadedClass, a second request for the same name would call
                // defineClass again, which throws LinkageError.
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    try (InputStream in = host.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] code = in.readAllBytes();
                        loaded = defineClass(name, code, 0, code.length);
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                return loaded;
            }
        };
        LXMainActivity activity = Robolectric.buildActivity(LXMainActivity.class).create().get();

        // This LXSystemUtil is a different class from the imported one, so it is reached only by
        // reflection; invoke gets null because the method is static.
        Object util = withoutUnity.loadClass(LXSystemUtil.class.getName())
                .getMethod("getSingletonAndCreate", Activity.class).invoke(null, activity);
        assertNotNull(util);
        assertSame(activity, util.getClass().getMethod("getContext").invoke(util));
    }
}
