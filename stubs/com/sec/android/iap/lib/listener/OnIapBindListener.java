// Stand-in for Samsung's in-app purchase library (not served by any registry): see README.md.
package com.sec.android.iap.lib.listener;

public interface OnIapBindListener {
    void onBindIapFinished(int result);
}
