/*
 * Sets up process-wide services when the app starts. onCreate stores the application in a static
 * field for code that has no Context, opens the log file and writes a startup marker, and installs
 * a handler for uncaught exceptions on every thread. It then registers two dumpapp plugins with
 * Stetho. getInstance returns null, and getFilesDirPath throws, until onCreate has run.
 */
package valmeMex.valmeMex;

import android.app.Application;
import android.util.Log;

import com.facebook.stetho.DumperPluginsProvider;
import com.facebook.stetho.Stetho;
import com.facebook.stetho.dumpapp.DumperPlugin;

import java.io.FileNotFoundException;
import java.util.Arrays;

import valmeMex.valmeMex.debug.JavascriptInterfaceDumpAppPlugin;
import valmeMex.valmeMex.debug.PageDumpAppPlugin;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.TopLevelExceptionHandler;

public class AppSheetApplication extends Application {
    private static AppSheetApplication instance;

    public static AppSheetApplication getInstance() {
        return instance;
    }

    public static String getFilesDirPath() {
        return instance.getFilesDir().getAbsolutePath();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so static callers such as getFilesDirPath work from here on.
        instance = this;

        try {
            Logger.initialize(this);
        } catch (FileNotFoundException e) {
            // A log file that cannot be opened does not stop startup; the failure reaches only
            // logcat.
            Log.d(Logger.LOG_TAG, "failed to open the log file");
        }
        Logger.logStartupDelimiter();

        Thread.setDefaultUncaughtExceptionHandler(new TopLevelExceptionHandler());

        Stetho.initialize(Stetho.newInitializerBuilder(this)
                .enableDumpapp(new DumperPluginsProvider() {
                    @Override
                    public Iterable<DumperPlugin> get() {
                        return Arrays.<DumperPlugin>asList(JavascriptInterfaceDumpAppPlugin.getInstance(), PageDumpAppPlugin.getInstance());
                    }
                })
                .build());
    }
}
