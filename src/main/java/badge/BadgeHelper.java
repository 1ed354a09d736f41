/*
 * Sets or clears the unread number on the launcher icon by passing the caller's context straight
 * to ShortcutBadger.
 */
package badge;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

// 桌面圖示上的未讀數字
public class BadgeHelper {

    public static void applyCount(Context context, int count) {
        ShortcutBadger.applyCount(context, count);
    }

    public static void removeCount(Context context) {
        ShortcutBadger.removeCount(context);
    }
}
