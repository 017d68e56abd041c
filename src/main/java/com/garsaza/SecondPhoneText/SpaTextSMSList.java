/*
 * Keeps one conversation's messages and builds the Android list adapter that draws each one as a
 * chat bubble. The constructor stores the list, getAA reads the saved theme and creates the
 * adapter, and the adapter's getView formats the text, status line, timestamp, alignment and
 * bubble shape of each row. getAA must run before rows are drawn, since it sets the context, the
 * theme colors and the "now" calendar that getView reads. Messages added through addMsg go into
 * the same list object the adapter was built on.
 */
package com.garsaza.SecondPhoneText;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsaza.SecondPhoneText.utils.SmileyParser;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

/*
 * The SpaTextSMSList class is a tool to aid with managing the text messages list in the main message list screen
 * Each list has a related object or objects:
 * The related object arrayList a list of SpaTextMsg objects (which each represent a message sent or received by the set)
 * The object arrayList adapter which controls and handles each row in the list
 */

public class SpaTextSMSList {

    /**
     * Shared by all instances and replaced on each row render with a time-only or date-and-time
     * format.
     */
    static DateFormat df;
    String TAG = "SpaTextSMSList";
    public List<SpaTextMsg> txtMsgList;    // the list of sms text messages
    public ArrayAdapter<SpaTextMsg> msgListAA;    // msgListAA is the adapter connecting the list to the main User Interface arrayList
    public int index;
    public String listTitle;
    private SmileyParser mSmileyParser;
    /**
     * Applied to every row's text through setTextSize, which reads the value in scaled pixels.
     */
    public int msgTextSize = SpaTextConsts.txt_med;

    public boolean fakeMsgList = false;
    private Context spaContext;
    private SpaTheme themeColors;
    private String themeOption = "Standard";
    /**
     * Matches 7 or 10 digit numbers in 3-3-4 groups. The groups may be split by any character
     * that is neither a letter nor a digit, one or, after the area code, two, so "555-123-4567",
     * "(555) 123-4567" and "123-4567" all match. A run of digits directly after a letter is not matched, except at the
     * start of the text.
     */
    private Pattern phonePattern = Pattern.compile("(^|([[\\D]&&[^[[a-z][A-Z]]]])+?)(\\d{3})?([[\\D]&&[^[[a-z][A-Z]]]]){0,2}(\\d{3})([[\\D]&&[^[[a-z][A-Z]]]])?(\\d{4})");

    /**
     * Padding for the message text in left, top, right, bottom order: received rows use the Recd
     * values and sent rows the Sent values.
     */
    private int textRecdLeftMargin = 5;
    private int textRecdRightMargin = -1;
    private int textSentLeftMargin = -1;
    private int textSentRightMargin = 5;
    private int textBtmMargin = 1;
    private int textTopMargin = 1;

    /**
     * cal1 holds "now" as of the last getAA call, and cal2 is reused for the timestamp of
     * whichever row is being drawn.
     */
    private Calendar cal1, cal2;

    /**
     * The list is kept by reference, so later changes to it through addMsg or by the caller show
     * in the adapter built from it.
     */
    public SpaTextSMSList(int i, String text, List<SpaTextMsg> aList){
        cal1 =  Calendar.getInstance();
        cal2 =  Calendar.getInstance();
        this.index = i;
        this.listTitle = text;
        this.txtMsgList = aList;
        mSmileyParser = SpaTextApp.getSmileyParser();
    }
    public void addMsg(SpaTextMsg tmpMsg){
        this.txtMsgList.add(tmpMsg);
    }
    /**
     * Picks the theme, then builds msgListAA, and also resets cal1, so "today" in the rows means
     * the day of this call.
     */
    public void getAA(final Context ctx, LayoutInflater mInf){
        cal1 = Calendar.getInstance();
        spaContext = ctx;
        SharedPreferences settings = spaContext.getSharedPreferences("AuthPrefFile", Context.MODE_PRIVATE);
        // With no saved "Theme" key, the boolean resources pinkThread and greenThread choose a
        // preset, pink first.
        if (!settings.contains("Theme")) {
            if (ctx.getResources().getBoolean(R.bool.pinkThread)) {
                themeOption = "Pink";
            } else if (ctx.getResources().getBoolean(R.bool.greenThread)) {
                themeOption = "Green";
            } else {
                // The key is absent on this path, so getString returns its default, "Standard".
                themeOption = settings.getString("Theme", "Standard");
            }

        }else{
            themeOption = settings.getString("Theme", "Standard");
        }
        themeColors = new SpaTheme(spaContext);
        themeColors.setTheme(themeOption);

        // Created after themeColors is set, because getView reads those colors and images for
        // every row.
        msgListAA = getArrayAdapter(ctx, mInf, txtMsgList);
    }


    private ArrayAdapter<SpaTextMsg> getArrayAdapter(final Context context,
                                                     final LayoutInflater mInflater,
                                                     final List<SpaTextMsg> mList) {
        // The layout passed here is not used for rows, since getView inflates its own layout.
        return new ArrayAdapter<SpaTextMsg>(context, R.layout.smsitem, mList) {
            @Override
            public View getView( int position,  View convertView,  ViewGroup parent) {
                View row;
                // Reuses a recycled row when one is given, which is why every view property set
                // below must be set again on each render.
                if (convertView == null) {
                    row = mInflater.inflate(R.layout.spa_text_sms_list_item, parent, false);
                } else {
                    row = convertView;
                }

                final SpaTextMsg tmpMsg = getItem(position);

                // The hidden id view holds the position, message and status the row was last
                // rendered for
                TextView textId = (TextView) row.findViewById(R.id.textMsgId);
                // For example, position 3, message 42 with flags 5 gives "3:42:5". A change in
                // delivery status changes the flags and forces a rebuild, but a theme or text size
                // change does not alter the key.
                String rowKey = position + ":" + tmpMsg.msgID + ":" + tmpMsg.msgFlgs;
                // Content is rebuilt only when the stored key differs, so a recycled row already
                // showing this message with this status is returned as is.
                if (!textId.getText().toString().equals(rowKey)) {
                    textId.setText(rowKey);

                    TextView tv = (TextView) row.findViewById(R.id.text1);
                    tv.setTextSize(msgTextSize);
                    LinearLayout msgBackground = (LinearLayout) row.findViewById(R.id.textBackground);
                    // cal2 now holds this message's time, for the same-day check and the
                    // forbidden-message age check.
                    cal2.setTime(tmpMsg.msgTimestamp);
                    // Each optional part starts as the blank string, so missing parts add nothing
                    // when joined.
                    String msgDisp = spaContext.getString(R.string.sysBlank);
                    String msgLocked = spaContext.getString(R.string.sysBlank);
                    String emsg = spaContext.getString(R.string.sysBlank);

                    if (tmpMsg.isLockedMsg())
                        msgLocked = "  (" + spaContext.getString(R.string.sysMsgLockLbl) + ")  ";
                    if (tmpMsg.isEmsg())
                        emsg = "  *" + spaContext.getString(R.string.sysMsgEmsg) + "*  ";

                    // Messages from today show only the time
                    if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                            && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)) {
                        // If cal1 and cal2 share the same year and day of year, only a short time
                        // is shown. A message from yesterday falls to the medium date plus short
                        // time format.
                        df = DateFormat.getTimeInstance(DateFormat.SHORT);
                        msgDisp = tmpMsg.makeItalic(df.format(tmpMsg.msgTimestamp));
                    } else {
                        df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                        msgDisp = tmpMsg.makeItalic(df.format(tmpMsg.msgTimestamp));
                    }
                    // The raw text is HTML-escaped before Html.fromHtml, so a "<" or "&" typed in
                    // a message appears as written instead of being read as markup.
                    String msgTxt = tmpMsg.makeBig(TextUtils.htmlEncode(tmpMsg.msgTxt));

                    // Outgoing side: sent messages and outgoing call-log entries. The first
                    // matching status wins, in this order: send error, delivery error, old
                    // forbidden, call log, delivered, sent.
                    if (tmpMsg.isSentMsg() | tmpMsg.isCallLogOutgoing()) {
                        if (tmpMsg.hasSendErr()) {
                            tv.setText(mSmileyParser.addSmileySpans(Html.fromHtml(msgTxt + "<br/>" + tmpMsg.makeSmall(emsg + msgLocked + spaContext.getString(R.string.sysMsgNotSent) + ": " + msgDisp))), TextView.BufferType.SPANNABLE);
                        } else if (tmpMsg.hasDeliveryErr()) {
                            tv.setText(mSmileyParser.addSmileySpans(Html.fromHtml(msgTxt + "<br/>" + tmpMsg.makeSmall(emsg + msgLocked + spaContext.getString(R.string.sysMsgNotDelivered) + ": " + msgDisp))), TextView.BufferType.SPANNABLE);
                        } else if ((cal1.getTimeInMillis() - cal2.getTimeInMillis() > 28800000) & ((tmpMsg.isForbiddenMsg()))) {
                            // Forbidden messages older than 8 hours are reported as not sent
                            tv.setText(mSmileyParser.addSmileySpans(Html.fromHtml(msgTxt + "<br/>" + tmpMsg.makeSmall(emsg + msgLocked + spaContext.getString(R.string.sysMsgNotSentForbidden) + ": " + msgDisp))), TextView.BufferType.SPANNABLE);
                        } else if (tmpMsg.isCallLog()) {
                            tv.setText(mSmileyParser.addSmileySpans(Html.fromHtml(msgTxt + "<br/>" + tmpMsg.makeSmall(emsg + msgLocked + spaContext.getString(R.string.callLogOutgoingCallTimeDescr) + ": " + msgDisp))), TextView.BufferType.SPANNABLE);
                        } else if (tmpMsg.isDelivered()) {
                            tv.setText(mSmileyParser.addSmileySpans(Html.fromHtml(msgTxt + "<br/>" + tmpMsg.makeSmall(emsg + msgLocked + spaContext.getString(R.string.sysMsgDelivered) + ": " + msgDisp))), TextView.BufferType.SPANNABLE);
                        } else if (tmpMsg.isSent()) {
                            tv.setText(mSmileyParser.addSmileySpans(Html.fromHtml(msgTxt + "<br/>" + tmpMsg.makeSmall(emsg + msgLocked + spaContext.getString(R.string.sysMsgSent) + ": " + msgDisp))), TextView.BufferType.SPANNABLE);
                        } else {
                            // With no known status, only the message text is shown, with no
                            // timestamp line.
                            tv.setText(mSmileyParser.addSmileySpans(Html.fromHtml(msgTxt)), TextView.BufferType.SPANNABLE);
                        }
                        tv.setTextColor(themeColors.sendTextColor);
                        msgBackground.setBackgroundResource(themeColors.sendColor);
                        // Sent messages align right, while outgoing call-log entries are centered.
                        if (tmpMsg.isSentMsg()) {
                            msgBackground.setGravity(Gravity.RIGHT);
                            tv.setGravity(Gravity.RIGHT);
                        } else {
                            msgBackground.setGravity(Gravity.CENTER);
                            tv.setGravity(Gravity.CENTER);
                        }
                        tv.setPadding(textSentLeftMargin, textTopMargin, textSentRightMargin, textBtmMargin);
                        // The bubble image follows the message's place in a run: start and end
                        // gives full, start only gives top, end only gives bottom, and neither
                        // gives middle.
                        if (tmpMsg.startResponse & tmpMsg.endResponse) {
                            tv.setBackgroundResource(themeColors.sendImgFull);
                        }else if (tmpMsg.startResponse & !tmpMsg.endResponse) {
                            tv.setBackgroundResource(themeColors.sendImgTop);
                        } else if (!tmpMsg.startResponse & tmpMsg.endResponse) {
                            tv.setBackgroundResource(themeColors.sendImgBottom);
                        } else if (!tmpMsg.startResponse & !tmpMsg.endResponse) {
                            tv.setBackgroundResource(themeColors.sendImgMiddle);
                        }else{
                            tv.setBackgroundResource(themeColors.sendImgFull);
                        }
                    } else if (tmpMsg.isInfoMsg() & tmpMsg.noMessages){
                        // Placeholder info row shown when there are no messages: plain text with
                        // no timestamp or smileys, in receive colors but with the full send
                        // bubble.
                        tv.setText(Html.fromHtml(msgTxt), TextView.BufferType.SPANNABLE);
                        tv.setTextColor(themeColors.receiveTextColor);
                        msgBackground.setBackgroundResource(themeColors.receiveColor);
                        tv.setPadding(textRecdLeftMargin, textTopMargin, textRecdRightMargin, textBtmMargin);
                        tv.setGravity(Gravity.LEFT);
                        tv.setBackgroundResource(themeColors.sendImgFull);
                    } else {
                        // Answered incoming calls get the call-time label and no smiley spans.
                        // Other incoming rows list the timestamp first, then the locked and emsg
                        // tags.
                        if (tmpMsg.isCallLog() & !tmpMsg.isCallLogMissed() & !tmpMsg.isCallLogBlocked()) {
                            tv.setText(Html.fromHtml(msgTxt + "<br/>" + tmpMsg.makeSmall(emsg + msgLocked + spaContext.getString(R.string.callLogIncomingCallTimeDescr) + ": " + msgDisp)), TextView.BufferType.SPANNABLE);
                        } else {
                            tv.setText(mSmileyParser.addSmileySpans(Html.fromHtml(msgTxt + "<br/>" + tmpMsg.makeSmall(msgDisp + msgLocked + emsg))), TextView.BufferType.SPANNABLE);
                        }
                        tv.setTextColor(themeColors.receiveTextColor);
                        msgBackground.setBackgroundResource(themeColors.receiveColor);
                        // Received messages align left, and other incoming rows such as call-log
                        // entries are centered.
                        if (tmpMsg.isReceivedMsg()) {
                            msgBackground.setGravity(Gravity.LEFT);
                            tv.setGravity(Gravity.LEFT);
                        } else {
                            msgBackground.setGravity(Gravity.CENTER);
                            tv.setGravity(Gravity.CENTER);
                        }
                        tv.setPadding(textRecdLeftMargin, textTopMargin, textRecdRightMargin, textBtmMargin);
                        if (tmpMsg.startResponse & tmpMsg.endResponse) {
                            tv.setBackgroundResource(themeColors.receiveImgFull);
                        }else if (tmpMsg.startResponse & !tmpMsg.endResponse) {
                            tv.setBackgroundResource(themeColors.receiveImgTop);
                        } else if (!tmpMsg.startResponse & tmpMsg.endResponse) {
                            tv.setBackgroundResource(themeColors.receiveImgBottom);
                        } else if (!tmpMsg.startResponse & !tmpMsg.endResponse) {
                            tv.setBackgroundResource(themeColors.receiveImgMiddle);
                        }else{
                            tv.setBackgroundResource(themeColors.receiveImgFull);
                        }
                    }
                    // The mask call runs first, because addLinks with a mask clears existing URL
                    // spans, which would drop the tel: links if it came second.
                    Linkify.addLinks(tv, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
                    // Each phonePattern match becomes a link whose target is "tel:" followed by
                    // the matched text. Every setText above uses BufferType.SPANNABLE, which the
                    // Spannable cast on the next lines relies on.
                    Linkify.addLinks(tv, phonePattern, "tel:");
                    // Rednote links open through their own span.
                    if (SpaTextApp.getRednoteParser().addRednoteSpans((Spannable) tv.getText()))
                        tv.setMovementMethod(LinkMovementMethod.getInstance());
                }

                // Returned whether rebuilt or not; an unchanged key leaves the recycled content in
                // place.
                return row;

            }
        };

    }
}
