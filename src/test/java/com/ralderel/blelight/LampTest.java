package com.ralderel.blelight;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.ralderel.blelight.lamp.Lamp;
import com.ralderel.blelight.util.DbUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LampTest {
    private static final String MAC = "20:19:12:17:00:01";

    @Test
    public void scanListsTheLampAndATapConnectsIt() throws Exception {
        BluetoothAdapter adapter = Host.boot();
        Lamp lamp = new Lamp(MAC, "A1_V2.1.0B05");
        lamp.inRange();
        Activity main = Host.launchApp().get();

        main.findViewById(R.id.ib_actionbar_scan).performClick();
        assertTrue(adapter.isDiscovering());
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, lamp.getDevice()));
        Host.idle();
        System.out.println(Host.mainScreen(main) + ShadowToast.getTextOfLatestToast());

        ListView list = main.findViewById(R.id.lv_swipe);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> Host.mainScreen(main).contains("Online"));
        System.out.println(Host.mainScreen(main) + ShadowToast.getTextOfLatestToast());
        assertEquals(1, DbUtil.getInstance(main).getBleLight(MAC).getOnline());
    }
}
