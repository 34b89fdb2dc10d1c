/*
 * Lazily builds one shared holder for the device's default NFC adapter and reports whether NFC
 * exists and is switched on.
 */
package cn.telvotec.tools.nfc;

import android.content.Context;
import android.nfc.NfcAdapter;

public class NFCManager {
    private static NFCManager oneInstance = null;
    private static NfcAdapter nfcAdapter = null;
    private NFCManager(){};

    private NFCManager(Context context) {
        nfcAdapter = NfcAdapter.getDefaultAdapter(context.getApplicationContext());

    }

    /**
     * Only the first call's context is used; later calls return the same instance without
     * refreshing the adapter.
     */
    public static NFCManager getInstance( Context context) {
        if (oneInstance == null) {
            oneInstance = new NFCManager(context);
        }
        return oneInstance;
    }

    public NfcAdapter getAdapter() {
        return nfcAdapter;
    }

    public boolean isAvailable() {
        return nfcAdapter != null ? true : false;
    }

    public boolean isEnabled() {
        // A null adapter counts as disabled.
        return nfcAdapter != null && nfcAdapter.isEnabled() ? true : false;
    }
}
