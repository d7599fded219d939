/*
 * Builds a modal panel that shows the device clock, takes a day and hour offset, previews the
 * shifted time and sends the offset to the server. The offsetDays and offsetHours fields are
 * shared three ways: the text watcher rewrites them on every edit, the OK handler sends them, and
 * the response listener saves them only once the server answers OK. After a successful save the
 * app relaunches or restarts at the home screen.
 */
package com.taldelin.support.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.taldelin.HBOApplication;
import com.taldelin.R;
import com.taldelin.api.SetServerOffsetRequest;
import com.taldelin.api.response.ServiceResponse;
import com.taldelin.api.response.TextResponse;
import com.taldelin.core.http.task.ResponseListener;
import com.taldelin.core.service.manager.ServiceManager;
import com.taldelin.logging.Logger;
import com.taldelin.support.AppState;
import com.taldelin.support.AppSettings;
import com.taldelin.tablet.HomeScreenActivity;
import com.taldelin.login.PreferenceStore;
import com.taldelin.util.AppStateHelper;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Provides an area to send a time offset value to the server.
 */
public class ServerOffsetView {
	/**
	 * Current offsets, rewritten by TimeOffsetWatcher on each edit and read by the OK handler and
	 * by the response listener when it saves; input that does not parse sets them to 0.
	 */
	private int offsetDays;
	private int offsetHours;
	private EditText offsetHourInput;
	private EditText offsetDayInput;
	private EditText offsetTimeView;
	/**
	 * Kept for later use by the cancel button, which casts it to Activity, and by the response
	 * listener for toasts and intents.
	 */
	private Context context;
	private static final String LOG_TAG = "ServerOffset";

	public View createView(LayoutInflater inflater, ViewGroup container, Context context){
		this.context = context;
		View myView = inflater.inflate(R.layout.server_offset, container, false);
		//set click listener so modal layer is not clickable
		RelativeLayout rl = (RelativeLayout) myView.findViewById(R.id.root_layout);
		rl.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				//do nothing
			}
			
		});
		offsetDays = PreferenceStore.getInstance().getInt("server_offset_days");
		offsetHours = PreferenceStore.getInstance().getInt("server_offset_hours");

	
		EditText serverTimeView = (EditText) myView.findViewById(R.id.server_time);
		offsetTimeView = (EditText) myView.findViewById(R.id.offset_time);
		offsetDayInput = (EditText) myView.findViewById(R.id.offset_day);
		offsetHourInput = (EditText) myView.findViewById(R.id.offset_hour);
		
		serverTimeView.setText(String.valueOf(DateFormat.getDateTimeInstance().format(new Date())));
		// The day text is set before any watcher is attached, so it triggers no update; the hour
		// text is set after, so that set runs afterTextChanged, which rereads both inputs and
		// redraws the preview.
		offsetDayInput.setText(String.valueOf(offsetDays));
		
		offsetDayInput.addTextChangedListener(new TimeOffsetWatcher());
		offsetHourInput.addTextChangedListener(new TimeOffsetWatcher());
		
		offsetHourInput.setText(String.valueOf(offsetHours));
		
	
		// Preview is now plus both offsets, e.g. days 1 and hours -3 give a time 21 hours ahead;
		// the watcher repeats this on each edit.
		Calendar c = Calendar.getInstance();// today
		c.add(Calendar.DAY_OF_MONTH, offsetDays);
		c.add(Calendar.HOUR, offsetHours);
		
	      String dtFormat = java.text.DateFormat.getDateTimeInstance().format(c.getTime());
	      if(dtFormat != null && !dtFormat.trim().equals("")){
	    	  offsetTimeView.setText(dtFormat);
	      }else{
	    	  offsetTimeView.setText(DateFormat.getDateTimeInstance().format(new Date()));
	      }
		
	  
		Button ok = (Button) myView.findViewById(R.id.button_ok);
		Button cancel = (Button) myView.findViewById(R.id.button_cancel);
		
		offsetTimeView.clearFocus();
		offsetDayInput.clearFocus();
		
		
		ok.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The server takes one total in hours, days times 24 plus hours: 2 days and 5
				// hours send "53", and -1 day with 3 hours sends "-21".
				String offsetHoursString = ""+((offsetDays*24)+offsetHours);
				
				SetServerOffsetRequest fr = new SetServerOffsetRequest(offsetHoursString);
				fr.setCallback(serverOffsetCallback);
				ServiceManager.getInstance().submit(fr);
			}
			
		});
		
		// Cancel relies on context being an Activity and sends or saves nothing.
		cancel.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				((Activity)context).onBackPressed();
				
			}
			
		});
		return myView;
	
	}
	
	private ResponseListener serverOffsetCallback = new ResponseListener() {
		String result = "";
		
		@SuppressLint("InlinedApi")
		@Override
		public void onResponse(ServiceResponse serviceResponse) {
			// Only type 65 is handled, as a TextResponse; any other type is ignored.
			switch (serviceResponse.getType()) {
				case 65:
					TextResponse textResponse = (TextResponse) serviceResponse;
					result = textResponse.getText();
					Logger.debug(LOG_TAG, "Result"+result);
					
					// Offsets are saved only when the server replies OK in any letter case, so a
					// rejected request leaves the stored values unchanged and only shows a failure
					// toast.
					if(result.equalsIgnoreCase("OK")){
						// persist the offsets
						PreferenceStore.getInstance().putInts(new String[]{"server_offset_days", "server_offset_hours"}, new Integer[]{offsetDays, offsetHours});
						
						AppStateHelper.clearSavedState(HBOApplication.getInstance());
						
						// With an active session the app state relaunches; otherwise
						// HomeScreenActivity starts as a fresh task and the restarted flag is set
						// first. The two flags are distinct bits, so adding them equals OR-ing
						// them.
						if(AppSettings.getInstance().isActive()){
							AppState.getInstance().relaunch(context);
						}else{
							Intent i = new Intent(context, HomeScreenActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_CLEAR_TASK);
							AppSettings.getInstance().setRestarted(true);
							context.startActivity(i);
						}
						
						
					}else{
						Toast.makeText(context,
						context.getString(R.string.failed_to_update_server_offset), 
							Toast.LENGTH_SHORT).show();
					}
					
					
					break;
				
			}

		}

		@Override
		public void onError(ServiceResponse serviceResponse) {
			// Error type 1 shows the no-network message and every other type the generic server
			// error; nothing is saved either way.
			if (serviceResponse.getErrorType() == 1){
				Toast.makeText(
						context,
						context.getString(R.string.no_network_message),
						Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(
						context,
						context.getString(R.string.server_communicating_error),
						Toast.LENGTH_SHORT).show();
			}

		}
	};
	
	 /**
	  * Each input gets its own instance, and each rereads both fields whatever changed. Empty text,
	  * or a minus sign not yet followed by digits, counts as 0.
	  */
	 private class TimeOffsetWatcher implements TextWatcher {

	        public void beforeTextChanged(CharSequence s, int start, int count,
	                int after) {
	        }

	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        }

	        public void afterTextChanged(Editable s) {
	        	
	        	 // Anything other than an optional minus followed by digits, such as a plus sign
	        	 // or an inner space, resets the offset to 0 rather than keeping the previous
	        	 // value.
	        	 if (offsetDayInput.getText().toString().matches("-?\\d+"))
	     		{
	        		 offsetDays = Integer.parseInt(offsetDayInput.getText().toString());
	     		}
	     		else{
	     			offsetDays = 0;
	     		}
	        	 
	     		if (offsetHourInput.getText().toString().matches("-?\\d+"))
	     		{
	     			offsetHours = Integer.parseInt(offsetHourInput.getText().toString());
	     		}
	     		else{
	     			offsetHours = 0;
	     		}
	     	   
	     		Calendar c = Calendar.getInstance();// today
	     		c.add(Calendar.DAY_OF_MONTH, offsetDays);
	     		c.add(Calendar.HOUR, offsetHours);
	     		
	     	      String dtFormat = java.text.DateFormat.getDateTimeInstance().format(c.getTime());
	     	      if(dtFormat != null && !dtFormat.trim().equals("")){
	     	    	  offsetTimeView.setText(dtFormat);
	     	      }else{
	     	    	  offsetTimeView.setText(DateFormat.getDateTimeInstance().format(new Date()));
	     	      }
	        }
	    }
}
