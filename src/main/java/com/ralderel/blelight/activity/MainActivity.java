/*
 * Shows a list of stored and discovered Bluetooth lights, runs classic discovery, and mirrors the
 * connection, lamp and media status that a bound service reports. The list is loaded from the
 * database in initView. The adapter, the swipe menu, the broadcast receiver and the service
 * callbacks all share it, and each change posts a message to mHandler, which refreshes the adapter
 * and may show a toast. onResume calls RegisterService and registers the receiver, and onPause
 * undoes both and also stops discovery and the scan timer. aliveIBlueService reconnects the cached
 * device and registers the status listeners. Tapping a row or a swipe item opens the palette,
 * timer, rename, delete or connect flow, depending on the row's online value.
 */
package com.ralderel.blelight.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralderel.blelight.IConStatusListener;
import com.ralderel.blelight.ILightStatusChangeListener;
import com.ralderel.blelight.R;
import com.ralderel.blelight.adapter.SwipeAdapter;
import com.ralderel.blelight.bean.BleLight;
import com.ralderel.blelight.constant.Btr;
import com.ralderel.blelight.constant.Cmd;
import com.ralderel.blelight.ui.SwipeMenu;
import com.ralderel.blelight.ui.SwipeMenuCreator;
import com.ralderel.blelight.ui.SwipeMenuItem;
import com.ralderel.blelight.ui.SwipeMenuListView;
import com.ralderel.blelight.util.BluetoothUtil;
import com.ralderel.blelight.util.CommandUtil;

import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		SwipeAdapter.MediaRemoteStatusListener, SwipeAdapter.OnofStatusListener, SwipeAdapter.showSwipeToastListener,
		BaseActivity.UpdateOnlineCallBack {
	/**
	 * Stays null when queryLights returns null, which is why notifyData checks it before
	 * refreshing.
	 */
	private SwipeAdapter adapter = null;
	/**
	 * Rows shown by the adapter. In this class online 0 means offline, 1 means connected and 2 is
	 * set by the connecting callback. Every change here happens on the main thread, through the
	 * receiver, click handlers or runOnUiThread.
	 */
	private List<BleLight> data = null;
	/**
	 * Holds the last rename text. onCreate seeds it with the app name, a cancelled rename clears
	 * it, and editBlelight overwrites it with the trimmed input.
	 */
	private String input = "";
	/**
	 * Scan countdown started by handler message 3. It is cancelled when discovery finishes, when
	 * discovery starts again while scanning, and in onPause.
	 */
	private CountDownTimer mCTimer = null;

	/**
	 * Set to true only by the DISCOVERY_STARTED broadcast. It blocks a second scan from the button
	 * and decides whether a start event launches or cancels the timer.
	 */
	private boolean mIsScanning = false;
	/**
	 * Bound to the looper of the creating thread (the main thread for an activity), so every
	 * message runs its UI work there. Code 0 only refreshes, 1 also shows the success toast, 2
	 * shows the failure toast, and 3 starts the scan countdown.
	 */
	private Handler mHandler = new Handler(Looper.myLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				notifyData();
				break;
			case 1:
				notifyData();
				showToast(getString(R.string.con_status_success), false);
				break;
			case 2:
				notifyData();
				showToast(getString(R.string.con_status_fail), false);
				break;
			case 3:
				// Runs for 14 s, ticking each second, and keeps the scanning toast alive with a
				// cycling dot animation.
				mCTimer = new CountDownTimer(14000, 1000) {
					String text = getResources().getString(R.string.bluetooth_is_scanning);

					@Override
					public void onTick(long millisUntilFinished) {
						// The dot count cycles with seconds left mod 3: 13000 ms gives 13 % 3 = 1,
						// so two dots, and 12000 ms gives 0, so one dot.
						int secondsLeft = (int) (millisUntilFinished / 1000);
						switch (secondsLeft % 3) {
						case 0:
							showToast(String.format("%s%c%c%c", text, '.', ' ', ' '), false);
							break;

						case 1:
							showToast(String.format("%s%c%c%c", text, '.', '.', ' '), false);
							break;

						case 2:
							showToast(String.format("%s%c%c%c", text, '.', '.', '.'), false);
							break;
						}
					}

					@Override
					public void onFinish() {
						// If discovery is still running when the 14 s window ends, it is stopped
						// here so a scan never outlasts the toast animation.
						if (mBluetoothAdapter != null) {
							if (mBluetoothAdapter.isEnabled() && mBluetoothAdapter.isDiscovering()) {
								mBluetoothAdapter.cancelDiscovery();
								if (mIsScanning) {
									mIsScanning = false;
								}
							}
						}
						cancel();
					}
				}.start();
				break;
			}
		}
	};

	/**
	 * The first MediaChange sets this and nothing in this class clears it. While it is true, a
	 * media status of 2 also sends the play broadcast.
	 */
	private boolean isClickMedia = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		input = getString(R.string.app_name);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with unRegisterService in onPause. The scan flag is reset because discovery
		// events sent while paused were never received.
		RegisterService();
		if (mIsScanning)
			mIsScanning = false;
		// The receiver must be unregistered in onPause, because every onResume registers it again.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction("com.ralderel.action.media.state_changed");
		registerReceiver(receiver, filter);

		// Cleared again in onPause, so update callbacks reach this activity only while it is in
		// the foreground.
		setUpdateOnlineCallBack(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling stops the timer from showing toasts or stopping discovery after the screen is
		// left.
		if (mCTimer != null) {
			mCTimer.cancel();
		}
		if (mBluetoothAdapter != null) {
			if (mBluetoothAdapter.isEnabled() && mBluetoothAdapter.isDiscovering()) {
				mBluetoothAdapter.cancelDiscovery();
			}
		}
		if (mIsScanning) {
			mIsScanning = false;
		}
		unRegisterService();
		unregisterReceiver(receiver);
		updateOnlineCallBack = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void connectConnecting(BluetoothDevice device) {
		// Marks a known row as connecting, or appends a new one with id 3. Its name is the device
		// name plus the last five address characters, e.g. "AA:BB:CC:DD:EE:FF".substring(12) gives
		// "EE:FF". An empty device name falls back to the app name.
		int i = isExist(device.getAddress());
		if (i == -1) {
			BleLight light = new BleLight();
			light.set_id(3);
			if (TextUtils.isEmpty(device.getName()))
				light.setName(getResources().getString(R.string.app_name));
			else
				light.setName(device.getName() + "(" + device.getAddress().substring(12) + ")");
			light.setMac(device.getAddress());
			light.setOnline(2);
			light.setOnof(0);
			light.setVoice(0);
			data.add(light);
		} else {
			data.get(i).setOnline(2);
			data.get(i).setVoice(0);
		}
		mHandler.obtainMessage(0).sendToTarget();
	}

	private void connectDisconnect(String address) {
		int i = isExist(address);
		// Only a connected row is moved offline. A row that is offline or connecting is left alone
		// and no refresh is posted.
		if (i != -1) {
			if (data.get(i).getOnline() == 1) {
				data.get(i).setOnline(0);
				data.get(i).setOnof(0);
				data.get(i).setVoice(0);
				mHandler.obtainMessage(0).sendToTarget();
			}
		}
	}

	private void connectFail(String address) {
		int i = isExist(address);
		if (i != -1) {
			// Ignored for a row that is already connected, so a late failure cannot undo a
			// success. Message 2 refreshes the list and shows the failure toast.
			if (data.get(i).getOnline() != 1 && data.get(i).getMac().equals(address)) {
				data.get(i).setOnline(0);
				data.get(i).setVoice(0);
				mHandler.obtainMessage(2).sendToTarget();
			}
		}
	}

	/**
	 * Updates the matching row, or appends one, with the id and name from the service and marks it
	 * connected with voice 2. An empty name falls back to the app name. Message 1 adds the success
	 * toast.
	 */
	private void connectSuccess(String address, int id, String name) {
		String tempName=name;
		if(TextUtils.isEmpty(name)){
			tempName=getResources().getString(R.string.app_name);
		}
		int position = isExist(address);
		if (position >= 0) {
			data.get(position).set_id(id);
			data.get(position).setName(tempName);
			data.get(position).setMac(address);
			data.get(position).setVoice(2);
			data.get(position).setOnline(1);
			mHandler.obtainMessage(1).sendToTarget();
		} else {
			BleLight light = new BleLight();
			light.set_id(id);
			light.setName(tempName);
			light.setMac(address);
			light.setOnline(1);
			light.setVoice(2);
			light.setOnof(0);
			if (data.add(light)) {
				mHandler.obtainMessage(1).sendToTarget();
			}
		}
	}

	/**
	 * If queryLights returns null, no adapter, menu or listener is installed and the list view
	 * stays empty.
	 */
	private void initView() {
		ImageButton ib_scan = (ImageButton) findViewById(R.id.ib_actionbar_scan);
		if (ib_scan != null) {
			ib_scan.setOnClickListener(this);
		}
		ImageButton ib_setting = (ImageButton) findViewById(R.id.ib_actionBar_setting);
		if (ib_setting != null) {
			ib_setting.setOnClickListener(this);
		}
		SwipeMenuListView swipeMenuListView = (SwipeMenuListView) findViewById(R.id.lv_swipe);
		data = mDbUtil.queryLights();
		if (data != null) {
			adapter = new SwipeAdapter(this, data);
			adapter.setOnOnofStatusListener(this);
			adapter.setMediaRemoteStatusListener(this);
			adapter.setShowSwipeToastListener(this);
			if (swipeMenuListView != null) {
				swipeMenuListView.setAdapter(adapter);
				swipeMenuListView.setChoiceMode(SwipeMenuListView.CHOICE_MODE_SINGLE);
				swipeMenuListView.setOnItemClickListener(this);
			}
			TextView emptyView = new TextView(this);
			emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			emptyView.setText(getResources().getString(R.string.device_null));
			emptyView.setTextSize(20);
			emptyView.setTextColor(getResources().getColor(R.color.bg_font_color));
			emptyView.setGravity(Gravity.CENTER);
			emptyView.setVisibility(View.GONE);
			// The empty view is added to the list's parent so that setEmptyView can switch between
			// the two. It starts hidden.
			if (swipeMenuListView != null) {
				((ViewGroup) swipeMenuListView.getParent()).addView(emptyView);
				swipeMenuListView.setEmptyView(emptyView);
			}
			// Items are added in the order the click handler expects: index 0 opens rename, 1
			// opens the timer and 2 deletes.
			SwipeMenuCreator creator = new SwipeMenuCreator() {
				@Override
				public void create(SwipeMenu menu) {
					SwipeMenuItem editItem = new SwipeMenuItem(getApplicationContext());
					editItem.setBackground(getResources().getDrawable(R.drawable.action_bt_bg));
					editItem.setWidth(dp2px(48));
					editItem.setIcon(R.mipmap.cehua_bianji);
					menu.addMenuItem(editItem);

					SwipeMenuItem timerItem = new SwipeMenuItem(getApplicationContext());
					timerItem.setBackground(getResources().getDrawable(R.drawable.action_bt_bg));
					timerItem.setWidth(dp2px(48));
					timerItem.setIcon(R.mipmap.cehua_shijian);
					menu.addMenuItem(timerItem);

					SwipeMenuItem delItem = new SwipeMenuItem(getApplicationContext());
					delItem.setBackground(getResources().getDrawable(R.drawable.action_del_bg));
					delItem.setWidth(dp2px(48));
					delItem.setIcon(R.mipmap.cehua_shanchu);
					menu.addMenuItem(delItem);
				}
			};
			if (swipeMenuListView != null) {
				swipeMenuListView.setMenuCreator(creator);
				swipeMenuListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(final int position, SwipeMenu menu, final int index) {
						// The menu position indexes data directly, so the adapter must show rows
						// in the list's order.
						final BleLight bleLight = data.get(position);
						switch (index) {
						case 0:
							initActionDialog(index, position, bleLight);

							break;

						case 1:
							// The timer opens only when the row is connected and the service
							// confirms the link. Otherwise update marks the row offline and a
							// toast is shown.
							if (bleLight.getOnline() == 1) {
								if (mIBlueService != null) {
									try {
										boolean connectStatus = mIBlueService.ConnectStatus(bleLight.getMac());
										if (connectStatus) {
											startActivity(bleLight.getMac(), TimerActivity.class);
										} else {
											update(bleLight.getMac());
											showToast(getString(R.string.device_off_online), true);
										}
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								} else {
									update(bleLight.getMac());
									showToast(getString(R.string.device_off_online), true);
								}
							} else {
								showToast(getString(R.string.device_off_online), true);
							}

							break;

						case 2:
							// Offline rows are deleted at once. A row that is connected or
							// connecting first gets a confirmation dialog.
							if (bleLight.getOnline() == 0) {
								try {
									delBlelight(position, bleLight);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							} else {
								initActionDialog(index, position, bleLight);
							}

							break;
						}
						return true;
					}

				});
			}
		}
	}

	/**
	 * The row leaves the list before the database delete. The service disconnect runs only if the
	 * delete succeeded and the row was connected. The cached connection is also cleared when it
	 * points at this address, so aliveIBlueService will not reconnect a deleted light.
	 */
	private void delBlelight(int position, BleLight bleLight) throws RemoteException {
		data.remove(position);
		notifyData();
		boolean delOneLight = mDbUtil.delOneLight(bleLight.getMac());
		if (delOneLight) {
			if (bleLight.getOnline() == 1) {
				try {
					mIBlueService.disConnect(bleLight.getMac());
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		String cacheAddress = BluetoothUtil.getCacheAddress(getApplicationContext());
		if (cacheAddress != null) {
			if (bleLight.getMac().equals(cacheAddress)) {
				delCacheDevice();
			}
		}
		showToast(getString(R.string.action_del_device_success), false);
	}

	private void delCacheDevice() {
		// Clears every entry in the con_cache preferences file, not only the address.
		SharedPreferences sp = getSharedPreferences("con_cache", MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.clear();
		edit.apply();
	}

	/**
	 * Index 0 is rename, which offline rows refuse. Any other index is a delete confirmation. The
	 * EditText is attached only for rename, and Cancel always refreshes the list.
	 */
	private void initActionDialog(final int index, final int position, final BleLight bleLight) {
		if (index == 0 && bleLight.getOnline() == 0) {
			showToast(getString(R.string.device_off_online), true);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final EditText rootView = new EditText(this);
			if (index == 0) {
				builder.setView(rootView);
			}
			builder.setTitle(index == 0 ? getResources().getString(R.string.action_set_name_title)
					: getResources().getString(R.string.action_del_question))
					.setNegativeButton(getResources().getText(R.string.action_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (index == 0) {
								input = "";
								showToast(getString(R.string.action_cancel_set), false);
							}
							notifyData();
						}
					}).setPositiveButton(index == 0 ? getResources().getString(R.string.action_submit) : getResources().getString(R.string.action_del),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (index == 0) {
								editBlelight(rootView, position);
							} else {
								try {
									delBlelight(position, bleLight);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						}
					}).create().show();
		}
	}

	private void editBlelight(EditText rootView, int position) {
		// Blank or whitespace-only input counts as a cancel. The in-memory name changes only after
		// the database update reports success.
		input = rootView.getText().toString().trim();
		if (!TextUtils.isEmpty(input)) {
			boolean updateOneName = mDbUtil.updateOneName(data.get(position).getMac(), input);
			if (updateOneName) {
				data.get(position).setName(input);
				notifyData();
				showToast(getString(R.string.action_submit_set), false);
			}
		} else {
			notifyData();
			showToast(getString(R.string.action_cancel_set), false);
		}
	}

	private void notifyData() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Truncates toward zero. For example, 48 dp at density 2.0 gives 96 px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}



	/**
	 * Dispatches on the row's online value. An offline row offers to connect unless another row is
	 * already connecting, so only one attempt runs at a time. A connecting row just shows a toast.
	 * A connected row opens the palette if the service confirms the link, and otherwise is marked
	 * offline.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BleLight item = (BleLight) adapter.getItem(position);
		switch (item.getOnline()) {
		case 0:
			boolean connectingStatus = verifyConnectingStatus();
			if (!connectingStatus)
				showConDialog(position);
			else
				showToast(getString(R.string.con_conning_status), false);
			break;

		case 2:
			showToast(getString(R.string.con_conning_status), false);
			break;

		case 1:
			String address = data.get(position).getMac();
			if (mIBlueService != null) {
				try {
					boolean connectStatus = mIBlueService.ConnectStatus(address);
					if (connectStatus) {
						startActivity(address, PaletteActivity.class);
					} else {
						update(address);
						showToast(getString(R.string.device_off_online), true);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				update(address);
				showToast(getString(R.string.device_off_online), true);
			}
			break;
		}
	}

	/**
	 * Returns true as soon as any row has online value 2, and false for an empty list.
	 */
	private boolean verifyConnectingStatus() {
		boolean flag = false;
		for (BleLight light : data) {
			if (light.getOnline() == 2) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_actionBar_setting:
			startActivity(null, SettingActivity.class);
			break;
		case R.id.ib_actionbar_scan:
			// Rows that are not connected are dropped before discovery so that found devices
			// repopulate them. The timer starts on the DISCOVERY_STARTED broadcast, not here. If
			// the adapter is off, the user is asked to enable it instead.
			if (mBluetoothAdapter.isEnabled()) {
				if (!mIsScanning) {
					if (data != null) {
						if (data.size() > 0) {
							removeOffOnline();
						}
					}
					mHandler.obtainMessage(0).sendToTarget();
					if (!mBluetoothAdapter.isDiscovering()) {
						mBluetoothAdapter.startDiscovery();
					}
				}
			} else {
				openBluetoothAdapter();
			}
			break;
		}
	}

	/**
	 * Decrementing i makes the row shifted into slot i get checked too. For [offline, offline,
	 * connected], i=0 removes, steps back to 0, removes again, then keeps the connected row.
	 */
	private void removeOffOnline() {
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).getOnline() != 1) {
				data.remove(i);
				i--;
			}
		}
	}

	@Override
	protected void aliveIBlueService() throws RemoteException {
		String cacheAddress = BluetoothUtil.getCacheAddress(getApplicationContext());
		boolean alive = mIBlueService.isAlive();
		if (cacheAddress != null && !alive) {
			if (mBluetoothAdapter != null) {
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(cacheAddress);
				if (device != null) {
					mIBlueService.doConnect(device);
				}
			}
		}
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).getOnline() == 1) {
				mIBlueService.getOnofStatus(data.get(i).getMac());
				String mac = data.get(i).getMac();
				int mediaStatus = mIBlueService.getAllMediaStatus(mac);
				data.get(i).setVoice(mediaStatus);
			}
		}
		// These callbacks run on binder threads; the list is changed on the main thread, which
		// also reads it.
		mIBlueService.addIConStatusListener(new IConStatusListener.Stub() {
			@Override
			public void connecting(final BluetoothDevice device) throws RemoteException {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						connectConnecting(device);
					}
				});
			}

			@Override
			public void conSuccess(final BluetoothDevice device, final int id, final String name) throws RemoteException {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						connectSuccess(device.getAddress(), id, name);
					}
				});
			}

			@Override
			public void conFail(final BluetoothDevice device) throws RemoteException {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						connectFail(device.getAddress());
					}
				});
				// These two calls run on the binder thread, after the UI update has been posted.
				mIBlueService.disA2dpConnect(device);
				mIBlueService.disHeadsetConnect(device);
			}

			@Override
			public void conDisconnect(final BluetoothDevice device) throws RemoteException {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						connectDisconnect(device.getAddress());
					}
				});
			}
		});
		// Only changeStatusLamp updates the list. The other status callbacks are ignored on this
		// screen.
		mIBlueService.addILightStatusChangeListener(new ILightStatusChangeListener.Stub() {
			@Override
			public void changeStatusFreq(int freq) {

			}

			@Override
			public void changeStatusLamp(final String address, final int onof) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int index = isExist(address);
						if (index != -1) {
							data.get(index).setOnof(onof);
							mHandler.obtainMessage(0).sendToTarget();
						}
					}
				});
			}

			@Override
			public void changeModeARGB(int mode) {

			}

			@Override
			public void changeARGB(String argb) {

			}

			@Override
			public void get4FResponse(boolean isResponse) {

			}

		});
	}

	/**
	 * Linear search by MAC address. It returns the first matching index, or -1 for no match or an
	 * empty list.
	 */
	private int isExist(String address) {
		if (!data.isEmpty()) {
			int len = data.size();
			for (int i = 0; i < len; i++) {
				if (data.get(i).getMac().equals(address)) {
					return i;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				switch (action) {
				// Devices accepted by AckAddress are appended as offline rows, or refresh an
				// existing row that is not connected. Connected rows are never overwritten by a
				// scan result.
				case BluetoothDevice.ACTION_FOUND:
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (device != null) {
						if (BluetoothUtil.AckAddress(device)) {
							int i = isExist(device.getAddress());
							if (i == -1) {
								BleLight light=new BleLight();
								light.set_id(3);
								light.setOnline(0);
								light.setOnof(0);
								light.setMac(device.getAddress());
								light.setName(device.getName() + "(" + device.getAddress().substring(12) + ")");
								light.setVoice(0);
								if (data.add(light)) {
									mHandler.obtainMessage(0).sendToTarget();
								}
							} else {
								if (data.get(i).getOnline()!=1){
									data.get(i).setOnline(0);
									data.get(i).setOnof(0);
									data.get(i).setMac(device.getAddress());
									data.get(i).setName(device.getName() + "(" + device.getAddress().substring(12) + ")");
									data.get(i).setVoice(0);
									mHandler.obtainMessage(0).sendToTarget();
								}
							}
						}
					}

					break;
				// A status of 1 is stored as voice 2, and other values are stored as they are. A
				// missing status extra reads as 0. The play broadcast is sent only after the user
				// has toggled media at least once.
				case "com.ralderel.action.media.state_changed":
					String address = intent.getStringExtra("mac");
					int status = intent.getIntExtra("status", 0);
					int index = isExist(address);
					if (index != -1) {
						data.get(index).setVoice(status == 1 ? 2 : status);
						mHandler.obtainMessage(0).sendToTarget();
					}
					if (status == 2 && isClickMedia) {
						Intent musicIntent = new Intent();
						musicIntent.setAction("com.ralderel.action.play");
						sendBroadcast(musicIntent);
					}
					break;
				// The first start event sets the flag and posts message 3 to launch the timer. A
				// start event while the flag is already set cancels the timer.
				case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
					if (!mIsScanning) {
						mIsScanning = true;
						mHandler.obtainMessage(3).sendToTarget();
					} else {
						if (mCTimer != null) {
							mCTimer.cancel();
							mCTimer = null;
						}
					}
					break;
				case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
					if (mIsScanning) {
						mIsScanning = false;
					}
					if (mCTimer != null) {
						mCTimer.cancel();
						mCTimer = null;
					}
					break;
				}
			}
		}
	};

	/**
	 * Asks to connect the row at position. On confirm, the stored MAC is resolved to a device and
	 * connected through the service if the adapter is on, and otherwise the user is asked to
	 * enable Bluetooth.
	 */
	private void showConDialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.connect_title)).setMessage(getString(R.string.action_connect_question))
				.setPositiveButton(getString(R.string.action_submit), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(data.get(position).getMac());
				if (device != null) {
					if (mBluetoothAdapter.isEnabled()) {
						try {
							mIBlueService.doConnect(device);
							showToast(getString(R.string.con_conning_status), false);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					} else {
						openBluetoothAdapter();
					}
				}
			}
		}).setNegativeButton(getString(R.string.action_cancel), null).create().show();
	}

	@Override
	public void MediaChange(String address, int status, int position) {
		// A status of 1 connects both the A2DP and headset profiles, and any other value
		// disconnects both.
		BluetoothDevice remoteDevice = mBluetoothAdapter.getRemoteDevice(address);
		if (remoteDevice != null) {
			try {
				if (!isClickMedia) {
					isClickMedia = true;
				}
				if (status == 1) {
					mIBlueService.conA2dpConnect(remoteDevice);
					mIBlueService.conHeadsetConnect(remoteDevice);
				} else {
					mIBlueService.disA2dpConnect(remoteDevice);
					mIBlueService.disHeadsetConnect(remoteDevice);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onofChange(String address, byte onof) {
		// The payload is two bytes, the lamp-status code followed by the requested state.
		// CommandUtil wraps it in a user-defined command before sendMsg sends it to the address.
		byte[] lampStatus = new byte[]{Btr.BTR_SET_LAMP_STATUS, onof};
		byte[] bytes = CommandUtil.cMakeCommand(Cmd.BTR_USERDEFINE, lampStatus, true);
		sendMsg(address, bytes);
	}

	@Override
	public void showSwipeToast(String text) {
		showToast(text, false);
	}
	@Override
	public void update(String address) {
		int index = isExist(address);
		if (index!=-1){
			data.get(index).setOnline(0);
			mHandler.obtainMessage(0).sendToTarget();
		}
	}
}
