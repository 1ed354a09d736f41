package tw.com.peltanor.app;

import android.app.Activity;

// App 教學頁
public class AppTutorialActivity extends Activity {
}
