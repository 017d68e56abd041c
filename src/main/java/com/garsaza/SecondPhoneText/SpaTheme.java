package com.garsaza.SecondPhoneText;

import android.content.Context;

/**
 * The colours and text size of a thread. Colours of the bubbles and backgrounds are resource
 * ids; text colours are resolved colours. The Classic themes use the same colours as their
 * plain counterparts.
 */
public class SpaTheme {

    private final Context spaContext;

    public int sendColor;
    public int receiveColor;
    public int sendTextColor;
    public int receiveTextColor;
    public int sendImgFull, sendImgTop, sendImgBottom, sendImgMiddle;
    public int receiveImgFull, receiveImgTop, receiveImgBottom, receiveImgMiddle;
    public int textSize = SpaTextConsts.txt_med;
    public boolean threadAscending = true;
    public boolean useTheme = false;

    public SpaTheme(Context ctx) {
        spaContext = ctx;
        setTheme("Standard");
    }

    public void setTheme(String theme) {
        String name = theme.startsWith("Classic") ? theme.substring("Classic".length()) : theme;
        int send = R.color.themeStandardSend, receive = R.color.themeStandardReceive;
        int text = R.color.instBlack;
        if (name.equals("Pink")) {
            send = R.color.themePinkSend;
            receive = R.color.themePinkReceive;
        } else if (name.equals("Blue")) {
            send = R.color.themeBlueSend;
            receive = R.color.themeBlueReceive;
        } else if (name.equals("Green")) {
            send = R.color.themeGreenSend;
            receive = R.color.themeGreenReceive;
        } else if (name.equals("Dark")) {
            send = R.color.instDarkGray;
            receive = R.color.instBlack;
            text = R.color.instWhite;
        } else if (name.equals("White")) {
            send = R.color.instWhite;
            receive = R.color.themeWhiteReceive;
        }
        sendColor = sendImgFull = sendImgTop = sendImgBottom = sendImgMiddle = send;
        receiveColor = receiveImgFull = receiveImgTop = receiveImgBottom = receiveImgMiddle = receive;
        sendTextColor = receiveTextColor = spaContext.getResources().getColor(text);
    }

    /** TxtSml, TxtMed or TxtLrg. */
    public void setTextSize(String size) {
        if (size.equals(SpaTextConsts.TEXT_SM))
            setTextSize(SpaTextConsts.txt_sml);
        else if (size.equals(SpaTextConsts.TEXT_LRG))
            setTextSize(SpaTextConsts.txt_lrg);
        else
            setTextSize(SpaTextConsts.txt_med);
    }

    public void setTextSize(int size) {
        textSize = size;
    }
}
