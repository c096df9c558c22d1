/*
 * Shows a two-row settings list (product name and version) and fills in the values reported by the
 * bound Bluetooth service. The list rows live in the data field, which initData builds and the
 * SimpleAdapter reads. RegisterService in onResume and unRegisterService in onPause tie the
 * service binding to the visible period. When the service is alive, aliveIBlueService overwrites
 * the row values and posts message 1, so the adapter refresh happens on the handler's looper.
 */
package com.ralderel.blelight.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ralderel.blelight.R;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * 设置数据集合
	 */
	private ArrayList<ArrayMap<String, String>> data=null;
	/**
	 * SettingAdapter
	 */
	private SimpleAdapter adapter =null;
	/**
	 * 消息处理事件
	 */
	private Handler mHandler =new Handler(Looper.myLooper()){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message 1 is the only one handled; it redraws the list after aliveIBlueService has
			// changed the row maps in place.
			switch(msg.what){
				case 1:
					if(adapter!=null){
						adapter.notifyDataSetChanged();
					}
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_setting);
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
		unRegisterService();
	}

	@Override
	protected void aliveIBlueService() throws RemoteException {
		/*获取产品名称*/
		String produceName = mIBlueService.getProduceName();
		if(produceName!=null){
			data.get(0).setValueAt(0,produceName);
		}

		/*获取产品版本信息*/
		String productVersion = mIBlueService.getProductVersion();
		// A version of at least 10 characters is split into characters 3 to 9 and the rest, joined
		// by a space. For example, "abc1234567defg" gives "1234567 defg"; with exactly 10
		// characters the second part is empty.
		if(productVersion!=null&&productVersion.length()>=10){
			String firstVersion = productVersion.substring(3, 10);
			String secondVersion =productVersion.substring(10);
			productVersion=firstVersion+" "+secondVersion;
			data.get(1).setValueAt(0,productVersion);
		}
		// The refresh always goes through mHandler rather than calling the adapter directly, so
		// notifyDataSetChanged runs on the looper the Handler was built with.
		mHandler.obtainMessage(1).sendToTarget();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		ListView lv_settings = (ListView) findViewById(R.id.lv_settings);
		List<ArrayMap<String, String>> data = initData();
		String[] from={"large_info","small_info"};
		int[] to={R.id.tv_large_info,R.id.tv_small_info};
		adapter = new SimpleAdapter(this,data, R.layout.activity_main_settings_list_item,from,to);
		if(lv_settings != null){
			lv_settings.setAdapter(adapter);
			lv_settings.setChoiceMode(ListView.CHOICE_MODE_SINGLE);//只能单项选择
			lv_settings.setOnItemClickListener(this);
		}
	}

	/**
	 * 初始化数据
	 */
	@NonNull
	private List<ArrayMap<String, String>> initData() {
		data = new ArrayList<>();

		/*产品信息*/
		ArrayMap<String, String> productItem = new ArrayMap<>();
		productItem.put("large_info",getString(R.string.action_settings_info));
		productItem.put("small_info",getResources().getString(R.string.app_name));
		data.add(productItem);

		ArrayMap<String, String> versionItem = new ArrayMap<>();
		versionItem.put("large_info",getString(R.string.action_settings_soft_version));
		versionItem.put("small_info","V1.0");
		data.add(versionItem);

		return data;
	}

	/**
	 * 设置选中
	 *
	 * @param parent   父布局
	 * @param view     点击的子控件
	 * @param position 控件所在的位置
	 * @param id       条目id
	 * */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the version row (position 1) reacts, with a toast; the product row does nothing.
		switch (position){
			case 1:
				showToast(getResources().getString(R.string.action_settings_is_last_version),false);
				break;
		}
	}
}
