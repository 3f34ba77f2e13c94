package com.lormetix.daysanecdote;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lormetix.common.Logger;

import java.util.Calendar;

/**
 * Receiver that schedules the update and notification alarms after the device boots.
 */
public class BootReceiver extends BroadcastReceiver {

	/**
	 * Process received intent here.
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// process only required messages
		if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// Any other action, including a null one, is ignored.
			return;
		}

		// get last notification interval setup
		SharedPreferences sharedPreferences =
				context.getSharedPreferences("com.lormetix.daysanecdote_preferences", Context.MODE_MULTI_PROCESS);
		// get shared settings
		AppSettings appSettings = AppSettings.getInstance();

		// This is the fallback when the stored preference is empty.
		int lastIntervalPref = appSettings.notificationTimeIndex;
		String lastInterval = sharedPreferences.getString(
				context.getResources().getString(R.string.notification_time_attr_key),
				String.valueOf(appSettings.notificationTimeIndex) );
		if (lastInterval != null && !TextUtils.isEmpty(lastInterval)) {
			// A non-numeric stored value makes parseInt throw NumberFormatException, which is not
			// caught here.
			lastIntervalPref = Integer.parseInt(lastInterval);
		}

		// set default disabled interval
		long interval = 0;
		// set intervals as user wish
		switch (lastIntervalPref) {
			// Values 2 to 6 map to intervals, e.g. 3 gives 7,200,000 ms. Anything else, including
			// 1, disables notifications.
			case 2: {
				interval = 1 * 60 * 60 * 1000; // every 1 hour in ms
				break;
			}
			case 3: {
				interval = 2 * 60 * 60 * 1000; // every 2 hours in ms
				break;
			}
			case 4: {
				interval = 4 * 60 * 60 * 1000; // every 4 hours in ms
				break;
			}
			case 5: {
				interval = 6 * 60 * 60 * 1000; // every 6 hours in ms
				break;
			}
			case 6: {
				interval = 24 * 60 * 60 * 1000; // every day in ms
				break;
			}
			default: {
				interval = 0; // disabled by default
			}
		}

		Logger.log("Alarm set to (hours): " + interval / (60 * 60 * 1000));

		// create alarm service
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// Both PendingIntents use request code 0 but different intent actions, so they stay
		// distinct. FLAG_CANCEL_CURRENT replaces an earlier one.
		PendingIntent updaterService = PendingIntent.getService(
				context, 0,
				new Intent(MsgUpdaterService.class.getName()),
				PendingIntent.FLAG_CANCEL_CURRENT);

		PendingIntent notificationService = PendingIntent.getService(
				context, 0,
				new Intent(MsgNotifierService.class.getName()),
				PendingIntent.FLAG_CANCEL_CURRENT);

		Calendar cal = Calendar.getInstance();

		// follow user settings here
		if (interval > 0) {
			// The first notification is due right away, then roughly every interval, since inexact
			// alarms may be batched.
			alarmManager.setInexactRepeating(
					AlarmManager.RTC_WAKEUP,
					cal.getTimeInMillis(), interval, notificationService);
		} else {
			// When notifications are disabled, an alarm scheduled earlier is removed.
			alarmManager.cancel(notificationService);
		}

		// check storage each 2 hours
		cal.add(Calendar.HOUR, 2);
		// Two hours is 7,200,000 ms. The updater runs whatever the notification setting, first two
		// hours from now.
		long updateInterval = 1 * 60 * 60 * 1000 * 2; // every 2 hours in ms
		alarmManager.setInexactRepeating(
				AlarmManager.RTC_WAKEUP,
				cal.getTimeInMillis(), updateInterval, updaterService);
	}
}
