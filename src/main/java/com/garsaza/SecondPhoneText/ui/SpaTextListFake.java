package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.SpaTextMsg;
import com.garsaza.SecondPhoneText.data.SpaTextContact;
import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.data.SpaTextDBConn;

import java.text.DateFormat;
import java.util.Calendar;

public class SpaTextListFake extends Activity {
    // convenient reference to contact data...
    static SpaTextContact contact;
    // convenient date format
    static DateFormat df;

    // Communications Components
    public SpaTextDB spaTextDB;

    Bundle savedState;

    // NEW MESSAGE OBJECT
    // Object references
    SpaTextMsg draftMsg;
    Editable draftMsgConfig;
    boolean draftFocusConfig = true;
    EditText draftMsgTxt;
    TextView draftLength;
    int singleMsgLength = 140;

    Button receiveFakeTxtMsgBtn;
    Button sendFakeTxtMsgBtn;

    String TAG = "SpaTextListFake";
    // References for timestamp calculations
    private Calendar cal1 = Calendar.getInstance();
    private Calendar cal2 = Calendar.getInstance();

    private LayoutInflater mInflater;

    // Set while the activity is paused or stopped
    private static boolean pauseTextCheck = false;

    // Application preferences...
    SharedPreferences settings;
    SharedPreferences.Editor editor;

    // Service binding support...
    Long bindWait;
    // The Android context for this particular thread
    Context spaContext;

    // Boolean for whether to manage service binding on our own...
    boolean serviceBound = false;

    // Receivers required
    boolean smsReceiver1Registered = false;
    boolean smsReceiver2Registered = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu1) {
        // ensure menu will re-display properly
        MenuInflater menuInfl = getMenuInflater();
        menuInfl.inflate(R.menu.thread_menu, menu1);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // menu item to select

        // assume that the menu choice has been handled
        boolean result = true;

        int itemId = item.getItemId();
        if (itemId == R.id.threadHelp) {
            helpDialog();
        } else if (itemId == R.id.editContact) {
            editContact();
        } else if (itemId == R.id.configurationEdit) {
            configurationOptions();
        } else {
            result = false;
        }

        return result;

    }

    public void helpDialog() {

        // close the option menu and display help
        closeOptionsMenu();
        View helpTextView = mInflater.inflate(R.layout.helpview,
                null);
        TextView helpText = (TextView) helpTextView
                .findViewById(R.id.helptext);
        helpText.setText(Html.fromHtml(getText(R.string.threadHelp)
                .toString()));
        AlertDialog ad = new AlertDialog.Builder(spaContext)
                .setTitle(R.string.threadHelpHeader)
                .setView(helpTextView)
                .setNeutralButton("Done",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                            }
                        }).create();
        ad.show();
    }

    public void editContact() {
        // a contact edit activity should be launched
        Intent spaSMSSetupIntent = new Intent(this,
                ActContactSetup.class);
        spaSMSSetupIntent.putExtra("pContact", contact.name);
        spaSMSSetupIntent.putExtra("pID", contact.phoneID);
        startActivityForResult(spaSMSSetupIntent, SpaTextConsts.CONTACTSETUP);
    }

    public void configurationOptions() {

        Intent configIntent = new Intent(this,
                SpaTextConfig.class);
        startActivityForResult(configIntent, SpaTextConsts.CONFIG);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smsthreadfake);
        savedState = savedInstanceState;
        spaContext = this;
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        settings = getSharedPreferences("AuthPrefFile", MODE_PRIVATE);

        // are we coming in due to authentication? if so, then
        // verify authentication as requested
        if (!checkAuth(getIntent())) {
            finish();
        }

        // Check authentication status of this application
        if ((!settings.contains("AuthStatus")) || !settings.getBoolean("AuthStatus", true)) {
            // failed to authenticate , so close this activity
            finish();
        } else {
            // Only set up the activity if authenticated

            draftMsgTxt = (EditText) findViewById(R.id.smsFakeNewMsgEditTxt);
            draftLength = (TextView) findViewById(R.id.smsFakeDraftLength);
            draftMsgTxt.addTextChangedListener(new TextWatcher() {
                int msgCount = 0;

                @Override
                public void afterTextChanged(Editable s) {
                    // need to ensure that even a
                    // series of deletes causes a refresh
                    // of the counter
                    if (s.toString().trim().length() < 1) {
                        draftLength.setText("0/" + singleMsgLength + " (0)");
                        sendFakeTxtMsgBtn.setEnabled(false);
                        receiveFakeTxtMsgBtn.setEnabled(false);
                        s.clear();
                    } else {
                        //							Round up
                        msgCount = (singleMsgLength + (s.length() - 1)) / singleMsgLength;
                        if (msgCount == 0) {
                            draftLength.setText("0/" + singleMsgLength + " (0)");
                            sendFakeTxtMsgBtn.setEnabled(false);
                            receiveFakeTxtMsgBtn.setEnabled(false);
                        } else {
                            draftLength.setText(s.length() + "/"
                                    + singleMsgLength * msgCount + " (" + msgCount + ")");
                            sendFakeTxtMsgBtn.setEnabled(true);
                            receiveFakeTxtMsgBtn.setEnabled(true);
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                    // Don't need to implement
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });

            // Get the contact information associated with this view
            spaTextDB = new SpaTextDB(this);
            SpaTextDBConn tmpConn = spaTextDB.open(false);

            if (getIntent().hasExtra("pID")) {
                contact = spaTextDB.getContact(getIntent().getStringExtra("pID"));
            }

            // get the draft message if present...
            // execTxtDraftQuerySQL
            if (spaTextDB.containsDraft(contact.phoneID)) {
                draftMsg = spaTextDB.execTxtDraftQuerySQL(contact.phoneID);
            } else {
                draftMsg = new SpaTextMsg();
                draftMsg.msgPhoneID = contact.phoneID;
                draftMsg.setDraftMsg(true);
                draftMsg.msgTxt = "";
            }
            spaTextDB.close(tmpConn);

            receiveFakeTxtMsgBtn = (Button) findViewById(R.id.smsFakeReceiveBtn);
            receiveFakeTxtMsgBtn.setText(getString(R.string.smsFakeTextFakeReceive) + contact.getNameOrPhoneId());

            receiveFakeTxtMsgBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handleMsgSend(false);
                }
            });

            sendFakeTxtMsgBtn = (Button) findViewById(R.id.smsFakeSendBtn);
            String btnTxt = getString(R.string.smsFakeTextFakeSend);
            btnTxt = btnTxt.replace("?", contact.getNameOrPhoneId());
            sendFakeTxtMsgBtn.setText(btnTxt);
            sendFakeTxtMsgBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handleMsgSend(true);
                }
            });

            setResult(RESULT_OK);

            // set textbox after update or onresume to draft message
            draftMsgTxt.setText(draftMsg.msgTxt);
            int textMsgLength = draftMsgTxt.getText().length();

            // Round up
            int msgCount = (singleMsgLength + (textMsgLength - 1)) / singleMsgLength;

            if (draftMsgConfig == null) {
                // this code might be generic enough for
                // an include or something....
                if (msgCount == 0) {
                    draftLength.setText("0/" + singleMsgLength + " (0)");
                    receiveFakeTxtMsgBtn.setEnabled(false);
                    sendFakeTxtMsgBtn.setEnabled(false);
                } else {
                    draftLength.setText(textMsgLength + "/"
                            + singleMsgLength * msgCount + " (" + msgCount + ")");
                    receiveFakeTxtMsgBtn.setEnabled(true);
                    sendFakeTxtMsgBtn.setEnabled(true);
                }
                // Set focus to the draft if it has text
                if (textMsgLength > 0) {
                    draftMsgTxt.requestFocus();
                }
            } else {
                // this code might be generic enough for
                // an include or something....
                if (msgCount == 0) {
                    draftLength.setText("0/" + singleMsgLength + " (0)");
                    receiveFakeTxtMsgBtn.setEnabled(false);
                    sendFakeTxtMsgBtn.setEnabled(false);
                } else {
                    draftLength.setText(textMsgLength + "/"
                            + singleMsgLength * msgCount + " (" + msgCount + ")");
                    receiveFakeTxtMsgBtn.setEnabled(true);
                    sendFakeTxtMsgBtn.setEnabled(true);
                }
                // Restore focus to the draft if it had focus before
                if (draftFocusConfig) {
                    draftMsgTxt.requestFocus();
                }
                draftMsgConfig = null;
            }

        }
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // are we coming in due to authentication? if so, then
        // verify authentication as requested
        if (!checkAuth(getIntent())) {
            finish();
        }
        // Check authentication status of this application

        if (!settings.getBoolean("AuthStatus", false)) {
            // failed to authenticate , so close this activity
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void handleMsgSend(boolean iamSender) {

        // disable the button - to prevent accidental double send...
        findViewById(R.id.smsFakeSendBtn).setEnabled(false);

        EditText smsTxt = (EditText) findViewById(R.id.smsFakeNewMsgEditTxt);
        String msgToSend = smsTxt.getText().toString().trim();

        // Do I have a destination address???
        if (contact.phoneID.length() < 8) {

            // Toast a brief message...
            Toast toast = Toast.makeText(spaContext,
                    "Message not sent:\nEnter a valid phone number in Configuration.",
                    Toast.LENGTH_LONG);
            toast.show();

        } else if (msgToSend.length() < 1) {
            // The user has not entered information in the new msg area...
            Toast toast = Toast.makeText(spaContext,
                    "Message not sent:\nPlease enter a message...",
                    Toast.LENGTH_LONG);
            toast.show();

        } else {
            int partMsgEnd = singleMsgLength;

            while (msgToSend.length() > 0) {

                String partMsg;
                int tmpEndAdjust;

                if (msgToSend.length() > partMsgEnd) {
                    // Process and reset remaining message
                    // Partmsg
                    partMsg = msgToSend.substring(0, partMsgEnd);

                    tmpEndAdjust = partMsg.lastIndexOf(" ");

                    // if no spaces found, then just send
                    // what it is that we have....
                    boolean splitAtSpace = tmpEndAdjust >= 0;
                    if (tmpEndAdjust < 0) {
                        tmpEndAdjust = partMsg.length();
                    }
                    partMsg = partMsg.substring(0,
                            tmpEndAdjust);

                    // Process and reset the message, skipping the split space
                    msgToSend = msgToSend.substring(
                            splitAtSpace ? (tmpEndAdjust + 1) : tmpEndAdjust, msgToSend.length());

                    // Reset the partMsgEnd for next part
                    // msg...
                    partMsgEnd = singleMsgLength;
                } else {
                    // Send the rest...
                    partMsg = msgToSend;
                    msgToSend = "";
                }

                // Create the message object
                SpaTextMsg tmpMsg = new SpaTextMsg();

                // mark as sent or received, as the button chose
                tmpMsg.setSentMsg(iamSender);
                tmpMsg.setForbiddenMsg(contact.isForbidden());
                tmpMsg.msgTxt = partMsg;
                tmpMsg.msgTimestamp = Calendar.getInstance().getTime();
                tmpMsg.msgPhoneID = contact.phoneID;

                // Message was just handled...
                try {
                    SpaTextDBConn tmpConn = spaTextDB.open(true);
                    tmpMsg.msgID = new Integer(spaTextDB.insertTxtEntry(tmpMsg))
                            .toString();
                    spaTextDB.close(tmpConn);

                    draftMsg = new SpaTextMsg();
                    draftMsg.msgPhoneID = contact.phoneID;
                    draftMsg.msgTxt = "";
                } catch (Exception e) {
                }

            }

            SpaTextDBConn tmpConn = spaTextDB.open(true);
            spaTextDB.clearDraftMsgs(contact.phoneID);
            spaTextDB.close(tmpConn);

            smsTxt.setText("");
        }
    }

    public boolean checkAuth(Intent appIntent) {
        boolean authPass = true;
        if (appIntent.hasExtra("AuthStatus")) {
            // coming in from an authentication event,
            // so set up for proper authentication
            // if pass, then set boolean and initialization
            authPass = appIntent.getBooleanExtra("AuthStatus",
                    false);
            if (!authPass) {
                if (editor == null) {
                    editor = settings.edit();
                }
                editor.putBoolean("AuthStatus", false);
                editor.commit();
            }
        }
        return authPass;
    }

    private void saveDraft() {
        // Are there any characters there
        if (!draftMsg.msgTxt.equals(draftMsgTxt.getText()
                .toString())) {
            draftMsg.msgTxt = draftMsgTxt.getText().toString();
            draftMsg.setDraftMsg(true);
            draftMsg.msgPhoneID = contact.phoneID;
            SpaTextDBConn tmpConn = spaTextDB.open(true);
            if (spaTextDB.containsDraft(contact.phoneID)) {
                spaTextDB.updateDraftMsg(draftMsg);
            } else {
                spaTextDB.insertTxtEntry(draftMsg);
            }
            spaTextDB.close(tmpConn);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Assume that I want to stop the process for a config change
        onPause();
        super.onStop();
        // handle configuration changes
        onCreate(savedState);
        onResume();
    }

    @Override
    public void onPause() {
        // Flag that the activity is paused
        pauseTextCheck = true;
        super.onPause();
        // save Draft message if any
        if (draftMsgTxt != null) {
            draftMsgConfig = draftMsgTxt.getText();
            draftFocusConfig = draftMsgTxt.isFocused();
            saveDraft();
        }
    }

    @Override
    public void onStop() {
        // Report message send activity completed
        setResult(RESULT_OK);
        pauseTextCheck = true;
        super.onStop();
    }
}
