/* Stand-in for the host app runtime: receives the activity result for one request code. */
package com.solvavo.ffi;

import android.content.Intent;

public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
