package helper;

import android.content.Context;

import tw.com.peltanor.app.util.ApplicationHelper;

// 保存會員的身分證字號
public class MemberHelper {

    private static String nationalId;

    /**
     * The application context must be an ApplicationHelper for the cast to work; the field becomes
     * null when no national_id was stored.
     */
    public static void init(Context context) {
        nationalId = ((ApplicationHelper) context.getApplicationContext()).getValue("national_id");
    }
}
