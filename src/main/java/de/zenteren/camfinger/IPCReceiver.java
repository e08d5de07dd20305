package de.zenteren.camfinger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;

/**
 * Bridge components running in different processes using [[EventBus]]
 * The receiver gets an event and posts that event on this [[EventBus]]
 */
public class IPCReceiver extends BroadcastReceiver {

    private static final String EXTRA_EVENT = "EXTRA_EVENT";
    private static final String TAG = "IPCReceiver";

    /**
     * The event must be Serializable to travel in the intent extra. This needs
     * CamFingerApp.onCreate to have run, for the context.
     */
    public static void postIpcEvent(Serializable event) {
        Intent intent = new Intent(CamFingerApp.getContext(), IPCReceiver.class);
        intent.putExtra(EXTRA_EVENT, event);
        CamFingerApp.getContext().sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Posts on the default EventBus of the process where the receiver runs.
        EventBus.getDefault().post(
            intent.getSerializableExtra(EXTRA_EVENT)
        );
    }
}
