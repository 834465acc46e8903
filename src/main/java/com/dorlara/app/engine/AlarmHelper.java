/*
 * Schedules exact alarm-clock broadcasts to AlarmReceiver for tournament events and records each
 * one in the alarm list held by MyApplication. Each alarm's request code is derived from its time,
 * type and tournament id, and the cancel paths rebuild the same intent and request code from the
 * stored AlarmInfo to reach the matching pending intent. Alarms can be cancelled per tournament
 * or, once their time has passed, in bulk. scheduleAlarm returns false without recording anything
 * when exact alarms are not allowed, the time is not positive or scheduling throws.
 */
package com.dorlara.app.engine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorlara.app.MyApplication;
import com.dorlara.app.receiver.AlarmReceiver;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import app.logging.AppLogger;

public class AlarmHelper {
	private Context context;
	private AlarmManager alarmManager;

	public AlarmHelper(Context context) {
		this.context = context;
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Keeps every value needed to rebuild an alarm's intent and request code for later
	 * cancellation.
	 */
	public static class AlarmInfo {
		private final long triggerTime;
		private final String alarmType;
		private final String tournamentUuid;
		private final int requestCode;

		public AlarmInfo(long triggerTime, String alarmType, String tournamentUuid, int requestCode) {
			this.triggerTime = triggerTime;
			this.alarmType = alarmType;
			this.tournamentUuid = tournamentUuid;
			this.requestCode = requestCode;
		}

		public long getTriggerTime() {
			return triggerTime;
		}

		public String getAlarmType() {
			return alarmType;
		}

		public int getRequestCode() {
			return requestCode;
		}

		public String getTournamentUuid() {
			return tournamentUuid;
		}

	}

	private boolean canSchedule() {
		// Before Android 12 no check is made; from then on exact alarms need the user's
		// permission.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms();
	}

	private Intent buildIntent(long triggerTime, String alarmType, String uuid, int requestCode) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		// Pending intents are matched on action, component and request code, not extras, so the
		// package-based action and the request code identify the alarm.
		intent.setAction(context.getPackageName() + ".ALARM_ACTION");
		intent.putExtra("ALARM_TIME", triggerTime);
		intent.putExtra("ALARM_TYPE", alarmType);
		intent.putExtra("TOURNAMENT_UUID", uuid);
		intent.putExtra("REQUEST_CODE", requestCode);
		return intent;
	}

	private int toRequestCode(long triggerTime, String alarmType, String uuid) {
		// The time, type and tournament together, so two alarms at the same time keep their own
		// pending intents.
		return Objects.hash(triggerTime, alarmType, uuid);
	}

	public void cancelAlarm(String uuid) {
		ArrayList<AlarmInfo> list = MyApplication.getAlarms();
		if (list == null) return;

		// Iterates over a copy so removeAlarm can change the stored list during the loop.
		for (AlarmInfo alarm : new ArrayList<>(list)) {
			if (alarm.getTournamentUuid().equals(uuid)) {
				Intent intent = buildIntent(alarm.getTriggerTime(), alarm.getAlarmType(),
						alarm.getTournamentUuid(), alarm.getRequestCode());
				int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
				alarmManager.cancel(PendingIntent.getBroadcast(context, alarm.getRequestCode(), intent, flags));
				MyApplication.removeAlarm(alarm);
				AppLogger.debug("Alarm removed for: %s", uuid);
			}
		}
	}

	public void cancelExpiredAlarms() {
		ArrayList<AlarmInfo> list = MyApplication.getAlarms();
		if (list == null) return;

		long now = System.currentTimeMillis();
		// Walking backwards keeps the remaining indices valid if removeAlarm shrinks this list.
		for (int i = list.size() - 1; i >= 0; i--) {
			AlarmInfo alarm = list.get(i);
			// Strictly earlier than now, so an alarm due at this exact millisecond is kept.
			if (alarm.getTriggerTime() < now) {
				Intent intent = buildIntent(alarm.getTriggerTime(), alarm.getAlarmType(),
						alarm.getTournamentUuid(), alarm.getRequestCode());
				int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
				alarmManager.cancel(PendingIntent.getBroadcast(context, alarm.getRequestCode(), intent, flags));
				MyApplication.removeAlarm(alarm);
				AppLogger.debug("Expired alarm canceled for: %s", alarm.getTournamentUuid());
			}
		}
	}

	public boolean scheduleAlarm(long triggerTime, String alarmType, String uuid) {
		if (!canSchedule()) return false;
		int requestCode;
		try {
			requestCode = toRequestCode(triggerTime, alarmType, uuid);
		} catch (Exception e) {
			return false;
		}

		try {
			Intent intent = buildIntent(triggerTime, alarmType, uuid, requestCode);
			PendingIntent operation = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

			// A trigger time of zero or less is refused and never recorded.
			if(triggerTime > 0) {
				// An alarm clock fires at the exact time even in idle mode, and the same intent
				// serves as the show intent.
				alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerTime, operation), operation);
				MyApplication.addAlarm(new AlarmInfo(triggerTime, alarmType, uuid, requestCode));
				AppLogger.debug("Alarm set for %s", (new Date(triggerTime)).toString());
				return true;
			} else {
				AppLogger.warn("Too late to set alarm");
				return false;
			}
		} catch (Exception e) {
			// A logging failure is swallowed so the method still returns false.
			try {
				AppLogger.errorWithCause(e, "Could not set alarm");
			} catch (Exception ignored) {}
			return false;
		}
	}
}
