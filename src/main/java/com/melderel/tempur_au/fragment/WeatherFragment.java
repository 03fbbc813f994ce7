/*
 * Shows today's weather and four following days for the key held in App. Key 0 is served by
 * MainActivity.startLocation, and any other key by one of the saved locations. A pull or
 * startRefresh runs GetDataTask, which asks MainActivity for data. Results come back through
 * updateTodayWeather and updateForecastWeather, and the spinner stops once both response flags are
 * set. onActivityCreated wires the add button, the host activity and a fling detector onto the
 * scroll view. doResult moves the key through the saved list, stores it in App and preferences,
 * and restarts the refresh.
 */
package com.melderel.tempur_au.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.melderel.tempur_au.R;
import com.melderel.tempur_au.activity.MainActivity;
import com.melderel.tempur_au.model.CurrentDayCondition;
import com.melderel.tempur_au.model.FiveDayCondition;
import com.melderel.tempur_au.model.ForecastDayCondition;
import com.melderel.tempur_au.model.LocationCondition;
import com.melderel.tempur_au.model.WeatherCondition;
import com.melderel.tempur_au.util.App;
import com.melderel.tempur_au.util.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class WeatherFragment extends Fragment{
	public static final String TAG = WeatherFragment.class.getSimpleName();
	/**
	 * Pull-to-refresh wrapper whose isRefreshing state decides whether startRefresh and
	 * stopRefresh do anything.
	 */
	PullToRefreshScrollView  mPullRefreshScrollView;
	ScrollView mScrollView;
	
	private ImageButton btnAddLoc;
	private TextView labelDate;
	private TextView labelLocationName;
	private ImageView icLoc;
	
	private ImageView icDay1;
	private TextView labelDay1Temp;
	private TextView labelDay1Weather;
	
	private ImageView icDay2;
	private TextView labelDay2Date;
	private TextView labelDay2TempHigh;
	private TextView labelDay2TempLow;
	
	private ImageView icDay3;
	private TextView labelDay3Date;
	private TextView labelDay3TempHigh;
	private TextView labelDay3TempLow;
	
	private ImageView icDay4;
	private TextView labelDay4Date;
	private TextView labelDay4TempHigh;
	private TextView labelDay4TempLow;
	
	private ImageView icDay5;
	private TextView labelDay5Date;
	private TextView labelDay5TempHigh;
	private TextView labelDay5TempLow;
	
	private MainActivity mainActivity;
	
	/**
	 * Each flag is set when its own result arrives during a refresh, and the pair being true ends
	 * the refresh. startRefresh and stopRefresh clear both.
	 */
	private boolean isTodayResponse;
	private boolean isForecastResponse;
	
	/**
	 * Fling directions for doResult: RIGHT steps back through the saved locations and LEFT steps
	 * forward, and both wrap through key 0.
	 */
	public static final int RIGHT = 0;
    public static final int LEFT = 1;
    
    /**
     * Shared application state: the current key, city id and name, the saved location list and the
     * view selection.
     */
    App globalVariables;
    
    private GestureDetector gestureDetector;
    
	@Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  
    {  
        View view = inflater.inflate(R.layout.weather, container, false); 
        btnAddLoc = (ImageButton)view.findViewById(R.id.btnAddLoc);
        
        labelDate = (TextView)view.findViewById(R.id.labelDate);
        labelLocationName = (TextView)view.findViewById(R.id.labelLocationName);
        icLoc = (ImageView)view.findViewById(R.id.icLoc);
        
        icDay1 = (ImageView)view.findViewById(R.id.icDay1);
        labelDay1Temp = (TextView)view.findViewById(R.id.labelDay1Temp);
        labelDay1Weather = (TextView)view.findViewById(R.id.labelDay1Weather);
        
        icDay2 = (ImageView)view.findViewById(R.id.icDay2);
        labelDay2Date = (TextView)view.findViewById(R.id.labelDay2Date);
        labelDay2TempHigh = (TextView)view.findViewById(R.id.labelDay2TempHigh);
        labelDay2TempLow = (TextView)view.findViewById(R.id.labelDay2TempLow);
        
        icDay3 = (ImageView)view.findViewById(R.id.icDay3);
        labelDay3Date = (TextView)view.findViewById(R.id.labelDay3Date);
        labelDay3TempHigh = (TextView)view.findViewById(R.id.labelDay3TempHigh);
        labelDay3TempLow = (TextView)view.findViewById(R.id.labelDay3TempLow);
        
        icDay4 = (ImageView)view.findViewById(R.id.icDay4);
        labelDay4Date = (TextView)view.findViewById(R.id.labelDay4Date);
        labelDay4TempHigh = (TextView)view.findViewById(R.id.labelDay4TempHigh);
        labelDay4TempLow = (TextView)view.findViewById(R.id.labelDay4TempLow);
        
        icDay5 = (ImageView)view.findViewById(R.id.icDay5);
        labelDay5Date = (TextView)view.findViewById(R.id.labelDay5Date);
        labelDay5TempHigh = (TextView)view.findViewById(R.id.labelDay5TempHigh);
        labelDay5TempLow = (TextView)view.findViewById(R.id.labelDay5TempLow);
        
        mPullRefreshScrollView = (PullToRefreshScrollView)view.findViewById(R.id.pull_refresh_scrollview);  
        
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// A user's pull starts the load directly and, unlike startRefresh, leaves the two
				// response flags as they were.
				new GetDataTask().execute(); 
			}
		});
		 
        mScrollView = mPullRefreshScrollView.getRefreshableView();
        globalVariables = (App)getActivity().getApplication();
        return view;  
    }
	
	/**
	 * doInBackground only hands the request to MainActivity and returns null, and onPostExecute
	 * adds nothing. The end of a load is therefore signalled by the two update methods, not by
	 * this task.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			// Key 0 asks MainActivity.startLocation to load the weather. Any other key fetches the
			// city stored in App.
			if(globalVariables.getCurKey() == 0)
				mainActivity.startLocation();
			else
				mainActivity.getCurCityWeather();
			return null;
		}
		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
		}
	}
	
	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
		// Ending the refresh on stop clears the spinner and both flags. Otherwise the isRefreshing
		// guard in startRefresh would skip the load on the next resume.
		stopRefresh();
	}
	
	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		// Refresh starts 500 ms after resume, not at once. startRefresh runs GetDataTask.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				startRefresh();
		    }   
		}, 500L);
	}
	
	public void startRefresh() {
		// While a refresh is showing, no second GetDataTask is started and the flags are not
		// reset.
		if(!mPullRefreshScrollView.isRefreshing()) {
			isTodayResponse = false;
			isForecastResponse = false;
			mPullRefreshScrollView.setRefreshing();
			// this library's setRefreshing only shows the spinner; a user's pull alone calls the
			// refresh listener, so the load starts here
			new GetDataTask().execute();
		}
	}
	
	public void stopRefresh() {
		if(mPullRefreshScrollView.isRefreshing())
			mPullRefreshScrollView.onRefreshComplete();
		// The flags are cleared even when nothing was refreshing, so a response arriving after
		// this counts toward a fresh pair.
		isTodayResponse = false;
		isForecastResponse = false;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		ButtonListener listener = new ButtonListener();
		btnAddLoc.setOnTouchListener(listener);
		mainActivity = ((MainActivity)getActivity());
		
		// Touches on the inner ScrollView go to this detector, so a horizontal fling over the
		// content switches location.
		gestureDetector = new GestureDetector(onGestureListener);
		mScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// SimpleOnGestureListener returns false for the down event, so the detector does
				// not claim the gesture and the ScrollView can still scroll vertically.
				return gestureDetector.onTouchEvent(event);
			}
		});
	}
	
	private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener(){
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only the horizontal distance between the fling's first and last events decides the
            // direction. Velocity and vertical movement are ignored, and x == 0 does nothing. For
            // example, 300 to 100 gives -200, which is LEFT.
            float x = e2.getX() - e1.getX();
            if (x > 0) 
            	doResult(RIGHT);
            else if(x < 0) 
            	doResult(LEFT);
            return true;
        }
    };
    
    /**
     * Any "n" in the icon code counts as night, so "01n" selects a night drawable and "01d" does
     * not.
     */
    public boolean isNightTime(String icon) {
		return icon.contains("n");
	}
    
	/**
	 * Condition ids are mapped to drawables by range, tested in this order. For example, 500 gives
	 * shower3, 801 gives cloudy2 or its night variant, and 903 gives snow5. Ids from 805 to 899
	 * and from 1000 up fall through to dunno, while anything below 300, negatives included, gives
	 * tstorm1.
	 */
	public int getIconId(int condition, String icon) {
		int id;
		if (condition < 300) 
			id = isNightTime(icon) ? R.drawable.tstorm1_night : R.drawable.tstorm1;
		else if (condition < 500) 
			id = R.drawable.light_rain;
		else if (condition < 600) 
			id = R.drawable.shower3;
		else if (condition < 700) 
			id = R.drawable.snow4;
		else if (condition < 771) 
			id = isNightTime(icon) ? R.drawable.fog_night : R.drawable.fog;
		else if (condition < 800) 
			id = R.drawable.tstorm3;
		else if (condition == 800) 
			id = isNightTime(icon) ?  R.drawable.sunny_night : R.drawable.sunny;
		else if (condition < 804) 
			id = isNightTime(icon) ? R.drawable.cloudy2_night : R.drawable.cloudy2;
		else if (condition == 804) 
			id =  R.drawable.overcast;
		else if ((condition >= 900 && condition < 903) || (condition > 904 && condition < 1000)) 
			id =  R.drawable.tstorm3;
		else if (condition == 903) 
			id = R.drawable.snow5;
		else if (condition == 904) 
			id =  R.drawable.sunny;
		else 
			id =  R.drawable.dunno;
		return id;
	}
	
	public void updateForecastWeather(FiveDayCondition forecastDayCondition) {
		Log.d(TAG, "updateForecastWeather");
		// The flag is set before the cod check, so a failed response still counts toward ending
		// the refresh.
		isForecastResponse = true;
		if(isTodayResponse && isForecastResponse)
			stopRefresh();
		if(forecastDayCondition.getCod() == 200) {
			// "EEE" formats a short weekday name in the default locale, such as "Mon".
			SimpleDateFormat formatter = new SimpleDateFormat("EEE");
			// List entries 1 to 4 fill the day 2 to day 5 rows and entry 0 is not shown, so the
			// list needs at least five entries.
			ForecastDayCondition day2Cond = forecastDayCondition.getList().get(1);
			WeatherCondition weatherCond1 = day2Cond.getWeatherConditions().get(0);
			// The date counts seconds since the epoch. Multiplying by 1000L turns it into
			// milliseconds in long arithmetic, which cannot overflow int: 1700000000 becomes
			// 1700000000000.
			Date day2 = new Date(Integer.valueOf(day2Cond.getDate())*1000L);
			labelDay2Date.setText(formatter.format(day2));
			icDay2.setImageResource(this.getIconId(weatherCond1.getConditionId(), weatherCond1.getIcon()));
			// Math.round rounds half up before the degree sign is appended, so 21.5 shows as "22°"
			// and -0.6 shows as "-1°".
			labelDay2TempHigh.setText(Math.round(day2Cond.getForecastTempCondition().getTempHigh())+"°");
            labelDay2TempLow.setText(Math.round(day2Cond.getForecastTempCondition().getTempLow())+"°");
            
            ForecastDayCondition day3Cond = forecastDayCondition.getList().get(2);
			WeatherCondition weatherCond2 = day3Cond.getWeatherConditions().get(0);
			Date day3 = new Date(Integer.valueOf(day3Cond.getDate())*1000L);
			labelDay3Date.setText(formatter.format(day3));
			icDay3.setImageResource(this.getIconId(weatherCond2.getConditionId(), weatherCond2.getIcon()));
            labelDay3TempHigh.setText(Math.round(day3Cond.getForecastTempCondition().getTempHigh())+"°");
            labelDay3TempLow.setText(Math.round(day3Cond.getForecastTempCondition().getTempLow())+"°");
            
            ForecastDayCondition day4Cond = forecastDayCondition.getList().get(3);
			WeatherCondition weatherCond3 = day4Cond.getWeatherConditions().get(0);
			Date day4 = new Date(Integer.valueOf(day4Cond.getDate())*1000L);
			labelDay4Date.setText(formatter.format(day4));
			icDay4.setImageResource(this.getIconId(weatherCond3.getConditionId(), weatherCond3.getIcon()));
            labelDay4TempHigh.setText(Math.round(day4Cond.getForecastTempCondition().getTempHigh())+"°");
            labelDay4TempLow.setText(Math.round(day4Cond.getForecastTempCondition().getTempLow())+"°");
            
            ForecastDayCondition day5Cond = forecastDayCondition.getList().get(4);
			WeatherCondition weatherCond4 = day5Cond.getWeatherConditions().get(0);
			Date day5 = new Date(Integer.valueOf(day5Cond.getDate())*1000L);
			labelDay5Date.setText(formatter.format(day5));
			icDay5.setImageResource(this.getIconId(weatherCond4.getConditionId(), weatherCond4.getIcon()));
            labelDay5TempHigh.setText(Math.round(day5Cond.getForecastTempCondition().getTempHigh())+"°");
            labelDay5TempLow.setText(Math.round(day5Cond.getForecastTempCondition().getTempLow())+"°");
		}
	}
	
	public void updateTodayWeather(CurrentDayCondition currentDayCondition) {
		Log.d(TAG, "updateTodayWeather");
		// As with the forecast, the flag is set whatever the response code, and the spinner stops
		// when both results are in.
		isTodayResponse = true;
		if(isTodayResponse && isForecastResponse)
			stopRefresh();
		if(currentDayCondition.getCod() == 200) {
			// The location icon shows only for key 0.
			if(globalVariables.getCurKey() == 0)
				icLoc.setVisibility(View.VISIBLE);
			else
				icLoc.setVisibility(View.INVISIBLE);
			
			// "MMM d" with the prefix gives text such as "Today, Mar 7".
			SimpleDateFormat formatter = new SimpleDateFormat("MMM d");
			Date date = new Date(Integer.valueOf(currentDayCondition.getDate())*1000L);
			labelDate.setText("Today, "+formatter.format(date));
			labelLocationName.setText(currentDayCondition.getLocationName());
			
			WeatherCondition weatherCondition = currentDayCondition.getWeatherConditions().get(0);	
			icDay1.setImageResource(this.getIconId(weatherCondition.getConditionId(), weatherCondition.getIcon()));
			labelDay1Temp.setText(Math.round(currentDayCondition.getTempCondition().getTemperature())+"°");
            // The condition text "Clear" is shown as "Sunny", and any other text is shown
            // unchanged.
            if("Clear".equals(currentDayCondition.getWeatherConditions().get(0).getCondition()))
            	labelDay1Weather.setText("Sunny");
            else
            	labelDay1Weather.setText(currentDayCondition.getWeatherConditions().get(0).getCondition());
        }
	}
	
	
	/**
	 * Passes an event to the same detector as the scroll view, so touches forwarded here get the
	 * same fling handling.
	 */
	public boolean onTouchEvent(MotionEvent event) {
        Log.i(TAG, "touch");
        return gestureDetector.onTouchEvent(event);
    }
    
    /**
     * Keys run from 0 to the size of the saved list: key 0 is the startLocation view and key k is
     * entry k-1. With three saved locations, LEFT goes 0, 1, 2, 3, 0 and RIGHT goes 0, 3, 2, 1, 0.
     */
    public void doResult(int action) {
    	int curKey = globalVariables.getCurKey();
    	int curCityId = 0;
    	String curCityName = "";
		ArrayList<LocationCondition> locs = globalVariables.getSelectedLocation();
		// The editor is opened before the switch, and the early returns leave it uncommitted.
		SharedPreferences pres = mainActivity.getSharedPreferences(Constants.CONFIG_FILE_NAME, Activity.MODE_PRIVATE); 
		SharedPreferences.Editor editor = pres.edit(); 
    	switch(action) {
    		case RIGHT:
    			Log.d(TAG, "RIGHT");
    			// With no saved locations there is nothing to switch to, so the fling is ignored
    			// and nothing is stored or refreshed.
    			if(curKey == 0 && locs.size() == 0)
    				return;
    			else {
    				if(curKey == 0) {
    					// Stepping back from key 0 wraps to the last saved entry.
    					curKey = locs.size();
    					curCityId = locs.get(curKey-1).getLocationId();
    					curCityName = locs.get(curKey-1).getLocationName();
    				}
    				else if(curKey == 1) {
    					curKey = 0;
    					curCityId = 0;
    					curCityName = "";
    				}
    				else {
    					curKey--;
    					curCityId = locs.get(curKey-1).getLocationId();
    					curCityName = locs.get(curKey-1).getLocationName();
    				}
    			}
    			break;
    		case LEFT:
    			Log.d(TAG, "LEFT");
    			if(curKey == 0 && locs.size() == 0)
    				return;
    			else {
    				// Stepping forward from the last saved entry wraps back to key 0 and its empty
    				// city.
    				if(curKey == locs.size()) {
    					curKey = 0;
    					curCityId = 0;
    					curCityName = "";
    				}
    				else {
    					curKey++;
    					curCityId = locs.get(curKey-1).getLocationId();
    					curCityName = locs.get(curKey-1).getLocationName();
    				}
    			}
    			break;
    	}
    	// Globals are updated before startRefresh so the new load uses the new key; a refresh still
    	// running for the old key is ended first, so the new one starts. The preferences then keep
    	// the selection for the next launch.
    	globalVariables.setCurCityId(curCityId);
    	globalVariables.setCurCityName(curCityName);
    	globalVariables.setCurKey(curKey);
    	
    	stopRefresh();
    	startRefresh();
    	
        editor.putInt(Constants.CUR_CITY_ID, curCityId);
        editor.putString(Constants.CUR_CITY_NAME, curCityName);
        editor.putInt(Constants.CUR_KEY, curKey); 
    	// commit writes synchronously, so the new key is on disk before doResult returns.
    	editor.commit();
    }
    
    class ButtonListener implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			switch(v.getId()) {
				case R.id.btnAddLoc:
					if(event.getAction()==MotionEvent.ACTION_UP) {
						// Releasing the add button asks MainActivity to switch fragment and
						// records the weather-settings layout as the view selection in App.
						mainActivity.goToFragment(6);
						globalVariables.setViewSelection(Constants.LAYOUT_WEATHER_SETTINGS);
					}
					break;
			}
			return true;
		}
	}

	public boolean isTodayResponse() {
		return isTodayResponse;
	}

	/**
	 * Like the update methods, each setter ends the refresh once both flags are true.
	 */
	public void setTodayResponse(boolean isTodayResponse) {
		this.isTodayResponse = isTodayResponse;
		if(isTodayResponse && isForecastResponse)
			stopRefresh();
	}

	public boolean isForecastResponse() {
		return isForecastResponse;
	}

	public void setForecastResponse(boolean isForecastResponse) {
		this.isForecastResponse = isForecastResponse;
		if(isTodayResponse && isForecastResponse)
			stopRefresh();
	}	
}
