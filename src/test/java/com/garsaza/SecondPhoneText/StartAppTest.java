package com.garsaza.SecondPhoneText;

import static com.garsaza.SecondPhoneText.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsaza.SecondPhoneText.ui.ActContactList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void readmeExampleReachesTheContactListAndRegistersWithTheStartedServer() throws Exception {
        Matcher example = Pattern.compile("-Dclick=([^\"]+)\"").matcher(new String(Files.readAllBytes(Paths.get("README.md")), "UTF-8"));
        assertTrue(example.find());
        assertTrue(new StartApp().run(example.group(1)) instanceof ActContactList);
        assertEquals("1234", prefs().getString("passwordTxt", null));
        assertTrue(prefs().getBoolean("registered", false));
    }
}
