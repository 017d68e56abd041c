package com.garsaza.SecondPhoneText.fragments;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextApp;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.SpaTextMsg;
import com.garsaza.SecondPhoneText.SpaTextSMSList;
import com.garsaza.SecondPhoneText.SpaTheme;
import com.garsaza.SecondPhoneText.data.SpaTextContact;
import com.garsaza.SecondPhoneText.data.SpaTextDB;
import com.garsaza.SecondPhoneText.data.SpaTextDBConn;
import com.garsaza.SecondPhoneText.rednote.RednoteSelect;

import java.util.List;

/**
 * A hidden contact's thread, in the order and text size the user set, and its reply box. The
 * contact is the "pID" of the arguments. Showing the thread marks its texts and calls as read; an
 * unsent reply is kept as the thread's draft. The Rednote button picks a Rednote for the contact,
 * whose link comes back into the reply.
 */
public class FragTextList extends ListFragment {

    /** The length of one SMS part. */
    public static int singleMsgLength = 160;

    private SharedPreferences settings;
    private SpaTextDB spaDB;
    private SpaTextContact contact;
    private EditText draftMsgTxt;
    private TextView draftLength;
    private Button sendBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_text_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        settings = getActivity().getSharedPreferences(SpaTextConsts.PREFS_NAME, Context.MODE_PRIVATE);
        spaDB = SpaTextApp.getSpaTextDB();
        String pID = getArguments() == null ? "" : getArguments().getString("pID", "");
        SpaTextDBConn conn = spaDB.open(false);
        contact = spaDB.getContact(pID);
        SpaTextMsg draft = spaDB.containsDraft(pID) ? spaDB.execTxtDraftQuerySQL(pID) : null;
        spaDB.close(conn);

        draftMsgTxt = (EditText) view.findViewById(R.id.textListNewMsgEditTxt);
        draftLength = (TextView) view.findViewById(R.id.textListDraftLengthLbl);
        sendBtn = (Button) view.findViewById(R.id.textListSendBtn);
        draftMsgTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                int msgCount = (singleMsgLength + (s.length() - 1)) / singleMsgLength;
                draftLength.setText(s.length() + "/" + singleMsgLength * Math.max(msgCount, 1) + " (" + msgCount + ")");
                sendBtn.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        draftMsgTxt.setText(draft == null ? "" : draft.msgTxt);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMsg();
            }
        });
        view.findViewById(R.id.textListRednoteBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent rednote = new Intent(getActivity(), RednoteSelect.class);
                rednote.putExtra("PhoneNumber", contact.phoneID);
                rednote.putExtra("ContactName", contact.getNameOrPhoneId());
                startActivityForResult(rednote, SpaTextConsts.REDNOTE);
            }
        });
        loadMsgs();
    }

    /** Fills the list from the thread and marks it read. */
    public void loadMsgs() {
        SpaTheme theme = new SpaTheme(getActivity());
        theme.setTextSize(settings.getString(SpaTextConsts.TXT_SIZE, SpaTextConsts.TEXT_MED));
        boolean ascending = settings.getString(SpaTextConsts.MSG_ORDER, SpaTextConsts.MSG_ASC_ORDER)
                .equals(SpaTextConsts.MSG_ASC_ORDER);
        SpaTextDBConn conn = spaDB.open(true);
        List<SpaTextMsg> msgs = spaDB.execTxtQuerySQL(contact.phoneID, ascending);
        spaDB.clearNewMsgs(contact.phoneID);
        spaDB.close(conn);
        // A run of texts from one side is drawn as one bubble from its start to its end.
        for (int i = 0; i < msgs.size(); i++) {
            SpaTextMsg msg = msgs.get(i);
            msg.startResponse = i == 0 || msgs.get(i - 1).isSentMsg() != msg.isSentMsg();
            msg.endResponse = i == msgs.size() - 1 || msgs.get(i + 1).isSentMsg() != msg.isSentMsg();
        }
        SpaTextSMSList smsList = new SpaTextSMSList(0, contact.getNameOrPhoneId(), msgs);
        smsList.msgTextSize = theme.textSize;
        smsList.getAA(getActivity(), getActivity().getLayoutInflater());
        setListAdapter(smsList.msgListAA);
    }

    /**
     * Sends the reply to the contact, as an e-message when e-messaging is available and the
     * contact is linked, else as an SMS; an empty reply is not sent.
     */
    public void sendMsg() {
        String text = draftMsgTxt.getText().toString().trim();
        if (text.length() < 1) return;
        boolean forceSMS = !(SpaTextApp.getCommManager().isEmessagingAvailable()
                && contact.isSpaId() && contact.contactNetworkData.isLinked());
        SpaTextApp.smsHandler.sendTxtMsg(contact, text, forceSMS);
        draftMsgTxt.setText("");
        loadMsgs();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SpaTextConsts.REDNOTE && resultCode == Activity.RESULT_OK
                && data != null && data.hasExtra("rnURL")) {
            draftMsgTxt.append(data.getStringExtra("rnURL"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveDraft();
    }

    /** Keeps the unsent reply as the thread's only draft. */
    private void saveDraft() {
        String text = draftMsgTxt.getText().toString();
        SpaTextDBConn conn = spaDB.open(true);
        spaDB.clearDraftMsgs(contact.phoneID);
        if (text.trim().length() > 0) {
            SpaTextMsg draft = new SpaTextMsg();
            draft.msgPhoneID = contact.phoneID;
            draft.msgTxt = text;
            draft.setSentMsg(true);
            draft.setDraftMsg(true);
            spaDB.insertTxtEntry(draft);
        }
        spaDB.close(conn);
    }
}
