/*
 * Builds a URL-encoded form body from stored settings and database rows, posts it to a server URL
 * carried in the intent, and records the outcome for outgoing messages. onHandleIntent picks one
 * of three builders by which selector extra is present, and returns early if none is set. Each
 * builder opens the shared spaDB, reads the message or contact, adds the sender identity from the
 * AuthPrefFile preferences, and closes the connection before the network call. For a message send,
 * the JSON reply or any failure during the request sets the sent or error flag on the stored
 * message.
 */
package com.garsaza.SecondPhoneText.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextMsg;
import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.data.SpaTextDBConn;
import com.garsaza.SecondPhoneText.model.GCMController;
import com.garsaza.SecondPhoneText.network.dto.CheckUserDto;
import com.garsaza.SecondPhoneText.network.dto.GCMResponseDto;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Calendar;

public class SendPushIntentService extends IntentService {

	public static final String TAG = "SendPushIntentService";
	/**
	 * Extra keys read from the intent: the first present of MSG_ID, CHECK_STATUS and
	 * UPDATE_STATUS, checked in that order, selects the request, and SERVER_URL gives the endpoint
	 * for all three.
	 */
	public static final String MSG_ID = "msg_id";
	public static final String SERVER_URL = "server_url";
	public static final String UPDATE_STATUS = "update_status";
	public static final String CHECK_STATUS = "check_status";

	/**
	 * Both fields are set when the service object is constructed, so SpaTextApp and GCMController
	 * must already supply their database and context by then.
	 */
	private SpaTextDB spaDB = SpaTextApp.getSpaTextDB();
	private SharedPreferences settings = GCMController.getContext()
			.getSharedPreferences("AuthPrefFile", Context.MODE_PRIVATE);

	public SendPushIntentService() {
		super("SendPushIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// With no extras no request can be chosen, so the intent is ignored.
		if ((intent != null) && (intent.getExtras() != null)) {
			String postData = "";
			if (intent.hasExtra(MSG_ID) == true) {
				String mID = intent.getStringExtra(MSG_ID);
				postData = sendGcmMessage(mID);
			} else if (intent.hasExtra(CHECK_STATUS) == true) {
				String pID = intent.getStringExtra(CHECK_STATUS);
				postData = sendGcmStatus(pID);
			} else {
				if (intent.hasExtra(UPDATE_STATUS) == true) {
					String pID = intent.getStringExtra(UPDATE_STATUS);
					postData = sendGcmStatusUpdate(pID);
				} else {
					// None of the three selectors is present, so nothing is built and no
					// connection is opened.
					return;
				}
			}

			// Send the post message to the
			// app server which will then forward the text
			// to the recipient!
			URL url;
			BufferedReader rd = null;
			StringBuilder sb;
			try {
				// A missing or malformed URL throws here and falls into the catch below, which
				// marks a message send as failed.
				url = new URL(intent.getStringExtra(SERVER_URL));
				URLConnection conn = url.openConnection();
				// Enabling output makes the connection send postData as the request body, which
				// for an HTTP URL makes it a POST.
				conn.setDoOutput(true);
				OutputStreamWriter wr = new OutputStreamWriter(
						conn.getOutputStream());
				// Every field is appended with a leading separator, so the body reads like
				// "&sender_id=u1&sender_handle=555...".
				wr.write(postData);
				wr.flush();

				// Get the response
				rd = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				sb = new StringBuilder();
				String line;
				// Each line is rejoined with a newline so the whole JSON text reaches Gson.
				while ((line = rd.readLine()) != null) {
					sb.append(line + '\n');
				}

				Gson gson = new GsonBuilder().create();
				// The selectors are tested again in the same order as above, so the reply is
				// parsed as the type that matches the request that was sent.
				if (intent.hasExtra(MSG_ID) == true) {
					String mID = intent.getStringExtra(MSG_ID);
					GCMResponseDto gcmResponse = gson.fromJson(
							sb.toString(), GCMResponseDto.class);
					SpaTextDB spaDB = SpaTextApp.getSpaTextDB();
					SpaTextDBConn dbconn = spaDB.open(true);
					SpaTextMsg tmpMsg = spaDB.getMessage(mID);
					// The timestamp is reset to now on both branches, recording when the outcome
					// became known.
					tmpMsg.msgTimestamp = Calendar.getInstance().getTime();
					// A success count of exactly 1 marks the message sent. Any other value, 0
					// included, sets the error flag and notifies the message's contact.
					if (gcmResponse.getSuccess() == 1) {
						// Mark the message as sent
						tmpMsg.setSentFlg(true);
						spaDB.updateMsgFlgs(tmpMsg);
					} else {
						tmpMsg.setSendErr(true);
						spaDB.updateMsgFlgs(tmpMsg);
						SpaTextApp.smsHandler.sendNotification(spaDB
								.getContact(spaDB.getMessage(mID).msgPhoneID));
					}
					spaDB.close(dbconn);
					spaDB.notifySentStatus();
				} else {
					if (intent.hasExtra(CHECK_STATUS) == true) {
						String pID = intent.getStringExtra(CHECK_STATUS);
						CheckUserDto checkUser = gson.fromJson(
								sb.toString(), CheckUserDto.class);
					} else {
						if (intent.hasExtra(UPDATE_STATUS) == true) {
							String pID = intent
									.getStringExtra(UPDATE_STATUS);
							CheckUserDto checkUser = gson.fromJson(
									sb.toString(), CheckUserDto.class);
						}
					}
				}
			} catch (Exception e) {
				Log.i(TAG, "Error creating message: " + e.getMessage());

				// Only message sends are marked failed here. Status requests just log. Errors
				// inside this recovery are swallowed so the service still returns normally.
				if (intent.hasExtra(MSG_ID) == true) {
					try {
						String mID = intent.getStringExtra(MSG_ID);
						SpaTextDB spaDB = SpaTextApp.getSpaTextDB();
						SpaTextDBConn dbconn = spaDB.open(true);
						SpaTextMsg tmpMsg = spaDB.getMessage(mID);
						tmpMsg.msgTimestamp = Calendar.getInstance()
								.getTime();
						tmpMsg.setSendErr(true);
						spaDB.updateMsgFlgs(tmpMsg);
						SpaTextApp.smsHandler.sendNotification(spaDB
								.getContact(spaDB.getMessage(mID).msgPhoneID));
						spaDB.close(dbconn);
						spaDB.notifySentStatus();
					} catch (Exception excp) {
					}
				}
			} finally {
				try {
					rd.close();
				} catch (Exception e) {
				}
			}

		}

	}

	/**
	 * Reads message mID and its contact's network id, then serialises them with the sender's
	 * stored identity into form fields. The sent time is msgTimestamp in epoch milliseconds, and
	 * timestamps not yet known are sent as -1. Before returning, it stores the network name "gcm"
	 * on the message, so that value is saved even if the later post fails.
	 */
	private String sendGcmMessage(String mID) {
		SpaTextDBConn dbconn = spaDB.open(true);
		// Concatenating with "" yields a String key; a null mID becomes the text "null".
		SpaTextMsg tmpMsg = spaDB.getMessage("" + mID);
		String postData = "";
		try {
			postData += "&" + URLEncoder.encode("sender_id", "UTF-8") + "="
					+ URLEncoder.encode(settings.getString("me_user", ""), "UTF-8");
			postData += "&" + URLEncoder.encode("sender_handle", "UTF-8")
					+ "="
					+ URLEncoder.encode(settings.getString("user_phone_number", ""), "UTF-8");
			postData += "&" + URLEncoder.encode("sender_regid", "UTF-8") + "="
					+ URLEncoder.encode(settings.getString("regId", ""), "UTF-8");
			postData += "&" + URLEncoder.encode("sender_network_id", "UTF-8")
					+ "="
					+ "gcm";
			// msg_id, msg_flgs and the constant fields are appended as they are. Values from
			// settings, the contact and the message text pass through URLEncoder.
			postData += "&" + URLEncoder.encode("msg_id", "UTF-8") + "="
					+ tmpMsg.msgID;
			postData += "&" + URLEncoder.encode("msg_link_id", "UTF-8") + "="
					+ URLEncoder.encode(String.valueOf(spaDB.getContactNetworkData(tmpMsg.msgPhoneID)
							.getNetworkId()), "UTF-8");
			postData += "&" + URLEncoder.encode("msg_txt", "UTF-8") + "="
					+ URLEncoder.encode(String.valueOf(tmpMsg.msgTxt), "UTF-8");
			postData += "&" + URLEncoder.encode("msg_type", "UTF-8") + "="
					+ "text_msg";
			postData += "&" + URLEncoder.encode("msg_volley_count", "UTF-8")
					+ "=" + 0;
			postData += "&" + URLEncoder.encode("msg_db_version", "UTF-8") + "="
					+ 5;
			postData += "&"
					+ URLEncoder.encode("msg_app_version_cd", "UTF-8")
					+ "="
					+ GCMController.getContext().getString(
							R.string.UPDATE_STR);
			postData += "&" + URLEncoder.encode("msg_server_id", "UTF-8") + "="
					+ "";
			postData += "&" + URLEncoder.encode("msg_flgs", "UTF-8") + "="
					+ tmpMsg.msgFlgs;
			postData += "&"
					+ URLEncoder.encode("msg_expiry_duration", "UTF-8") + "="
					+ -1;
			postData += "&" + URLEncoder.encode("msg_sent_ts", "UTF-8") + "="
					+ tmpMsg.msgTimestamp.getTime();
			postData += "&" + URLEncoder.encode("msg_received_ts", "UTF-8")
					+ "=" + -1;
			postData += "&" + URLEncoder.encode("msg_response_ts", "UTF-8")
					+ "=" + -1;
			postData += "&" + URLEncoder.encode("msg_dismiss_ts", "UTF-8") + "="
					+ -1;
			postData += "&" + URLEncoder.encode("msg_ack_ts", "UTF-8") + "="
					+ -1;

			tmpMsg.setNetworkName("gcm");
			spaDB.updateMsgFlgs(tmpMsg);

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return "";
		}
		spaDB.close(dbconn);

		return postData;
	}

	/**
	 * Builds the status request for phone id pID: the sender identity and stored password, then
	 * the contact's handle and its network id from getContactNetworkData.
	 */
	private String sendGcmStatus(String pID) {
		SpaTextDBConn dbconn = spaDB.open(false);
		spaDB.getContact(pID);
		String postData = "";
		try {
			// Build the status request for this contact
			postData += "&" + URLEncoder.encode("sender_id", "UTF-8") + "="
					+ URLEncoder.encode(settings.getString("me_user", ""), "UTF-8");
			postData += "&" + URLEncoder.encode("sender_handle", "UTF-8")
					+ "="
					+ URLEncoder.encode(settings.getString("user_phone_number", ""), "UTF-8");
			postData += "&" + URLEncoder.encode("sender_regid", "UTF-8") + "="
					+ URLEncoder.encode(settings.getString("regId", ""), "UTF-8");
			postData += "&" + URLEncoder.encode("sender_network_id", "UTF-8")
					+ "="
					+ "gcm";
			// String.valueOf turns a missing stored password into the text "null" before it is
			// encoded.
			postData += "&" + URLEncoder.encode("sender_password", "UTF-8")
					+ "="
					+ URLEncoder.encode(String.valueOf(settings.getString("passwordTxt", null)), "UTF-8");
			postData += "&" + URLEncoder.encode("msg_link_handle", "UTF-8")
					+ "=" + URLEncoder.encode(pID, "UTF-8");
			postData += "&" + URLEncoder.encode("msg_link_id", "UTF-8") + "="
					+ URLEncoder.encode(String.valueOf(spaDB.getContactNetworkData(pID).getNetworkId()), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return "";
		}

		spaDB.close(dbconn);
		return postData;
	}

	/**
	 * The body is field for field the same as sendGcmStatus's. Any difference between the two
	 * requests lies in the SERVER_URL the caller supplies.
	 */
	private String sendGcmStatusUpdate(String pID) {
		SpaTextDBConn dbconn = spaDB.open(false);
		spaDB.getContact(pID);
		String postData = "";
		try {
			// Build the status update request for this contact
			postData += "&" + URLEncoder.encode("sender_id", "UTF-8") + "="
					+ URLEncoder.encode(settings.getString("me_user", ""), "UTF-8");
			postData += "&" + URLEncoder.encode("sender_handle", "UTF-8")
					+ "="
					+ URLEncoder.encode(settings.getString("user_phone_number", ""), "UTF-8");
			postData += "&" + URLEncoder.encode("sender_regid", "UTF-8") + "="
					+ URLEncoder.encode(settings.getString("regId", ""), "UTF-8");
			postData += "&" + URLEncoder.encode("sender_network_id", "UTF-8")
					+ "="
					+ "gcm";
			postData += "&" + URLEncoder.encode("sender_password", "UTF-8")
					+ "="
					+ URLEncoder.encode(String.valueOf(settings.getString("passwordTxt", null)), "UTF-8");
			postData += "&" + URLEncoder.encode("msg_link_handle", "UTF-8")
					+ "=" + URLEncoder.encode(pID, "UTF-8");
			postData += "&" + URLEncoder.encode("msg_link_id", "UTF-8") + "="
					+ URLEncoder.encode(String.valueOf(spaDB.getContactNetworkData(pID).getNetworkId()), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return "";
		}

		spaDB.close(dbconn);
		return postData;
	}

}
