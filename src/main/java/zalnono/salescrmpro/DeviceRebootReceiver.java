/*
 * Broadcast receiver whose onReceive ignores the context and Intent and does nothing.
 */
package zalnono.salescrmpro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DeviceRebootReceiver extends BroadcastReceiver {

    public DeviceRebootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
