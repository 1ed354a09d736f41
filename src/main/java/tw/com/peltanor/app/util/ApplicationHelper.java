/*
 * Application class that reads saved settings through a new PreferenceHelper on each call, so
 * every lookup sees the latest stored value.
 */
package tw.com.peltanor.app.util;

import android.app.Application;

import helper.PreferenceHelper;

public class ApplicationHelper extends Application {

    // 讀取儲存的設定值 (push_id、national_id), 沒有時為 null
    public String getValue(String name) {
        return new PreferenceHelper(this).getString(name);
    }
}
