/*
 * Search results come from findCity's asynchronous request and fill foundAdapter. Tapping one
 * appends it to App's list through savedAdapter unless a place with the same id is already saved;
 * tapping a saved entry removes it. After each change saveLocations writes the whole list as JSON,
 * and a removal also resets the current weather selection in App and in the preferences. The
 * Fahrenheit toggle updates App and the preferences together. All listeners rely on
 * onActivityCreated having set mainActivity and both adapters.
 */
package com.melderel.tempur_au.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.melderel.tempur_au.R;
import com.melderel.tempur_au.activity.MainActivity;
import com.melderel.tempur_au.model.LocationCondition;
import com.melderel.tempur_au.util.App;
import com.melderel.tempur_au.util.Constants;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Weather places: finds a city by name through the weather service, adds it to or removes it from
 * App's selected locations, and switches between Celsius and Fahrenheit. Both are kept in
 * tempur_au_config.
 */
public class WeatherSettingsFragment extends Fragment {
	public static final String TAG = WeatherSettingsFragment.class.getSimpleName();
	private Button btnBack;
	private Button btnSearch;
	private ToggleButton toggleFahrenheit;
	private EditText editCity;
	private ListView foundList;
	private ListView savedList;
	private ArrayAdapter<LocationCondition> foundAdapter;
	private ArrayAdapter<LocationCondition> savedAdapter;
	private MainActivity mainActivity;
	App globalVariables;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.weather_settings, container, false);
		btnBack = (Button) view.findViewById(R.id.btnBack);
		btnSearch = (Button) view.findViewById(R.id.btnSearch);
		toggleFahrenheit = (ToggleButton) view.findViewById(R.id.toggleFahrenheit);
		editCity = (EditText) view.findViewById(R.id.editCity);
		foundList = (ListView) view.findViewById(R.id.foundList);
		savedList = (ListView) view.findViewById(R.id.savedList);
		globalVariables = (App) getActivity().getApplication();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mainActivity = (MainActivity) getActivity();
		// Holds only the latest search results; each response or failure replaces or empties them.
		foundAdapter = new ArrayAdapter<LocationCondition>(mainActivity, R.layout.simple_list_item_1);
		foundList.setAdapter(foundAdapter);
		// the adapter works on App's own list, so App sees every change
		savedAdapter = new ArrayAdapter<LocationCondition>(mainActivity, R.layout.simple_list_item_1,
				globalVariables.getSelectedLocation());
		savedList.setAdapter(savedAdapter);
		// The state is set before the listener is attached, so restoring it does not write the
		// preferences again.
		toggleFahrenheit.setChecked(globalVariables.isFahrenheit());

		toggleFahrenheit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				globalVariables.setFahrenheit(isChecked);
				// commit writes synchronously, so the value is on disk when this returns.
				getPreferences().edit().putBoolean(Constants.IS_FAHRENHEIT, isChecked).commit();
			}
		});
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Surrounding spaces are trimmed, but an empty name is still sent as a search.
				findCity(editCity.getText().toString().trim());
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mainActivity.goToFragment(1);
			}
		});
		foundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LocationCondition loc = foundAdapter.getItem(position);
				// Places match by service id, not by name, so two cities with one name stay
				// distinct, while tapping an already saved place does nothing.
				for (LocationCondition saved : globalVariables.getSelectedLocation()) {
					if (saved.getLocationId() == loc.getLocationId())
						return;
				}
				// Adding through the adapter updates App's list and redraws the saved list in one
				// step; saveLocations then stores that list.
				savedAdapter.add(loc);
				saveLocations();
			}
		});
		savedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				savedAdapter.remove(savedAdapter.getItem(position));
				// the list's keys moved, so the weather screen goes back to the device location
				globalVariables.setCurKey(0);
				globalVariables.setCurCityId(0);
				globalVariables.setCurCityName("");
				// The reset is also stored, so after a restart the weather screen does not point
				// at a removed or shifted entry.
				SharedPreferences.Editor editor = getPreferences().edit();
				editor.putInt(Constants.CUR_KEY, 0);
				editor.putInt(Constants.CUR_CITY_ID, 0);
				editor.putString(Constants.CUR_CITY_NAME, "");
				editor.commit();
				saveLocations();
			}
		});
	}

	private SharedPreferences getPreferences() {
		return mainActivity.getSharedPreferences(Constants.CONFIG_FILE_NAME, Activity.MODE_PRIVATE);
	}

	/**
	 * Gson writes the field names from LocationCondition's annotations, so each entry is stored as
	 * an object with "id" and "name", for example [{"id":123,"name":"X"}], replacing the previous
	 * value.
	 */
	private void saveLocations() {
		getPreferences().edit()
				.putString(Constants.SELECTED_LOCATIONS, new Gson().toJson(globalVariables.getSelectedLocation()))
				.commit();
	}

	/**
	 * Lists the service's cities whose names hold name.
	 */
	private void findCity(String name) {
		// The one-argument encode uses the platform default charset and turns spaces into plus
		// signs: "New York" becomes New+York.
		String url = Constants.WEATHER_URL + "find?q=" + URLEncoder.encode(name) + "&type=like";
		new HttpUtils().send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Only the response's "list" array is read; Gson fills each entry's id and name
				// and ignores the other fields.
				List<LocationCondition> found = new Gson().fromJson(
						new JsonParser().parse(responseInfo.result).getAsJsonObject().get("list"),
						new TypeToken<ArrayList<LocationCondition>>() {
						}.getType());
				foundAdapter.clear();
				for (LocationCondition loc : found)
					foundAdapter.add(loc);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Old results are cleared so a failed search does not leave an earlier city list
				// to tap.
				foundAdapter.clear();
				mainActivity.showMessage(R.string.network_failure);
			}
		});
	}
}
