/*
 * Lists the cities from MyApp.getOpenCitys. Picking one makes it the current city in MyApp, sets
 * the stored coordinates to 0.0, and finishes with RESULT_OK. The back button finishes without
 * setting a result.
 */
package com.jalvotra.expenser;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChangeCityActivity extends ListActivity implements
		OnClickListener {
	/**
	 * Kept so a clicked row position maps back to its city; the adapter rows are built in the same
	 * order.
	 */
	List<String> citys;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.city_list);
		initHeader();
		citys = MyApp.getOpenCitys();
		List<Map<String, String>> citylist = new ArrayList<Map<String, String>>();
		for (String city : citys) {
			Map<String, String> cityMap = new HashMap<String, String>();
			cityMap.put("cityName", city);
			citylist.add(cityMap);

		}

		SimpleAdapter adapter = new SimpleAdapter(this, citylist,
				R.layout.city_list_item, new String[] { "cityName" },
				new int[] { R.id.city_name });
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		String curCityName = citys.get(position);
		MyApp.s_city = curCityName;
		// The coordinates are reset so the old position is not paired with the newly chosen city.
		MyApp.s_lat = 0.0;
		MyApp.s_lon = 0.0;
		setResult(RESULT_OK);
		finish();
	}

	private void initHeader() {
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnOK).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		}
	}
}
