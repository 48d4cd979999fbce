package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Context context;
    int version = 0;

    public SessionManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("examplecorp-welcome", version);
        this.editor = prefs.edit();
    }

    public long getTypingSec() {
        return prefs.getLong("typing_sec", 1000);
    }

    public String getUserType() {
        return prefs.getString("USERTYPE", null);
    }

    public String getFundReq() {
        return prefs.getString("FUND_REQ", null);
    }

    public String getMoneyTransfer() {
        return prefs.getString("MONEY_TRANSFER", null);
    }

    public boolean isRememberMe() {
        return prefs.getBoolean("IsRememberMe", true);
    }

    public void setAepsLocation(String data) {
        editor.putString("aeps_location", data);
        editor.commit();
    }

    public void setAgency(String data) {
        editor.putString("agency", data);
        editor.commit();
    }

    public void setAppLocation(String data) {
        editor.putString("app_location", data);
        editor.commit();
    }

    public void setAppValue(String data) {
        editor.putString("app_value", data);
        editor.commit();
    }

    public void setBalance(String data) {
        editor.putString("BALANCE", data);
        editor.commit();
    }

    public void setTypingSec(long data) {
        editor.putLong("typing_sec", data);
        editor.commit();
    }

    // Increments the stored count, or resets it to zero when the flag is false.
    public void updateRatingCount(boolean isFlag) {
        int incrementa = 0;
        if (isFlag) {
            incrementa = getRatingCount() + 1;
        }

        editor.putInt("COUNT_FOR_RATING", incrementa);
        editor.commit();
    }

    // Stored under the key "false".
    public void setFlagFalse(boolean flag) {
        editor.putBoolean(String.valueOf(false), flag);
        editor.commit();
    }

    public void setDisId(String data) {
        editor.putString("DIS_ID", data);
        editor.commit();
    }

    public void setDmrLocation(String data) {
        editor.putString("dmr_location", data);
        editor.commit();
    }

    public void setEv(String data) {
        editor.putString("E_V", data);
        editor.commit();
    }

    public void setFundLocation(String data) {
        editor.putString("fund_location", data);
        editor.commit();
    }

    public void setFundReq(String data) {
        editor.putString("FUND_REQ", data);
        editor.commit();
    }

    // Stored under the key "true".
    public void setFlagTrue(boolean flag) {
        editor.putBoolean(String.valueOf(true), flag);
        editor.commit();
    }

    public void setGateway(String data) {
        editor.putString("is_gateway", data);
        editor.commit();
    }

    public void setLastBannerId(String data) {
        editor.putString("last_banner_id", data);
        editor.commit();
    }

    public void setLastNotifCount(String data) {
        editor.putString("last_notif_count", data);
        editor.commit();
    }

    public void setLoginId(String data) {
        editor.putString("login_id", data);
        editor.commit();
    }

    public void setManualRetry(String data) {
        editor.putString("MANUAL_RETRY", data);
        editor.commit();
    }

    public void setMobile(String data) {
        editor.putString("mobile", data);
        editor.commit();
    }

    public void setMoneyBalance(String data) {
        editor.putString("MONEYBALANCE", data);
        editor.commit();
    }

    public String getSUsername() {
        return prefs.getString("SUSERNAME", null);
    }

    public void setMoneyTransferValue(String data) {
        editor.putString("MONEY_TRANSFER", data);
        editor.commit();
    }

    public String getSUsernameNew() {
        return prefs.getString("SUSERNAME_NEW", "");
    }

    public void setLoginValue(String data) {
        editor.putString("login_value", data);
        editor.commit();
    }

    public String getAgency() {
        return prefs.getString("agency", "");
    }

    public void setRating(String data) {
        editor.putString("rating", data);
        editor.commit();
    }

    public String getAppValue() {
        return prefs.getString("app_value", "");
    }

    public void setRechargeExpiry(int data) {
        editor.putInt("recharge_expiry", data);
        editor.commit();
    }

    public String getBalance() {
        return prefs.getString("BALANCE", null);
    }

    public void setRechargeLocation(String data) {
        editor.putString("recharge_location", data);
        editor.commit();
    }

    public int getRatingCount() {
        return prefs.getInt("COUNT_FOR_RATING", 0);
    }

    public void setRememberMe(boolean data) {
        editor.putBoolean("IsRememberMe", data);
        editor.commit();
    }

    public boolean getFlagFalse() {
        return prefs.getBoolean(String.valueOf(false), false);
    }

    public void setRetryDomain(String data) {
        editor.putString("RETRY_DOMAIN", data);
        editor.commit();
    }

    public String getDisId() {
        return prefs.getString("DIS_ID", "0");
    }

    public void setRetryHost(String data) {
        editor.putString("RETRY_HOST", data);
        editor.commit();
    }

    public String getEv() {
        return prefs.getString("E_V", null);
    }

    public void setSPassword(String data) {
        editor.putString("SPASSWORD", data);
        editor.commit();
    }

    public boolean getFlagTrue() {
        return prefs.getBoolean(String.valueOf(true), true);
    }

    public void setSUsername(String data) {
        editor.putString("SUSERNAME", data);
        editor.commit();
    }

    public String getGateway() {
        return prefs.getString("is_gateway", "");
    }

    public void setSUsernameNew(String data) {
        editor.putString("SUSERNAME_NEW", data);
        editor.commit();
    }

    public String getSecureLogin() {
        return prefs.getString("is_secure_login", "");
    }

    public void setSdsId(String data) {
        editor.putString("SDS_ID", data);
        editor.commit();
    }

    public String getLastBannerId() {
        return prefs.getString("last_banner_id", "");
    }

    public void setSecureLogin(String data) {
        editor.putString("is_secure_login", data);
        editor.commit();
    }

    public String getLastNotifCount() {
        return prefs.getString("last_notif_count", "0");
    }

    public void setSecurePinStatus(String data) {
        editor.putString("secure_pin_status", data);
        editor.commit();
    }

    public String getLoginId() {
        return prefs.getString("login_id", null);
    }

    public void setOneValue(String data) {
        editor.putString("1", data);
        editor.commit();
    }

    public String getManualRetry() {
        return prefs.getString("MANUAL_RETRY", "0");
    }

    public void setYesValue(String data) {
        editor.putString("yes", data);
        editor.commit();
    }

    public String getMobile() {
        return prefs.getString("mobile", "");
    }

    public void setUserType(String data) {
        editor.putString("USERTYPE", data);
        editor.commit();
    }

    public String getMoneyBalance() {
        return prefs.getString("MONEYBALANCE", null);
    }

    public void setUserName(String data) {
        editor.putString("user_name", data);
        editor.commit();
    }

    public String getLoginValue() {
        return prefs.getString("login_value", null);
    }

    public String getRating() {
        return prefs.getString("rating", "1");
    }

    public int getRechargeExpiry() {
        return prefs.getInt("recharge_expiry", 5000);
    }

    public String getRetryDomain() {
        return prefs.getString("RETRY_DOMAIN", "");
    }

    public String getRetryHost() {
        return prefs.getString("RETRY_HOST", "1");
    }

    public String getSdsId() {
        return prefs.getString("SDS_ID", "0");
    }

    public String getOneValue() {
        return prefs.getString("1", null);
    }

    public String getYesValue() {
        return prefs.getString("yes", "yes");
    }

}
