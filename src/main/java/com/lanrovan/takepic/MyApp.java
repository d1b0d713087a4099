/*
 * Holds process-wide state for the app: init status, cache flag, last known coordinates, the
 * application context and the welcome flag. onCreate registers the crash handler, gives the
 * context to FrameManager and calls init. init runs only until an initialization succeeds. exit
 * resets that state, releases FrameManager and kills the process.
 */
package com.lanrovan.takepic;

import android.app.Application;
import android.content.Context;

import com.lanrovan.FrameManager;
import com.lanrovan.util.CrashHandler;

public class MyApp extends Application
{
    /**
     * Set only after FrameManager.init succeeds, so a failed init is tried again on the next init
     * call.
     */
    private static boolean initialized = false;

    public static boolean cacheEnabled = false;

    /**
     * Read by InputTradeTarget.save; 0 means no position is known.
     */
    public static double latitude;

    public static double longitude;

    public static Context appContext = null;

    public static boolean showWelcome = true;

    public static boolean hasLocation()
    {
        // A coordinate of exactly 0 on either axis counts as no location.
        return ((latitude != 0) && (longitude != 0));
    }

    public static void init(Context ctx)
    {
        // Repeated calls after a success do nothing, so init can be called from any entry point.
        if (initialized == false) {
            appContext = ctx.getApplicationContext();
            FrameManager ft = FrameManager.getInstance();
            ft.setListener(new AppStartCallback());
            if (ft.init(appContext)) {
                android.util.Log.i("MyApp", "Application inited!");
                initialized = true;
            }
            else {
                android.util.Log.e("MyApp", "Application init failed!");
            }
        }
    }

    public static boolean isInitialized()
    {
        return initialized;
    }

    @Override
    public void onCreate()
    {
        CrashHandler crashHandler = CrashHandler.getInstance();
        // 注册crashHandler
        crashHandler.init(getApplicationContext());
        // Set here as well as in init, so the context is available even when init fails.
        appContext = getApplicationContext();
        FrameManager ft = FrameManager.getInstance();
        ft.setContext(appContext);
        android.util.Log.i("MyApp", "Application onCreate!");
        init(appContext);
        super.onCreate();
    }

    @Override
    public void onTerminate()
    {
        android.util.Log.i("MyApp", "Application terminated!");
        super.onTerminate();
    }

    public static void exit()
    {
        android.util.Log.i("MyApp", "Application exited!");
        // The flag is reset before the process is killed.
        initialized = false;
        FrameManager.release();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

} // class end
