/*
 * Shows Timer entries as list rows with each entry's own icon, title, text and an open or closed
 * switch image. Tapping the switch does not change any state here: onClick reads the row index
 * from the switch's tag and passes it to the OpenDialogListener, leaving the caller to act on that
 * entry. The listener has to be set with setOnOpenDialogListener before a switch can be tapped,
 * since onClick calls it unconditionally.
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
import com.ralderel.blelight.bean.Timer;

import java.util.ArrayList;
import java.util.List;

public class TimerAdapter extends BaseAdapter implements View.OnClickListener {
    private List<Timer> timers = new ArrayList<>();
    private LayoutInflater inflater;

    public TimerAdapter(Context context, List<Timer> timers) {
        // Keeps the caller's list reference, so later changes show up after notifyDataSetChanged.
        this.timers = timers;
        inflater = LayoutInflater.from(context);
    }

    public interface OpenDialogListener {
        /**
         * pos is the row index of the tapped switch, matching the adapter's position in the list.
         */
        public void openDialogListener(int pos);
    }

    private OpenDialogListener openDialogListener;

    public void setOnOpenDialogListener(OpenDialogListener openDialogListener) {
        this.openDialogListener = openDialogListener;

    }


    @Override
    public int getCount() {
        return timers.size();
    }

    @Override
    public Object getItem(int i) {
        return timers.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            //定时器列表item布局
            view = inflater.inflate(R.layout.activity_main_timer_list_item, viewGroup, false);

            viewHolder.iv_icon = (ImageView) view.findViewById(R.id.iv_list_item_icon);
            viewHolder.tv_title = (TextView) view.findViewById(R.id.tv_list_item_name);
            viewHolder.tv_show = (TextView) view.findViewById(R.id.tv_list_item_online);
            viewHolder.iv_switch = (ImageView) view.findViewById(R.id.iv_list_item_iconSwitch);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // The tag is reset on every bind because recycled rows would otherwise carry an earlier
        // index.
        viewHolder.iv_switch.setTag(i);

        // getIcon is used as a drawable resource id.
        viewHolder.iv_icon.setImageResource(timers.get(i).getIcon());
        viewHolder.tv_title.setText(timers.get(i).getTitle());
        viewHolder.tv_show.setText(timers.get(i).getShow());

        //定时器的开关状态
        if (timers.get(i).getIcon_switch() == 1) {
            viewHolder.iv_switch.setImageResource(R.mipmap.kaiguan_open_kongzhi);
        } else {
            viewHolder.iv_switch.setImageResource(R.mipmap.kaiguan_close_kongzhi);
        }

        viewHolder.iv_switch.setOnClickListener(this);

        return view;
    }

    public static class ViewHolder {
        ImageView iv_icon;
        ImageView iv_switch;
        TextView tv_title;
        TextView tv_show;
    }

    @Override
    public void onClick(View view) {
        // The row index comes from the tag set in getView; the switch image is the only view that
        // has this listener.
        int pos = Integer.parseInt(view.getTag().toString());

        switch (view.getId()) {
            case R.id.iv_list_item_iconSwitch:
                openDialogListener.openDialogListener(pos);
                break;
        }
    }

}
