/*
 * Background service that toasts a network error on each connectivity broadcast received while no
 * network is connected. The receiver is registered in onCreate and unregistered in onDestroy, so
 * it listens only while the service exists. Binding clients control that lifetime, and onBind
 * returns a bare Binder with no calls on it.
 */
package tw.com.peltanor.app.util;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import helper.NetworkChecker;

import tw.com.peltanor.ma_kuang.R;

// 綁定期間監聽網路狀態, 斷線時提醒使用者
public class NetworkConnectListener extends Service {

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while connected stay silent; only a missing or disconnected
            // network shows the toast.
            if (!new NetworkChecker().isConnected(context)) {
                Toast.makeText(context, R.string.err_network, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
