/*
 * Lets the user create or edit one alarm by choosing a time, repeat days, a melody to preview, a
 * snooze length and a vibrate flag, then saves it through Alarms. onCreateView finds the widgets
 * and builds the four-entry melody list, and onActivityCreated attaches the listeners and keeps
 * the MainActivity. onResume then fills the form once: blank when the app's current alarm id is
 * -1, otherwise from the stored alarm. On save, clickListener reads the time back from the text of
 * labelTime and the days from calWeek. Previews use a single MediaPlayer in mPlayer, which
 * startPlayer creates and which stopPlayer, the completion listener or onDestroy releases.
 */
package com.melderel.tempur_au.fragment;

import android.app.TimePickerDialog;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.melderel.tempur_au.R;
import com.melderel.tempur_au.activity.MainActivity;
import com.melderel.tempur_au.alarm.Alarm;
import com.melderel.tempur_au.alarm.Alarms;
import com.melderel.tempur_au.model.Melody;
import com.melderel.tempur_au.util.App;
import com.melderel.tempur_au.util.Constants;
import com.melderel.tempur_au.util.CustomToast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AlarmSettingsFragment extends Fragment
{
   private Button btnCancel;
   private Button btnSave;
   private TextView labelTime;
   private Button btnPlay;
   private ImageButton btnPre;
   private ImageButton btnNext;
   private LinearLayout linearLayoutPlay;
   private ToggleButton btnSun;
   private ToggleButton btnMon;
   private ToggleButton btnTue;
   private ToggleButton btnWed;
   private ToggleButton btnThu;
   private ToggleButton btnFri;
   private ToggleButton btnSat;
   private TextView snooze5min;
   private TextView snooze10min;
   private TextView snooze15min;
   private ToggleButton toggleAlarmVibrateOn;
   private MainActivity mainActivity;
   public static final String TAG = AlarmSettingsFragment.class.getSimpleName();
   App globalVariables;
   /**
    * Non-null only from startPlayer until the next stopPlayer, playback completion or onDestroy,
    * so the click handlers read null as "nothing is playing, start fresh"; stopPlayer must only be
    * called when it is non-null.
    */
   private MediaPlayer mPlayer;
   /**
    * Position of the chosen melody in mItems, kept within 0..3 by the wrap-around in btnPre and
    * btnNext; save stores the Uri of this entry as the alarm's alert.
    */
   private int mIndex;
   /** The form is filled on the first resume only, so coming back keeps unsaved edits. */
   private boolean formLoaded;
   /**
    * Static and public, so the chosen snooze length is shared by every instance and keeps its
    * value after this fragment goes away; it starts at 5.
    */
   public static int snoozeDuration=5;

   /**
    * Filled in onCreateView; calIndex matches stored alerts against these entries by Uri, and
    * index 0 is the fallback when nothing matches.
    */
   private List<Melody> mItems;
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.alarm_settings, container, false);
      btnCancel = (Button) view.findViewById(R.id.btnCancel);
      btnSave = (Button) view.findViewById(R.id.btnSave);
      labelTime = (TextView) view.findViewById(R.id.labelTime);
      btnPlay = (Button) view.findViewById(R.id.btnPlay);
      btnPre = (ImageButton)view.findViewById(R.id.btnPre);
      btnNext = (ImageButton)view.findViewById(R.id.btnNext);
      linearLayoutPlay=(LinearLayout)view.findViewById(R.id.linearLayoutPlay);
      btnSun = (ToggleButton)view.findViewById(R.id.btnSun);
      btnMon = (ToggleButton)view.findViewById(R.id.btnMon);
      btnTue = (ToggleButton)view.findViewById(R.id.btnTue);
      btnWed = (ToggleButton)view.findViewById(R.id.btnWed);
      btnThu = (ToggleButton)view.findViewById(R.id.btnThu);
      btnFri = (ToggleButton)view.findViewById(R.id.btnFri);
      btnSat = (ToggleButton)view.findViewById(R.id.btnSat);
      snooze5min=(TextView)view.findViewById(R.id.txt_snooze5min);
      snooze10min=(TextView)view.findViewById(R.id.txt_snooze10min);
      snooze15min=(TextView)view.findViewById(R.id.txt_snooze15min);
      toggleAlarmVibrateOn=(ToggleButton)view.findViewById(R.id.toggleAlarmVibrateOn);
      // The App object holds the id of the alarm being edited and the Bluetooth state that the
      // vibrate option depends on.
      globalVariables = (App) getActivity().getApplication();
      // Without a Bluetooth LE connection the vibrate toggle can't be changed here, but onResume
      // can still set it to checked from a stored alarm.
      if(!globalVariables.isBle()){
         toggleAlarmVibrateOn.setEnabled(false);
      }
      mItems = new ArrayList<Melody>();
      mItems.add(new Melody(R.raw.digital_clock,"Digital Alarm Clock"));
      mItems.add(new Melody(R.raw.vinrage_clock,"Vintage Alarm Clock"));
      mItems.add(new Melody(R.raw.jamaican_sun,"Jamaican Sun"));
      mItems.add(new Melody(R.raw.bright_morning,"Bright Morning"));
      return view;
   }
   @Override
   public void onResume(){
      super.onResume();
      // This runs on every resume, before the formLoaded check, so the play/stop background always
      // matches the player even when the form is not reloaded.
      if(mPlayer!=null){
         if(mPlayer.isPlaying()){
            linearLayoutPlay.setBackgroundResource(R.drawable.btn_stop);
         }else{
            linearLayoutPlay.setBackgroundResource(R.drawable.btn_play);
         }

      }else{
         linearLayoutPlay.setBackgroundResource(R.drawable.btn_play);
      }
      if(formLoaded){
         return;
      }
      formLoaded=true;
      // Shows the name for the current mIndex first; both branches below then replace mIndex and
      // set the name again.
      btnPlay.setText(mItems.get(mIndex).getName());
      // An id of -1 means a new alarm: the form shows the current time and no days selected.
      if(globalVariables.getCurAlarmId()==-1){
         // "hh:mma" is a 12-hour clock with an AM/PM marker, so 14:30 shows as "02:30PM"; save
         // parses labelTime with this same pattern, so its text must stay in this form.
         SimpleDateFormat format2=new SimpleDateFormat("hh:mma");
         Date date=new Date();
         labelTime.setText(format2.format(date));
         mIndex=0;
         btnPlay.setText(mItems.get(mIndex).getName());
         btnSun.setChecked(false);
         btnMon.setChecked(false);
         btnTue.setChecked(false);
         btnWed.setChecked(false);
         btnThu.setChecked(false);
         btnFri.setChecked(false);
         btnSat.setChecked(false);
         toggleAlarmVibrateOn.setChecked(false);
      }else{
         Alarm alarm=Alarms.getAlarm(getActivity().getContentResolver(),
                 globalVariables.getCurAlarmId());
         SimpleDateFormat format1=new SimpleDateFormat("H:mm");
         SimpleDateFormat format2=new SimpleDateFormat("hh:mma");
         // The minute is not zero-padded, so hour 7, minute 5 gives "7:5". Lenient parsing with
         // "H:mm" still reads it, and it shows as "07:05AM".
         String timeStr=String.valueOf(alarm.hour)+":"+String.valueOf(alarm.minutes);
         try
         {
            labelTime.setText(format2.format(format1.parse(timeStr)));
         }
         catch (ParseException e)
         {
            e.printStackTrace();
         }
         // Selects the stored alarm's alert among the four melodies, falling back to index 0 as
         // calIndex does.
         mIndex=calIndex(alarm.alert);
         btnPlay.setText(mItems.get(mIndex).getName());
         // Index 0 is read as Monday through index 5 as Saturday, with Sunday at index 6, the same
         // order as the bits that calWeek builds.
         boolean[]dayOfWeek=alarm.daysOfWeek.getBooleanArray();
         btnSun.setChecked(dayOfWeek[6]);
         btnMon.setChecked(dayOfWeek[0]);
         btnTue.setChecked(dayOfWeek[1]);
         btnWed.setChecked(dayOfWeek[2]);
         btnThu.setChecked(dayOfWeek[3]);
         btnFri.setChecked(dayOfWeek[4]);
         btnSat.setChecked(dayOfWeek[5]);
         toggleAlarmVibrateOn.setChecked(alarm.wakeToVibrate);
      }

   }
   /**
    * Walks mItems comparing each Uri with the given one; for example, an alert equal to the third
    * item's Uri stops the loop at 2, and a null Uri never matches, so it falls through.
    */
   public int calIndex(Uri uri){
      int i=0;
      for(;i<mItems.size();i++){
         if(uri!=null&&uri.equals(mItems.get(i).getUri())){
            break;
         }
      }
      // unknown melody falls back to the first one
      return i<mItems.size()?i:0;
   }
   /**
    * Stopping releases a playing preview so sound does not go on after the screen is left;
    * onResume then shows the play background again.
    */
   @Override
   public void onStop(){
      super.onStop();
      if(mPlayer!=null&&mPlayer.isPlaying()){
         stopPlayer();
      }
   }
   /**
    * Releases any player still held here, in case playback was stopped without going through
    * stopPlayer.
    */
   @Override
   public void onDestroy()
   {
      Log.d(TAG,"onDestroy");
      super.onDestroy();
      if(mPlayer!=null){
         mPlayer.reset();
         mPlayer.release();
         mPlayer=null;
      }
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);

      // Clicks and startPlayer use mainActivity, so no click can be handled before this assignment
      // has run.
      mainActivity = (MainActivity) getActivity();

      // One listener instance serves all seven day toggles and tells them apart by view id.
      CheckedChangeListener checkedChangeListener = new CheckedChangeListener();

      btnSun.setOnCheckedChangeListener(checkedChangeListener);
      btnMon.setOnCheckedChangeListener(checkedChangeListener);
      btnTue.setOnCheckedChangeListener(checkedChangeListener);
      btnWed.setOnCheckedChangeListener(checkedChangeListener);
      btnThu.setOnCheckedChangeListener(checkedChangeListener);
      btnFri.setOnCheckedChangeListener(checkedChangeListener);
      btnSat.setOnCheckedChangeListener(checkedChangeListener);

      btnPlay.setOnClickListener(clickListener);
      btnPre.setOnClickListener(clickListener);
      btnNext.setOnClickListener(clickListener);
      btnCancel.setOnClickListener(clickListener);
      btnSave.setOnClickListener(clickListener);
      labelTime.setOnClickListener(clickListener);
      snooze5min.setOnClickListener(clickListener);
      snooze10min.setOnClickListener(clickListener);
      snooze15min.setOnClickListener(clickListener);
   }
   /**
    * Created with the fragment and attached in onActivityCreated; a single switch on the view id
    * handles every clickable widget on the form.
    */
   View.OnClickListener clickListener = new View.OnClickListener()
   {
      @Override
      public void onClick(View v)
      {
         switch(v.getId()){
            case R.id.labelTime:
               // The picker opens at the current clock time rather than the time already shown;
               // the final false argument asks for a 12-hour picker.
               Calendar c = Calendar.getInstance();
               c.setTimeInMillis(System.currentTimeMillis());
               int hour = c.get(Calendar.HOUR_OF_DAY);
               int minute = c.get(Calendar.MINUTE);
               TimePickerDialog dialog = new TimePickerDialog(mainActivity, new TimePickerDialog.OnTimeSetListener(){
                  public void onTimeSet(TimePicker view, int hour, int minute){
                     Log.d(TAG,String.valueOf(hour)+":"+minute);
                     SimpleDateFormat format2=new SimpleDateFormat("hh:mma");
                     SimpleDateFormat format1=new SimpleDateFormat("H:mm");
                     // The picker gives hours 0-23, which "H:mm" reads as they are, so an afternoon
                     // hour comes out with PM.
                     String str=String.valueOf(hour)+":"+String.valueOf(minute);
                     try {
                        labelTime.setText(format2.format(format1.parse(str)));
                     } catch (ParseException e) {
                        e.printStackTrace();
                     }
                  }
               }, hour, minute, false);
               dialog.show();
               break;
            case R.id.btnCancel:
               // Leaves without saving; save ends with the same two navigation calls.
               mainActivity.goToFragment(3);
               globalVariables.setViewSelection(Constants.LAYOUT_ALARM);
               break;
            case R.id.btnSave:
               //vibrate alarms need the bluetooth connection
               if(toggleAlarmVibrateOn.isChecked()){
                  // If the connection fails, only a toast is shown; the save still continues with
                  // vibrate left on.
                  if(!MainActivity.autoConnectBT(mainActivity,globalVariables)){
                     CustomToast.showToast(mainActivity,"bluetooth disconnect",1000);
                  }
               }
               Log.d(TAG,"Save, alarm id = "+globalVariables.getCurAlarmId());
               // Stops any preview before leaving the screen.
               if(mPlayer!=null&&mPlayer.isPlaying()){
                  stopPlayer();
               }
               String alarmStr=(String)labelTime.getText();
               SimpleDateFormat format2=new SimpleDateFormat("hh:mma");
               Date date=null;
               try
               {
                  // Reads the time back from the label: "07:05PM" parses to a Date whose getHours
                  // is 19 and getMinutes is 5; if parsing fails, the handler returns and nothing
                  // is saved or shown.
                  date=format2.parse(alarmStr);
               }
               catch (ParseException e)
               {
                  e.printStackTrace();
                  return;
               }
               if(globalVariables.getCurAlarmId() ==-1){//add
                  // A nonzero day mask means a repeating alarm, limited by normalAlarmQty; a mask
                  // of 0 means a one-off alarm, limited by delayAlarmQty.
                  if(calWeek()>0) {
                     if (AlarmFragment.normalAlarmQty == 3) {
                        // Leaves the handler with no message and stays on this screen.
                        break;
                     }
                  }else{
                     if (AlarmFragment.delayAlarmQty == 2) {
                        CustomToast.showToast(mainActivity, "you can set at most 2 nonrepeat vibrate alarms!", 1000);
                        break;
                     }
                  }
                  Alarm alarm=new Alarm();
                  // An id of -1 marks the alarm as new for Alarms.addAlarm.
                  alarm.id = -1;
                  alarm.enabled=true;
                  alarm.hour=date.getHours();
                  alarm.minutes=date.getMinutes();
                  alarm.daysOfWeek=new Alarm.DaysOfWeek(calWeek());
                  alarm.vibrate=false;
                  alarm.label="";
                  alarm.alert=mItems.get(mIndex).getUri();
                  alarm.wakeToVibrate=toggleAlarmVibrateOn.isChecked();
                  Alarms.addAlarm(mainActivity,alarm);
                  mainActivity.goToFragment(3);
                  globalVariables.setViewSelection(Constants.LAYOUT_ALARM);
               }else{//update
                  // Reloads the stored alarm, overwrites the fields the form controls, and writes
                  // it back through setAlarm.
                  Alarm alarm=Alarms.getAlarm(getActivity().getContentResolver(),
                          globalVariables.getCurAlarmId());
                  // Saving always enables the alarm and clears its label and vibrate fields,
                  // whatever they were before.
                  alarm.enabled=true;
                  alarm.hour=date.getHours();
                  alarm.minutes=date.getMinutes();
                  alarm.daysOfWeek=new Alarm.DaysOfWeek(calWeek());
                  alarm.vibrate=false;
                  alarm.label="";
                  alarm.alert=mItems.get(mIndex).getUri();
                  alarm.wakeToVibrate=toggleAlarmVibrateOn.isChecked();
                  Alarms.setAlarm(mainActivity,alarm);
                  mainActivity.goToFragment(3);
                  globalVariables.setViewSelection(Constants.LAYOUT_ALARM);
               }
               break;
            case R.id.btnPlay:
               // The play button toggles: it stops a preview that is playing, and otherwise starts
               // the current melody.
               if(mPlayer!=null){
                  if(mPlayer.isPlaying()){
                     stopPlayer();
                  }else{
                     startPlayer();
                  }
               }else{
                  startPlayer();
               }
               break;
            case R.id.btnPre:
               // Wraps from the first melody to the last, so with four items index 0 becomes 3.
               mIndex=mIndex-1;
               if(mIndex<0){
                  mIndex=mItems.size()-1;
               }
               // A preview that is playing restarts with the new melody; with no player, moving to
               // another melody also starts playing it.
               if(mPlayer!=null){
                  if(mPlayer.isPlaying()){
                     stopPlayer();
                     startPlayer();
                  }
               }else{
                  startPlayer();
               }
               break;
            case R.id.btnNext:
               // Wraps from the last melody back to the first, so index 3 becomes 0.
               mIndex=mIndex+1;
               if(mIndex>=mItems.size()){
                  mIndex=0;
               }
               if(mPlayer!=null){
                  if(mPlayer.isPlaying()){
                     stopPlayer();
                     startPlayer();
                  }
               }else{
                  startPlayer();
               }
               break;
            case R.id.txt_snooze5min:
               // The chosen snooze option gets a white background and grey text, and the other two
               // get the reverse, so exactly one option looks selected.
               snooze5min.setTextColor(Color.parseColor("#a6a6a6"));
               snooze5min.setBackgroundColor(Color.parseColor("#ffffff"));
               snooze10min.setTextColor(Color.parseColor("#ffffff"));
               snooze10min.setBackgroundColor(Color.parseColor("#a6a6a6"));
               snooze15min.setTextColor(Color.parseColor("#ffffff"));
               snooze15min.setBackgroundColor(Color.parseColor("#a6a6a6"));
               snoozeDuration=5;
               break;
            case R.id.txt_snooze10min:
               snooze5min.setTextColor(Color.parseColor("#ffffff"));
               snooze5min.setBackgroundColor(Color.parseColor("#a6a6a6"));
               snooze10min.setTextColor(Color.parseColor("#a6a6a6"));
               snooze10min.setBackgroundColor(Color.parseColor("#ffffff"));
               snooze15min.setTextColor(Color.parseColor("#ffffff"));
               snooze15min.setBackgroundColor(Color.parseColor("#a6a6a6"));
               snoozeDuration=10;
               break;
            case R.id.txt_snooze15min:
               snooze5min.setTextColor(Color.parseColor("#ffffff"));
               snooze5min.setBackgroundColor(Color.parseColor("#a6a6a6"));
               snooze10min.setTextColor(Color.parseColor("#ffffff"));
               snooze10min.setBackgroundColor(Color.parseColor("#a6a6a6"));
               snooze15min.setTextColor(Color.parseColor("#a6a6a6"));
               snooze15min.setBackgroundColor(Color.parseColor("#ffffff"));
               snoozeDuration=15;
               break;
            default:
               break;
         }
      }
   };
   /**
    * Packs the day toggles into a bit mask with Monday as bit 0 through Saturday as bit 5 and
    * Sunday as bit 6; Monday, Wednesday and Sunday give 1 + 4 + 64 = 69, and no days give 0.
    */
   public int calWeek(){
      int sunOrder=btnSun.isChecked()?1:0;
      int monOrder=btnMon.isChecked()?1:0;
      int tuesOrder=btnTue.isChecked()?1:0;
      int wedOrder=btnWed.isChecked()?1:0;
      int thursOrder=btnThu.isChecked()?1:0;
      int friOrder=btnFri.isChecked()?1:0;
      int satOrder=btnSat.isChecked()?1:0;
      return (int) (sunOrder * Math.pow(2, 6) +
              satOrder* Math.pow(2, 5) +
              friOrder* Math.pow(2, 4) +
              thursOrder* Math.pow(2, 3) +
              wedOrder* Math.pow(2, 2) +
              tuesOrder* Math.pow(2, 1) +
              monOrder * Math.pow(2, 0)
      );
   }
   /**
    * Callers check that mPlayer is non-null first. The player is stopped, reset and released in
    * that order, then dropped so the next play creates a new one.
    */
   public void stopPlayer(){
      mPlayer.stop();
      mPlayer.reset();
      mPlayer.release();
      mPlayer = null;
      linearLayoutPlay.setBackgroundResource(R.drawable.btn_play);
   }
   /**
    * Creates a new player for the current melody's raw resource on every call; the caller must
    * have released any earlier player, or that one stays unreleased.
    */
   public void startPlayer(){
      btnPlay.setText(mItems.get(mIndex).getName());
      mPlayer = MediaPlayer.create(mainActivity,mItems.get(mIndex).getId());
      mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mPlayer.start();
      mPlayer.setVolume(1f, 1f);
      linearLayoutPlay.setBackgroundResource(R.drawable.btn_stop);
      // When a preview ends on its own, the player is released and nulled here, so the next tap on
      // play starts a new one.
      mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
         @Override
         public void onCompletion(MediaPlayer mp) {
            mPlayer.release();
            mPlayer=null;
            linearLayoutPlay.setBackgroundResource(R.drawable.btn_play);
         }
      });
   }

   /**
    * Colors a day label blue when it is checked and white when not; because setChecked only
    * notifies on a real change, days that onResume leaves unchanged keep their layout color.
    */
   class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener
   {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
         switch (buttonView.getId()) {
            case R.id.btnSun:
               if(isChecked){
                  btnSun.setTextColor(getResources().getColor(R.color.blue));
               }else{
                  btnSun.setTextColor(getResources().getColor(R.color.white));
               }
               break;
            case R.id.btnMon:
               if(isChecked){
                  btnMon.setTextColor(getResources().getColor(R.color.blue));
               }else{
                  btnMon.setTextColor(getResources().getColor(R.color.white));
               }
               break;
            case R.id.btnTue:
               if(isChecked){
                  btnTue.setTextColor(getResources().getColor(R.color.blue));
               }else{
                  btnTue.setTextColor(getResources().getColor(R.color.white));
               }
               break;
            case R.id.btnWed:
               if(isChecked){
                  btnWed.setTextColor(getResources().getColor(R.color.blue));
               }else{
                  btnWed.setTextColor(getResources().getColor(R.color.white));
               }
               break;
            case R.id.btnThu:
               if(isChecked){
                  btnThu.setTextColor(getResources().getColor(R.color.blue));
               }else{
                  btnThu.setTextColor(getResources().getColor(R.color.white));
               }
               break;
            case R.id.btnFri:
               if(isChecked){
                  btnFri.setTextColor(getResources().getColor(R.color.blue));
               }else{
                  btnFri.setTextColor(getResources().getColor(R.color.white));
               }
               break;
            case R.id.btnSat:
               if(isChecked){
                  btnSat.setTextColor(getResources().getColor(R.color.blue));
               }else{
                  btnSat.setTextColor(getResources().getColor(R.color.white));
               }
               break;

         }
      }
   }

}
