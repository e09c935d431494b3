/*
 * Shows the list of channels and lets the user subscribe to one, returning the result to the
 * caller. Each resume shows a progress dialog and requests the channel list; onChannelsListUpdated
 * then fills the list with a ChannelsAdapter. Tapping the current channel just closes the
 * activity, while tapping another starts a subscription whose reply arrives in Response. On
 * success the channel is stored as the data link's aChannelSignedIn and its channel_id is returned
 * under SELECTED_CHANNEL_KEY. Cancelling the progress dialog finishes with RESULT_CANCELED through
 * onDialogClosed.
 */
package pl.weltarix.lanrera.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrera.R;

import java.util.ArrayList;

import pl.weltarix.lanrera.core.DataLinkManager;
import pl.weltarix.lanrera.core.connection.LanreRaDataLink;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.helpers.DialogUtils;
import pl.weltarix.lanrera.helpers.LanreRaToast;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.listeners.IChannelsListener;
import pl.weltarix.lanrera.listeners.IDialogListener;
import pl.weltarix.lanrera.listeners.IRequestResponseListener;
import pl.weltarix.lanrera.model.json.MChannel;

public class ChannelSelectionActivity extends ABaseActionBarActivity implements IRequestResponseListener, IChannelsListener, IDialogListener {
	/**
	 * Intent extra key under which the subscribed channel's channel_id is returned with RESULT_OK.
	 */
	public static final String
		SELECTED_CHANNEL_KEY = "SELECTED_CHANNEL_KEY"; 

	private ListView aChannelsLv; 
	/**
	 * The channel signed in when onCreate ran; it drives both the same-channel check on tap and
	 * the row highlight, and it is not updated after a new subscription.
	 */
	private MChannel aChannel = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.channel_selection_layout);
		
		MChannel channelSignedIn = DataLinkManager.getInst().getDataLink().aChannelSignedIn;
		if(channelSignedIn != null){
			aChannel = channelSignedIn;
		}
		TextView headerView = (TextView) findViewById(R.id.choose_channel_header);
		headerView.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.color.beta_themed_blue_color));
		
		RelativeLayout mainContentLayout = (RelativeLayout) findViewById(R.id.main_content_layout);
		mainContentLayout.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.color.beta_themed_light_grey_color));
		
		aChannelsLv = (ListView)findViewById(R.id.channels_lv);
		aChannelsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MChannel selectedChannel = (MChannel)parent.getItemAtPosition(position);
				// A tap counts as the current channel only when both channel_id and pLocalizedName
				// match, so the same id with a different localized name still triggers a new
				// subscription.
				if((aChannel != null) && (selectedChannel.channel_id.equals(aChannel.channel_id) && (selectedChannel.pLocalizedName.equals(aChannel.pLocalizedName)))) {
					finish();
				} else {
					// Shows progress while subscribing and registers this activity as the progress dialog listener.
					showProgressDialog(getString(R.string.InformativeMessageBoxTitle), getString(R.string.default_progress_text), ChannelSelectionActivity.this);
					// This activity is the response listener, so the outcome comes back through
					// Response with POST_CHANNEL_SUBSCRIBE.
					DataLinkManager.getInst()
								   .getDataLink()
								   .subscribeToChannel(
										ChannelSelectionActivity.this,
										selectedChannel);
				}
			}
		});
		
	}

	
	@Override
	public void onDestroy() {
		// Dismiss the progress dialog before the activity is destroyed
		hideProgressDialog(true);
		super.onDestroy();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// The list is requested again on every resume, and cancelling this progress dialog
		// finishes the activity through onDialogClosed.
		showProgressDialog(getString(R.string.InformativeMessageBoxTitle), getString(R.string.default_progress_text), ChannelSelectionActivity.this);
		DataLinkManager.getInst().getDataLink().getChannels(this, true);
	}

	@Override
	public void onLoggedIn(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void Response(final LanreRaDataLink.RequestData.EType requestType, final Object handle, final String r, final EOperationStatus status) {
		// The progress dialog is hidden for every status before the switch branches.
		hideProgressDialog();
		switch (status) {
		case OK:
			// The request type is read from the handle's m_Type, not from the requestType
			// parameter, and m_AdditionalData is cast to MChannel only for a subscription reply.
			LanreRaDataLink.RequestData rd = (LanreRaDataLink.RequestData) handle;
			switch (rd.m_Type) {
				case POST_CHANNEL_SUBSCRIBE:
					hideProgressDialog();
					Intent resultIntent = new Intent();
					// Only the id goes back to the caller, while the whole channel object is
					// stored on the shared data link.
					resultIntent.putExtra(ChannelSelectionActivity.SELECTED_CHANNEL_KEY, ((MChannel)rd.m_AdditionalData).channel_id);
					DataLinkManager.getInst().getDataLink().aChannelSignedIn = (MChannel)rd.m_AdditionalData;
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
					break;
				default:
					break;
			}
			break;
		case NETWORK_NOT_AVAILABLE:
			// Unlike the toast branches, this builds and shows the dialog directly, without
			// runOnUiThread.
			DialogUtils.makeNetworkConnectionDialog(this).show();
			break;
		case NETWORK_PROBLEM:
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					LanreRaToast.showToast(ChannelSelectionActivity.this, getString(R.string.login_failed_network_problem));
				}
			});
			break;
		case SERVER_ERROR:
			// A server error closes the progress dialog and shows nothing else.
			break;
		// Any status not handled above shows the generic server-problem toast.
		default:
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					LanreRaToast.showToast(ChannelSelectionActivity.this, getString(R.string.status_server_problem_occured_));
				}
			});
			break;
		}
	}

	@Override
	public void onDialogClosed(EChosenAction action) {
		// Only DISMISS acts; it comes from cancelling the progress dialog and closes the activity
		// with RESULT_CANCELED.
		switch(action){
			case DISMISS:
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			case NO:
				break;
			case OK:
				break;
			case YES:
				break;
			default:
				break;
			
		}
	}
	
	/**
	 * An inner, non-static class, so getView can read the activity's aChannel and getResources.
	 */
	public class ChannelsAdapter extends ArrayAdapter<MChannel> {
	    
        private Activity pContext;
        
        private class ViewHolder {
            private TextView channelNameTv;
            private TextView usersCountTv;
	    }
        
        public ChannelsAdapter(Activity context, ArrayList<MChannel> channels) {
            super(context, R.layout.channel_row, channels);
            pContext = context;
        }
        
        @SuppressLint("InflateParams")
	@Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // Rows are inflated only when no recycled view is given; the ViewHolder tag spares
            // later findViewById lookups.
            if(rowView == null) {
                LayoutInflater inflater = (LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.channel_row, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.channelNameTv = (TextView) rowView.findViewById(R.id.channel_name_tv);
                viewHolder.usersCountTv = (TextView) rowView.findViewById(R.id.users_count_tv);
                
                rowView.setTag(viewHolder);  
            }
                
            ViewHolder holder = (ViewHolder) rowView.getTag();
            final MChannel channel = getItem(position);
            holder.channelNameTv.setText(channel.pLocalizedName);
            holder.usersCountTv.setText(String.valueOf(channel.users_count));
            
            // A count above zero gets the green background, and zero or a negative count gets red.
            if(channel.users_count > 0) {
                holder.usersCountTv.setBackgroundResource(LanreRaUtils.getThemedResource(pContext, R.color.beta_themed_green_color));
            } else {
                holder.usersCountTv.setBackgroundResource(LanreRaUtils.getThemedResource(pContext, R.color.beta_themed_red_color));
            }
            
            // The highlight matches on channel_id alone, while the tap check also compares
            // pLocalizedName.
            if (aChannel != null && channel.channel_id.equals(aChannel.channel_id)) {
            	holder.channelNameTv.setBackgroundResource(LanreRaUtils.getThemedResource(pContext, R.color.beta_themed_blue_color));
            	holder.channelNameTv.setTextColor(getResources().getColor(R.color.white));
            }
            else {
            	// Both branches set background and text colour, so a recycled row never keeps a
            	// previous row's highlight.
            	holder.channelNameTv.setBackgroundResource(R.color.white);
            	holder.channelNameTv.setTextColor(getResources().getColor(R.color.black));
            }
            
            return rowView;  
        }
	}

	@Override
	public void onChannelsListUpdated(ArrayList<MChannel> channels, boolean displayPopup) {
		// The adapter is built on the calling thread, and only setting it and hiding the progress
		// dialog are posted to the UI thread.
		final ChannelsAdapter cAdapter = new ChannelsAdapter(this, channels);
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				hideProgressDialog();
				aChannelsLv.setAdapter(cAdapter);
			}
		});
	}

	@Override
	public void onChangeChannelDismissed() {
	}
	
}
