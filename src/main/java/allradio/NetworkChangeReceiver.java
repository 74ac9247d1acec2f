package allradio;

import allradio.utility.CommonUtility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Observable;

/**
 * Registered for connectivity changes; tells the observers of getObservable() whether the device
 * is online (a Boolean) on every change.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final NetworkObservable observable = new NetworkObservable();

    public static Observable getObservable() {
        return observable;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        observable.connectionChanged(CommonUtility.isNetworkAvailable(context));
    }

    private static class NetworkObservable extends Observable {
        void connectionChanged(boolean online) {
            setChanged();
            notifyObservers(online);
        }
    }
}
