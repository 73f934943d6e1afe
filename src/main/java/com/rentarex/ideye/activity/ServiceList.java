/*
 * Lists the services for the current time as rows inflated from service_list_item, choosing a
 * no-service layout when the list is empty. Services that ServiceManager reports as future are
 * masked and get no click handler; the others open ServiceTop with their collection id. Each row's
 * thumbnail is downloaded asynchronously and set through a Handler on the main thread, so rows
 * appear at once and their images fill in later.
 */
package com.rentarex.ideye.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.rentarex.ideye.R;
import com.rentarex.ideye.model.DataManager;
import com.rentarex.ideye.service.ServiceInfo;
import com.rentarex.ideye.service.ServiceManager;
import com.rentarex.ideye.widget.ThumbnailView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

import plugin.utils.Logger;

public class ServiceList extends ListBase {
	private static final String TAG = ServiceList.class.getSimpleName();

	/**
	 * Created with the activity on the main thread, so runnables posted to it update views there.
	 */
	private final Handler handler = new Handler();
	private AsyncHttpClient client = DataManager.getAsyncHttpClient();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// One timestamp serves both to fetch the list and to decide which services are future, so
		// the two checks agree.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		final Date targetDate = calendar.getTime();
		final List<ServiceInfo> services = ServiceManager.getServiceList(targetDate);

		if (services.size() == 0) {
			setContentView(R.layout.activity_service_list_no_service);
		} else {
			setContentView(R.layout.activity_service_list);
		}

		setHeader(R.string.servicelist);

		final LinearLayout list = (LinearLayout) findViewById(R.id.list_body_layout);
		// With no services the loop is skipped and the empty layout is left as it is.
		for (int i = 0; i < services.size(); i++) {
			// The pattern depends on the row's position and the total count and is applied to the
			// background, the mask and the padding alike.
			ListBase.BackgroundPattern pattern = getBackgroundPattern(
					services.size(), i);
			final ServiceInfo service = services.get(i);
			View item = getLayoutInflater().inflate(
					R.layout.service_list_item, null);
			setItemBackground(item, pattern);

			if (ServiceManager.future(service, targetDate)) {
				final View maskView = item
						.findViewById(R.id.service_list_item_mask_layout);
				setItemMask(maskView, pattern);
			} else {
				// service is a final local for each iteration, so each row opens its own
				// collection.
				item.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getBaseContext(),
								ServiceTop.class);
						intent.putExtra("collection_id",
								service.getCollectionId());
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					}
				});
			}

			final LinearLayout contentsLayout = (LinearLayout) item
					.findViewById(R.id.contents_layout);
			setContentsPadding(contentsLayout, pattern);

			final TextView createdText = (TextView) item
					.findViewById(R.id.term_text);
			Logger.v(TAG, "start_datetime=" + service.getStartDatetime());
			Logger.v(TAG, "end_datetime=" + service.getEndDatetime());
			createdText.setText(getTermString(service.getStartDatetime(),
					service.getEndDatetime()));

			final TextView serviceNameText = (TextView) item
					.findViewById(R.id.service_name_text);
			serviceNameText.setText(service.getName());

			final TextView titleText = (TextView) item
					.findViewById(R.id.comment_text);
			titleText.setText(service.getComment());

			final ThumbnailView imageView = (ThumbnailView) item
					.findViewById(R.id.thumbnail_image);
			// Service thumbnails carry neither an unread mark nor a pin.
			imageView.setUnread(false);
			imageView.removePin();

			Logger.v(TAG, "url=" + service.getThumbUrl());

			// Each row starts its own request; when a download fails, the row gets no downloaded
			// image and only the error is logged.
			this.client.get(service.getThumbUrl(),
					new BinaryHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								final byte[] binaryData) {
							// The bytes are handed to the view inside a runnable posted to
							// handler, and the view is redrawn there.
							handler.post(new Runnable() {
								@Override
								public void run() {
									imageView.setThumbnail(binaryData);
									imageView.invalidate();
								}
							});
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] binaryData, Throwable error) {
							Logger.e(TAG, error.toString());
						}
					});

			list.addView(item);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Closing slides right, the reverse of the push-left animation used when opening this list
		// from MyPage.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
}
