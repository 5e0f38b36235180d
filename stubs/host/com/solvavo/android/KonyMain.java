/* Stand-in for the host app runtime: the app's Activity, which routes activity results and runs script callbacks. */
package com.solvavo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.solvavo.ffi.ActivityResultListener;
import com.solvavo.vm.Function;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KonyMain extends Activity {
    /** The base request code for hint requests. */
    public static int eG = 7100;

    private static KonyMain current;
    private static Handler callbackHandler;
    private final HashMap<Integer, ActivityResultListener> resultListeners = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
    }

    @Override
    protected void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }

    public static Context getAppContext() {
        return KonyApplication.getAppContext();
    }

    public static KonyMain getActContext() {
        return current;
    }

    public static KonyMain getActivityContext() {
        return current;
    }

    /** A null listener removes the one registered for that request code. */
    public void registerActivityResultListener(int requestCode, ActivityResultListener listener) {
        if (listener == null) resultListeners.remove(requestCode);
        else resultListeners.put(requestCode, listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityResultListener listener = resultListeners.get(requestCode);
        if (listener != null) listener.onActivityResult(requestCode, resultCode, data);
    }

    /** Runs the task on the UI thread. */
    public static void a(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Whether a network is connected. */
    public static boolean az() {
        ConnectivityManager manager = (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** The name of the app icon's drawable. */
    public static String aE() {
        return "icon";
    }

    /** The handler that runs a script callback (obj) with the message's key0, key1, ... as its arguments. */
    public static synchronized Handler X() {
        if (callbackHandler == null) {
            callbackHandler = new Handler(Looper.getMainLooper(), msg -> {
                if (msg.what != 1) return false;
                Bundle data = msg.getData();
                List<Object> args = new ArrayList<>();
                for (int i = 0; data.containsKey("key" + i); i++) args.add(data.get("key" + i));
                ((Function) msg.obj).execute(args.toArray());
                return true;
            });
        }
        return callbackHandler;
    }
}
