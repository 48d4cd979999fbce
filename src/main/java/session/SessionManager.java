/*
 * Keeps the app's per-user settings and session values as key-value pairs in one private
 * SharedPreferences file and exposes them through typed getters and setters. Every setter stages a
 * single key on the shared editor and commits it straight away, so nothing is left pending for a
 * later call. Getters read directly from the preferences and fall back to a fixed default when a
 * key was never written. Many methods are aliases that forward to one underlying key. Login state
 * is delegated to LoginSession rather than stored here.
 */
package session;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.b2b.tmobiling.Activities.SignInNew;

import app.db.LoginSession;

public class SessionManager {

    SharedPreferences prefs;
    /**
     * Created once by prefs.edit() in the constructor and never replaced.
     */
    SharedPreferences.Editor editor;
    Context context;
    /**
     * Passed as the mode to getSharedPreferences; 0 is Context.MODE_PRIVATE, so only this app can
     * open the file.
     */
    int version = 0;

    public SessionManager(Context context) {
        this.context = context;
        // The file name is fixed, so every SessionManager in the app reads and writes the same
        // store.
        this.prefs = context.getSharedPreferences("examplecorp-welcome", version);
        this.editor = prefs.edit();
    }

    public long getTypingSec() {
        // Defaults to 1000 when unset. getDebounceDelay, getDebounceMillis and getDthLookupDelay
        // all return this value.
        return prefs.getLong("typing_sec", 1000);
    }

    public String getUserType() {
        // Returns null when unset; getAccountType and getRole forward here.
        return prefs.getString("USERTYPE", null);
    }

    public String getFundReq() {
        return prefs.getString("FUND_REQ", null);
    }

    public String getMoneyTransfer() {
        return prefs.getString("MONEY_TRANSFER", null);
    }

    public boolean isRememberMe() {
        // Defaults to true, so a user who never changed the setting counts as remembered.
        return prefs.getBoolean("IsRememberMe", true);
    }

    public void setAepsLocation(String data) {
        editor.putString("aeps_location", data);
        // commit writes synchronously and returns a success flag, which is dropped here as in
        // every setter.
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
        // Example: with a stored count of 3, true stores 4 and false stores 0. With no stored
        // count the read yields 0, so true stores 1.
        int incrementa = 0;
        if (isFlag) {
            incrementa = getRatingCount() + 1;
        }

        editor.putInt("COUNT_FOR_RATING", incrementa);
        editor.commit();
    }

    // Stored under the key "false".
    public void setFlagFalse(boolean flag) {
        // getFlagFalse reads this key with default false, so an unset key and an explicit false
        // look the same.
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
        // getFlagTrue reads this key back with default true. setFlag and shouldRefresh also use
        // it.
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

    /**
     * Returns null when unset. setSUsername, setUserName, setUsername, setSavedUserName and
     * setSavedUsername all write this same key.
     */
    public String getSUsername() {
        return prefs.getString("SUSERNAME", null);
    }

    public void setMoneyTransferValue(String data) {
        editor.putString("MONEY_TRANSFER", data);
        editor.commit();
    }

    public String getSUsernameNew() {
        // Defaults to the empty string, whereas getSUsername defaults to null.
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

    /**
     * Stored as an int; getRechargeExpiry returns 5000 when nothing was stored.
     */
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
        // Defaults to 0, which is the base updateRatingCount adds to.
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
        // Defaults to the string "0" rather than null, as getSdsId does.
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
        // Returned as a string that defaults to "0".
        return prefs.getString("last_notif_count", "0");
    }

    public void setSecurePinStatus(String data) {
        editor.putString("secure_pin_status", data);
        editor.commit();
    }

    public String getLoginId() {
        // Null when unset; setUserId and getUserId forward to this key.
        return prefs.getString("login_id", null);
    }

    public void setOneValue(String data) {
        // The key is the literal string "1", which is separate from the boolean keys "true" and
        // "false".
        editor.putString("1", data);
        editor.commit();
    }

    public String getManualRetry() {
        return prefs.getString("MANUAL_RETRY", "0");
    }

    public void setYesValue(String data) {
        // getYesValue defaults to "yes", so an unset key reads the same as a stored "yes".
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
        // Writes the same SUSERNAME key as setSUsername.
        editor.putString("SUSERNAME", data);
        editor.commit();
    }

    public String getLoginValue() {
        return prefs.getString("login_value", null);
    }

    public String getRating() {
        // Defaults to "1" when no rating was stored.
        return prefs.getString("rating", "1");
    }

    public int getRechargeExpiry() {
        return prefs.getInt("recharge_expiry", 5000);
    }

    public String getRetryDomain() {
        return prefs.getString("RETRY_DOMAIN", "");
    }

    public String getRetryHost() {
        // Defaults to "1", while getRetryDomain defaults to an empty string.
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

    // Login state: kept in the same store as app.db.LoginSession, which SignInNew sets after login.

    public boolean isLoggedIn() {
        // A new LoginSession is built on every call, so this object caches no login state.
        return new LoginSession(context).isLoggedIn();
    }

    public void setLoggedIn(boolean loggedIn) {
        // setLogin, setLoginSaved, setSessionActive and setSessionFlag all forward here with the
        // value unchanged.
        new LoginSession(context).setLoggedIn(loggedIn);
    }

    public void setLogin(boolean loggedIn) {
        setLoggedIn(loggedIn);
    }

    public void setLoginSaved(boolean loggedIn) {
        setLoggedIn(loggedIn);
    }

    public void setSessionActive(boolean loggedIn) {
        setLoggedIn(loggedIn);
    }

    public void setSessionFlag(boolean loggedIn) {
        setLoggedIn(loggedIn);
    }

    public void setLoggedOut(boolean loggedOut) {
        // The value is inverted: passing true stores logged-in as false.
        setLoggedIn(!loggedOut);
    }

    // Sends the user back to the sign-in screen when no login is stored.
    public void checkLogin() {
        if (!isLoggedIn()) {
            Intent intent = new Intent(context, SignInNew.class);
            // NEW_TASK lets the start succeed from a context that is not an activity. CLEAR_TASK
            // removes the activities already in the task, so Back cannot return to the screens
            // behind sign-in.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    // The registered mobile number, stored under "mobile"; SUSERNAME_NEW holds the same number.

    public void setUserMobile(String data) {
        // Writes two keys with two separate commits, mobile first and then SUSERNAME_NEW.
        setMobile(data);
        setSUsernameNew(data);
    }

    public String getUserMobile() {
        // Every getter in this group reads only the mobile key and returns an empty string when it
        // is unset.
        return getMobile();
    }

    public String getRegisteredMobile() {
        return getMobile();
    }

    public String getMobileNumber() {
        return getMobile();
    }

    public String getUserNumber() {
        return getMobile();
    }

    public String getDefaultMobile() {
        return getMobile();
    }

    public String getDefaultRechargeNumber() {
        return getMobile();
    }

    // The login user name, stored under "SUSERNAME".

    public void setUsername(String data) {
        setSUsername(data);
    }

    public void setSavedUserName(String data) {
        setSUsername(data);
    }

    public void setSavedUsername(String data) {
        setSUsername(data);
    }

    public String getUserName() {
        return getSUsername();
    }

    public String getUsername() {
        return getSUsername();
    }

    public void setAgencyName(String data) {
        // setAgencyName and getAgencyName alias the agency key, which reads as empty when unset.
        setAgency(data);
    }

    public String getAgencyName() {
        return getAgency();
    }

    public void setUserId(String data) {
        setLoginId(data);
    }

    public String getUserId() {
        return getLoginId();
    }

    public String getAccountType() {
        return getUserType();
    }

    public String getRole() {
        return getUserType();
    }

    public void setDis(String data) {
        // setDis and setSds forward to DIS_ID and SDS_ID, and both read back as "0" when unset.
        setDisId(data);
    }

    public void setSds(String data) {
        setSdsId(data);
    }

    public String getSenderId() {
        return getSdsId();
    }

    public void setFundRequest(String data) {
        // Writes FUND_REQ, which getFundReq and getFundRequestStatus return, or null when unset.
        setFundReq(data);
    }

    public String getFundRequestStatus() {
        return getFundReq();
    }

    public String getUserRole() {
        return getFundReq();
    }

    public void setMoneyTransfer(String data) {
        // Writes MONEY_TRANSFER, which getMoneyTransfer and getMoneyTransferStatus read, or null
        // when unset.
        setMoneyTransferValue(data);
    }

    public String getMoneyTransferStatus() {
        return getMoneyTransfer();
    }

    public void setPaymentGateway(String data) {
        // setPaymentGateway and getPaymentGatewayStatus both use is_gateway, which defaults to
        // empty.
        setGateway(data);
    }

    public String getPaymentGatewayStatus() {
        return getGateway();
    }

    public void setRememberLogin(boolean data) {
        setRememberMe(data);
    }

    public void saveBalance(String data) {
        // saveBalance and saveWalletBalance both write BALANCE; getBalance returns null until one
        // of them has run.
        setBalance(data);
    }

    public void saveWalletBalance(String data) {
        setBalance(data);
    }

    public long getDebounceDelay() {
        return getTypingSec();
    }

    public long getDebounceMillis() {
        return getTypingSec();
    }

    public long getDthLookupDelay() {
        return getTypingSec();
    }

    public int getRechargeTimeout() {
        // getRechargeTimeout and getRequestTimeout both return recharge_expiry, or 5000 when
        // unset.
        return getRechargeExpiry();
    }

    public int getRequestTimeout() {
        return getRechargeExpiry();
    }

    public void setEmailVerify(String data) {
        // All the e-mail and account status aliases share the E_V key, which reads as null when
        // unset.
        setEv(data);
    }

    public void setEmailVerified(String data) {
        setEv(data);
    }

    public String getEmailStatus() {
        return getEv();
    }

    public String getEmailVerifyStatus() {
        return getEv();
    }

    public String getEmailVerified() {
        return getEv();
    }

    public String getAccountStatus() {
        return getEv();
    }

    public String getPopupId() {
        // The popup id and the last banner id are one key, last_banner_id, which is empty when
        // unset.
        return getLastBannerId();
    }

    public void setPopupId(String data) {
        setLastBannerId(data);
    }

    public String getNotificationCount() {
        return getLastNotifCount();
    }

    public void setLastNotificationId(String data) {
        setLastNotifCount(data);
    }

    public String getRatingStatus() {
        return getRating();
    }

    public void setRatingStatus(String data) {
        setRating(data);
    }

    public void setRatingCheck(boolean isFlag) {
        // Follows the same rule as updateRatingCount, where false resets the count to zero.
        updateRatingCount(isFlag);
    }

    public void setSavedPassword(String data) {
        // setSavedPassword and setSavedPin both overwrite SPASSWORD, so the last call wins.
        setSPassword(data);
    }

    public void setSavedPin(String data) {
        setSPassword(data);
    }

    public void setFlag(boolean flag) {
        setFlagTrue(flag);
    }

    public boolean shouldRefresh() {
        // Returns true until false has been stored under the "true" key.
        return getFlagTrue();
    }

    // The session token from the login reply, sent as "token".

    public String getToken() {
        // Returns an empty string when no token was stored.
        return prefs.getString("token", "");
    }

    public void setToken(String data) {
        editor.putString("token", data);
        editor.commit();
    }

    public void setLoginToken(String data) {
        // setLoginToken, setApiToken and setSavedToken all overwrite the same token key.
        setToken(data);
    }

    public void setApiToken(String data) {
        setToken(data);
    }

    public void setSavedToken(String data) {
        setToken(data);
    }

    public void setEncValue(String data) {
        // No getter in this class reads enc_val or mobile_hash.
        editor.putString("enc_val", data);
        editor.commit();
    }

    public void setMobileHash(String data) {
        editor.putString("mobile_hash", data);
        editor.commit();
    }

    // Version of the service provider list.

    public void setProviderVersion(String data) {
        editor.putString("sp_version", data);
        editor.commit();
    }

    public void setSpVersion(String data) {
        // All four aliases write sp_version, and no getter in this class reads it back.
        setProviderVersion(data);
    }

    public void setVersion(String data) {
        setProviderVersion(data);
    }

    public void saveVersion(String data) {
        setProviderVersion(data);
    }

    public void setAppVersion(String data) {
        setProviderVersion(data);
    }

    // Clears the cached version reply before a new version check stores a fresh one.

    public void clearSessionCache() {
        // A new ResponseCache is made for each call. Saving null removes its stored reply, so
        // getCachedResponse returns null afterwards.
        new ResponseCache(context).save(null);
    }

    public void prepareVersionCheck() {
        clearSessionCache();
    }

    public void resetVersionCheck() {
        clearSessionCache();
    }

    // Home screen (grid) mode: the retailer home is HomeScreenActivity, whose screens have no
    // navigation drawer, so the drawer's balance header is not there.

    public boolean isGridMode() {
        // Defaults to false, and every is… alias below returns exactly this flag.
        return prefs.getBoolean("grid_mode", false);
    }

    public void setGridMode(boolean data) {
        editor.putBoolean("grid_mode", data);
        editor.commit();
    }

    public boolean isHomeScreenEnabled() {
        return isGridMode();
    }

    public boolean isHomeScreenUser() {
        return isGridMode();
    }

    public boolean isNewLayout() {
        return isGridMode();
    }

    public boolean isBalanceHidden() {
        return isGridMode();
    }

    public boolean isNavBalanceHidden() {
        return isGridMode();
    }

    public boolean isWalletHidden() {
        return isGridMode();
    }

    public boolean isWalletBalanceHidden() {
        return isGridMode();
    }

    public boolean isBalanceCached() {
        return isGridMode();
    }

    public boolean isGuest() {
        return isGridMode();
    }

    public boolean isDashboard() {
        // No setter in this class writes dashboard or loaded, so both return false while their
        // keys are absent.
        return prefs.getBoolean("dashboard", false);
    }

    public boolean isDashboardFirst() {
        return isDashboard();
    }

    public boolean isLoaded() {
        return prefs.getBoolean("loaded", false);
    }

    public boolean isNotificationEnabled() {
        // Defaults to true, so notifications count as enabled until they are turned off.
        return prefs.getBoolean("notification_enabled", true);
    }

    public void setNotificationEnabled(boolean data) {
        editor.putBoolean("notification_enabled", data);
        editor.commit();
    }

    public void setRechargeDone(boolean data) {
        editor.putBoolean("recharge_done", data);
        editor.commit();
    }

    public void setRechargePending(boolean data) {
        // Writes the same recharge_done key as setRechargeDone, with the value unchanged.
        setRechargeDone(data);
    }

    public void setRegistered(boolean data) {
        // registered and first_run have setters but no getters in this class.
        editor.putBoolean("registered", data);
        editor.commit();
    }

    public void setFirstRun(boolean data) {
        editor.putBoolean("first_run", data);
        editor.commit();
    }

}
