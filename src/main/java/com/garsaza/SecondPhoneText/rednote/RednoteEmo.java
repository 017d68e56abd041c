/*
 * Plain holder for one mood entry: static element names for reading a response, the mood fields,
 * and a loaded flag that starts false.
 */
package com.garsaza.SecondPhoneText.rednote;

public class RednoteEmo {
	static public String rootNode = "Response";
	static public String moodNode = "Mood";
	static public String songIdNode = "SongId";
	static public String moodIdNode = "MoodId";
	static public String moodListIdNode = "ListMoodId";
	static public String moodTxtNode = "MoodText";

	public String moodListId = "rn";
	public String songId;
	public String moodId;
	public String moodCd;
	public String moodTxt;
	
	public boolean loaded = false;
}
