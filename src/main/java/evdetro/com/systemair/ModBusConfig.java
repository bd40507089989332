/*
 * Lets the user choose a Wi-Fi network for the unit and send its name and password over Modbus
 * TCP. Reading is a chain of asynchronous callbacks: ModbusInit connects, getAPCount reads how
 * many entries exist, and for each index writeAPIndex is followed by getStringStatus and
 * readAPName. Each readAPName success calls readRSSI, which adds the name to the list on the UI
 * thread. Saving chains writeSSID, writePSK and leaveHotspotMode, each started from the previous
 * one's success. Between onResume and onPause a receiver relaunches the app three seconds after
 * Wi-Fi reports DISCONNECTED.
 */
package evdetro.com.systemair;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.zgkxzx.modbus4And.requset.ModbusParam;
import com.zgkxzx.modbus4And.requset.ModbusReq;
import com.zgkxzx.modbus4And.requset.OnRequestBack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModBusConfig extends AppCompatActivity {

    private static final String TAG = "MODLOG";
    /** The unit's address, handed on by MainActivity; 192.168.12.1 when none is. */
    static final String EXTRA_HOTSPOT_IP = "hotspotIp";
    /**
     * Holding register addresses on the unit. The string blocks match the lengths read and written
     * below: 1699 plus 33 registers ends at 1731, 1753 plus 33 at 1785, and 1786 plus 64 at 1849.
     */
    final int reg_iam_hotspot_ap_index = 1698;
    final int reg_iam_hotspot_scan_result = 1697;
    final int reg_iam_hotspot_ap_string_status = 1742;
    final int reg_iam_hotspot_ap_string_0 = 1699; // End at 1731
    final int reg_iam_hotspot_ap_rssi = 1732;
    final int reg_iam_wlan_ssid_string_0 = 1753; // End at 1785
    final int reg_iam_wlan_psk_string_0 = 1786; // End at 1849
    final int reg_iam_hotspot_control = 1752;

    /**
     * Modbus unit id sent with every request in this class.
     */
    final int slaveId = 2;
    ListView listview;
    Button btnRefresh;
    Button btnSave;
    EditText etPassword;
    private List<AP> APs = new ArrayList<>();
    /**
     * Maps each decoded name to its raw registers; when a name repeats, the last read is kept.
     */
    private Map<String, short[]> SSIDs = new HashMap<>();
    /**
     * Keyed by the untrimmed name, while wifiAPNames holds trimmed names.
     */
    private Map<String, short[]> RSSIs = new HashMap<>();
    /**
     * Set by a list tap; empty means nothing has been chosen, which the Save button checks.
     */
    String selectedAPName = "";
    String selectedPassword = "";

    /**
     * Assigned once in onCreate; only runnables on the UI thread call notifyDataSetChanged on it.
     */
    volatile ArrayAdapter adapter;
    /**
     * Backs the adapter, so it is changed only inside runOnUiThread and followed by
     * notifyDataSetChanged.
     */
    List<String> wifiAPNames = new ArrayList<>();

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here pairs with unregisterReceiver in onPause; unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        IntentFilter filter = new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        registerReceiver(wifiStatusReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(wifiStatusReceiver);
    }

    BroadcastReceiver wifiStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // The state comes from the current connection info rather than from the broadcast's
            // extras.
            SupplicantState state = wifiInfo.getSupplicantState();

            // Restart the app once the IAM hotspot connection is lost
            if (state.equals(SupplicantState.DISCONNECTED)) {
                Toast.makeText(context, "Disconnected from IAM", Toast.LENGTH_SHORT).show();
                // The Handler binds to the main looper, where onReceive runs. After 3000 ms the
                // runnable finishes this screen and relaunches the app through its launch intent.
                // Each DISCONNECTED broadcast schedules its own relaunch.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent mStartActivity = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(getBaseContext().getPackageName());
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        finish();
                        startActivity(mStartActivity);

                    }
                }, 3000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.modbus_config_layout);

        listview = findViewById(R.id.listview);
        etPassword = findViewById(R.id.editTextPassword);
        btnRefresh = findViewById(R.id.buttonRefresh);
        btnSave = findViewById(R.id.buttonSave);


        listview.setSelector(R.drawable.listview_row_states);

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModbusInit();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedAPName.isEmpty()) {
                    Toast.makeText(ModBusConfig.this, "Select a network first", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Sends the selected name with whatever the password field holds right now,
                // including an empty field; the toast appears at once, before any write completes.
                writeSSID(selectedAPName, etPassword.getText().toString());
                Toast.makeText(ModBusConfig.this, "Saving and restarting...", Toast.LENGTH_LONG).show();
            }
        });

        // Callbacks arrive off the UI thread but touch adapter only via runOnUiThread. Those
        // runnables cannot run before onCreate returns, so adapter is already set.
        ModbusInit();

        // The adapter wraps wifiAPNames directly, so rows appear as the scan adds names.
        adapter = new ArrayAdapter(this, R.layout.simple_spinner_row, wifiAPNames);

        adapter.setDropDownViewResource(R.layout.simple_spinner_row);

        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, wifiAPNames.get(position));
                // Only the name is stored here; the password is read from the field when Save is
                // pressed.
                selectedAPName = wifiAPNames.get(position);
            }
        });


    }

    class AP {
        public String SSID;
        public short[] SSIDRaw;
        public int RSSI;
    }


    /**
     * Modbus init
     */
    private void ModbusInit() {
        // The address passed by MainActivity is used when present; without the extra, the default
        // unit address applies.
        String host = getIntent().getStringExtra(EXTRA_HOTSPOT_IP);
        ModbusParam param = new ModbusParam()
                .setHost(host != null ? host : "192.168.12.1")//服务器ip
                .setPort(502)//端口
                .setEncapsulated(false)
                .setKeepAlive(true)//是否保持连接
                .setTimeout(2000)//连接超时时间
                .setRetries(0);//重连次数

        // ModbusReq is a shared singleton, so this setup applies to every later read and write. A
        // successful connect starts the scan read, while a failed one is only logged. Refresh runs
        // this whole chain again.
        ModbusReq.getInstance().setParam(param)
                .init(new OnRequestBack<String>() {
                    @Override
                    public void onSuccess(String s) {
                        Log.d(TAG, "ModbusInit onSuccess " + s);
                        getAPCount();
                    }

                    @Override
                    public void onFailed(String str) {
                        Log.d(TAG, "ModbusInit onFailed " + str);
                    }
                });
    }

    private void getAPCount() {
        ModbusReq.getInstance().readHoldingRegisters(new OnRequestBack<short[]>() {
            @Override
            public void onSuccess(short[] s) {
                Log.d(TAG, "getAPCount onSuccess " + Arrays.toString(s));

                // The first register holds the entry count, so 3 runs indices 0, 1 and 2; zero or
                // a negative short adds nothing.
                int count = s[0];
                Log.d(TAG, "getAPCount apCount == " + count);
                for (int i = 0; i < count; i++) {
                    // Each pass issues its index write, status read and name read without waiting
                    // for their callbacks. The 500 ms sleep, which blocks the callback thread, is
                    // the only spacing between indices.
                    writeAPIndex(i);

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The status value only reaches the log; it does not gate the name read that
                    // follows.
                    getStringStatus(new GetIndexCallbacker() {
                        @Override
                        void callback(int status) {
                            Log.d(TAG, "getStringStatus.callback value = " + status);

                        }
                    });

                    readAPName();
                }

            }

            @Override
            public void onFailed(String str) {
                Log.e(TAG, "getAPCount onFailed " + str);
            }
        }, slaveId, reg_iam_hotspot_scan_result, 1);
    }

    /**
     * Turns each register into one 16-bit char and drops zeros, so padding vanishes: {72, 105, 0,
     * 0} gives "Hi". A zero in the middle of the name is dropped too.
     */
    private String translateToString(short[] shorts) {

        StringBuilder sb = new StringBuilder();
        for (short i : shorts) {
            String value = (i == 0) ? "" : String.valueOf((char) i);
            sb.append(value);
        }

        return sb.toString();
    }

    private void readRSSI(final String SSID) {
        ModbusReq.getInstance().readHoldingRegisters(new OnRequestBack<short[]>() {
            @Override
            public void onSuccess(short[] s) {
                Log.d(TAG, "readRSSI onSuccess " + Arrays.toString(s));
                // Stored even for a blank name, before the list filter below applies.
                RSSIs.put(SSID, s);

                // Add it to wifi list
                if (!SSID.trim().isEmpty() && !wifiAPNames.contains(SSID)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again here: earlier adds may still have been queued above.
                            if (wifiAPNames.contains(SSID.trim())) return;
                            wifiAPNames.add(SSID.trim());
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }


            @Override
            public void onFailed(String str) {
                Log.e(TAG, "readRSSI onFailed " + str);
            }
        }, slaveId, reg_iam_hotspot_ap_rssi, 1);
    }

    private void readAPName() {

        ModbusReq.getInstance().readHoldingRegisters(new OnRequestBack<short[]>() {
            @Override
            public void onSuccess(short[] s) {
                // The 33 registers read cover the whole name block; each successful read triggers
                // the signal read for that name.
                String name = translateToString(s);
                Log.d(TAG, "readAPName onSuccess " + Arrays.toString(s));
                Log.d(TAG, "readAPName translated to " + name);
                SSIDs.put(name, s);
                readRSSI(name);
            }

            @Override
            public void onFailed(String str) {
                Log.e(TAG, "readAPName onFailed " + str);
            }
        }, slaveId, reg_iam_hotspot_ap_string_0, 33);
    }

    /**
     * Writes the loop index to the AP index register. The reads issued afterwards for that index
     * do not wait for this callback.
     */
    private void writeAPIndex(int index) {

        Log.d(TAG, "writeAPIndex writing to " + index);

        ModbusReq.getInstance().writeRegister(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String s) {
                Log.d(TAG, "writeAPIndex onSuccess " + s);

            }

            @Override
            public void onFailed(String str) {
                Log.e(TAG, "writeAPIndex onFailed " + str);
            }
        }, slaveId, reg_iam_hotspot_ap_index, index);


    }

    /**
     * Reads one status register and passes its first value to the callbacker; on failure the
     * callbacker is never called.
     */
    private void getStringStatus(final GetIndexCallbacker callbacker) {
        ModbusReq.getInstance().readHoldingRegisters(new OnRequestBack<short[]>() {
            @Override
            public void onSuccess(short[] s) {
                Log.d(TAG, "getStringStatus onSuccess " + Arrays.toString(s));

                callbacker.callback(s[0]);
            }

            @Override
            public void onFailed(String str) {
                Log.e(TAG, "getStringStatus onFailed " + str);
            }
        }, slaveId, reg_iam_hotspot_ap_string_status, 1);
    }

    private void writeSSID(final String apName, final String password) {

        // The lengths match the register blocks, 33 for the name and 64 for the password,
        // zero-padded and cut to fit.
        final short[] apNameArray = nullify(apName, 33);
        final short[] pwdArray = nullify(password, 64);

        Log.d(TAG, "WRITING: SSID == " + apName);
        Log.d(TAG, "WRITING: NULLIFIED SSID == " + Arrays.toString(apNameArray));
        // Logs the name decoded back from the padded array as a round-trip check; the password
        // array is not logged.
        Log.d(TAG, "WRITING: BACK TO SSID == " + translateToString(apNameArray));

        ModbusReq.getInstance().writeRegisters(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String s) {
                Log.d(TAG, "writeSSID onSuccess " + s);
                // The password write starts only after the name write succeeds; any failure ends
                // the chain with just a log line.
                writePSK(pwdArray);
            }

            @Override
            public void onFailed(String str) {
                Log.d(TAG, "writeSSID onFailed " + str);
            }
        }, slaveId, reg_iam_wlan_ssid_string_0, apNameArray);
    }

    private void writePSK(short[] psk) {


        ModbusReq.getInstance().writeRegisters(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String s) {
                Log.d(TAG, "writePSK onSuccess " + s);

                // The control write follows only a successful password write, so all three writes
                // land in order or the chain stops.
                leaveHotspotMode();

            }

            @Override
            public void onFailed(String str) {
                Log.d(TAG, "writePSK onFailed " + str);
            }
        }, slaveId, reg_iam_wlan_psk_string_0, psk);
    }

    /**
     * Writes 1 to the hotspot control register as the last step of saving; if the phone's Wi-Fi
     * then drops, wifiStatusReceiver relaunches the app.
     */
    private void leaveHotspotMode() {

        ModbusReq.getInstance().writeRegister(new OnRequestBack<String>() {
            @Override
            public void onSuccess(String s) {

                Log.d(TAG, "writeRegister onSuccess " + s);

            }

            @Override
            public void onFailed(String str) {
                Log.d(TAG, "writeRegister onFailed " + str);
            }
        }, slaveId, reg_iam_hotspot_control, 1);
    }

    /**
     * Copies each char into one short and fills the rest with zeros, so "ab" at length 4 gives
     * {97, 98, 0, 0}. Input beyond the length is cut, so a 40-char name keeps 33. Chars above
     * 0x7FFF keep their bits as negative shorts.
     */
    public short[] nullify(String in, int length) {
        short[] s = new short[length];

        for (int i = 0; i < length; i++) {
            if (in.length() > i) {
                s[i] = (short) in.charAt(i);
            } else {
                s[i] = 0;
            }
        }
        return s;
    }
}
