/*
 * Drives a secondary display through a T2OReader. init opens the reader with the saved Context,
 * show and update pass an image file path to it, and release closes it. Results are translated
 * into this class's own integer codes, with 0 for success and 61448 as the general failure.
 */
package com.common.sdk.lcd;

import android.content.Context;

import com.zenridex.tps550.api.idcard.T2OReader;

public class SimpleSubLcd {
    T2OReader t2oReader;
    Context context;

    public SimpleSubLcd(Context ctx) {
        context = ctx;
        // The field is always null at this point, so a new reader is created for every instance.
        if (t2oReader == null) {
            t2oReader = new T2OReader();
        }
    }

    public int init() {
        if(t2oReader != null) {
            if(t2oReader.openReader(context)) {
                return 0;
            } else {
                return 61448;
            }
        }
        return 61448;
    }

    public void release() {
        if(t2oReader != null) t2oReader.closeReader();
    }

    public int show(String image_path) {
        if(t2oReader != null) {
            // Maps the reader's frame result to this API's result codes
            int result = t2oReader.showFrame(image_path);
            // Results 1 and 2 both map to 61441. Any unlisted value, such as 4, falls through to
            // 61448.
            if (result == 0) return 0;
            if (result == 1) return 61441;
            if (result == 2) return 61441;
            if (result == 3) return 61445;
            if (result == -1) return 61446;

        }

        return 61448;
    }

    public String getVersion() {
        if(t2oReader != null) return t2oReader.getVersion();
        // Returns an empty string rather than null when there is no reader.
        return "";
    }

    public int update(String image_path) {
        if(t2oReader != null) {
            // A false result from the module update becomes 61448, the same code used when no
            // reader exists.
            if(t2oReader.usbModuleUpdate(context, image_path))
                return 0;
            else
                return 61448;
        }
        return 61448;
    }
}
