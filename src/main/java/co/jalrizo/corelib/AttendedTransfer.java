/*
 * Shows a two-row list for an attended transfer, a blank spacer row and a row with the transfer
 * type and the target number, and binds to BackgroundEngine while the screen is resumed. Tapping
 * the second row looks up the call at index alternate in the engine's call display list. It then
 * sends a TransferCall event with that call's dialled number, callId and alternate, and closes the
 * screen. Leaving through back or pause sets CallScreen.transferBack so the call screen can react.
 */
package co.jalrizo.corelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class AttendedTransfer extends AppBaseActivity {


	/**
	 * Index into the engine's call display list of the call being transferred; it is read when the
	 * row is tapped, so the caller must set it, along with number and callId, before starting this
	 * activity.
	 */
	public static int alternate;
	public static String number;
	public static int callId;
	private static final String ATTENDED_TAG = "Attended Transfer";

	private static ListView modeList;

	boolean mBound = false;
	private boolean sipselect;
	private BackgroundEngine mService;

	public AttendedTransfer() {
		super();
		mBound = false;
		sipselect = false;
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Log.v(ATTENDED_TAG, "  onServiceConnected");
			// Bound to BackgroundEngine, cast the IBinder to get the
			// service instance
			BackgroundEngine.LocalBinder b = (BackgroundEngine.LocalBinder) binder;
			mService = b.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.v(ATTENDED_TAG, "  onServiceDisconnected");
			// Only mBound is cleared here; mService keeps its last value after a disconnect.
			mBound = false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.attendedtransferlist);
		InitContactsList(number, getString(R.string.transfertype));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(ATTENDED_TAG, "Attended onResume");
		// Binding happens on every resume and is undone in onPause, using the application context
		// both times so bind and unbind act on the same context.
		Intent intent = new Intent(this, BackgroundEngine.class);
		getApplicationContext().bindService(intent, mConnection,
				Context.BIND_AUTO_CREATE);
		if (!sipselect)
			overridePendingTransition(R.anim.slidefrombottom, R.anim.hold);

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(ATTENDED_TAG, " Attended onPause");
		// Set before the unbind so CallScreen sees the flag even if unbinding throws;
		// onBackPressed sets it as well.
		CallScreen.transferBack = true;
		// unbindService throws IllegalArgumentException when the connection is not registered; the
		// catch keeps onPause from failing then, though the slide-out animation is skipped.
		try {
			this.getApplicationContext().unbindService(mConnection);
			mBound = false;
			overridePendingTransition(R.anim.hold, R.anim.slideoutbottom);
		} catch (Exception e) {
			Log.v(ATTENDED_TAG, "Exception thrown unbinding service");
		}
	}

	@Override
	public void onBackPressed() {
		CallScreen.transferBack = true;
		super.onBackPressed();
	}

	public void InitContactsList(String number, String type) {

		// Row 0 is an empty spacer and row 1 carries the data, so both lists hold two entries at
		// matching indexes.
		modeList = (ListView) findViewById(R.id.attendedlist);
		ArrayList<String> mNumber = new ArrayList<String>();
		ArrayList<String> mType = new ArrayList<String>();
		SharedSettings sharedprefs = SharedSettings.Instance();

		mNumber.add("");
		mNumber.add(this.number);

		mType.add("");
		mType.add(type);
		modeList.setAdapter(new NumbersAdapter(mNumber, mType));
		modeList.setSelector(android.R.color.transparent);
		modeList.setDivider(null);
		modeList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View arg1,
							int position, long arg3) {
						// Only the second row acts; tapping the spacer row does nothing. mService is
						// set only once the service has connected, so a tap before that does nothing.
						if (position == 1 && mService != null) {

							// The event carries the chosen call's dialled number, not the number
							// shown in the row; an alternate outside the list's range throws here.
							CallDisplayInfo call = mService.callLevelControl().CallDisplayList()
									.get(alternate);
							Events.TransferCall transfer = new Events.TransferCall(
									call.dialledNumber, callId, true,
									alternate);
							mService.SendCallEvent(transfer);

							AttendedTransfer.this.finish();
						}
						
					}
				});

	}

	// ---set up ArrayAdapter to hold numbers---
	class NumbersAdapter extends ArrayAdapter<String> {
		private ArrayList<String> mNumbers;
		private ArrayList<String> mTypes;

		NumbersAdapter(ArrayList<String> strings, ArrayList<String> types) {
			super(AttendedTransfer.this, R.layout.transfer_row,
					strings);
			mNumbers = strings;
			mTypes = types;
		}

		// ---view to display contacts---
		public View getView(int position, View convertView, ViewGroup parent) {
			// ---layout to display a contact---
			LayoutInflater inflater = getLayoutInflater();
			View row = inflater.inflate(R.layout.transfer_row, parent, false);

			// ---retrieves elements from the layout---
			TextView type = (TextView) row.findViewById(R.id.transfer_type);
			TextView number = (TextView) row.findViewById(R.id.transfer_number);
			
			// A fresh row is inflated on every call, with convertView ignored; position 0 gets
			// only a transparent background and no text.
			if(position == 0)
			{
				type.setBackgroundColor(Color.TRANSPARENT);
				number.setBackgroundColor(Color.TRANSPARENT);
			}
			else if(position == 1)
			{
				String num = mNumbers.get(position);
				String tp = mTypes.get(position);
				Log.v(ATTENDED_TAG, " type"+tp+"number"+num);
				
				type.setText(tp);
				number.setText(num);
				
			} 

			return (row);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v(ATTENDED_TAG, " TopLevelAccounts start Activity");
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
