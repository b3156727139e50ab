// Stand-in for Samsung's in-app purchase library (not served by any registry): see README.md.
package com.sec.android.iap.lib.vo;

/** An answer of the store: 0 is no error. */
public class ErrorVo {
    private int mErrorCode;
    private String mErrorString = "";

    public void setError(int errorCode, String errorString) {
        mErrorCode = errorCode;
        mErrorString = errorString;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorString() {
        return mErrorString;
    }
}
