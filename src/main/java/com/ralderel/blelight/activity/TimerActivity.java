/*
 * Edits timer number 1 of the Bluetooth lamp whose address comes in the "mac" extra, shown as five
 * rows: lamp, music, start time, end time and weekly repeat. The rows' state is mirrored in shared
 * fields: loop is a weekday bitmask (bit 0 for weeks[0] up to bit 6), cmdStartTime and cmdEndTime
 * hold hour and minute with -1 meaning unset, and IsMusicorLamp holds bit 1 for lamp and bit 2 for
 * music. Once the service is alive, a listener is registered and timer 1 is requested; each hex
 * reply is parsed into the fields and the rows. The save button sends the fields as one payload
 * unless the same hex is already cached for this address, and the delete button sends a delete
 * command, resets everything and clears the cache.
 */
package com.ralderel.blelight.activity;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralderel.blelight.ITimerListener;
import com.ralderel.blelight.R;
import com.ralderel.blelight.adapter.TimerAdapter;
import com.ralderel.blelight.bean.Timer;
import com.ralderel.blelight.constant.Btr;
import com.ralderel.blelight.constant.Cmd;
import com.ralderel.blelight.util.ByteUtil;
import com.ralderel.blelight.util.CommandUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

public class TimerActivity extends BaseActivity implements View.OnClickListener {
	/*命令开启时间*/
	private byte[] cmdStartTime = new byte[2];
	/*命令关闭时间*/
	private byte[] cmdEndTime = new byte[2];
	/*循环*/
	private byte loop;
	/*灯光/音乐定时标志*/
	private byte IsMusicorLamp;
	/*定时器 数据集合*/
	private ArrayList<Timer> timers = null;
	/*定时器适配器*/
	private TimerAdapter adapter = null;
	/* 消息处理事件 */
	private Handler handler=null;
	/*蓝牙地址*/
	private String address=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_timer);

		address = getIntent().getStringExtra("mac");
		loop=0;
		IsMusicorLamp=0;
		// -1 marks an unset hour or minute; the save and delete guards test for it, and a device
		// value of 0xFF cast to byte is also -1.
		cmdStartTime[0]=-1;
		cmdStartTime[1]=-1;
		cmdEndTime[0]=-1;
		cmdEndTime[1]=-1;

		// Message 1 refreshes the list; it is posted from the Binder listener so the adapter is
		// touched on this looper, and onPause removes any pending one.
		handler =new Handler(Looper.myLooper()){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
					case 1:
						updateDataSetChanged();
						break;
				}
			}
		};
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		RegisterService();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pending refreshes are dropped before the service is unregistered, so none arrives while
		// the activity is paused.
		handler.removeMessages(1);
		unRegisterService();
	}

	@Override
	protected void aliveIBlueService() throws RemoteException {
		/*添加定时器监听事件*/
		mIBlueService.addITimerListener(new ITimerListener.Stub() {
			@Override
			public void getTimer(String timer) throws RemoteException {
				// The reply is read as two-digit hex fields: index, weekday mask, start hour,
				// start minute, end hour, end minute, then the type in the remaining characters.
				// For example, "017F0800170003" gives timer 1, mask 127 (every day), start 08:00,
				// end 23:00 and type 3 (lamp and music).
				int index = Integer.parseInt(timer.substring(0, 2), 16);//获取定时器序号
				int week = Integer.parseInt(timer.substring(2, 4), 16);//获取定时器循环信息
				loop = (byte) week;

				int startHour = Integer.parseInt(timer.substring(4, 6), 16);//开启时间 - 时
				cmdStartTime[0] = (byte) startHour;
				int startMinute = Integer.parseInt(timer.substring(6, 8), 16);//开启时间 - 分
				cmdStartTime[1] = (byte) startMinute;

				int endHour = Integer.parseInt(timer.substring(8, 10), 16);//关闭时间 - 时
				cmdEndTime[0] = (byte) endHour;
				int endMinute = Integer.parseInt(timer.substring(10, 12), 16);//关闭时间 - 分
				cmdEndTime[1] = (byte) endMinute;

				int isMusicOrLamp = Integer.parseInt(timer.substring(12), 16);//是音乐还是灯
				IsMusicorLamp = (byte) isMusicOrLamp;

				// updateTimer returns true in every case, so each reply triggers a refresh even
				// when its index is not 1.
				if (updateTimer(index, week, startHour, startMinute, endHour, endMinute, isMusicOrLamp)) {
					handler.obtainMessage(1).sendToTarget();
				}
			}
		});
		/*获取定时器数据*/
		byte[] specifiedTimer = CommandUtil.cGetSpecifiedTimer(1);
		// Only timer 1 is requested; the answer arrives later through the listener registered
		// above.
		sendMsg(address,specifiedTimer);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		Button bt_del = (Button) findViewById(R.id.bt_timer_del);
		if (bt_del != null) {
			bt_del.setOnClickListener(this);
		}

		TextView bt_save = (TextView) findViewById(R.id.bt_timer_save);
		if (bt_save != null) {
			bt_save.setOnClickListener(this);
		}

		ListView lv_timers = (ListView) findViewById(R.id.lv_timer);
		initData();
		adapter = new TimerAdapter(this, timers);
		adapter.setOnOpenDialogListener(new TimerAdapter.OpenDialogListener() {
			@Override
			public void openDialogListener(int position) {
				// The row position selects the editor: 0 and 1 toggle lamp and music, 2 and 3 open
				// a time picker, and 4 opens the weekday dialog.
				switch (position) {
					case 0:
						IsLamp(position);
						break;
					case 1:
						IsMusic(position);
						break;
					case 2:
						initTimer(position);
						break;
					case 3:
						initTimer(position);
						break;
					case 4:
						initDialog(position);
						break;
				}
			}
		});
		if (lv_timers != null) {
			lv_timers.setAdapter(adapter);
		}
	}

	/**
	 * 初始化数据数据
	 */
	private void initData() {
		// The row order here is the one every position check in this class relies on: 0 lamp, 1
		// music, 2 start, 3 end, 4 repeat.
		timers = new ArrayList<>();

		Timer timer1 = new Timer();
		timer1.setIcon(R.mipmap.icon_dengguang);
		timer1.setTitle(getResources().getString(R.string.timer_lamp));
		timer1.setShow(getResources().getString(R.string.action_cancel_set));
		timer1.setIcon_switch(0);
		timers.add(timer1);

		Timer timer2 = new Timer();
		timer2.setIcon(R.mipmap.icon_yinyue);
		timer2.setTitle(getResources().getString(R.string.timer_music));
		timer2.setShow(getResources().getString(R.string.action_cancel_set));
		timer2.setIcon_switch(0);
		timers.add(timer2);

		Timer timer3 = new Timer();
		timer3.setIcon(R.mipmap.icon_kaiqi);
		timer3.setTitle(getResources().getString(R.string.timer_open_time));
		timer3.setShow(getResources().getString(R.string.action_cancel_set));
		timer3.setIcon_switch(0);
		timers.add(timer3);

		Timer timer4 = new Timer();
		timer4.setIcon(R.mipmap.icon_guanbi);
		timer4.setTitle(getResources().getString(R.string.timer_close_timer));
		timer4.setShow(getResources().getString(R.string.action_cancel_set));
		timer4.setIcon_switch(0);
		timers.add(timer4);

		Timer timer5 = new Timer();
		timer5.setIcon(R.mipmap.icon_xunhuan);
		timer5.setTitle(getResources().getString(R.string.timer_loop));
		timer5.setShow(getResources().getString(R.string.action_cancel_set));
		timer5.setIcon_switch(0);
		timers.add(timer5);
	}


	/**
	 * 设置定时器打开或者关闭
	 *
	 * @param position 点击的库图片
	 * @return isopen
	 */
	private boolean isOpen(int position) {
		// Flips the row's icon_switch between 0 and 1, resets its text when it is turned off,
		// refreshes the list and returns the new on state.
		boolean isOpen;
		if (timers.get(position).getIcon_switch() == 1) {
			timers.get(position).setIcon_switch(0);
			timers.get(position).setShow(getResources().getString(R.string.action_cancel_set));
			isOpen = false;
		} else {
			timers.get(position).setIcon_switch(1);
			isOpen = true;
		}
		updateDataSetChanged();
		return isOpen;
	}

	/**
	 * 设置灯光定时器
	 *
	 * @param position 点击的库图片
	 */
	private void IsLamp(int position) {
		if (isOpen(position)) {
			timers.get(position).setShow(getResources().getString(R.string.action_submit_set));
		} else {
			showToast(getResources().getString(R.string.action_cancel_set),false);
		}
		// Bit 1 of IsMusicorLamp is flipped on every tap, in step with the row switch; for
		// example, 0 becomes 1 and 3 becomes 2.
		IsMusicorLamp = (byte) (1 ^ IsMusicorLamp);
	}

	/**
	 * 设置音乐定时器
	 *
	 * @param position 点击的库图片
	 */
	private void IsMusic(int position) {
		if (isOpen(position)) {
			timers.get(position).setShow(getResources().getString(R.string.action_submit_set));
		} else {
			showToast(getResources().getString(R.string.action_cancel_set),false);
		}
		// Bit 2 is flipped the same way; lamp and music together give 3, which the device reply
		// also uses for both.
		IsMusicorLamp = (byte) (2 ^ IsMusicorLamp);
	}

	/**
	 * 弹出循环定时器对话框
	 *
	 * @param position 点击的库图片
	 */
	private void initDialog(final int position) {
		if (isOpen(position)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			ListView lv = new ListView(this);
			lv.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			final String[] weeks = getResources().getStringArray(R.array.week);
			final LinkedList<String> text_weeks = new LinkedList<>();
			// Clearing the mask here means the checked items rebuild it from zero, since each tap
			// below flips one bit.
			loop = 0;//点击的时候就清零
			ArrayAdapter<String> weekAdapter = new ArrayAdapter<>(this,android.R.layout.select_dialog_multichoice,android.R.id.text1,weeks);
			lv.setAdapter(weekAdapter);
			lv.setItemsCanFocus(true);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// This position is the tapped weekday, not the timer row; item n flips bit n,
					// so tapping items 0 and 2 gives loop 1 ^ 4 = 5.
					switch (position) {
						case 0:
							loop = (byte) (1 ^ loop);
							break;
						case 1:
							loop = (byte) (2 ^ loop);
							break;
						case 2:
							loop = (byte) (4 ^ loop);
							break;
						case 3:
							loop = (byte) (8 ^ loop);
							break;
						case 4:
							loop = (byte) (16 ^ loop);
							break;
						case 5:
							loop = (byte) (32 ^ loop);
							break;
						case 6:
							loop = (byte) (64 ^ loop);
							break;
					}
				}
			});
			// Cancel turns the repeat row off and zeroes the mask; OK turns the mask into day
			// names through shiftCalculate.
			builder.setView(lv).setTitle(getResources().getString(R.string.action_set_loop)).setNegativeButton(getResources().getString(R.string.action_cancel),new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									shiftCalculate(text_weeks, weeks);
									loop = 0;
									timers.get(position).setShow(getResources().getString(R.string.action_cancel_set));
									timers.get(position).setIcon_switch(0);
									updateDataSetChanged();
								}
							}).setPositiveButton(getResources().getString(R.string.action_submit),new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									shiftCalculate(text_weeks, weeks);//转换成要显示的语言，方便显示
									StringBuilder builder = new StringBuilder();
									for (String week : text_weeks) {
										builder.append(week).append(" ");
									}
									// All seven days show the loop_count text; the switch is
									// already on from isOpen. Some days list their names, for
									// example "weeks[0] weeks[2] " for mask 5. No days turns the
									// row off and zeroes loop.
									if (text_weeks.size() > 0) {
										if (text_weeks.size() == 7) {
											timers.get(position).setShow(getResources().getString(R.string.loop_count));
										} else {
											timers.get(position).setShow(builder.toString());
											timers.get(position).setIcon_switch(1);
										}
									} else {
										timers.get(position).setShow(getResources().getString(R.string.action_cancel_set));
										timers.get(position).setIcon_switch(0);
										loop = 0;
									}
									updateDataSetChanged();
								}
							}).create().show();
		} else {
			loop = 0;
			timers.get(position).setShow(getResources().getString(R.string.action_cancel_set));
			timers.get(position).setIcon_switch(0);
			updateDataSetChanged();
			showToast(getResources().getString(R.string.action_cancel_set),false);
		}
	}

	/**
	 * 七个周的计算
	 * */
	private void shiftCalculate(LinkedList<String> text_weeks, String[] weeks) {
		// Walks bits 0 to 6 of loop with a one-bit mask shifted left each pass, adding weeks[i]
		// for each set bit; mask 5 adds weeks[0] and weeks[2].
		byte temp = 1;
		byte a;
		for (int i = 0; i < 7; i++) {
			a = (byte) (loop & temp);
			if (a > 0) {
				text_weeks.add(weeks[i]);
			}
			temp <<= 1;
		}
	}

	/**
	 * 七个周的计算
	 * */
	private LinkedList<String> shiftCalculate(String[] weeks) {
		// Same bit walk as the overload above, but returns a new list; updateTimer uses it after
		// loop has been set from the device reply.
		LinkedList<String> text_weeks = new LinkedList<>();
		byte temp = 1;
		byte a;
		for (int i = 0; i < 7; i++) {
			a = (byte) (loop & temp);
			if (a > 0) {
				text_weeks.add(weeks[i]);
			}
			temp <<= 1;
		}
		return text_weeks;
	}

	/**
	 * 设置开启时间和关闭时间
	 *
	 * @param position 点击的库图片
	 */
	private void initTimer(final int position) {
		if (isOpen(position)) {
			/*获取当前系统时间*/
			final Calendar now = Calendar.getInstance();
			TimePickerDialog timePickerDialog = new TimePickerDialog(TimerActivity.this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					// Row 2 edits the start time and row 3 the end time; both pickers use 24-hour
					// mode and start at the current time. For example, 7:05 is shown as "07:05"
					// and stored as {7, 5}.
					if (position == 2) {
						String startTime = String.format("%02d:%02d", hourOfDay, minute);
						cmdStartTime = new byte[]{(byte) hourOfDay, (byte) minute};
						timers.get(position).setShow(startTime);
						timers.get(position).setIcon_switch(1);
						updateDataSetChanged();
					} else {
						String endTime = String.format("%02d:%02d", hourOfDay, minute);
						cmdEndTime = new byte[]{(byte) hourOfDay, (byte) minute};
						timers.get(position).setShow(endTime);
						timers.get(position).setIcon_switch(1);
						updateDataSetChanged();
					}
				}
			}, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
			if (position == 2) {
				timePickerDialog.setTitle(getResources().getString(R.string.action_set_timer_on));
			} else {
				timePickerDialog.setTitle(getResources().getString(R.string.action_set_timer_off));
			}
			// Cancelling the picker turns the row off and resets that row's time to -1, so an
			// abandoned pick cannot be saved.
			timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					timers.get(position).setIcon_switch(0);
					timers.get(position).setShow(getResources().getString(R.string.action_cancel_set));
					rollBackTime(position);//回滚时间
					updateDataSetChanged();
				}
			});
			timePickerDialog.show();
		} else {
			timers.get(position).setIcon_switch(0);
			timers.get(position).setShow(getString(R.string.action_cancel_set));
			rollBackTime(position);//回滚时间
			updateDataSetChanged();
		}
	}

	/**
	 * 回滚时间
	 *
	 * @param position 点击的库图片
	 */
	private void rollBackTime(int position) {
		// Position 2 resets the start time and any other position the end time, matching the split
		// in initTimer.
		if (position == 2) {
			cmdStartTime[0] = -1;
			cmdStartTime[1] = -1;
		} else {
			cmdEndTime[0] = -1;
			cmdEndTime[1] = -1;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	/**
	 * 获取缓存的定时器数据
	 *
	 * @return timer
	 */
	private String getCacheTimer() {
		// The cache key includes the lamp address, so each device keeps its own last-saved
		// payload.
		SharedPreferences sp = getSharedPreferences("cache_timer", Context.MODE_PRIVATE);
		return sp.getString("timer_cache" + address, null);
	}

	/**
	 * 保存定时器数据到缓存里面
	 */
	private void SaveTimerCache(String timer) {
		SharedPreferences sp = getSharedPreferences("cache_timer", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("timer_cache" + address, timer);
		edit.apply();
	}

	/**
	 * 更新定时器列表数据
	 */
	private void updateDataSetChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 更新定时器 UI
	 *
	 * @param index 定时器序号
	 * @param week  循环信息
	 * @param isMusicOrLamp                是音乐还是灯
	 */
	private boolean updateTimer(int index, int week, int startHour, int startMinute, int endHour, int endMinute, int isMusicOrLamp) {
		// Only timer 1 updates the rows; for the lamp and music rows, a type value turns on the
		// rows it names and leaves the others as they are.
		if (index == 1) {
			/*1:灯    2:音乐    3: 灯和音乐*/
			switch (isMusicOrLamp) {
				case 1:
					timers.get(0).setIcon_switch(1);
					timers.get(0).setShow(getString(R.string.action_submit_set));
					break;
				case 2:
					timers.get(1).setIcon_switch(1);
					timers.get(1).setShow(getString(R.string.action_submit_set));
					break;
				case 3:
					timers.get(0).setIcon_switch(1);
					timers.get(0).setShow(getString(R.string.action_submit_set));

					timers.get(1).setIcon_switch(1);
					timers.get(1).setShow(getString(R.string.action_submit_set));
					break;
			}

			// 255 in both hour and minute means the device has no time set, and the row is left
			// unchanged; if either is not 255, the time is shown.
			if(startHour!=255||startMinute!=255){
				timers.get(2).setShow(String.format("%02d:%02d", startHour, startMinute));
				timers.get(2).setIcon_switch(1);
			}
			if (endHour!=255||endMinute!=255) {
				timers.get(3).setShow(String.format("%02d:%02d", endHour, endMinute));
				timers.get(3).setIcon_switch(1);
			}
			// 127 sets all seven day bits and shows the every-day text; 0 and 255 both count as no
			// repeat; any other mask lists the day names from loop.
			switch (week) {
				case 127:
					timers.get(4).setIcon_switch(1);
					timers.get(4).setShow(getString(R.string.loop_count));
					break;
				case 0:
					timers.get(4).setIcon_switch(0);
					timers.get(4).setShow(getString(R.string.action_cancel_set));
					break;
				case 255:
					timers.get(4).setIcon_switch(0);
					timers.get(4).setShow(getString(R.string.action_cancel_set));
					break;
				default:
					LinkedList<String> text_weeks = shiftCalculate(getResources().getStringArray(R.array.week));
					StringBuilder builder = new StringBuilder();
					for (int i = 0; i < text_weeks.size(); i++) {
						builder.append(text_weeks.get(i)).append(" ");
					}
					timers.get(4).setShow(builder.toString());
					timers.get(4).setIcon_switch(1);
					break;
			}
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bt_timer_del:
				/*当灯或者时间都没有初始化好的时候，就会返回失败*/
				if ((IsMusicorLamp==0)|| ((cmdEndTime[0]==-1 || cmdEndTime[1]==-1) && (cmdStartTime[0]==-1 || cmdStartTime[1]==-1))) {
					showToast(getResources().getString(R.string.action_set_fail),true);
				} else {
					/*删除定时器*/
					byte[] bytes = CommandUtil.cDelSpecifiedTimer(1);
					sendMsg(address,bytes);
					/*同步界面*/
					for (int i = 0; i < timers.size(); i++) {
						timers.get(i).setShow(getString(R.string.action_cancel_set));
						timers.get(i).setIcon_switch(0);
						if (i == timers.size() - 1) {
							handler.obtainMessage(1).sendToTarget();
						}
					}
					loop = 0;
					cmdStartTime[0] = -1;
					cmdStartTime[1] = -1;
					cmdEndTime[0] = -1;
					cmdEndTime[1] = -1;
					IsMusicorLamp= 0;

					delCacheTimer();
				}
				break;
			case R.id.bt_timer_save:
				if ((IsMusicorLamp==0)|| ((cmdEndTime[0]==-1 || cmdEndTime[1]==-1) && (cmdStartTime[0]==-1 || cmdStartTime[1]==-1))) {
					showToast(getResources().getString(R.string.action_set_fail),true);
				} else {
					// Payload layout: command and add bytes, timer index 1, weekday mask, start
					// hour and minute, end hour and minute, then the lamp/music bits. An unset
					// time goes out as -1, which is 0xFF on the wire.
					byte[] data={Btr.BTR_SET_TIMER,Btr.BTR_TIMER_ADD,0x01,loop,cmdStartTime[0], cmdStartTime[1], cmdEndTime[0], cmdEndTime[1], IsMusicorLamp};
					byte[] bytes = CommandUtil.cSetTimer(Cmd.BTR_USERDEFINE,data);
					/*获取缓存的数据*/
					String timerCache = getCacheTimer();
					// The hex of the payload is cached for this lamp. An identical save returns
					// without sending and without a toast.
					String timer = ByteUtil.byte2hex(data);
					/*如果缓存数据和要发送的数据一致则不发送*/
					if(timerCache != null && timerCache.equals(timer)){
						return;
					}
					sendMsg(address, bytes);
					showToast(getResources().getString(R.string.action_set_success),true);

					SaveTimerCache(timer);
				}
				break;
		}
	}

	/**
	 * 删除定时器缓存数据
	 */
	private void delCacheTimer() {
		// clear() removes every key in the cache_timer file, so cached payloads for all addresses
		// are dropped, not only this lamp's, and the next save of any lamp is sent again.
		SharedPreferences sp = getSharedPreferences("cache_timer", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.clear();
		edit.apply();
		showToast(getString(R.string.action_reset_timer_success),true);
	}
}
