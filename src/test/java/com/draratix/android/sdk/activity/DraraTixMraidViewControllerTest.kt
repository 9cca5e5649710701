package com.draratix.android.sdk.activity

import android.content.Intent
import android.provider.CalendarContract
import app.cache.store.ImageResult
import app.offer.model.CalendarEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DraraTixMraidViewControllerTest {

    @Test
    fun calendarEventBecomesInsertIntent() {
        val event = CalendarEvent.parse(
            """{"summary": "Launch", "location": "Berlin", "start": "2024-03-24T09:00:00+01:00",
               "end": "2024-03-24T10:30+01:00", "transparency": "transparent",
               "recurrence": {"frequency": "weekly", "interval": 2, "daysInWeek": [1, 3],
                              "expires": "2024-06-01T00:00:00Z"}}"""
        ) as ImageResult.Success

        val intent = DraraTixMraidViewController.createCalendarIntent(event.value)

        assertEquals(Intent.ACTION_INSERT, intent.action)
        assertEquals("vnd.android.cursor.item/event", intent.type)
        assertEquals("Launch", intent.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("Berlin", intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION))
        assertEquals(1711267200000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals(1711272600000L, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
        assertEquals(
            CalendarContract.Events.AVAILABILITY_FREE,
            intent.getIntExtra(CalendarContract.Events.AVAILABILITY, -1)
        )
        assertEquals(
            "FREQ=WEEKLY;INTERVAL=2;UNTIL=20240601T000000Z;BYDAY=MO,WE",
            intent.getStringExtra(CalendarContract.Events.RRULE)
        )
    }
}
