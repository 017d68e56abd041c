/*
 * Runs off the main thread to send a form body built from params[1] through params[3] to the URL
 * in params[0] and collect the response text; any failure is kept in error_msg instead of thrown.
 * Back on the main thread, onPostExecute logs the error, or parses the text and walks the
 * "Android" array. An "update" entry saves its user_id as "me_user" in the private "AuthPrefFile"
 * preferences and then opens SpaTextHmtNetworkOptions; an "install" entry only opens that screen.
 * The GCMController context is used for both preferences and the activity start.
 */
package com.garsaza.SecondPhoneText.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.garsaza.SecondPhoneText.ui.SpaTextHmtNetworkOptions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the given data to the given URL and handles the JSON response
 */
public class RegisterUser extends AsyncTask<String, Void, String> {

	public static final String TAG = "RegisterUser";

	private GCMController aController;
	private String error_msg = null;
	/**
	 * Request body, built by appending, so each present pair begins with '&': data1 "a", data2
	 * empty and data3 "c" give "&data1=a&data3=c".
	 */
	String data = "";
	int sizeData = 0;

	@Override
	protected void onPreExecute() {
		aController = GCMController.getInstance();
	}

	@Override
	protected String  doInBackground(String... params) {



		BufferedReader reader=null;
		String content = "";
		try
		{
			// params needs at least four entries; a malformed URL or a null among params[1..3]
			// lands in the catch below.
			URL url = new URL(params[0]);

			if(!params[1].equals("")){
				// Only the key is URL-encoded; the value is written exactly as passed.
				data += "&" + URLEncoder.encode("data1", "UTF-8") + "=" + params[1].toString();
			}

			if(!params[2].equals("")){
				data += "&" + URLEncoder.encode("data2", "UTF-8") + "=" + params[2].toString();
			}
			
			if(!params[3].equals("")){
				data += "&" + URLEncoder.encode("data3", "UTF-8") + "=" + params[3].toString();
			}
			
			

			Log.i("GCM", data);

			URLConnection conn = url.openConnection();
			// Enabling output turns an HTTP request into a POST carrying the body.
			conn.setDoOutput(true);

			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());


			wr.write( data );
			wr.flush();
			wr.close();

			// Reading the response only after the writer is flushed and closed ensures the whole
			// body has been sent.
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));




			StringBuilder sb = new StringBuilder();

			String line = null;
			while ( (line = reader.readLine()) != null )
			{
				// readLine drops line endings, so each line gets "\n" back and the content ends
				// with one.
				sb.append(line + "\n");
			}


			content = sb.toString();

		}catch(Exception e){

			// content is assigned only after a full read, so on any failure it stays empty.
			e.printStackTrace();
			error_msg = e.getMessage();
		}finally
		{
			try
			{
				// reader is still null if the failure came before the response was opened; the
				// resulting exception is swallowed here.
				reader.close();
			}catch(Exception ex) {}
		}


		return content;

	}

	@Override
	protected void onPostExecute(String json_string) {


		// An exception with a null message leaves error_msg null, so the empty content is then
		// parsed and its JSONException is caught below.
		if(error_msg != null)
		{
			Log.e("RegisterUser", error_msg);
		}
		else
		{
			Log.e("RegisterUser", "Response JSON string: " + json_string);
			try {

				JSONObject jsonResponse = new JSONObject(json_string);
				// Expects an array under "Android". Each entry's status picks the action; an answer
				// without one, such as an error object, throws into the catch below.
				JSONArray jsonMainNode = jsonResponse.getJSONArray("Android");

				// Loop to manage json data.
				int lengthJsonArr = jsonMainNode.length();

				// Every matching entry triggers its own activity start, so two matching entries
				// open the screen twice.
				for(int i=0; i < lengthJsonArr; i++)
				{

					JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);

					// optString yields "" for a missing status, so such entries match neither
					// branch and are skipped.
					String status = jsonChildNode.optString("status").toString();

					if(status.equals("update"))
					{

						String userid = jsonChildNode.optString("user_id");
						String regid = jsonChildNode.optString("regid").toString();
						String handle = jsonChildNode.optString("handle").toString();

						SharedPreferences.Editor editor = GCMController.getContext().getSharedPreferences("AuthPrefFile", Context.MODE_PRIVATE).edit();
						editor.putString("me_user", userid);
						// commit writes synchronously, so the id is stored before the activity is
						// started.
						editor.commit();


						Intent intent = new Intent(GCMController.getContext(), SpaTextHmtNetworkOptions.class);
						// Starting an activity from a context that is not an activity requires
						// FLAG_ACTIVITY_NEW_TASK.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						GCMController.getContext().startActivity(intent);
					}
					else if(status.equals("install"))
					{
						Intent intent = new Intent(GCMController.getContext(), SpaTextHmtNetworkOptions.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						GCMController.getContext().startActivity(intent);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}



		}
	}



}
