/*
 * Writes timed events, each with one alert reminder, into a local calendar through the calendar
 * content provider. addCalendarEvent first looks for the calendar by account name and local
 * account type, and inserts one through a sync-adapter URI when none exists. It then inserts the
 * event, and after that the reminder row, which is keyed by the new event id. deleteCalendarEvent
 * removes one event row by its id.
 */
package com.galnetra.flutter_mgc_util

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Color
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import java.util.TimeZone

/**
 * Adds and deletes live reminders in the device calendar. Events go into the app's own local
 * calendar, which is created on first use.
 */
object CalendarReminderUtils {
    /**
     * Used as name, account name, display name and owner; findCalendar matches on the account
     * name, so changing it makes a new calendar on the next add.
     */
    private const val CALENDAR_NAME = "magic"

    /**
     * Returns the new event's id, or -1 when the calendar or the event could not be written.
     */
    fun addCalendarEvent(context: Context?, title: String?, description: String?, startTime: Long, endTime: Long, previousMinutes: Int): Long {
        // A null context throws here instead of giving -1.
        val resolver = context!!.contentResolver
        // An existing calendar wins, and one is inserted only when the query finds none. If that
        // insert fails, the method returns -1 before any event is written.
        val calendarId = findCalendar(resolver) ?: createCalendar(resolver) ?: return -1
        val event = ContentValues()
        event.put(Events.CALENDAR_ID, calendarId)
        event.put(Events.TITLE, title)
        event.put(Events.DESCRIPTION, description)
        event.put(Events.DTSTART, startTime)
        event.put(Events.DTEND, endTime)
        event.put(Events.HAS_ALARM, 1)
        event.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
        // A failed insert returns null and ends with -1; the reminder is written only once the
        // event id is known.
        val eventUri = resolver.insert(Events.CONTENT_URI, event) ?: return -1
        val eventId = ContentUris.parseId(eventUri)
        val reminder = ContentValues()
        reminder.put(Reminders.EVENT_ID, eventId)
        // Minutes before DTSTART when the alert fires: 15 with a start at 10:00 alerts at 9:45.
        reminder.put(Reminders.MINUTES, previousMinutes)
        reminder.put(Reminders.METHOD, Reminders.METHOD_ALERT)
        // The result of this insert is not checked, so the event id is returned even if the
        // reminder row was not written.
        resolver.insert(Reminders.CONTENT_URI, reminder)
        return eventId
    }

    fun deleteCalendarEvent(context: Context?, eventId: Long) {
        // Matches on _ID; an id with no row deletes nothing.
        context!!.contentResolver.delete(Events.CONTENT_URI, "${Events._ID} = ?", arrayOf(eventId.toString()))
    }

    /**
     * Gives the _ID of the first matching row, or null when there is no cursor or no row; use
     * closes the cursor on the early return too.
     */
    private fun findCalendar(resolver: ContentResolver): Long? {
        resolver.query(
            Calendars.CONTENT_URI, arrayOf(Calendars._ID),
            "${Calendars.ACCOUNT_NAME} = ? AND ${Calendars.ACCOUNT_TYPE} = ?",
            arrayOf(CALENDAR_NAME, CalendarContract.ACCOUNT_TYPE_LOCAL), null
        )?.use { cursor ->
            if (cursor.moveToFirst()) return cursor.getLong(0)
        }
        return null
    }

    private fun createCalendar(resolver: ContentResolver): Long? {
        val values = ContentValues()
        values.put(Calendars.NAME, CALENDAR_NAME)
        values.put(Calendars.ACCOUNT_NAME, CALENDAR_NAME)
        values.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
        values.put(Calendars.CALENDAR_DISPLAY_NAME, CALENDAR_NAME)
        values.put(Calendars.OWNER_ACCOUNT, CALENDAR_NAME)
        values.put(Calendars.VISIBLE, 1)
        values.put(Calendars.SYNC_EVENTS, 1)
        values.put(Calendars.CALENDAR_COLOR, Color.BLUE)
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER)
        values.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().id)
        // Only a sync adapter may add a calendar; a local account needs no real sync adapter.
        val uri = Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(Calendars.ACCOUNT_NAME, CALENDAR_NAME)
            .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            .build()
        // Null when the insert fails, which makes addCalendarEvent return -1.
        return resolver.insert(uri, values)?.let { ContentUris.parseId(it) }
    }
}
