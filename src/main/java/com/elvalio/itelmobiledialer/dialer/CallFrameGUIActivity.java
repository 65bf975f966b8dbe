/*
 * Runs the full-screen in-call screen for a SIP call. It never calls the signalling layer
 * directly: it sends commands as local broadcasts through sendCallCommand, and it gets status,
 * duration and finish events back on callInfoReceiver. onCreate wires the views, keypad, toggles
 * and both receivers, takes the wake and Wi-Fi locks and pauses music. onDestroy releases these,
 * restores the audio mode and sends stop commands for any toggle still checked. Bluetooth SCO
 * routing follows system Bluetooth broadcasts, the bluetooth toggle, and a pending flag that
 * onResume checks after the user returns from Bluetooth settings.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.logging.AppLogger;
import app.media.CallStats;
import app.media.CallStatsHolder;
import app.media.RtpReceiver;
import com.elvalio.itelmobiledialer.util.IntentFactory;

import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.SplashImageManager;
import com.elvalio.itelmobiledialer.util.Toneplayer;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import java.util.List;

import ui.KeypadTouchListener;

/**
 * Activity that also listens to the proximity sensor. Several helpers are static and take the
 * activity as a parameter, and they reach its package-visible fields through that parameter.
 */
@SuppressLint("NewApi")
public class CallFrameGUIActivity extends BaseActivity implements SensorEventListener {

	/**
	 * Set to true in onCreate and to false in onDestroy, so other package code can tell whether a
	 * call screen is alive.
	 */
	static boolean inCall;

	String number;
	private TextView statusText;
	private TextView durationText;
	private TextView numberText;
	private TextView nameText;
	private TextView enterNumberText;
	private ImageView contactImage;
	private ToggleButton muteButton;
	private ToggleButton bluetoothButton;
	private ToggleButton speakerButton;
	private ToggleButton soundButton;
	private LinearLayout muteButtonBack;
	private LinearLayout bluetoothButtonBack;
	private LinearLayout speakerButtonBack;
	private LinearLayout soundButtonBack;
	private LinearLayout endCallButtonSpace;
	private LinearLayout acceptDeclineButtonSpace;
	private LinearLayout qualityBar;
	private TextView linkQualityText;
	private ImageView linkQualityImage;
	private BluetoothHeadset bluetoothHeadset;
	
	/**
	 * Records the last value passed to setSpeaker. It is static, so it outlives a single activity
	 * instance; onCreate resets it to false.
	 */
	public static volatile boolean speakerOn;
	/**
	 * Holds the speaker state saved by disableSpeaker while a Bluetooth headset takes the audio,
	 * so restoreSpeaker can put it back.
	 */
	public static volatile boolean speakerWasOn;
	BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Set when the user is sent to Bluetooth settings because the headset count was not exactly
	 * one; onResume consumes it and clears it.
	 */
	private boolean bluetoothResumePending = false;
	/**
	 * Number of connected headset devices seen by the last profile-proxy query; only the value 1
	 * leads to start_bluetooth.
	 */
	private int connectedHeadsetCount = 0;

	private ImageView soundControlButton;
	private ViewGroup soundControlPanel;
	/**
	 * Flipped on every sound-control click; while it is false the next click shows the panel, so
	 * it is true whenever the panel is showing.
	 */
	private boolean soundPanelHidden = false;

	AudioManager audioManager;
	/**
	 * Counts changes to the displayed duration so that link quality is refreshed only
	 * periodically, not on every tick.
	 */
	private int displayUpdateCount = 0;
	/**
	 * Volume stream in force before this screen changed it; onDestroy restores it.
	 */
	private int previousVolumeStream;

	private SensorManager sensorManager;
	private Sensor proximitySensor;

	PowerManager.WakeLock wakeLock;

	SharedPreferences preferences;

	private Handler handler;

	ImageView calleePictureInDtmf;
	LinearLayout keyPad;
	NumberView numberView;
	Toneplayer toneGenerator;

	/**
	 * Resource-id names of the currently highlighted gain labels, built as
	 * "in_control_"/"out_control_" plus the level; they start at level 1.
	 */
	String inControlId = "in_control_1";
	String outControlId = "out_control_1";

	private WifiManager.WifiLock wifiLock;

	/**
	 * Becomes true once the "connected" status arrives. checkBluetoothAudio reads it to decide
	 * whether to switch to communication mode when no headset is present.
	 */
	public boolean connected = false;



    /**
     * Handles system Bluetooth broadcasts registered in onCreate. When a device connects, the
     * speaker is turned off and SCO is started. When it disconnects, the speaker is restored and
     * SCO is stopped. If headset audio drops while SCO is still on, the call is ended.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Bluetooth device
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra
                    (BluetoothDevice.EXTRA_DEVICE);

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Turn the speaker off first so its previous state is saved in speakerWasOn before
                // audio moves to the headset.
                disableSpeaker();
                // The guard keeps a repeated connect broadcast from restarting SCO that is already
                // running.
                if (!audioManager.isBluetoothScoOn()) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                    AppLogger.LOG.info("CallFrameGUIActivity Incoming Call voiceRunning : Broadcast: BluetoothDevice" +
                                    ".ACTION_FOUND: A2DP STATUS: OFF : AUDIO set mode: MODE_IN_COMMUNICATION");
                }
                bluetoothButton.setChecked(true);
            }
            else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                disableSpeaker();
                if (!audioManager.isBluetoothScoOn()) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                    AppLogger.LOG.info("CallFrameGUIActivity Incoming Call voiceRunning : Broadcast: " +
                                    "BluetoothDevice" +
                                    ".ACTION_ACL_CONNECTED: A2DP STATUS: OFF : AUDIO set mode: " +
                                    "MODE_IN_COMMUNICATION");
                }
                bluetoothButton.setChecked(true);
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // ignored
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                // ignored
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                // Puts back the speaker state saved when the headset connected and re-enables the
                // speaker button container.
                restoreSpeaker();
                AppLogger.LOG.debug("ACTION_ACL_DISCONNECTED: ");
                if (audioManager.isBluetoothScoOn()) {
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    AppLogger.LOG.info("CallFrameGUIActivity Stopping BlueToothSCO: Broadcast: " +
                                    "BluetoothDevice" +
                                    ".ACTION_ACL_DISCONNECTED: LAST STATUS: SCO : AUDIO set mode: " +
                                    "MODE_NORMAL");
                }
                else {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
                bluetoothButton.setChecked(false);
            }else if(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)){
                // Defaults to 0 when the extra is missing, which matches no state tested below.
                int audioState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,0);
                // Losing headset audio while the audio manager still reports SCO on is treated as
                // a hang-up: rejectCall sends "reject" and closes the screen.
                if(audioState==BluetoothHeadset.STATE_AUDIO_DISCONNECTED){
                    if(audioManager.isBluetoothScoOn()){
                        rejectCall();
                    }
                }
            }
        }
    };

    /**
     * Receives call-layer broadcasts for this screen. Extras are tried in order: display_duration,
     * otherwise display_status, otherwise call_finish and stop_dialogue. So an intent carrying a
     * duration is never also read for status.
     */
    private BroadcastReceiver callInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String durationTime = intent.getStringExtra("display_duration");
			if (durationTime != null) {
				// Identical durations are skipped, so displayUpdateCount counts only visible
				// changes.
				if (!durationTime.equals(durationText.getText().toString())) {
					durationText.setText(durationTime);
					// refresh the link quality every fifth duration update
					if (displayUpdateCount == 5) {
						updateLinkQuality(CallFrameGUIActivity.this);
						displayUpdateCount = 0;
					}
					displayUpdateCount++;
				}
			} else {
				String status = intent.getStringExtra("display_status");
				if (status != null) {
					statusText.setText(status);
                    // Status strings are compared case-insensitively against this app's localized
                    // resources, so the sender must use the same string resources.
                    if(status.equalsIgnoreCase(getString(R.string.connected))){
                        connected = true;
                        // Swapping to the end-call button also moves volume keys to the voice-call
                        // stream. Bluetooth is checked again now that connected is true.
                        showEndCallButton();
                        checkBluetoothAudio();
                    }else if(status.equalsIgnoreCase(getString(R.string.call_end))){
                        finishCall(CallFrameGUIActivity.this);
                    }
                    // On connect, the packet counter is reset so the first quality measurement
                    // covers only this call's media. The quality bar is shown and the current
                    // speaker choice is re-sent.
                    if (status.equalsIgnoreCase(getString((R.string.connected)))) {
						RtpReceiver.resetPacketCount();
						qualityBar.setVisibility(View.VISIBLE);
						setSpeaker(speakerOn);
					}
					// The current speaker choice is also re-sent while the call is progressing,
					// before it connects.
					if (status.equalsIgnoreCase(getString((R.string.call_progressing)))) {
						setSpeaker(speakerOn);
					}
				} else {
					// Each finish-type extra that is present posts its own delayed finish.
					String command = intent.getStringExtra("call_finish");
					if (command != null) {
						finishCall(CallFrameGUIActivity.this);
					}
					command = intent.getStringExtra("stop_dialogue");
					if (command != null) {
						finishCall(CallFrameGUIActivity.this);
					}
				}
			}
		}
	};

	/**
	 * Hides the quality bar and finishes the activity 200 ms later on the main-thread handler. The
	 * handler is created in onCreate before any receiver is registered, so every caller reached
	 * through a broadcast finds it set.
	 */
	static void finishCall(CallFrameGUIActivity p) {
		p.qualityBar.setVisibility(View.INVISIBLE);
		p.handler.postDelayed(p.new FinishRunnable(), 200);
	}

	/**
	 * Calls finish on the enclosing activity; both finishCall and rejectCall post it with a delay.
	 */
	private class FinishRunnable implements Runnable {

		@Override
		public void run() {
			finish();

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtils.setTransparentStatusBar(this);

		setContentView(R.layout.activity_callframe);

		audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

		// Requests transient focus on the music stream with no listener; onDestroy abandons it the
		// same way.
		audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

		inCall = true;

		speakerOn = false;
		
		displayUpdateCount = 0;
		int statsDefault = CallStats.defaultValue;
		// Clears the clipped-sample counter so statistics start fresh for this call.
		CallStatsHolder.clippedSamples = 0;

		// Read before any setVolumeControlStream call below, so onDestroy gets back the stream
		// that was active before the call.
		previousVolumeStream = getVolumeControlStream();

		ImageView backgroundView = (ImageView) findViewById(R.id.background_image_view);
		SplashImageManager.getInstance(CallFrameGUIActivity.this).loadBackground(
				CallFrameGUIActivity.this, backgroundView, true);

		// Created on the main thread. It is used both for delayed finishes and as the delivery
		// handler for sensor events, so onSensorChanged may touch views.
		handler = new Handler();

		calleePictureInDtmf = (ImageView) findViewById(R.id.ivCalleePictureInDTMF);
		keyPad = (LinearLayout) findViewById(R.id.keyPad);
		numberView = (NumberView) findViewById(R.id.nvDigits);

		// mutate() gives this view its own drawable state, so the white filter does not tint other
		// views that share the same background drawable.
		numberView.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
		numberView.requestFocus();
		numberView.setOnTouchListener(KeypadTouchListener.INSTANCE);

		TableLayout tl = (TableLayout) findViewById(R.id.tableLayout);

		// keys are numbered 1..12 row by row: 1-9, then *, 0, #
		int index = 1;

		// Assumes each child of the table is a TableRow and each key view contains textNumber and
		// textLetter children; the casts and lookups rely on this.
		for (int i = 0; i < tl.getChildCount(); i++) {
			TableRow tr = (TableRow) tl.getChildAt(i);

			for (int j = 0; j < tr.getChildCount(); j++) {
				View v = tr.getChildAt(j);
				// Captures the current index in a final local, because the anonymous listener
				// needs a value that does not change as index keeps counting.
				final int p = index;
				AppLogger.LOG.debug("index:  %s", index);
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						int digit;
						String dig;

						// Maps the key position to the DTMF string and tone code. For example,
						// position 10 sends "*" with tone 10, 11 sends "0" with tone 0, and 12
						// sends "#" with tone 11. onClick uses the same tone codes.
						if (p <= 9) {
							dig = Integer.toString(p);
							digit = p;
						} else if (p == 10) {
							dig = "*";
							digit = 10;
						} else if (p == 11) {
							dig = "0";
							digit = 0;
						} else if (p == 12) {
							dig = "#";
							digit = 11;
						} else {
							// A position outside 1..12 sends an empty DTMF string and plays tone
							// 0.
							dig = "";
							digit = 0;
						}

						// The DTMF is sent to the call layer before the digit is echoed into
						// numberView and the local tone is played.
						sendCallCommand("send_dtmf", dig);
						AppLogger.LOG.debug("digit:  %s", dig);

						numberView.insertText(dig);
						toneGenerator.playTone(digit);
					}
				});

				TextView num = (TextView) v.findViewById(R.id.textNumber);
				TextView nam = (TextView) v.findViewById(R.id.textLetter);

				// Labels follow the same 1..12 positions as the click mapping, so the text on each
				// key matches what it sends.
				switch (index) {
				case 1: {
					num.setText("1");
					nam.setText(getString(R.string.sixSpace));
					break;
				}

				case 2: {
					num.setText("2");
					nam.setText("ABC");
					break;
				}

				case 3: {
					num.setText("3");
					nam.setText("DEF ");
					break;
				}

				case 4: {
					num.setText("4");
					nam.setText("GHI ");
					break;
				}

				case 5: {
					num.setText("5");
					nam.setText("JKL");
					break;
				}

				case 6: {
					num.setText("6");
					nam.setText("MNO ");
					break;
				}

				case 7: {
					num.setText("7");
					nam.setText("PQRS");
					break;
				}

				case 8: {
					num.setText("8");
					nam.setText("TUV");
					break;
				}

				case 9: {
					num.setText("9");
					nam.setText("WXYZ");
					break;
				}

				case 10: {
					num.setText("*");
					nam.setText(getString(R.string.sixSpace));
					break;
				}

				case 11: {
					num.setText("0");
					nam.setText(" +");
					nam.setTextColor(Color.WHITE);
					break;
				}

				case 12: {
					num.setText("#");
					nam.setText(getString(R.string.sixSpace));
					break;
				}

				default:
					break;

				}

				index++;
			}
		}
		// The keypad starts scaled to zero and GONE, so showKeyPad's animation grows it from
		// nothing.
		keyPad.setScaleX(0.0f);
		keyPad.setScaleY(0.0f);

		LinearLayout closeKeyPad = (LinearLayout) findViewById(R.id.llCloseKeyPad);

		closeKeyPad.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideKeyPad();
			}
		});
		keyPad.setVisibility(View.GONE);

		// Posted to the view, so the loader runs on the UI thread after onCreate returns.
		calleePictureInDtmf.post(new ContactImageLoader(this));

		qualityBar = (LinearLayout) findViewById(R.id.quality_bar);
		qualityBar.setVisibility(View.INVISIBLE);
		linkQualityText = (TextView) findViewById(R.id.link_quality);
		linkQualityImage = (ImageView) findViewById(R.id.link_quality_image);
		soundControlButton = (ImageView) findViewById(R.id.sound_control_button);
		soundControlPanel = (LinearLayout) findViewById(R.id.sound_control_panel);
		endCallButtonSpace = (LinearLayout) findViewById(R.id.endcall_button_space);
		acceptDeclineButtonSpace = (LinearLayout) findViewById(R.id.accept_decline_button_space);
		statusText = (TextView) findViewById(R.id.statustview);
		durationText = (TextView) findViewById(R.id.timertview);
		numberText = (TextView) findViewById(R.id.numtview);
		nameText = (TextView) findViewById(R.id.nametview);
		enterNumberText = (TextView) findViewById(R.id.enternumber);
		contactImage = (ImageView) findViewById(R.id.contact_image);
		muteButton = (ToggleButton) findViewById(R.id.mute_button);
		muteButton.setOnCheckedChangeListener(new CallFrameMuteListener(this));
		bluetoothButton = (ToggleButton) findViewById(R.id.bluetooth_button);
		bluetoothButton.setOnCheckedChangeListener(new CallFrameBluetoothListener(this));
		speakerButton = (ToggleButton) findViewById(R.id.speaker_button);
		speakerButton.setOnCheckedChangeListener(new CallFrameSpeakerListener(this));
		soundButton = (ToggleButton) findViewById(R.id.sound_button);
		soundButton.setOnCheckedChangeListener(new CallFrameSoundListener(this));
		muteButtonBack = (LinearLayout) findViewById(R.id.mute_button_back);
		bluetoothButtonBack = (LinearLayout) findViewById(R.id.bluetooth_button_back);
		speakerButtonBack = (LinearLayout) findViewById(R.id.speaker_button_back);
		soundButtonBack = (LinearLayout) findViewById(R.id.sound_button_back);

		SeekBar in_control = (SeekBar) findViewById(R.id.in_control);
		in_control.setOnSeekBarChangeListener(new CallFrameTerGainListener(this));
		SeekBar out_control = (SeekBar) findViewById(R.id.out_control);
		out_control.setOnSeekBarChangeListener(new CallFrameOrgGainListener(this));

		// Starting layout: the link-quality widgets and the sound toggle are hidden; mute, speaker
		// and Bluetooth are shown.
		linkQualityText.setVisibility(View.GONE);
		linkQualityImage.setVisibility(View.GONE);
		muteButton.setVisibility(View.VISIBLE);
		speakerButton.setVisibility(View.VISIBLE);
		bluetoothButton.setVisibility(View.VISIBLE);
		soundButton.setVisibility(View.GONE);
		muteButtonBack.setVisibility(View.VISIBLE);
		speakerButtonBack.setVisibility(View.VISIBLE);
		bluetoothButtonBack.setVisibility(View.VISIBLE);
		soundButtonBack.setVisibility(View.GONE);

		toneGenerator = new Toneplayer();
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Accept/decline shows by default; the outgoing path below and the "connected" status swap
		// it for the end-call button.
		acceptDeclineButtonSpace.setVisibility(View.VISIBLE);
		endCallButtonSpace.setVisibility(View.GONE);
		LocalBroadcastManager.getInstance(CallFrameGUIActivity.this).registerReceiver(callInfoReceiver,
				new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));

        IntentFilter filter = new IntentFilter();
        // The filter priority only matters for ordered broadcasts.
        filter.setPriority(Integer.MAX_VALUE);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
		filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction("android.bluetooth.headset.action.VENDOR_SPECIFIC_HEADSET_EVENT");
        registerReceiver(bluetoothReceiver, filter);

        String fromDialer = getIntent()
                .getStringExtra("from_dialer");
        // An absent or unrecognised from_dialer value keeps the default accept/decline layout.
        if (fromDialer != null) {
            if (fromDialer.compareTo("incoming") == 0) {
                statusText.setText(getString(R.string.incoming_call));
                // While ringing, the volume keys adjust the ring stream.
                setVolumeControlStream(AudioManager.STREAM_RING);
                findViewById(R.id.endcall_button_space).setVisibility(
                        View.INVISIBLE);
                findViewById(R.id.accept_decline_button_space)
                        .setVisibility(View.VISIBLE);
            } else if (fromDialer.compareTo("outgoing") == 0) {
                statusText.setText(getString(R.string.calling));
                showEndCallButton();
                checkBluetoothAudio();
            }

        }
		// a call answered before the receiver above was registered missed the "Connected" status
		if (SIPProvider.callState == CallState.CONNECTED) {
			// Feeds a synthetic status intent through the same receiver, so the connected-state
			// steps run exactly as for a real broadcast.
			callInfoReceiver.onReceive(this, new Intent().putExtra("display_status", getString(R.string.connected)));
		}

		number = getIntent().getStringExtra("number");
		numberText.setText(number);

		String name = ContactLookup.lookupName(CallFrameGUIActivity.this, number);
		// With no contact match, the name falls back to the localized "unknown" string.
		if (name == null) {
			name = getString(R.string.unknown);
		}

		if (SIPProvider.getStunInfo().SUPPORT_EXTENSION != null
				&& SIPProvider.getStunInfo().SUPPORT_EXTENSION.length > 1) {
			if (SIPProvider.getStunInfo().SUPPORT_EXTENSION.toString().equals(number)) {
				name = getString(R.string.support);
				numberText.setText("");
			}
		}

		nameText.setText(name);
		// A stored bitmap is preferred. If there is none, a photo URI is tried; if both are
		// absent, the layout's default image stays.
		Bitmap photo = ContactLookup.lookupPhoto(CallFrameGUIActivity.this, number);
		if (photo == null) {
			Uri photoUri = ContactLookup.lookupPhotoUri(CallFrameGUIActivity.this, number);
			if (photoUri != null) {
				contactImage.setImageURI(photoUri);
			}
		} else {
			contactImage.setImageBitmap(photo);
		}



		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		try {
			// If creation throws, wakeLock stays null, and both acquire and release check for
			// null.
			wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "MobileDialer:call");
		} catch (Exception exp) {
		}
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		// The fromDialogue extra accepts the call as soon as the screen opens.
		if (getIntent().getBooleanExtra("fromDialogue", false)) {
			acceptCall();
		}
		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL, handler);
		if (wakeLock != null) {
			wakeLock.acquire();
		}
		// These window flags let the call screen show over the lock screen, wake the display and
		// keep it on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Context context = getApplicationContext();
		// Create wifi lock to prevent wifi from sleeping
		try {
			WifiManager wm = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
			// On failure the error is logged and wifiLock stays null; onDestroy checks it before
			// releasing.
			wifiLock.acquire();
		} catch (Exception exp) {
			AppLogger.LOG.error(exp,"WifiLock: ");
		}

		preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

		// pause any playing music for the duration of the call
		if (audioManager.isMusicActive()) {
			Intent intent = new Intent("com.android.music.musicservicecommand");
			intent.putExtra("command", "pause");
			sendBroadcast(intent);
			// The flag is persisted so that onDestroy resumes playback only when this screen
			// paused it.
			preferences.edit().putBoolean("music_pause_request_flag", true).commit();
		}

	}

	@Override
	protected void onDestroy() {
		setVolumeControlStream(previousVolumeStream);
		inCall = false;
		audioManager.abandonAudioFocus(null);

		LocalBroadcastManager.getInstance(CallFrameGUIActivity.this).unregisterReceiver(callInfoReceiver);

		unregisterReceiver(bluetoothReceiver);
		// Each toggle still checked gets its stop command, so speaker, mute and Bluetooth do not
		// stay active in the call layer after the screen closes.
		if (speakerButton.isChecked()) {
			sendCallCommand("from_call", "stop_speaker");
		}
		if (muteButton.isChecked()) {
			sendCallCommand("from_call", "stop_mute");
		}
        if(bluetoothButton.isChecked()){
            sendCallCommand("from_call","stop_bluetooth");
        }
        // SCO is stopped only if it is on; the mode returns to MODE_NORMAL in both branches.
        if(audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            audioManager.setMode(AudioManager.MODE_NORMAL);
            AppLogger.LOG.info("CallFrameGUIACtivityAppRTC Stopping BlueToothSCO:Ondestroy(): : " +
                            "LAST STATUS: SCO : AUDIO set mode: MODE_NORMAL");
        }  else {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
		sensorManager.unregisterListener(this);

		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}

		if (wifiLock != null && wifiLock.isHeld()) {

			wifiLock.release();
		}

		// resume music paused in onCreate
		if (preferences.getBoolean("music_pause_request_flag", false)) {
			AppLogger.LOG.verbose("On sendBroadcastPlayMusic");

			Intent intent = new Intent("com.android.music.musicservicecommand");
			intent.putExtra("command", "play");
			sendBroadcast(intent);
			preferences.edit().putBoolean("music_pause_request_flag", false).commit();
		}

		super.onDestroy();
	}

	/**
	 * Only broadcasts "accept"; the layout changes later, when the call layer reports the
	 * "connected" status.
	 */
	private void acceptCall() {
		sendCallCommand("from_call", "accept");
	}

	/**
	 * Click handler wired by view id, presumably from the layout. These cp_* keys append to
	 * enterNumberText, which is separate from the animated keypad's numberView, but they send the
	 * same DTMF strings and tone codes.
	 */
	public void onClick(View source) {
		switch (source.getId()) {
		case R.id.endcall_button:
		case R.id.decline_button:
			rejectCall();
			break;

		case R.id.cp_one:
			sendCallCommand("send_dtmf", "1");
			enterNumberText.setText(enterNumberText.getText().toString() + "1");
			toneGenerator.playTone(1);
			break;
		case R.id.cp_two:
			sendCallCommand("send_dtmf", "2");
			enterNumberText.setText(enterNumberText.getText().toString() + "2");
			toneGenerator.playTone(2);
			break;
		case R.id.cp_three:
			sendCallCommand("send_dtmf", "3");
			enterNumberText.setText(enterNumberText.getText().toString() + "3");
			toneGenerator.playTone(3);
			break;
		case R.id.cp_four:
			sendCallCommand("send_dtmf", "4");
			enterNumberText.setText(enterNumberText.getText().toString() + "4");
			toneGenerator.playTone(4);
			break;
		case R.id.cp_five:
			sendCallCommand("send_dtmf", "5");
			enterNumberText.setText(enterNumberText.getText().toString() + "5");
			toneGenerator.playTone(5);
			break;
		case R.id.cp_six:
			sendCallCommand("send_dtmf", "6");
			enterNumberText.setText(enterNumberText.getText().toString() + "6");
			toneGenerator.playTone(6);
			break;
		case R.id.cp_seven:
			sendCallCommand("send_dtmf", "7");
			enterNumberText.setText(enterNumberText.getText().toString() + "7");
			toneGenerator.playTone(7);
			break;
		case R.id.cp_eight:
			sendCallCommand("send_dtmf", "8");
			enterNumberText.setText(enterNumberText.getText().toString() + "8");
			toneGenerator.playTone(8);
			break;
		case R.id.cp_nine:
			sendCallCommand("send_dtmf", "9");
			enterNumberText.setText(enterNumberText.getText().toString() + "9");
			toneGenerator.playTone(9);
			break;
		case R.id.cp_zero:
			sendCallCommand("send_dtmf", "0");
			enterNumberText.setText(enterNumberText.getText().toString() + "0");
			toneGenerator.playTone(0);
			break;
		case R.id.cp_hash:
			sendCallCommand("send_dtmf", "#");
			enterNumberText.setText(enterNumberText.getText().toString() + "#");
			toneGenerator.playTone(11);
			break;
		case R.id.cp_star:
			sendCallCommand("send_dtmf", "*");
			enterNumberText.setText(enterNumberText.getText().toString() + "*");
			toneGenerator.playTone(10);
			break;

		// The close button and the sound-control button share one toggle, so either one flips the
		// panel and the icon together.
		case R.id.close_button:
		case R.id.sound_control_button:
			if (!soundPanelHidden) {
				soundControlButton.setImageDrawable(getResources().getDrawable(R.drawable.gain_on));
				soundControlPanel.setVisibility(View.VISIBLE);
			} else {
				soundControlButton.setImageDrawable(getResources().getDrawable(R.drawable.gain_off));
				soundControlPanel.setVisibility(View.GONE);
			}
			soundPanelHidden = !soundPanelHidden;
			break;
		case R.id.accept_button:
			acceptCall();
			break;
		default:
			break;
		}
	}

	/**
	 * Sends "reject" and closes the screen after 200 ms without waiting for any reply from the
	 * call layer.
	 */
	private void rejectCall() {
		sendCallCommand("from_call", "reject");
		qualityBar.setVisibility(View.INVISIBLE);
		handler.postDelayed(new FinishRunnable(), 200);
	}

	private void showEndCallButton() {
        // From here on, the volume keys control the voice-call stream.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		findViewById(R.id.accept_decline_button_space).setVisibility(View.INVISIBLE);
		findViewById(R.id.endcall_button_space).setVisibility(View.VISIBLE);
	}

	/**
	 * Rates link quality from the RTP counters since the last reset. Zero packets means a network
	 * error; otherwise the byte count divided by 5 is compared to thresholds. For example, 100
	 * bytes gives 20, which is good; 150 gives 30, medium; 250 gives 50, poor.
	 */
	static void updateLinkQuality(CallFrameGUIActivity p) {

		int packetCount = RtpReceiver.getPacketCount();
		if (packetCount == 0) {
			p.linkQualityText.setText(p.getString(R.string.quality_network_error));
			p.linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
		} else {
			int byteCount = RtpReceiver.getByteCount() / 5;
			// Both counters are reset after a measurement, so each rating covers only the interval
			// since the previous one. In the zero-packet branch the byte count is not reset and
			// carries over.
			RtpReceiver.resetByteCount();
			RtpReceiver.resetPacketCount();
			if (byteCount <= 20) {
				p.linkQualityText.setText(p.getString(R.string.quality_good));
				p.linkQualityImage.setBackgroundResource(android.R.drawable.presence_online);
			} else if (byteCount <= 40) {
				p.linkQualityText.setText(p.getString(R.string.quality_medium));
				p.linkQualityImage.setBackgroundResource(android.R.drawable.presence_away);
			} else {
				p.linkQualityText.setText(p.getString(R.string.quality_poor));
				p.linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
			}
	        p.linkQualityText.setVisibility(View.GONE);
	        p.linkQualityImage.setVisibility(View.GONE);
		}
	}

    /**
     * Routes audio to SCO only when the adapter exists, is enabled and reports a connected HEADSET
     * profile. Otherwise it unchecks the toggle and, once the call is connected, switches to
     * communication mode. It is called at outgoing start, when connected is still false, and again
     * on the connected status.
     */
    private void checkBluetoothAudio(){
        AppLogger.LOG.debug("CallFrameGuiActivity: checking Bluetooth A2DP: OFF");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean a2dp = bluetoothAdapter != null && bluetoothAdapter.isEnabled()
                && bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        if(a2dp){
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
            AppLogger.LOG.info("CallFrameGuiActivity Outgoing Call Starting BluetoothSCO: changing Audio Mode to  %s", "MODE_IN_COMMUNICATION");
            bluetoothButton.setChecked(true);
        }else {
            if(connected){
                AppLogger.LOG.debug("CallFrameGuiActivity Outgoing Call changing Audio Mode to  %s", "MODE_IN_COMMUNICATION");
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            bluetoothButton.setChecked(false);
        }
    }

	/**
	 * Turning the toggle on first asks the user to enable Bluetooth if it is off (request 100,
	 * handled in onActivityResult). Otherwise it queries the headset profile asynchronously:
	 * exactly one connected headset starts Bluetooth audio, and any other count opens Bluetooth
	 * settings. Turning it off sends stop_bluetooth.
	 */
	final void toggleBluetooth(boolean val) {
		if (val) {
			if (!bluetoothAdapter.isEnabled()) {
				Intent enableBlueTooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBlueTooth, 100);
			} else {

				BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
					@Override
					public void onServiceConnected(int profile, BluetoothProfile proxy) {
						if (profile == BluetoothProfile.HEADSET) {
							bluetoothHeadset = (BluetoothHeadset) proxy;
							AppLogger.LOG.debug("Enters in is checked");
							List<BluetoothDevice> device = bluetoothHeadset.getConnectedDevices();
							// The proxy is closed right after the device list is read; only the
							// count is kept.
							bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
							AppLogger.LOG.debug("Connected headset count :  %s", device.size());
							connectedHeadsetCount = device.size();
							AppLogger.LOG.debug("Connected headset count var:  %s", connectedHeadsetCount);
							if (connectedHeadsetCount == 1) {
								Toast.makeText(CallFrameGUIActivity.this, getString(R.string.bluetooth_on), Toast.LENGTH_SHORT).show();

								sendCallCommand("from_call", "start_bluetooth");
							} else {
								// let the user pick a device; the result is checked in onResume
								bluetoothResumePending = true;
								Intent intent = new Intent();
								intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
								startActivity(intent);
							}

						}
					}

					@Override
					public void onServiceDisconnected(int profile) {
						if (profile == BluetoothProfile.HEADSET) {
							bluetoothHeadset = null;
						}
					}
				};

                bluetoothAdapter.getProfileProxy(CallFrameGUIActivity.this, profileListener, BluetoothProfile.HEADSET);
            }
        } else {
            Toast.makeText(CallFrameGUIActivity.this, getString(R.string.bluetooth_off), Toast.LENGTH_SHORT).show();
            sendCallCommand("from_call", "stop_bluetooth");
        }
    }

	/**
	 * Checked maps to start_mute, unchecked to stop_mute.
	 */
	static void sendMuteRequest(CallFrameGUIActivity p, boolean val) {
		String cmd;
		if (val) {
			cmd = "start_mute";
		} else {
			cmd = "stop_mute";
		}
		p.sendCallCommand("from_call", cmd);
	}

	/**
	 * The mapping here is inverted: checked sends stop_sound and unchecked sends start_sound.
	 */
	static void sendSoundRequest(CallFrameGUIActivity p, boolean val) {
		String cmd;
		if (val) {
			cmd = "stop_sound";
		} else {
			cmd = "start_sound";
		}
		p.sendCallCommand("from_call", cmd);
	}

	/**
	 * Turns the currently highlighted label for this seek bar white again. Any seek bar other than
	 * in_control is treated as the out control.
	 */
	static void resetControlLabel(CallFrameGUIActivity p, SeekBar controlSeekbar) {
		String controlId = null;

		if (controlSeekbar.getId() == R.id.in_control) {
			controlId = p.inControlId;
		} else {
			controlId = p.outControlId;
		}

		if (controlId != null) {
			TextView controlLabel = (TextView) p.findViewById(p.getResources().getIdentifier(controlId, "id",
					p.getPackageName()));
			controlLabel.setTextColor(Color.WHITE);
		}
	}

	/**
	 * Highlights the label for the new level. For example, label 3 on the in control stores
	 * "in_control_3" and colors that view green. A view with that id name must exist in the layout
	 * for the lookup to find it.
	 */
	static void updateControlLabel(CallFrameGUIActivity p, SeekBar controlSeekbar, int label) {
		String controlId = null;

		if (controlSeekbar.getId() == R.id.in_control) {
			p.inControlId = "in_control_" + label;
			controlId = p.inControlId;
		} else {
			p.outControlId = "out_control_" + label;
			controlId = p.outControlId;
		}

		TextView controlLabel = (TextView) p.findViewById(p.getResources().getIdentifier(controlId, "id",
				p.getPackageName()));
		controlLabel.setTextColor(Color.GREEN);
	}

	/**
	 * The parameter shadows the static field, which is why the assignment uses the class-qualified
	 * name. The command is sent before the field is updated.
	 */
	final void setSpeaker(boolean speakerOn) {
		String cmd;
		if (speakerOn) {
			cmd = "start_speaker";
		} else {
			cmd = "stop_speaker";
		}
		sendCallCommand("from_call", cmd);
		CallFrameGUIActivity.speakerOn = speakerOn;
	}

	/**
	 * Every command in this class goes through here. It is built by IntentFactory on the dialer
	 * GUI action and sent with LocalBroadcastManager, so it reaches receivers in this app process
	 * only.
	 */
	private void sendCallCommand(String command, String data) {
		Intent intent = IntentFactory.create("com.elvalio.itelmobiledialer.dialerguiintent", command, data);
		LocalBroadcastManager.getInstance(CallFrameGUIActivity.this).sendBroadcast(intent);
	}

    /**
     * Click entry point that opens the DTMF keypad.
     */
    public void handleDTMF(View source) {

        showKeyPad(source);

    }

    private void hideKeyPad() {

        // The flag is cleared before the animation starts so the end callback can tell whether a
        // show happened in the meantime.
        keyPadVisible = false;

        keyPad.animate().scaleX(0.0f).scaleY(0.0f).setDuration(200).setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener stays set on the view's animator, so it also fires when
                // showKeyPad's grow animation ends. The flag check keeps the keypad from being
                // hidden then, or after a show during the 200 ms shrink.
                if (!keyPadVisible)
                    keyPad.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

    }

	/**
	 * True from showKeyPad until hideKeyPad; read by the shrink animation's end callback.
	 */
	boolean keyPadVisible = false;

	public void showKeyPad(View source) {

		keyPadVisible = true;

		// Made visible before the grow animation so the scaling can be seen.
		keyPad.setVisibility(View.VISIBLE);
		keyPad.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200);

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 100 matches the enable-Bluetooth request in toggleBluetooth. On success the toggle
		// flow is re-run; a refusal unchecks the toggle.
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				CallFrameGUIActivity.this.toggleBluetooth(true);
			} else {
				bluetoothButton.setChecked(false);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent key) {

		KeyCharacterMap kmap = KeyCharacterMap.load(key.getDeviceId());
		char ch = kmap.getNumber(keyCode);

		// dial-pad characters are consumed without further action
		if (!((ch >= '0' && ch <= '9') || ch == '#' || ch == '*')) {

			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {

				hideKeyPad();

				break;
			}

			case KeyEvent.KEYCODE_DEL: {

				break;
			}

			case KeyEvent.KEYCODE_CALL: {

				acceptCall();

				break;
			}

			case KeyEvent.KEYCODE_ENDCALL: {
				rejectCall();
				break;
			}

			default:
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onNewIntent(Intent i) {
		super.onNewIntent(i);

		Bundle b = i.getExtras();
		if (b != null) {

			if (b.containsKey("app.intent.incoming_call")) {
				String dialerIntentCommand = b.getString("app.intent.incoming_call");

				if (dialerIntentCommand != null && dialerIntentCommand.equals("accept")) {
					acceptCall();
				} else {
					rejectCall();
				}

			} else if (b.containsKey("app.intent.running_call")) {

				String dialerIntentCommand = b.getString("app.intent.running_call");

				if (dialerIntentCommand != null && dialerIntentCommand.equals("accept")) {
					onResume();
				} else {
					rejectCall();
				}
			}

		}

	}

	// proximity sensor: hide the content while the phone is held to the ear
	@Override
	public void onSensorChanged(SensorEvent event) {
		Window w = getWindow();
		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		ViewGroup contentParent = (ViewGroup) w.getDecorView().findViewById(android.R.id.content);
		View view = contentParent.getChildAt(0);
		if (event.values[0] > 0.0) {

			attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			view.setVisibility(View.VISIBLE);
		} else {

			attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			view.setVisibility(View.INVISIBLE);
		}
		w.setAttributes(attributes);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A READY call state means no call is in progress, so the screen closes. This covers
		// returning to it after the call ended elsewhere.
		if (SIPProvider.callState == CallState.READY) {
			finish();
		} else {
			// After returning from Bluetooth settings, the headset count is queried again. Exactly
			// one device starts Bluetooth audio; any other count shows a toast, sends
			// stop_bluetooth and unchecks the toggle.
			if (this.bluetoothResumePending && this.bluetoothAdapter.isEnabled()) {
				BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
					@Override
					@SuppressLint("NewApi")
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
						if (profile == BluetoothProfile.HEADSET) {
							bluetoothHeadset = (BluetoothHeadset) proxy;
							AppLogger.LOG.debug("Enters");
							List<BluetoothDevice> device = bluetoothHeadset.getConnectedDevices();
							bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
							AppLogger.LOG.debug("Connected headset count :  %s", device.size());
							connectedHeadsetCount = device.size();
							if (connectedHeadsetCount == 1) {
								Toast.makeText(CallFrameGUIActivity.this, R.string.bluetooth_on, Toast.LENGTH_LONG).show();
								sendCallCommand("from_call", "start_bluetooth");
							} else {
								Toast.makeText(CallFrameGUIActivity.this, R.string.no_connected_device,
										Toast.LENGTH_LONG).show();
								sendCallCommand("from_call", "stop_bluetooth");
								bluetoothButton.setChecked(false);
							}

						}
					}

					@Override
					public void onServiceDisconnected(int profile) {
						if (profile == BluetoothProfile.HEADSET) {
							bluetoothHeadset = null;
						}
					}
				};

				this.bluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.HEADSET);

			} else if (this.bluetoothResumePending && !this.bluetoothAdapter.isEnabled()) {
				this.bluetoothButton.setChecked(false);
			}

			// Cleared on every path except READY, so a later resume does not repeat the query.
			this.bluetoothResumePending = false;

		}
	}

    /**
     * Saves the current speaker state, forces the speaker off, and disables the speaker button
     * container so it cannot be turned back on while the headset holds the audio.
     */
    void disableSpeaker(){
        speakerWasOn = speakerOn;
        speakerOn = false;
        setSpeaker(speakerOn);
        findViewById(R.id.speaker_button_back).setEnabled(false);
    }

    /**
     * Re-sends whatever speakerWasOn holds. Because the field is static, without a prior
     * disableSpeaker this is the value left by an earlier call.
     */
    void restoreSpeaker(){
        speakerOn = speakerWasOn;
        setSpeaker(speakerOn);
        findViewById(R.id.speaker_button_back).setEnabled(true);
    }

}
