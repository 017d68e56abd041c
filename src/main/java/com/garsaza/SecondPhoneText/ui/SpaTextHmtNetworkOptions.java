package com.garsaza.SecondPhoneText.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.garsaza.SecondPhoneText.R;
import com.garsaza.SecondPhoneText.SpaTextConsts;
import com.garsaza.SecondPhoneText.model.CheckUser;
import com.garsaza.SecondPhoneText.model.CheckUserListener;
import com.garsaza.SecondPhoneText.model.GCMController;
import com.garsaza.SecondPhoneText.model.LoginUser;
import com.garsaza.SecondPhoneText.model.LoginUserListener;

/**
 * E-messaging options: switched on or off, over any network or Wi-Fi only, and this phone's
 * number, under which the user is registered with the e-messaging server.
 */
public class SpaTextHmtNetworkOptions extends Activity {

    /** SpaTextConsts.EMSG_USE_ANY_NETWORK or EMSG_WIFI_ONLY. */
    public static final String EMSG_NETWORK_KEY = "emsg_network";

    private SharedPreferences settings;
    private CheckBox enableChk;
    private EditText phoneTxt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hmt_network_options);
        settings = getSharedPreferences(SpaTextConsts.PREFS_NAME, MODE_PRIVATE);
        enableChk = (CheckBox) findViewById(R.id.hmtNetworkEnableChk);
        phoneTxt = (EditText) findViewById(R.id.hmtNetworkPhoneEditTxt);
        enableChk.setChecked(settings.getBoolean(SpaTextConsts.eMsgEnable, false));
        phoneTxt.setText(settings.getString(SpaTextConsts.userPhoneNum, ""));
        ((RadioButton) findViewById(settings.getInt(EMSG_NETWORK_KEY, SpaTextConsts.EMSG_USE_ANY_NETWORK) == SpaTextConsts.EMSG_WIFI_ONLY
                ? R.id.hmtNetworkWifiOnlyRadio : R.id.hmtNetworkAnyRadio)).setChecked(true);
    }

    /**
     * Stores the options and, when e-messaging is on, registers the number with the server. A
     * number that is registered already is logged in to with the app's password, which gives its
     * owner the account back; anyone else is refused, and the number is not kept as theirs.
     */
    public void saveNetworkOptions(View v) {
        final String phone = phoneTxt.getText().toString().trim();
        final String previous = settings.getString(SpaTextConsts.userPhoneNum, "");
        settings.edit().putBoolean(SpaTextConsts.eMsgEnable, enableChk.isChecked())
                .putString(SpaTextConsts.userPhoneNum, phone)
                .putInt(EMSG_NETWORK_KEY, ((RadioButton) findViewById(R.id.hmtNetworkWifiOnlyRadio)).isChecked()
                        ? SpaTextConsts.EMSG_WIFI_ONLY : SpaTextConsts.EMSG_USE_ANY_NETWORK)
                .putBoolean(SpaTextConsts.spaTextHmtNetworkOptionsChecked, true).commit();
        setResult(RESULT_OK);
        if (enableChk.isChecked() && phone.length() > 0) {
            CheckUser register = new CheckUser();
            register.setListener(new CheckUserListener() {
                public void onResult(String resultStr) {
                    if (resultStr.equals("false")) {
                        login(phone, previous.equals(phone) ? "" : previous);
                    } else {
                        setUp(resultStr);
                    }
                }
            });
            register.execute(phone, settings.getString(SpaTextConsts.passwordKey, ""), GCMController.getRegId());
        } else {
            finish();
        }
    }

    /** The server's authenticate push stores the account, or tells that the number is taken. */
    private void login(String phone, final String previous) {
        LoginUser login = new LoginUser();
        login.setListener(new LoginUserListener() {
            public void onResult(String resultStr) {
                if (resultStr.equals("false")) {
                    settings.edit().putString(SpaTextConsts.userPhoneNum, previous).commit();
                    finish();
                } else {
                    setUp(resultStr);
                }
            }
        });
        login.execute(phone, settings.getString(SpaTextConsts.passwordKey, ""), GCMController.getRegId());
    }

    private void setUp(String resultStr) {
        Toast.makeText(this, resultStr.length() > 0
                ? getString(R.string.hmtNetworkRegisteredTxt) : getString(R.string.hmtNetworkNoServerTxt),
                Toast.LENGTH_LONG).show();
        finish();
    }
}
