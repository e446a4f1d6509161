/*
 * Main screen of an online radio player: it shows the station list, the Play/Stop, previous and
 * next buttons, the current artist and title, and the total megabytes downloaded. It never drives
 * playback itself. Every command and list change goes to PlayerService as a LocalBroadcastManager
 * intent, and the screen changes only when the service broadcasts back. onResume registers the
 * receiver, starts the service and asks for the station list, and onPause unregisters it, so
 * updates arrive only while the screen is in the foreground. The chosen station index, the stored
 * download total and the interface language live in the default SharedPreferences.
 */
package com.zenvovan.onlineradioplayer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvovan.onlineradioplayer.prefs.MainPreferenceActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Its fields mirror the player state last reported by the service. Its buttons and list only send
 * requests.
 */
public class MainActivity extends Activity {
	Button PlayStopButton = null;
	Button PrevStationButton = null;
	Button NextStationButton = null;
	ImageButton addNewSationButton = null;
	TextView ArtistTextView = null;
	TextView TitleTextView = null;
	TextView DownloadedTextView = null;
	ListView StationsList = null;
	/**
	 * Changed only in OnPlayerStatusChanged, which compares it with the new value to find start
	 * and stop transitions before overwriting it.
	 */
	Boolean isPlaying = false; // Плеер играет музыку
	Boolean isOnPhoneCall = false; // Телефон на линии	
	Boolean isBTConnected = false; // Подключено ли устройство bluetooth
	PlayerService.PlayerStatuses PlayerStatus = PlayerService.PlayerStatuses.Stopped;
	/**
	 * Counted as playing by the Play/Stop handler, so a press during auto-reconnect sends STOP,
	 * not PLAY.
	 */
	Boolean isOnAutoReconnect = false; // Программа повторно пытается подключиться к потоку
	/**
	 * Starts from the stored "TotalMBDownloaded" value, then each STATISTICS_UPDATE replaces it
	 * with the total sent by the service; the value is not added to.
	 */
	float Total_MB_Recived = 0f; // Общая сумма скачанных данных			
	TrackInfo CurrentTrackInfo = new TrackInfo(); // Данные проигрываемой в данный момент композиции

	String StreamURL = "";
	
	/**
	 * The adapter is rebuilt on every list reload. Code that needs the current rows, such as the
	 * context menu, reads it through this field.
	 */
	RadioStationListAdapter RadioStationsAdapter = null;	
	ArrayList<RadioStation> RadioStationsList = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Читаем язык программы из настроек
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		// With no stored value the default "EN" is used, which updateLanguage maps to the "en"
		// locale.
		String lang = settings.getString("prefs_locale", "EN");
		// The locale is applied before setContentView, so the layout is inflated with the chosen
		// language's resources.
		updateLanguage(MainActivity.this, lang);		
		
		setContentView(R.layout.activity_main);
		
		Initialise();
		
		// Если требуется - запрашиваем разрешение на доступ к телефону
		Intent intent = getIntent();
		// When the launch intent carries the extra, only its value decides: true asks for the
		// permission and false asks nothing. Only when the extra is absent is the current grant
		// checked.
		if (intent.hasExtra("PERMISSION_READ_PHONE_STATE_REQEST")) {
			if (intent.getBooleanExtra("PERMISSION_READ_PHONE_STATE_REQEST", false)) {
				RequestPermission_READ_PHONE_STATE();
			}
		} else if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			RequestPermission_READ_PHONE_STATE();
		}
	}

	@Override
	protected void onDestroy() {
		// PreDestroyFinalisation only writes two debug log lines.
		PreDestroyFinalisation();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.menu_exit:
				// Passing false makes CloseProgramm ask for confirmation before finishing.
				CloseProgramm(false);
				return true;
			case R.id.menu_preferences:
				intent = new Intent();
				intent.setClass(this, MainPreferenceActivity.class);
				startActivity(intent);
				return true;
			case R.id.menu_service_restart:
				try {
					// This blocks the UI thread for the 100 ms pause inside RestartServive.
					RestartServive();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override 
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) { 
	      super.onCreateContextMenu(menu, v, menuInfo);
	      int id = v.getId();
	      // Only the station list was registered for a context menu in Initialise, so other views
	      // get no items here.
	      if (id== R.id.StationsList) {
	    	  MenuInflater inflater = getMenuInflater();
	    	  inflater.inflate(R.menu.stations_context_menu, menu);
	      }
    } 

	  // Если пользователь выбрал пункт контекстного меню
	  @Override
	  public boolean onContextItemSelected(MenuItem item) {
	    // The position comes from the long-pressed row, which StationListItem_OnLongClick has
	    // already checked and saved as the selected station.
	    AdapterContextMenuInfo acmi = (AdapterContextMenuInfo) item.getMenuInfo();	    
	    switch (item.getItemId()) {
	    case R.id.stations_menu_delete:
	      AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setNegativeButton(R.string.No, new AlertDialog.OnClickListener() 
          {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                    // The No button cancels and then dismisses, so the station is left untouched.
                    dialog.cancel();
                    dialog.dismiss();
                }
          });
          builder.setPositiveButton(R.string.Yes, new AlertDialog.OnClickListener() 
          {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                	// This only sends a removal request. The visible list changes only when the
                	// service answers with STATION_LIST_CHANGED and a new LIST.
                	DeleteStaionFromList(acmi.position);
      	    	    dialog.dismiss();
                }
          });
          builder.setMessage(R.string.delete_staion_question);
          builder.create().show();
	      return true;
	    case R.id.stations_menu_edit:
	      // The adapter's own station object is passed, so editing changes that object directly.
	      ShowStationDialog(RadioStationsAdapter.getItem(acmi.position));
	      return true;
	    default:
	      return super.onContextItemSelected(item);
	    }
	  } 
	  	
	// Запрос разрешения на доступ к телефону
	public void RequestPermission_READ_PHONE_STATE() {
		// Проверка на разрешение доступа к телефону
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			// Разрешение не получено, проверка необходимости показа диалога
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.READ_PHONE_STATE)) {
				// Если необходимо показать диалог - показываем, по нажатию на
				// его кнопку происходит запрос разрешения на доступ к телефону
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// This branch runs only when the system says an explanation should be shown first.
				// The request is made only after the user presses OK.
				builder.setTitle(getResources().getString(
						R.string.PERMISSION_READ_PHONE_STATE_RQ_DIALOG_TITLE));
				builder.setMessage(getResources().getString(
						R.string.PERMISSION_READ_PHONE_STATE_RQ_DIALOG_MESSAGE));
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The request code must match the one checked in
								// onRequestPermissionsResult, or no service restart follows the
								// grant.
								ActivityCompat
										.requestPermissions(
												MainActivity.this,
												new String[] { Manifest.permission.READ_PHONE_STATE },
												PlayerService.PERMISSION_READ_PHONE_STATE_RQ_CODE);
							}
						});
				// If the permission is already granted, neither branch runs and no dialog or
				// request appears.
				builder.create().show();
			} else {
				// Необходимости показа диалога нет, разрешение на доступ к телефону не
				// получено - запрашиваем разрешение.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.READ_PHONE_STATE },
						PlayerService.PERMISSION_READ_PHONE_STATE_RQ_CODE);
			}
		}		
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves the whole task to the background instead of finishing the activity, so the
		// screen and its receiver state survive until the user chooses Exit.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Нажимаем кнопку Назад - сворачиваем приложение
			moveTaskToBack(true);
			return true;
		}
		// Нажимают кнопку завершения звонка - сворачиваем приложение
		if ((keyCode == KeyEvent.KEYCODE_ENDCALL)) {
			// The end-call key is handled the same way, so hanging up does not close the screen.
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// При получении разрешения на доступ к телефону перезапускаем сервис
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Only the single READ_PHONE_STATE request is handled. An empty grantResults, which
		// happens when the request is interrupted, triggers no restart.
		if (requestCode == PlayerService.PERMISSION_READ_PHONE_STATE_RQ_CODE) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				try {
					// The service is stopped and started again after the grant.
					RestartServive();
				} catch (Exception ex) {
					Log.e("RestartServive", ex.getMessage().toString());
				}
			}
		}
	}

	/**
	 * The listener is kept in a field because SharedPreferences holds registered listeners only
	 * weakly. An anonymous listener passed inline could be collected and stop firing.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener SharedPreferences_ChangeListene = new SharedPreferences.OnSharedPreferenceChangeListener() {
		// При изменении настроек читаем их новое значение
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {			
			// Если изменился язык
			if (key.equals("prefs_locale")) {
				// Here the default is "en-US", which matches neither "EN" nor "RU" and so becomes
				// the "en_US" locale. Views already on screen keep their current text; only
				// resources loaded later use the new locale.
				String locale = prefs.getString("prefs_locale", "en-US");
				updateLanguage(MainActivity.this, locale);
			}
		}
	};
	
	public void setSelectedRadioStation(int StationIndex) {
		// Читаем настройки
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);		
		// Записываем запрашиваемое значение и сохраняем
		Editor SP_editor = settings.edit();
		SP_editor.putInt("SelectedRadioStation", StationIndex);
		// commit writes synchronously, so the index is stored before the handler returns.
		SP_editor.commit();		
		return;
	}

	public int getSelectedRadioStation() {
		int result = 0;
		// Читаем настройки
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		// Извлекаем запрашиваемое значение		
		result = settings.getInt("SelectedRadioStation", 0);
		return result;
	}

	
	// Читаем настройки
	public float getTotalMBRecived() {
		float result = 0f;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
		// Read once in Initialise. This screen only shows the total and never writes it back.
		result = settings.getFloat("TotalMBDownloaded", 0f);
		return result;
	}
	
	/**
	 * Returns a usable row index or -1 for an empty list. For example, with 5 rows a checked
	 * position of 7 becomes 0, and the -1 that ListView returns when nothing is checked also
	 * becomes 0.
	 */
	private int GetSelectedStationIndex() {
		if (StationsList.getCount() > 0) {
			int idx = StationsList.getCheckedItemPosition();
			if (idx > (StationsList.getCount()-1)) idx = 0;
			if (idx < 0) idx = 0;
			return idx;
		}
		else return -1;
	}
	
	private RadioStation GetSelectedStation() {
		if (GetSelectedStationIndex() >= 0) {
			// The index is computed a second time here, which gives the same result because
			// nothing changes between the two calls.
			Object s = StationsList.getItemAtPosition(GetSelectedStationIndex());
			return (RadioStation)s;
		} else return null;
	}

	private String GetSelectedStationName() {
		RadioStation s = GetSelectedStation();
		// The result is never null: no stations or a station with no title both give "".
		String result = "";
		if (s != null) {
			result = s.getTitle();
			if (result == null) {
				result = "";
			}
		}		
		return result;
	}
	
	private void DeleteStaionFromList(int StaionIndex) {
		// The index is the adapter position from the context menu. The service receives the whole
		// station object to find what to remove.
		RadioStation s = RadioStationsAdapter.getItem(StaionIndex);
		if (s != null) {
			Intent intent = new Intent("STATION_LIST_REMOVE");
			intent.putExtra("BY", "CLIENT");			
			intent.putExtra("STATION_OBJECT", s);
			sendMessage(intent);
		}
	}
	
	private void AddStationToStationsList(String StationTitle, String StationURL) {
		// Only the title and URL are sent, and the service builds the new station. Until it
		// broadcasts the new list, the station does not appear here.
		Intent intent = new Intent("STATION_LIST_ADD");
		intent.putExtra("BY", "CLIENT");
		intent.putExtra("STATION_TITLE", StationTitle);
		intent.putExtra("STATION_URL", StationURL);
		sendMessage(intent);
	}
	
	private void getRadioStationsList() {
		// The answer comes back asynchronously as STATION_LIST_CHANGED with BY set to SERVICE and
		// a LIST extra, handled by mMessageReceiver.
		Intent intent = new Intent("STATION_LIST_GET");
		intent.putExtra("BY", "CLIENT");
		sendMessage(intent);		
	}
	
	// Получить список станций от сервиса
	private void LoadRadioStationsList(ArrayList<RadioStation> List) {
		// The list is locked and the add button hidden while it is refilled, then both are shown
		// again unless the player is playing.
		setRadioStationsListEnabled(false);

		// Clearing the adapter also clears RadioStationsList, since an ArrayAdapter built on a
		// list uses that list as its storage.
		RadioStationsAdapter.clear();
		RadioStationsList.clear();
		RadioStationsList.addAll(List);
		// A fresh adapter over the refilled list replaces the old one in both the field and the
		// ListView, so the context menu and edit dialog read the new rows.
		RadioStationsAdapter = new RadioStationListAdapter(this, R.layout.listitem_radistation, RadioStationsList);
		StationsList.setAdapter(RadioStationsAdapter);
		
		// The saved index from preferences is scrolled to and checked again, because a new adapter
		// starts with no checked row.
		StationsList.setSelection(getSelectedRadioStation());
		StationsList.setItemChecked(getSelectedRadioStation(), true);
		RadioStationsAdapter.notifyDataSetChanged();		
		
		// If playback is running, the list stays locked after the reload, matching what
		// OnPlayerStatusChanged set on the start transition.
		setRadioStationsListEnabled(!isPlaying);
	}
	
	// Заблокировать/разблокировать список станций
	private void setRadioStationsListEnabled(Boolean isEnabled) {
		// The list and the add button are enabled or disabled at once. Visibility changes only
		// when the animation ends, so the button can briefly be visible while disabled.
		StationsList.setEnabled(isEnabled);
		addNewSationButton.setEnabled(isEnabled);
		
		if (isEnabled) {
			final Animation PlayStopButtonFadeIn = AnimationUtils.loadAnimation(this, R.anim.playstop_button_animation_out);
			
			PlayStopButtonFadeIn.setAnimationListener(new AnimationListener() {
				@Override public void onAnimationStart(Animation arg0) { }			
				@Override public void onAnimationRepeat(Animation arg0) { }				
				@Override
				public void onAnimationEnd(Animation arg0) {
					// Если включение блока - показываем кнопку добавления станции
					addNewSationButton.setVisibility(View.VISIBLE);
				}
			});
			addNewSationButton.startAnimation(PlayStopButtonFadeIn);			
		} else {
			final Animation PlayStopButtonFadeOut = AnimationUtils.loadAnimation(this, R.anim.playstop_button_animation_in);
			
			PlayStopButtonFadeOut.setAnimationListener(new AnimationListener() {
				@Override public void onAnimationStart(Animation arg0) { }			
				@Override public void onAnimationRepeat(Animation arg0) { }				
				@Override
				public void onAnimationEnd(Animation arg0) {
					// Если выключение блока - скрываем кнопку добавления станции
					addNewSationButton.setVisibility(View.GONE);					
				}
			});
			addNewSationButton.startAnimation(PlayStopButtonFadeOut);
		}		
	}
	
	/**
	 * Called for every STATE_CHANGED broadcast. The four flags are always copied, but the button
	 * and list change only on a real transition. For example, isPlaying false followed by a report
	 * of true toggles the button to Stop and locks the list, and a repeated true does nothing
	 * more.
	 */
	private void OnPlayerStatusChanged(Boolean isPlaying_NewStatus,
			Boolean isBTConnected_NewStatus,
			Boolean isOnPhoneCall_NewStatus, Boolean isOnAutoReconnect_NewStatus,
			PlayerService.PlayerStatuses NewPlayerStatus) {		
		isOnAutoReconnect = isOnAutoReconnect_NewStatus;
		PlayerStatus = NewPlayerStatus;
		isBTConnected = isBTConnected_NewStatus;
		isOnPhoneCall = isOnPhoneCall_NewStatus;
		if (isPlaying_NewStatus && !isPlaying) {
			// Включилось воспроизведение
			ToglePlayStopButton(true);
			setRadioStationsListEnabled(false);
		} else if (!isPlaying_NewStatus && isPlaying) {
			// Отключилось воспроизведение
			ToglePlayStopButton(false);
			setRadioStationsListEnabled(true);			
		}
		// isPlaying is updated last because both branches above compare against its old value.
		isPlaying = isPlaying_NewStatus;
	}
	
	private void Initialise() {
		// The stored total is loaded before setTotalDownloadedMBText below shows it.
		Total_MB_Recived = getTotalMBRecived();
		
		PlayStopButton = (Button) findViewById(R.id.PlayStopButton);
		PlayStopButton.setOnClickListener(Button_PlayStopButton_OnClick);
		// Отмечаем, что кнопка в режиме воспроизведения.
		PlayStopButton.setTag(Boolean.valueOf(false));
		
		PrevStationButton = (Button) findViewById(R.id.PrevStationButton);
		PrevStationButton.setOnClickListener(Button_PrevStationButton_OnClick);
		
		NextStationButton = (Button) findViewById(R.id.NextStationButton);
		NextStationButton.setOnClickListener(Button_NextStationButton_OnClick);
		
		addNewSationButton = (ImageButton) findViewById(R.id.addNewSationButton);
		addNewSationButton.setOnClickListener(Button_addNewSation_OnClick);		
		
		
		// Если API < 21 ( KITKAT - 4.4), то не подхватывается цвет бекграунда кнопок из темы
		// принудительно его устанавливаем.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {		    
		    // mutate gives each button its own drawable, so the tint does not spread to other
		    // views that share the same background resource.
		    PlayStopButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.MainTextColor), PorterDuff.Mode.SRC_IN);
		    PrevStationButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.MainTextColor), PorterDuff.Mode.SRC_IN);
		    NextStationButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.MainTextColor), PorterDuff.Mode.SRC_IN);
		}		
		
		ArtistTextView = (TextView) findViewById(R.id.ArtistText);		
		TitleTextView = (TextView) findViewById(R.id.TitleText);
		
		DownloadedTextView = (TextView) findViewById(R.id.DownloadedTextView);
		
		StationsList = (ListView)findViewById(R.id.StationsList);
		RadioStationsList = new ArrayList<RadioStation>(); 
		// The adapter is built over an empty list. Rows appear only after the service answers the
		// request sent in onResume.
		RadioStationsAdapter = new RadioStationListAdapter(this, R.layout.listitem_radistation, RadioStationsList);
		StationsList.setAdapter(RadioStationsAdapter);
		StationsList.setTextFilterEnabled(false);
		// Single choice mode is what makes getCheckedItemPosition and setItemChecked track one
		// selected station.
		StationsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		StationsList.setLongClickable(true);
		StationsList.setOnItemClickListener(StationListItem_OnClick);
		StationsList.setOnItemLongClickListener(StationListItem_OnLongClick);
		// Needed for onCreateContextMenu to be called on long press of a row.
		registerForContextMenu(StationsList);
		StationsList.setFocusableInTouchMode(true);
		

		// Надписи при запуске не отображаются
		ArtistTextView.setText("");
		TitleTextView.setText("");
		DownloadedTextView.setText("");

		// Настраиваем отслеживание изменений в настройках
		PreferenceManager.getDefaultSharedPreferences(MainActivity.this).registerOnSharedPreferenceChangeListener(SharedPreferences_ChangeListene);
		// Проигрыватель находится в состоянии "Остановлен".
		PlayerStatus = PlayerService.PlayerStatuses.Stopped;
		
		// The text is written through runOnUiThread, which runs at once because onCreate is
		// already on the UI thread.
		setTotalDownloadedMBText(Total_MB_Recived);		
	}	

	/**
	 * A tap only saves the index to preferences. No intent is sent to the service from here.
	 */
	OnItemClickListener StationListItem_OnClick = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent,
                final View view, int position, long id) {
        	// Выбранная станция нам как бы по барабану, нам главное, что она выбрана. Remmember it!
        	setSelectedRadioStation(position);
        }
    };
	
	OnItemLongClickListener StationListItem_OnLongClick = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Запомним, какой элемент был нажат и выделим его
			setSelectedRadioStation(position);
			// The row is checked so the long-pressed station stays highlighted while the context
			// menu is open.
			StationsList.setItemChecked(position, true);
			// Returning false leaves the long click unconsumed, so the list goes on to open the
			// registered context menu.
			return false;
		}
	};
	
	private View.OnClickListener Button_PlayStopButton_OnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Кнопка Play/Stop нажата. Играет ли сейчас проигрыватель?
			if (isPlaying || isOnAutoReconnect) {
				PlayerStop();
			} else {
				PlayerStart();
			}
		}
	};

	private View.OnClickListener Button_PrevStationButton_OnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// The animation is only visual; the command is sent at once, without waiting for it to
			// end.
			PrevStationButton.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.prev_track_button_animation));
			switchToPrevStation();
		}
	};

	private View.OnClickListener Button_NextStationButton_OnClick = new View.OnClickListener() {
		public void onClick(View v) {
			NextStationButton.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.next_track_button_animation));
			switchToNextStation();
		}
	};
	
	// Обработчик нажатия кнопки добавления станции
	private View.OnClickListener Button_addNewSation_OnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// A null station puts the dialog in add mode with empty fields.
			ShowStationDialog(null);
		}
	};

	// Диалог добавления станции, или изменения EditedStation, если она задана. The station object
	// is the one in the service's list, so the service only has to save it.
	private void ShowStationDialog(final RadioStation EditedStation) {
			// Показываем диалог добавления станции					
	           AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
	           // The inflated view is captured by the Save handler, which reads the fields from it
	           // when the button is pressed.
	           View VI = getLayoutInflater().inflate(R.layout.track_add_edit_dialog, null);
	           if (EditedStation != null) {
	        	   ((EditText)VI.findViewById(R.id.ET_Station_Title)).setText(EditedStation.getTitle());
	        	   ((EditText)VI.findViewById(R.id.ET_Station_URL)).setText(EditedStation.getURL());
	           }
	           builder.setView(VI)	           	        
	               .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int which) {
	                	   String NewStationName = "";
	                	   String NewStationURL = "";
	                	   try {
	                		   // Text is trimmed, so a title made only of spaces counts as empty.
	                		   // If reading fails, the value stays "".
	                		   NewStationName = ((EditText)VI.findViewById(R.id.ET_Station_Title)).getText().toString().trim();
	                	   } catch (Exception ex) {	                		  
	                	   }
	                	   try {
	                		   NewStationURL = ((EditText)VI.findViewById(R.id.ET_Station_URL)).getText().toString().trim();
	                	   } catch (Exception ex) {	                		  
	                	   }
	                	   
	                	   // The title is checked before the URL, so with both empty only the
	                	   // title message is shown.
	                	   if (NewStationName.length() > 0) {
	                		   if (NewStationURL.length() > 0) {
	                			   // Editing changes the existing station object, then tells the
	                			   // service without sending any list data.
	                			   if (EditedStation != null) {
	                				   EditedStation.setTitle(NewStationName);
	                				   EditedStation.setURL(NewStationURL);
	                				   NotifyRadioListChanged();
	                			   } else {
	                			   // Добавляем станцию в список станций
	                			   AddStationToStationsList(NewStationName, NewStationURL);
	                			   }
	                			   // Закрываем диалог
	  	                		   dialog.dismiss();
	                		   } else {	                			   
	                			   Toast.makeText(MainActivity.this, R.string.message_station_url_cant_be_empty, Toast.LENGTH_SHORT).show();                				   
	                		   }
	                	   }
	                	   else {	                		   
	                		   Toast.makeText(MainActivity.this, R.string.message_station_title_cant_be_empty, Toast.LENGTH_SHORT).show();                				   
	                	   }
	                   }
	               })
	               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                       // Cancel changes nothing, in add mode and in edit mode.
	                       dialog.cancel();
	                   }
	               });	           
	           AlertDialog ad = builder.create();
	           ad.show();		   		
	}
	
	
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		public void onReceive(Context context, Intent intent) {
			String IntentAction = intent.getAction();
			// Each action below must match one added to the IntentFilter in onResume, or it is
			// never delivered.
			if (IntentAction.equals("STATE_CHANGED")) {
				// The extra names must match the ones the service uses, spelled exactly as here,
				// including "IS_PAYING". A missing extra reads as false.
				Boolean NewIsPlayerStatus = intent.getBooleanExtra("IS_PAYING", false);
				Boolean NewIsBTConnected = intent.getBooleanExtra("IS_BT_CONNECTED", false);
				Boolean NewisOnPhoneCall = intent.getBooleanExtra("IS_ON_PHONE_CALL", false);
				Boolean NewisOnAutoReconnect = intent.getBooleanExtra("IS_ON_AUTO_RECONNECT", false);
				// If the STATUS extra is missing this is null, and that null is stored as
				// PlayerStatus.
				PlayerService.PlayerStatuses NewPlayerStatus = (PlayerService.PlayerStatuses) intent.getSerializableExtra("STATUS");
				OnPlayerStatusChanged(NewIsPlayerStatus, NewIsBTConnected, NewisOnPhoneCall, NewisOnAutoReconnect, NewPlayerStatus);
			} else if (IntentAction.equals("TRACK_DATA_UPDATE")) {
				// Only title, artist and album come from the broadcast. The song id, album id,
				// duration and position are passed as zero.
				onTrackChanged(intent.getStringExtra("TITLE"), intent.getStringExtra("ARTIST"), intent.getStringExtra("ALBUM"),0,0,0,0);				
			} else if (IntentAction.equals("STATISTICS_UPDATE")) {
				// Получитли MB_RECIVED;
				Total_MB_Recived = intent.getFloatExtra("MB_RECIVED", 0f);								
				setTotalDownloadedMBText(Total_MB_Recived);
			} else if (IntentAction.equals("SETTINGS_CHANGED")) {
			} else if (IntentAction.equals("STATION_LIST_CHANGED")) {
				// NotifyRadioListChanged broadcasts this same action with BY set to CLIENT, and
				// this receiver hears it too. The check skips the screen's own message and reacts
				// only to the service.
				if (intent.getStringExtra("BY").equals("SERVICE")) {
					if (intent.hasExtra("LIST")) {
						LoadRadioStationsList((ArrayList<RadioStation>)intent.getSerializableExtra("LIST"));
					}
				}
			} else if (IntentAction.equals("STATION_INDEX_CHANGED")) {
				if (intent.getStringExtra("BY").equals("SERVICE")) {
					// A missing INDEX gives 0. The new index is shown but not written to the
					// SelectedRadioStation preference.
					StationsList.setSelection(intent.getIntExtra("INDEX", 0));	
					StationsList.setItemChecked(intent.getIntExtra("INDEX", 0), true);
					RadioStationsAdapter.notifyDataSetChanged();
				}				
			}	
		}
	};

	
	protected void onPause() {
		// After this, broadcasts sent while the screen is paused are lost. onResume makes up for
		// this by asking for the list again.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);
		super.onPause();
	}

	protected void onResume() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("STATE_CHANGED");
		intentFilter.addAction("TRACK_DATA_UPDATE");
		intentFilter.addAction("STATISTICS_UPDATE");
		intentFilter.addAction("SETTINGS_CHANGED");
		intentFilter.addAction("STATION_LIST_CHANGED");
		intentFilter.addAction("STATION_INDEX_CHANGED");
		
		// The receiver is registered before the service is started and the list is requested, so
		// the reply cannot arrive before anyone is listening.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, intentFilter);
		
		// When we need to start our own service, we can do Startservice()
		// within application itself.
		Intent service = new Intent(this, PlayerService.class);
		// RestartServive uses this saved intent, so it relies on onResume having run at least
		// once.
		ServiceIntent = service;
		startService(service);
		
		// Called on every resume, so the list is reloaded each time the screen comes back.
		getRadioStationsList();
		
		super.onResume();
	}
	

	// Подготовка программы к закрытию
	public void PreDestroyFinalisation() {
		// Both log lines use an empty tag.
		Log.d("", "PreDestroyFinalisation started.");
		Log.d("", "PreDestroyFinalisation finished.");
	}

	// Финализация программы, выполняется в UI_Thread
	public void FinishProgramm() {
		PreDestroyFinalisation();
		// Only the activity is finished here. No stop is sent to the service.
		finish();
	}

	// Процедура закрытия программы. Если DontAskQuestion == false - сначала
	// спрашиваем подтверждение у пользователя
	public void CloseProgramm(final Boolean DontAskQuestion) {
		// With confirmation, setCancelable(false) means Back or an outside tap cannot close the
		// dialog; one of the two buttons must be pressed.
		if (!DontAskQuestion) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.close_programm_message_title)
					.setMessage(R.string.close_programm_message_text)
					.setPositiveButton(R.string.Yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									FinishProgramm();
								}
							})
					.setNegativeButton(R.string.No,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).setCancelable(false).create().show();
		} else {
			FinishProgramm();
		}
	}

	/**
	 * The service is stopped, the calling thread sleeps 100 ms, and the service is started again
	 * with the same intent. The pause is why InterruptedException can be thrown.
	 */
	private void RestartServive() throws InterruptedException {
		stopService(ServiceIntent);
		Thread.sleep(100);
		startService(ServiceIntent);
	}

	// Отсылка сообщений сервису
	private void sendMessage(Intent intent) {
		// LocalBroadcastManager delivers only inside this app's process, to every receiver
		// registered for the action, including this activity's own.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	Intent ServiceIntent = null;

	/**
	 * No list is attached. The service is only told that a station object it holds has changed.
	 */
	private void NotifyRadioListChanged() {
		// При изменении списка станций отпавляем его сервису
		Intent intent = new Intent("STATION_LIST_CHANGED");
		intent.putExtra("BY", "CLIENT");				
		sendMessage(intent);
	}
	
	private void PlayerStop() {
		// All player commands share the CONTROL_COMAND action and differ only in the COM extra:
		// PLAY, STOP, NEXT_TRACK or PREV_TRACK.
		Intent intent = new Intent("CONTROL_COMAND");
		intent.putExtra("COM", "STOP");
		sendMessage(intent);
	}

	private void PlayerStart() {
		Intent intent = new Intent("CONTROL_COMAND");
		intent.putExtra("COM", "PLAY");
		sendMessage(intent);
	}
	
	/**
	 * Moving to another station is left to the service. The new row is shown once it broadcasts
	 * STATION_INDEX_CHANGED.
	 */
	public void switchToNextStation() {
		Intent intent = new Intent("CONTROL_COMAND");
		intent.putExtra("COM", "NEXT_TRACK");
		sendMessage(intent);
	}

	public void switchToPrevStation() {
		Intent intent = new Intent("CONTROL_COMAND");
		intent.putExtra("COM", "PREV_TRACK");
		sendMessage(intent);
	}
	
	/**
	 * Shows the total with a space as the thousands separator and exactly two decimals. For
	 * example, 1234.5 becomes "1 234.50 MB" and 0 becomes "0.00 MB".
	 */
	private void setTotalDownloadedMBText(final float TotalMB) {
		// Starting from a US number format fixes the grouping size at three digits whatever the
		// device locale is. The separators are then set explicitly.
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		DecimalFormatSymbols symb = df.getDecimalFormatSymbols();
		symb.setGroupingSeparator(' ');
		symb.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(symb);
		df.setMinimumFractionDigits(2);
		df.setMaximumFractionDigits(2);
		
		// Запись данных в UI_Thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					DownloadedTextView.setText(df.format(TotalMB) + " MB");
				} catch (Exception EX) {
					EX.printStackTrace();
					DownloadedTextView.setText("");
				}				
			}
		});
	}
	
	// Обработчик получения данных о текущем проигрываемом треке
	private void onTrackChanged(String Title, String Artist, String Album, long SongID, long AlbumID, long Duration, long Position) {
		// The album is kept only in CurrentTrackInfo. The screen shows just the artist and the
		// title.
		String ttr_Album = Album;
		// В неоторых потоках приходит не все тэги. Если не пришло значение
		// Album - подставим название радиостанции.
		if (ttr_Album.length() <= 0) {
			// For example, a stream that sends an empty album while "Radio One" is checked stores
			// "Radio One" as the album. With no stations the album stays "".
			ttr_Album = GetSelectedStationName();
		}
		CurrentTrackInfo.setTrackAlbum(ttr_Album);
		CurrentTrackInfo.setTrackArtist(Artist);
		CurrentTrackInfo.setTrackTitle(Title);		
		ArtistTextView.setText(CurrentTrackInfo.getTrackArtist());		
		TitleTextView.setText(CurrentTrackInfo.getTrackTitle());		
	}
		
	// Переключение кнопки "Play-Stop"
	private void ToglePlayStopButton(Boolean NewIsPlayingState) {
		// A missing tag is set to the requested state, which makes the comparison below equal, so
		// no animation plays on that call.
		if (PlayStopButton.getTag() == null) {
			PlayStopButton.setTag(NewIsPlayingState);
		}
		// Если состояние кнопки изменилось
		if (!PlayStopButton.getTag().equals(NewIsPlayingState)) {
			PlayStopButton.setTag(NewIsPlayingState);
			// The icon is swapped only when this first animation ends. The second animation then
			// plays on the new icon.
			final Animation PlayStopButtonFadeIn = AnimationUtils.loadAnimation(this, R.anim.playstop_button_animation_in);
			
			PlayStopButtonFadeIn.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
					
				}
			
				@Override
				public void onAnimationRepeat(Animation arg0) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation arg0) {
					// если PlayStopButton.getTag() вернул значение True -
					// значит сейчас происходит воспроизведение, нужно
					// озаботиться отображением кнопки
					// Stop
					if (PlayStopButton.getTag().equals(true)) {
						PlayStopButton.setBackground(getResources().getDrawable(R.drawable.track_stop_bp));					
					} else {
						PlayStopButton.setBackground(getResources().getDrawable(R.drawable.track_play_bp));
					}
									
					// Если API < 21 ( KITKAT - 4.4), то не подхватывается цвет бекграунда кнопки из темы
					// принудительно его устанавливаем.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {		    
						// setBackground installs a new drawable, so the tint applied in Initialise
						// has to be applied again here.
						PlayStopButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.MainTextColor), PorterDuff.Mode.SRC_IN);		    
					}
					PlayStopButton.startAnimation(AnimationUtils.loadAnimation(MainActivity.this, R.anim.playstop_button_animation_out));
				}					
			});
			
			PlayStopButton.startAnimation(PlayStopButtonFadeIn);							
		}
	}
	
	// Обновление текущей локали
	@SuppressLint("NewApi")
	public void updateLanguage(Context ctx, String lang) {
		// An empty string leaves the locale as it is. "EN" maps to "en", "RU" maps to "ru", and
		// any other value, such as "en-US", maps to "en_US".
		if (!"".equals(lang)) {
			String lang_code = "en_US";
			if ("EN".equals(lang)) {
				lang_code = "en";
			} else if ("RU".equals(lang)) {
				lang_code = "ru";
			}

			Locale locale = new Locale(lang_code);
			Locale.setDefault(locale);
			Configuration config = getBaseContext().getResources()
					.getConfiguration();

			// Before API 17 the locale field is set directly. From API 17 on, setLocale is used.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				config.locale = locale;
			} else {
				config.setLocale(locale);
			}

			// Both the given context's resources and the application's resources get the new
			// configuration, so strings loaded from either one use the chosen language.
			ctx.getResources().updateConfiguration(config, null);
			ctx.getApplicationContext()
					.getResources()
					.updateConfiguration(config,
							getBaseContext().getResources().getDisplayMetrics());
		}
	}
	
    /**
     * Keeps its own reference to the same list it passes to ArrayAdapter, so getView reads the
     * exact rows the adapter holds.
     */
    private class RadioStationListAdapter extends ArrayAdapter<RadioStation> {
    	private ArrayList<RadioStation> Data;
    	
		RadioStationListAdapter(Context context, int resource, ArrayList<RadioStation> data) {
			super(context, resource, data);
			Data = data;
		}
		
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView text_title = null;
			TextView text_url = null;
			
			View v = convertView;
			// A recycled row view is reused when the list passes one in; otherwise a new one is
			// inflated.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.listitem_radistation, null);
			}
			RadioStation p = Data.get(position);
			if (p != null) {
				try {
					text_title = (TextView) v.findViewById(R.id.lvi_station_title);
					text_url = (TextView) v.findViewById(R.id.lvi_station_url);
				} catch (Exception Ex) {
					// Just suppres that fucking exception
				}
			}
			// The title and URL views are looked up only when the station at this position is not
			// null.
			if (text_title != null) {
				text_title.setText(p.getTitle());
			}
			if (text_url != null) {
				text_url.setText(p.getURL());
			}
			return v;
		}
    }
	
}
