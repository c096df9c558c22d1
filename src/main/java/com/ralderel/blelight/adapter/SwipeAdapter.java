/*
 * Shows each BleLight entry as a list row with a rotating lamp icon, its name, an online label and
 * images for music and power state, redrawing whenever getView is called. Taps on the power and
 * music images come back to onClick, which finds the row from the view tag, flips that entry's
 * state in the shared list, refreshes the list and reports the device mac to whichever listener is
 * set. Toggles happen only when the entry's online value is 1; any other value produces a toast
 * message through the toast listener instead. Listeners are optional and set after construction; a
 * null listener is skipped.
 */
package com.ralderel.blelight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralderel.blelight.R;
import com.ralderel.blelight.bean.BleLight;

import java.util.ArrayList;
import java.util.List;

public class SwipeAdapter extends BaseAdapter implements View.OnClickListener{
	private Context context;
	/**
	 * The constructor replaces this list with the caller's reference, so toggles in onClick change
	 * the caller's objects directly.
	 */
	private List<BleLight> data = new ArrayList<BleLight>();
	private OnofStatusListener onofStatusListener;
	private MediaRemoteStatusListener mediaRemoteStatusListener;
	private showSwipeToastListener showSwipeToastListener;

	public SwipeAdapter (Context context,List<BleLight> data){
		this.context = context;
		this.data = data;
	}

	public interface OnofStatusListener{
		/**
		 * onof is sent as 0 after switching an entry off and as 1 after switching it on.
		 */
		void onofChange(String mac,byte onof);
	}

	public void setOnOnofStatusListener(OnofStatusListener onofStatusListener){
		this.onofStatusListener = onofStatusListener;
	}

	public interface MediaRemoteStatusListener{
		/**
		 * voice is reported as 0 or 1, while the entry itself stores 0 or 2; position is the row
		 * index taken from the view tag.
		 */
		void MediaChange(String mac,int voice,int position);
	}

	public void setMediaRemoteStatusListener(MediaRemoteStatusListener mediaRemoteStatusListener){
		this.mediaRemoteStatusListener = mediaRemoteStatusListener;
	}

	public interface showSwipeToastListener{
		void showSwipeToast(String message);
	}

	public void setShowSwipeToastListener(showSwipeToastListener showSwipeToastListener){
		this.showSwipeToastListener = showSwipeToastListener;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int i) {
		return data.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		if (view == null){
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.activity_main_list_item,viewGroup,false);

			viewHolder.iv_icon = (ImageView) view.findViewById(R.id.iv_list_item_icon);
			viewHolder.tv_name = (TextView) view.findViewById(R.id.tv_list_item_name);
			viewHolder.tv_online = (TextView) view.findViewById(R.id.tv_list_item_online);
			viewHolder.iv_voice = (ImageView) view.findViewById(R.id.iv_list_item_voice);
			viewHolder.iv_switch = (ImageView) view.findViewById(R.id.iv_list_item_iconSwitch);

			view.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) view.getTag();
		}
		//设置图片
		switch (i%3){
			case 0:
				viewHolder.iv_icon.setImageResource(R.mipmap.deng_icon2);
				break;
			case 1:
				viewHolder.iv_icon.setImageResource(R.mipmap.deng_icon1);
				break;
			case 2:
				viewHolder.iv_icon.setImageResource(R.mipmap.deng_icon3);
				break;
		}
		//音乐的开关状态
		int voice = data.get(i).getVoice();

		// Only 0 shows the dark music icon, so the stored value 2 set by onClick shows the lit
		// one.
		if (voice == 0){
			viewHolder.iv_voice.setImageResource(R.mipmap.icon_yinyue_dark);
		}else {
			viewHolder.iv_voice.setImageResource(R.mipmap.icon_yinyue);
		}

		//设置名字
		viewHolder.tv_name.setText(data.get(i).getName());

		//设备在线状态
		int online = data.get(i).getOnline();
		final String[] online_des = context.getResources().getStringArray(R.array.light_online);

		// Online 1 uses label 0, 0 uses label 1 and 2 uses label 2. The offline case also replaces
		// the icon, which works only because this runs after the icon switch above.
		switch (online){
			case 2:
				viewHolder.tv_online.setText(online_des[2]);
				break;
			case 1:
				viewHolder.tv_online.setText(online_des[0]);
				break;
			case 0:
				viewHolder.iv_icon.setImageResource(R.mipmap.deng_icon1_x);
				viewHolder.tv_online.setText(online_des[1]);
				break;
		}

		//开关灯
		int onof = data.get(i).getOnof();
		if (onof == 1){
			viewHolder.iv_switch.setImageResource(R.mipmap.kaiguan_open_kongzhi);
		}else {
			viewHolder.iv_switch.setImageResource(R.mipmap.kaiguan_close_kongzhi);
		}

		// Recycled rows get the row index again on every bind, so the tag always matches the entry
		// currently shown.
		viewHolder.iv_switch.setOnClickListener(this);
		viewHolder.iv_voice.setOnClickListener(this);

		viewHolder.iv_switch.setTag(i);
		viewHolder.iv_voice.setTag(i);

		return view;
	}

	public static class ViewHolder{
		ImageView iv_icon;
		TextView tv_name;
		TextView tv_online;
		ImageView iv_voice;
		ImageView iv_switch;
	}

	@Override
	public void onClick(View view) {
		// Reads back the row index stored as the tag in getView.
		int position = Integer.parseInt(view.getTag().toString());

		int online = data.get(position).getOnline();
		// Only online 1 allows a toggle; 0, 2 or any other value only shows the offline message.
		if (online == 1){
			switch (view.getId()){
				//当点击开关灯的时候给蓝牙底部发送当前开关状态
				case R.id.iv_list_item_iconSwitch:
					if (1 == data.get(position).getOnof()){
						data.get(position).setOnof(0);
						if (onofStatusListener != null){
							onofStatusListener.onofChange(data.get(position).getMac(),(byte)0);
						}
					}else {
						data.get(position).setOnof(1);
						if (onofStatusListener != null){
							onofStatusListener.onofChange(data.get(position).getMac(),(byte)1);
						}
					}
					notifyDataSetChanged();

					break;
				case R.id.iv_list_item_voice:
					int voice = data.get(position).getVoice();
					// Voice 2 becomes 0 and reports 0; any other value, such as 0, becomes 2 and
					// reports 1.
					if (2 == voice){
						data.get(position).setVoice(0);
						if (mediaRemoteStatusListener != null){
							mediaRemoteStatusListener.MediaChange(data.get(position).getMac(),0,position);
						}
					}else {
						data.get(position).setVoice(2);
						if (mediaRemoteStatusListener != null){
							mediaRemoteStatusListener.MediaChange(data.get(position).getMac(),1,position);
						}
					}
					notifyDataSetChanged();
					break;
			}
		}else {
			showToast(context.getString(R.string.device_off_online));
		}
	}

	private void showToast(String message){
		if (showSwipeToastListener != null){
			showSwipeToastListener.showSwipeToast(message);
		}
	}
}
