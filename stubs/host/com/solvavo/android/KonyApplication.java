/* Stand-in for the host app runtime: the app's Application, which holds the app context and the logger. */
package com.solvavo.android;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class KonyApplication extends Application {
    private static KonyApplication instance;
    private static final Logger logger = new Logger();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Logger getKonyLoggerInstance() {
        return logger;
    }

    public static final class Logger {
        /** Levels 0 to 3 map to Android's VERBOSE to WARN. */
        public void c(int level, String tag, String message) {
            Log.println(Log.VERBOSE + level, tag, String.valueOf(message));
        }
    }
}
