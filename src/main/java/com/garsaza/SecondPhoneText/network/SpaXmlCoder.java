/*
 * Looks up a song's mood over HTTP. The song id is appended directly to the configured base URL,
 * the reply is parsed as XML, and the text of four named elements is copied into the given
 * RednoteEmo. An element missing from the reply leaves that field as it was, and any failure is
 * logged and otherwise ignored.
 */
package com.garsaza.SecondPhoneText.network;

import android.content.Context;
import android.util.Log;

import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.rednote.RednoteEmo;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a song's mood from the Rednote service's XML answer. The service's address is the
 * preference "rednote_mood_url", rednoteMoodURL by default.
 */
public class SpaXmlCoder {

    private static final String TAG = "SpaXmlCoder";
    public static final String MOOD_URL_KEY = "rednote_mood_url";

    private final Context spaContext;

    public SpaXmlCoder(Context ctx) {
        spaContext = ctx;
    }

    /** Fills emo with the song's mood; emo is marked loaded whether or not the service answered. */
    public RednoteEmo getSongEmo(RednoteEmo emo, String songId) {
        String url = spaContext.getSharedPreferences(SpaTextConsts.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(MOOD_URL_KEY, spaContext.getString(R.string.rednoteMoodURL)) + songId;
        // Set before the request, so the emo names its song even when the lookup fails.
        emo.songId = songId;
        try {
            InputStream in = new URL(url).openStream();
            try {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                // Only the first matching element counts; for example, two moodId elements give
                // the first one's text.
                emo.moodId = text(doc, RednoteEmo.moodIdNode, emo.moodId);
                emo.moodListId = text(doc, RednoteEmo.moodListIdNode, emo.moodListId);
                emo.moodCd = text(doc, RednoteEmo.moodNode, emo.moodCd);
                emo.moodTxt = text(doc, RednoteEmo.moodTxtNode, emo.moodTxt);
            } finally {
                // Runs even when parsing throws, so the stream is closed either way.
                in.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "no mood for song " + songId, e);
        }
        // Set on every path, so a loaded emo may still hold only its earlier values.
        emo.loaded = true;
        return emo;
    }

    private static String text(Document doc, String node, String fallback) {
        NodeList nodes = doc.getElementsByTagName(node);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : fallback;
    }
}
