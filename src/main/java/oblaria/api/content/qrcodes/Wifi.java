/*
 * Turns a scanned Wi-Fi QR payload into an Android network configuration and connects to it. The
 * getters read SSID, password and type from the JSON value object through getValue, logging a
 * warning and returning null when a key or the path to it is missing. execute gets the system
 * WifiManager from the engine's context, builds a WifiConfiguration with createConfig, turns Wi-Fi
 * on, adds the network and enables it. The result is true only when the network was added and
 * enableNetwork reported success.
 */
package oblaria.api.content.qrcodes;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import oblaria.api.Engine;
import oblaria.internal.utils.Logger;
import oblaria.internal.utils.SystemControl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wifi QR payload; fields are read from the "payload"/"value" object of the inherited json on every
 * call, so nothing is cached.
 */
public final class Wifi extends Qrcode {

    public static enum Encryption {
        Wep,
        WpaWpa2,
        None,
    }

    static {
        SystemControl.ensureInitialized();
    }

    protected Wifi() {
    }

    @Override
    public Intent getIntent() {
        // No intent is offered for this payload; connecting happens only through execute.
        return null;
    }

    @Override
    public boolean execute() {
        boolean ret = false;
        Context context = Engine.instance().getContext();
        if (null != context) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (null != wifiManager) {
                // The config's key management follows the encryption: a WEP key, a pre-shared key
                // or none.
                WifiConfiguration wifi = createConfig();
                if (null != wifi) {
                    wifiManager.setWifiEnabled(true);
                    wifiManager.saveConfiguration();
                    // addNetwork returns -1 when the configuration is rejected; nothing is then
                    // enabled and execute returns false.
                    int netId = wifiManager.addNetwork(wifi);
                    if (-1 != netId) {
                        // Passing true asks the system to disable the other configured networks so
                        // that this one is chosen.
                        ret = wifiManager.enableNetwork(netId, true);
                    }
                }
            }
        }
        return ret;
    }

    public String getSsid() {
        String ssid = null;
        try {
            ssid = getValue().getString("SSID");
        } catch (JSONException e) {
            Logger.w("The SSID field is empty.");
        }
        return ssid;
    }

    public String getPassword() {
        String password = null;
        try {
            password = getValue().getString("password");
        } catch (JSONException e) {
            Logger.w("The password field is empty.");
        }
        return password;
    }

    public Encryption getEncryption() {
        Encryption enc = null;
        try {
            String type = getValue().getString("type");
			// Matching ignores case: "WEP" gives Wep, "wpa" or "WPA2" give WpaWpa2, and any other
			// string, such as "nopass", gives None; a missing key leaves enc as null.
			if (type.equalsIgnoreCase("wep")) {
				enc = Encryption.Wep;
			} else if (type.equalsIgnoreCase("wpa") || type.equalsIgnoreCase("wpa2")) {
				enc = Encryption.WpaWpa2;
			} else {
				enc = Encryption.None;
			}
        } catch (JSONException e) {
            Logger.w("The type field is empty.");
        }
        return enc;
    }

    private JSONObject getValue() throws JSONException {
        // Throws JSONException when either "payload" or "value" is absent, and each getter catches
        // it.
        return json.getJSONObject("payload").getJSONObject("value");
    }

    private WifiConfiguration createConfig() {
        Encryption enc = getEncryption();
        WifiConfiguration config = new WifiConfiguration();
        if (null != config) {
            // Android expects a plain-text SSID wrapped in double quotes, so MyNet becomes
            // "MyNet"; the WEP and pre-shared keys below are quoted the same way.
            config.SSID = "\"" + getSsid() + "\"";
            config.hiddenSSID = true;
            config.status = WifiConfiguration.Status.ENABLED;

            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            // Any encryption other than Wep or None, including a null from a missing type, takes
            // the pre-shared-key branch.
            if (enc == Encryption.Wep) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.wepKeys[0] = "\"" + getPassword() + "\"";
                config.wepTxKeyIndex = 0;
            } else if (enc == Encryption.None) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                config.preSharedKey = "\"" + getPassword() + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            }
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            return config;
        }
        return null;
    }
}
