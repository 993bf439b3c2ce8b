/*
 * Answers one calendar events request on a worker thread. It reads a date or a date range from the
 * JSON content and turns it into a start and end time in milliseconds. It then asks the owner's
 * provider for the events in that span and sends the result through the HMI app manager. Each
 * failure sends an error response for the same request number and stops: bad content or bad dates
 * give 172004, and a failed query gives 150001.
 */
package com.valmelia.j.a.handlers;

import android.util.Log;

import com.valmelia.hap.A;
import com.valmelia.messaging.PendingRequest;
import com.valmelia.messaging.ResponseCodes;
import com.valmelia.mip.message.MessageUtils;
import com.valmelia.mip.message.MipResponse;
import com.valmelia.net.JsonReader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

final class CalendarEventsTask implements Runnable
{
	final CalendarHandler owner;
	final PendingRequest request;

	CalendarEventsTask(CalendarHandler owner, PendingRequest request)
	{
		this.owner = owner;
		this.request = request;
	}

	@Override public final void run()
	{
		final PendingRequest pending = request;

		// parse the requested date range
		JSONObject params = null;
		try
		{
			params = new JSONObject(new String(pending.request.content));
		}
		catch (JSONException e)
		{
			Log.e(CalendarHandler.class.getSimpleName(), "Error parsing file I/O request: " + e.getMessage());
			MipResponse response = MipResponse.error(pending.request.requestNumber, 172004);
			A.getInstance().hmiAppManager.sendNotification(response.toJson());
			return;
		}

		// Missing keys read as empty strings, and these decide the branch below.
		String startDateStr = JsonReader.getString(params, "startDate", "");
		String endDateStr = JsonReader.getString(params, "endDate", "");
		String dateStr = JsonReader.getString(params, "date", "");

		long startDateMsec = 0;
		long endDateMsec = 0;

		Calendar calendar = Calendar.getInstance();
		try
		{
			// A single date wins over the range. It spans from midnight of that day, local time,
			// to 23:59:59.999 of the same day.
			if (!dateStr.isEmpty())
			{
				calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(dateStr));
				startDateMsec = calendar.getTimeInMillis();
				calendar.set(Calendar.HOUR_OF_DAY, 23);
				calendar.set(Calendar.MINUTE, 59);
				calendar.set(Calendar.SECOND, 59);
				calendar.set(Calendar.MILLISECOND, 999);
				endDateMsec = calendar.getTimeInMillis();
			}
			else
			{
				// With no date, both range ends must parse. An empty startDate or endDate makes
				// parse throw, and the request gets 172004.
				calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(startDateStr));
				startDateMsec = calendar.getTimeInMillis();

				// The end date is pushed to its last millisecond so that events on that day are
				// included.
				calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(endDateStr));
				calendar.set(Calendar.HOUR_OF_DAY, 23);
				calendar.set(Calendar.MINUTE, 59);
				calendar.set(Calendar.SECOND, 59);
				calendar.set(Calendar.MILLISECOND, 999);
				endDateMsec = calendar.getTimeInMillis();
			}
		}
		catch (ParseException e)
		{
			MipResponse response = MipResponse.error(pending.request.requestNumber, 172004);
			A.getInstance().hmiAppManager.sendNotification(response.toJson());
			return;
		}

		JSONObject jsonObj = new JSONObject();
		try
		{
			jsonObj.put("data", owner.provider.getEvents(startDateMsec, endDateMsec));
		}
		catch (ParseException | JSONException e)
		{
			Log.e(CalendarHandler.class.getSimpleName(), "Error parsing : " + e.getMessage());
			MipResponse response = MipResponse.error(pending.request.requestNumber, 150001);
			A.getInstance().hmiAppManager.sendNotification(response.toJson());
			return;
		}

		// Success responses also carry code 150000, the Success entry of the error table.
		MessageUtils.addError(jsonObj, 150000);
		MipResponse response = new MipResponse(pending.request.requestNumber, HttpStatus.SC_OK, ResponseCodes.OK_REASON,
			MessageUtils.jsonContentTypeHeaders(), null, jsonObj.toString().getBytes());
		A.getInstance().hmiAppManager.sendNotification(response.toJson());
	}
}
