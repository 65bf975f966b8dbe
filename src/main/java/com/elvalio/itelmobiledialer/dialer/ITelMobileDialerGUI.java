/*
 * Runs the dial pad screen inside a parent RootActivity, which it reaches through getParent() for
 * balance, registration status, rate lookup and app exit. Keypad taps, hardware keys and a
 * copy/paste tooltip all edit the number in numberView. After each edit a non-empty number is
 * passed to the parent, which can reply with a "rate_duration" broadcast. Results and status
 * changes arrive as local broadcasts on the dialpad filter and are dispatched by messageReceiver.
 * Call requests leave as local broadcasts built by IntentFactory. Static balanceText and the
 * SIPProvider statics are the state shared with the rest of the app.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactNumberReader;
import com.elvalio.itelmobiledialer.util.SplashImageManager;
import com.elvalio.itelmobiledialer.util.Toneplayer;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;
import db.ChatDatabase;
import com.elvalio.itelmobiledialer.util.IntentFactory;
import loader.LoaderRegistry;
import app.logging.AppLogger;

/**
 * Implements OnLongClickListener only for the delete key, whose long press clears the whole
 * number.
 */
public class ITelMobileDialerGUI extends BaseActivity implements View.OnLongClickListener {
    /**
     * Set when the user leaves for the Wi-Fi settings screen from the no-network dialog, so that
     * the next onResume asks the parent for a balance refresh once.
     */
    private boolean returningFromWifiSettings = false;
    public static boolean dialerActive = true;
    private TextView websiteView;
    private TextView statusView;
    private TextView rateView;
    private TextView durationView;
    private TextView balanceView;
    private TextView operatorView;
    public NumberView numberView;
    public SharedPreferences prefs;
    /**
     * Status or info text set by resetDisplay, updateInfo and dialNumber. onCreate copies it into
     * the status line.
     */
    private String infoMessage;
    private String displayStatus;
    private View callButton;
    Button copyButton;
    Button pasteButton;
    Button selectAllButton;
    PopupWindow tooltipPopup;
    /**
     * Bound to the main looper, so runnables posted here (website rotation, rate/duration text)
     * touch views on the UI thread whichever thread posts them.
     */
    public Handler handler;
    Toneplayer toneGenerator;
    /**
     * Set on exit so that websiteRotator stops rescheduling itself.
     */
    private boolean exiting;

    /**
     * Static, so it outlives this activity instance. onCreate shows the last value again through
     * updateBalance.
     */
    public static String balanceText;
    /** The operator code last typed in the operator-code dialog. */
    String operatorCode;

    /**
     * Each broadcast is expected to carry one key. The first key found in this if/else order
     * decides the action, and the rest of the bundle is ignored. containsKey is used, so a key
     * with a null value still triggers its branch.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null)
                return;
            if (extras.containsKey("com.elvalio.itelmobiledialer.message.reset_text")) {
                resetDisplay();
            } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                updateBalance(extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                AppLogger.debug("called update blance:  %s", extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
            } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_number")) {
                setNumber(extras.getString("com.elvalio.itelmobiledialer.message.update_number"));
            } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_info")) {
                updateInfo(extras.getString("com.elvalio.itelmobiledialer.message.update_info"));
            } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_operator_name")) {
                updateOperatorName(extras.getString("com.elvalio.itelmobiledialer.message.update_operator_name"));
            } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_operator_website")) {
                updateOperatorWebsite();
            } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_number")) {
                setNumber("");
            } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_display_status")) {
                updateDisplayStatus(extras.getString("com.elvalio.itelmobiledialer.message.update_display_status"));
            } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                ((RootActivity) getParent()).setRegistrationStatus(extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
            } else if (extras.containsKey("com.elvalio.itelmobiledialer.message.enable_call_button")) {
                // The call button's enabled state is driven entirely by broadcasts carrying this
                // boolean.
                setCallButtonEnabled(extras.getBoolean("com.elvalio.itelmobiledialer.message.enable_call_button"));
            } else if (extras.containsKey("rate_duration")) {
                // The rate string is passed on as is. showRateAndDuration turns it, with the
                // current balance, into minutes left.
                showRateAndDuration(extras.getString("rate_duration"));
            } else if (extras.containsKey("startcall")) {
                String number = extras.getString("startcall");
                // A call started from elsewhere goes through dialNumber as an audio call, so the
                // length limit, last-number recall and routing-dialog checks apply to it as well.
                dialNumber(number, CALL_AUDIO);
            }
        }
    };

    /**
     * Ids for the managed dialogs built in onCreateDialog and opened with showDialog.
     */
    private static final int ENABLE_WIFI_DIALOG = 12;
    private static final int EMPTY_CREDENTIAL_DIALOG = 13;
    private static final int OPERATOR_CODE_DIALOG = 3;
    private final static int EXIT_DIALOG = 7;
    private final static int CALL_ROUTING_DIALOG = 14;
    private final static int EXIT_FROM_SOMEWHERE_ELSE = 15;

    /**
     * Request codes checked in onActivityResult. EXIT_FROM_SOMEWHERE_ELSE further up is handled
     * there too.
     */
    private static final int PICK_CONTACT = 0;
    private static final int PICK_HISTORY = 2;

    /**
     * Modes for placeCall. Their values only need to differ from each other, not from the dialog
     * ids or request codes that share some of the same numbers.
     */
    private static final int CALL_AUDIO = 1;
    private static final int CALL_VIDEO = 15;
    private static final int PLACE_VOIP_CALL = 13;
    private static final int PLACE_CALLTHROUGH_CALL = 14;

    private static final String MESSAGE_STARTCALL = "startcall";
    private static final String MESSAGE_STARTVIDEOCALL = "startvideocall";
    private static final String MESSAGE_REJECTCALL = "rejectcall";

    /**
     * Shows each operator website in turn, three seconds apart, while more than one is configured.
     * The index survives between runs inside this one Runnable instance.
     */
    Runnable websiteRotator = new Runnable() {
        int websiteIndex = 0;

        @Override
        public void run() {
            StunInfo info = SIPProvider.getStunInfo();
            if (exiting) {
                return;
            }

            // An empty list stops the rotation without rescheduling. A list that shrank below the
            // saved index restarts from the first entry.
            int count = info.operatorWebsite.size();
            if (count == 0) {
                return;
            } else if (count <= websiteIndex) {
                websiteIndex = 0;
            }
            if (websiteView != null) {
                websiteView.setText(info.operatorWebsite.get(websiteIndex));
            }
            // Wraps the index. For example, with three sites the order is 0, 1, 2, 0, …
            websiteIndex = (websiteIndex + 1) % count;
            // Removing pending copies first keeps at most one rotation queued, even when
            // updateOperatorWebsite posts it again.
            handler.removeCallbacks(websiteRotator);
            handler.postDelayed(websiteRotator, 3000);
        }
    };

    /**
     * Builds the dial pad, wires every listener, then fills operator, website, balance and status
     * from the parent and cached state. The broadcast receiver is registered here and removed in
     * onDestroy.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        AppUtils.setTransparentStatusBar(this);
        handler = new Handler(this.getMainLooper());
        toneGenerator = new Toneplayer();
        LoaderRegistry.initLoaders(this, LoaderManager.getInstance(this));


        // onCreate runs on the main thread, so this renames the UI thread itself, which makes it
        // easy to spot in logs and thread dumps.
        Thread.currentThread().setName("GUI Thread");

        // Mode 0 is Context.MODE_PRIVATE. The "alwaysask" routing choice read in dialNumber comes
        // from this file.
        prefs = getApplicationContext().getSharedPreferences("MobileDialer", 0);
        LocalBroadcastManager.getInstance(ITelMobileDialerGUI.this).registerReceiver(messageReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        setContentView(R.layout.activity_mobile_dialer_gui);
        SplashImageManager.getInstance(this).loadIcon(this, SIPProvider.getStunInfo().enableCustomization);

        // Long press on delete calls this activity's onLongClick, which empties the number.
        findViewById(R.id.delete).setOnLongClickListener(this);

        int keyIndex;
        Configuration config = getResources().getConfiguration();
        // With a hardware keyboard in landscape the on-screen keypad is hidden, and input comes
        // through onKeyDown instead.
        if (config.keyboard != Configuration.KEYBOARD_NOKEYS && config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.keypad).setVisibility(View.GONE);
        }

        callButton = findViewById(R.id.call);
        operatorView = (TextView) findViewById(R.id.operator);
        statusView = (TextView) findViewById(R.id.status);
        balanceView = (TextView) findViewById(R.id.info);

        numberView = (NumberView) findViewById(R.id.number);
        LinearLayout tableLayout = (LinearLayout) findViewById(R.id.tableLayout);
        // keyIndex counts keys row by row, left to right, across all rows of tableLayout. Keys 1
        // to 12 get the usual phone labels: the digits with letters, then *, 0 with + and #.
        keyIndex = 1;
        for (int i = 0; i < tableLayout.getChildCount(); i++) {
            LinearLayout linearLayout = (LinearLayout) tableLayout.getChildAt(i);
            for (int j = 0; j < linearLayout.getChildCount(); j++) {
                View child = linearLayout.getChildAt(j);
                TextView textNumber = (TextView) child.findViewById(R.id.textNumber);
                TextView textLetter = (TextView) child.findViewById(R.id.textLetter);
                String number = "";
                String letter = "";
                switch (keyIndex) {
                    case 1:
                        number = "1";
                        break;
                    case 2:
                        number = "2";
                        letter = "ABC";
                        break;
                    case 3:
                        number = "3";
                        letter = "DEF";
                        break;
                    case 4:
                        number = "4";
                        letter = "GHI";
                        break;
                    case 5:
                        number = "5";
                        letter = "JKL";
                        break;
                    case 6:
                        number = "6";
                        letter = "MNO";
                        break;
                    case 7:
                        number = "7";
                        letter = "PQRS";
                        break;
                    case 8:
                        number = "8";
                        letter = "TUV";
                        break;
                    case 9:
                        number = "9";
                        letter = "WXYZ";
                        break;
                    case 10:
                        number = "*";
                        break;
                    case 11:
                        number = "0";
                        letter = "+";
                        break;
                    case 12:
                        number = "#";
                        break;
                }
                // keys beyond the twelve dialpad keys keep their text
                if (keyIndex <= 12) {
                    textNumber.setText(number);
                    textLetter.setText(letter);
                }
                // Each key gets its own listener pair holding this activity. The key pressed is
                // known from the view passed to the listener.
                child.setOnClickListener(new DialpadClickListener(this));
                child.setOnLongClickListener(new DialpadLongClickListener(this));
                keyIndex++;
            }
        }
        // Returning false from onCreateActionMode cancels the system text-selection bar, so the
        // custom tooltip below is the only copy/paste menu.
        ActionMode.Callback actionModeCallBack = new ActionMode.Callback() {

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

        };

        numberView.setCustomSelectionActionModeCallback(actionModeCallBack);

        // Long pressing the number shows a focusable popup with copy, paste and select-all buttons
        // just below the centre of the field.
        numberView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                tooltipPopup = new PopupWindow(getApplicationContext());
                LayoutInflater inflater = (LayoutInflater) ITelMobileDialerGUI.this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.tooltip_layout, null);
                tooltipPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                tooltipPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                tooltipPopup.setFocusable(true);
                tooltipPopup.setContentView(layout);

                // Closes the popup window when touch outside of it - when looses focus
                tooltipPopup.setBackgroundDrawable(new BitmapDrawable());

                // Explicitly set the position on screen for the popup window
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                Rect anchorRect = new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());

                // Measured before it is shown so that its width can be used to centre it over the
                // anchor.
                layout.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int popupHeight = layout.getMeasuredHeight();
                int popupWidth = layout.getMeasuredWidth();

                // Centres horizontally on the field. The vertical offset works out to centreY +
                // 20. For example, a field at y 100 and 80 high gives 180 - (40 - 20) = 160.
                int x = anchorRect.centerX() - popupWidth / 2;
                int y = anchorRect.bottom - (anchorRect.height() / 2 - 20);

                tooltipPopup.showAtLocation(v, Gravity.NO_GRAVITY, x, y);

                copyButton = (Button) layout.findViewById(R.id.copy_button);
                copyButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Copies only the selected range. With no selection nothing is copied, but
                        // the popup still closes.
                        int start = numberView.getSelectionStart();
                        int stop = numberView.getSelectionEnd();

                        if (stop != start) {
                            String text = numberView.getText().toString().substring(start, stop);
                            try {
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("Copied Text", text);
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(getApplicationContext(), R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        tooltipPopup.dismiss();
                    }
                });

                pasteButton = (Button) layout.findViewById(R.id.paste_button);
                pasteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // If reading the clip throws, textToPaste stays empty, so the paste below
                        // just removes the selected text.
                        String textToPaste = "";
                        try {
                            ClipboardManager clipboard = (ClipboardManager) ITelMobileDialerGUI.this.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = clipboard.getPrimaryClip();
                            // An empty clipboard closes the popup without changing the number.
                            if (clip == null) {
                                tooltipPopup.dismiss();
                                return;
                            }
                            ClipData.Item item = clip.getItemAt(0);
                            textToPaste = item.getText().toString();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        int selectionStart = numberView.getSelectionStart();
                        int selectionEnd = numberView.getSelectionEnd();
                        int oldTextLength = numberView.getText().length();

                        // When the selection covers the whole text, including an empty field with
                        // the cursor at 0, the text is replaced outright and the cursor moves to
                        // the end.
                        if (selectionEnd - selectionStart == oldTextLength) {
                            //All the text is selected
                            numberView.setText(textToPaste);
                            numberView.setSelection(numberView.getText().length());
                        } else {
                            // Splices the clip into the selection, or at the cursor when nothing
                            // is selected. For example, "12345" with 1..3 selected and "9" pasted
                            // gives "1945" with the cursor at 2.
                            CharSequence oldText = numberView.getText().subSequence(0, oldTextLength);
                            StringBuilder s = new StringBuilder("");
                            s.append(oldText, 0, selectionStart);
                            s.append(textToPaste);
                            s.append(oldText, selectionEnd, oldTextLength);
                            numberView.setText(s);
                            numberView.setSelection(selectionStart + textToPaste.length());
                        }
                        tooltipPopup.dismiss();
                        Toast.makeText(getApplicationContext(), R.string.text_pasted, Toast.LENGTH_SHORT).show();
                    }
                });


                // Select all leaves the popup open so that copy or paste can follow.
                selectAllButton = (Button) layout.findViewById(R.id.select_all_button);
                selectAllButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        numberView.selectAll();

                    }
                });

                return true;
            }
        });

        // Reacts to every change of the number, whether from typing, pasting or setNumber.
        numberView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty number clears the rate and duration lines. Any other number goes to the
                // parent for a rate lookup, and the answer comes back as a "rate_duration"
                // broadcast.
                String number = getNumber();
                if (number.length() == 0) {
                    rateView.setText("");
                    durationView.setText("");
                } else {
                    RootActivity rootAc = (RootActivity) getParent();
                    rootAc.sendToDialer(number);
                }

            }
        });
        websiteView = (TextView) findViewById(R.id.website);
        rateView = (TextView) findViewById(R.id.rate);
        durationView = (TextView) findViewById(R.id.duration);
        RelativeLayout durationHolder = (RelativeLayout) findViewById(R.id.durationHolder);

        // Focus on the number field lets hardware key input land there.
        numberView.requestFocus();
        // Clearing numberView here fires afterTextChanged, which needs rateView and durationView.
        // They are looked up just above, so this call must stay after them.
        resetDisplay();

        // Initial operator name comes from the parent. Later changes arrive by broadcast.
        String operatorName = ((RootActivity) getParent()).getOperatorName();
        if (operatorView != null) {
            operatorView.setText(operatorName);
        }
        updateOperatorWebsite();
        // Shows the balance cached in the static field, as set by resetDisplay just above.
        updateBalance(balanceText);
        // infoMessage was just set by resetDisplay, so the status starts as "registered" or blank.
        updateDisplayStatus(infoMessage);

    }

    /**
     * Sets exiting before asking the parent to exit, so the website rotation stops, then finishes
     * this activity.
     */
    static void exitDialer(ITelMobileDialerGUI iTelMobileDialerGUI) {
        iTelMobileDialerGUI.exiting = true;
        ((RootActivity) iTelMobileDialerGUI.getParent()).exitApp();
        iTelMobileDialerGUI.finish();
    }

    /**
     * Builds the managed dialog for each id passed to showDialog. Ids not listed here get null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        switch (id) {
            case ENABLE_WIFI_DIALOG:
                builder = new AlertDialog.Builder(this).setIcon(SplashImageManager.getInstance(this).getIcon()).setMessage(R.string.no_network_alert).setTitle(R.string.no_network_title).setCancelable(false).setPositiveButton(R.string.connect_button, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        // Marks the return trip so that onResume requests a fresh balance once the
                        // user comes back.
                        returningFromWifiSettings = true;
                    }
                }).setNegativeButton(R.string.exit_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        exitDialer(ITelMobileDialerGUI.this);
                    }
                });
                break;
            case EMPTY_CREDENTIAL_DIALOG:
                builder = new AlertDialog.Builder(this).setTitle(R.string.empty_credential_title).setIcon(SplashImageManager.getInstance(this).getIcon()).setMessage(R.string.empty_credential_alert).setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(ITelMobileDialerGUI.this, SettingsActivity.class);
                        intent.putExtra("started_from", "mobilediaelrGui");
                        // Opens settings so that credentials can be entered. Declining or
                        // cancelling finishes this activity instead.
                        startActivityForResult(intent, 1);
                    }
                }).setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface id) {
                        finish();
                    }
                });
                break;
            case CALL_ROUTING_DIALOG:
                builder = new AlertDialog.Builder(this).setTitle(R.string.call_routing_title).setIcon(SplashImageManager.getInstance(this).getIcon()).setMessage(R.string.call_routing_message).setPositiveButton(R.string.call_routing_voip, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Both routing buttons read the number at click time rather than when the
                        // dialog was opened.
                        placeCall(getNumber(), PLACE_VOIP_CALL);
                    }
                }).setNegativeButton(R.string.call_routing_callthrough, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        placeCall(getNumber(), PLACE_CALLTHROUGH_CALL);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface id) {
                        // Cancel just dismisses, leaving the typed number in place.
                        dismissDialog(CALL_ROUTING_DIALOG);
                    }
                });
                break;
            case EXIT_DIALOG:
                builder = new AlertDialog.Builder(this).setIcon(SplashImageManager.getInstance(this).getIcon()).setMessage(R.string.exit_confirmation).setTitle(R.string.exit_title).setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        exitDialer(ITelMobileDialerGUI.this);
                    }
                }).setNegativeButton(R.string.no_button, null);
                break;
            case OPERATOR_CODE_DIALOG:
                builder = new AlertDialog.Builder(this);
                builder.setIcon(SplashImageManager.getInstance(this).getIcon()).setTitle(R.string.operator_code);
                // Digits-only input. The OK listener receives this field to read the code, and
                // cancel goes to DialerCancelListener.
                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                input.setHint(R.string.operator_code_hint);
                builder.setPositiveButton(android.R.string.ok, new OpCodeDialogListener(this, input));
                builder.setOnCancelListener(new DialerCancelListener(this));
                AlertDialog dialog = builder.create();
                // The view is set on the built dialog, with 10 px spacing on each side, so this
                // case returns directly instead of falling through to builder.create().
                dialog.setView(input, 10, 10, 10, 10);
                return dialog;
            case 4:
                throw new NullPointerException();
            default:
                return null;
        }
        return builder.create();
    }


    /**
     * Hardware key handling. Keys that map to 0–9, * or # play a tone and are appended. Delete,
     * call, end-call and back have their own actions, and anything else returns false so the
     * system handles it.
     */
    public boolean onKeyDown(int keycode, KeyEvent event) {
        // Maps the key code to its digit or symbol for this device's key map.
        char keymap = (char) KeyCharacterMap.load(event.getDeviceId()).getNumber(keycode);
        int tone;
        // Tone index is the digit itself, with * as 10 and # as 11, so '7' plays tone 7.
        if (keymap >= '0' && keymap <= '9') {
            tone = keymap - '0';
        } else if (keymap == '*') {
            tone = 10;
        } else if (keymap == '#') {
            tone = 11;
        } else {
            // No dial character here, so the raw key code decides the action.
            switch (keycode) {
                case KeyEvent.KEYCODE_DEL:
                    synchronized (this) {
                        numberView.deleteCharacter();
                    }
                    return true;
                case KeyEvent.KEYCODE_CALL:
                    String number = getNumber();
                    dialNumber(number, CALL_AUDIO);
                    return true;
                case KeyEvent.KEYCODE_ENDCALL:
                    sendDialerBroadcast(MESSAGE_REJECTCALL, "");
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    showDialog(EXIT_DIALOG);
                    return true;
                default:
                    return false;
            }
        }
        // Reached only for dial characters, which are appended after the tone starts.
        toneGenerator.playTone(tone);
        appendDigit(Character.toString(keymap));
        return true;
    }


    /**
     * Bound to the delete key in onCreate.
     */
    public boolean onLongClick(View v) {
        setNumber("");
        return true;
    }


    /**
     * Refreshes the registration icon and status text on every resume, because registration may
     * have changed while the screen was hidden.
     */
    protected void onResume() {
        super.onResume();
        // The flag is cleared after one refresh, so later resumes do not request another.
        if (returningFromWifiSettings) {
            synchronized (this) {
                ((RootActivity) getParent()).requestBalanceRefresh();
            }
            returningFromWifiSettings = false;
        }
        ((RootActivity) getParent()).setRegistrationStatus(SIPProvider.registered);
        updateDisplayStatus(getString(SIPProvider.registered ? R.string.registered : R.string.registering));
    }


    /**
     * Inserts the text with NumberView's own insertion. It locks the same monitor as getNumber,
     * setNumber and the delete paths.
     */
    final synchronized void appendDigit(String digits) {
        numberView.insertText(digits);
    }

    /**
     * Only audio (and the routing dialog's VoIP choice) and video modes send a broadcast. Any
     * other mode, such as the call-through constant, just clears the number.
     */
    private void placeCall(String number, int placecallmode) {
        if (placecallmode == CALL_AUDIO || placecallmode == PLACE_VOIP_CALL) {
            sendDialerBroadcast(MESSAGE_STARTCALL, number);
        } else if (placecallmode == CALL_VIDEO) {
            sendDialerBroadcast(MESSAGE_STARTVIDEOCALL, number);
        }

        setNumber("");

    }


    /**
     * Three cases. A number longer than 22 characters is refused with a message. An empty number
     * recalls the last dialed number into the field without calling. Any other number is placed,
     * or the routing dialog is shown first when the user chose to be asked.
     */
    private void dialNumber(String number, int placecallmode) {
        // A 22-character number is still accepted. Only 23 or more is refused.
        if (number.length() > 22) {
            infoMessage = getString(R.string.dialed_number_too_long);
            ((RootActivity) getParent()).setBalance(balanceText);
        } else if (number.length() == 0) {
            // The recalled number is only filled in, so a second press of call dials it.
            ChatDatabase mDbHelper = ChatDatabase.getInstance(this);
            String lastNumber = mDbHelper.getLastDialedNumber();
            if (lastNumber.length() != 0) {
                setNumber(lastNumber);
            }
        } else {
            // The preference stores the chosen radio button's id, and R.id.always_ask_no is the
            // default when it is unset, so no dialog appears until the user picks "yes".
            if (prefs.getInt("alwaysask", R.id.always_ask_no) == R.id.always_ask_yes) {
                showDialog(CALL_ROUTING_DIALOG);
            } else {
                placeCall(number, placecallmode);
            }
        }
    }

    /**
     * Sent on the dialer GUI action for receivers elsewhere in the app. type is the message kind,
     * such as "startcall", and message is the number or empty.
     */
    private void sendDialerBroadcast(String type, String message) {
        Intent i = IntentFactory.create("com.elvalio.itelmobiledialer.dialerguiintent", type, message);
        LocalBroadcastManager.getInstance(ITelMobileDialerGUI.this).sendBroadcast(i);
    }

    public void setCallButtonEnabled(boolean enabled) {
        callButton.setEnabled(enabled);
    }


    /**
     * Locks the same monitor as setNumber and appendDigit.
     */
    public synchronized String getNumber() {
        return numberView.getText().toString();
    }

    /** Backing out of the operator-code dialog leaves the dial pad cleared. */
    static void resetDialer(ITelMobileDialerGUI gui) {
        gui.resetDisplay();
    }

    /**
     * Recomputes the cached balance text and info message from SIPProvider, then blanks rate,
     * duration and number. Any exception is printed and swallowed.
     */
    public void resetDisplay() {
        try {
            // For example, a balance of "3.50" with currency "USD" becomes the balance_colon label
            // followed by "3.50 USD". A null or empty balance gives "".
            if (SIPProvider.balance != null && SIPProvider.balance.length() > 0) {
                balanceText = getString(R.string.balance_colon) + SIPProvider.balance + " " + SIPProvider.currency;
            } else {
                balanceText = "";
            }
            if (SIPProvider.registered) {
                infoMessage = getString(R.string.registered);
            } else {
                infoMessage = "";
            }
            rateView.setText("");
            durationView.setText("");
            numberView.setText("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the number and puts the cursor at its end. A null number fails at number.length().
     */
    public synchronized void setNumber(String number) {
        numberView.setText(number);
        numberView.setSelection(number.length());

    }

    public void updateOperatorName(String name) {
        if (operatorView != null) {
            operatorView.setText(name);
        }
    }

    /**
     * One website is shown as it is, more than one starts the rotation, and none leaves the view
     * unchanged.
     */
    public void updateOperatorWebsite() {
        StunInfo info = SIPProvider.getStunInfo();
        if (info.operatorWebsite.size() == 1) {
            if (websiteView != null) {
                websiteView.setText(info.operatorWebsite.get(0));
            }
        } else if (info.operatorWebsite.size() > 1) {
            handler.removeCallbacks(websiteRotator);
            handler.post(websiteRotator);
        }
    }

    /**
     * Remembers the status in displayStatus and shows it when the view exists.
     */
    public void updateDisplayStatus(String updatedStatus) {
        displayStatus = updatedStatus;
        if (statusView != null) {
            statusView.setText(updatedStatus);
        }
    }

    /**
     * Stores the info text, then passes the current balance text to the parent.
     */
    public void updateInfo(String updatedInfo) {
        infoMessage = updatedInfo;
        ((RootActivity) getParent()).setBalance(balanceText);
    }

    /**
     * Updates the cached balance, this screen's view and the parent's display together.
     */
    public void updateBalance(String balance) {
        balanceText = balance;
        if (balanceView != null) {
            balanceView.setText(balance);
        }
        ((RootActivity) getParent()).setBalance(balance);
        AppLogger.debug("called updateBalanceTitle:  %s", balance);
    }

    /**
     * Works out how long the balance lasts at this rate, as minutes and seconds, and shows both
     * only while a number is being typed.
     */
    public void showRateAndDuration(String rate) {
        int minutes = 0;
        float seconds = 0;
        // A rate equal to the "undefined" string clears both lines instead.
        if (rate.equalsIgnoreCase(getString(R.string.undefined))) {
            rateView.setText("");
            durationView.setText("");
            return;
        }
        String durationText = "";
        try {
            // For example, a balance of 5 at a rate of 2 gives 2.5, which becomes 2 minutes and 30
            // seconds. If either value fails to parse, both stay 0 and the text reads "0:00 min".
            float duration = Float.parseFloat(SIPProvider.balance) / Float.parseFloat(rate);
            AppLogger.info("Balance: " + SIPProvider.balance + " Rate: " + rate + " Duration: " + duration);
            minutes = (int) duration;
            seconds = 60 * (duration - minutes);
            AppLogger.info("Duration: " + duration + " Min: " + minutes + " Sec: " + seconds);
        } catch (NumberFormatException e) {
        }
        // Seconds are truncated and zero-padded below 10, so 5.7 seconds shows as "05".
        durationText = minutes + ":" + (seconds < 10 ? "0" : "") + ((int) seconds) + " min";
        AppLogger.info("Duration:  %s", durationText);
        // The check runs now, so text that became empty since the lookup was requested no longer
        // gets a rate shown.
        if (numberView.getText().length() != 0) {
            final String finalDurationText = durationText;
            final String finalRate = rate;
            // Posted through the main-thread handler so the views change on the UI thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (TextUtils.isEmpty(finalDurationText) && TextUtils.isEmpty(finalRate)) {
                        rateView.setText("");
                        durationView.setText("");
                    } else {
                        rateView.setText(getString(R.string.rate) + finalRate);
                        durationView.setText(getString(R.string.duration) + finalDurationText);
                    }
                }
            });
        }
    }

    /**
     * Pairs with the registration in onCreate, so broadcasts stop reaching a destroyed activity.
     */
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(ITelMobileDialerGUI.this).unregisterReceiver(messageReceiver);
    }


    protected void onPause() {
        super.onPause();
    }


    protected void onStop() {
        super.onStop();
    }


    public void onMoreClick(View v) {
        Intent intent = new Intent(this, MorePageActivity.class);
        startActivity(intent);

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.more:
                Intent intent = new Intent(this, MorePageActivity.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }




    /**
     * Acts only on RESULT_OK results. Any other result code is ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case Activity.RESULT_OK: {
                String number;
                switch (requestCode) {
                    case PICK_CONTACT: {
                        Uri uri = data.getData();
                        ContactNumberReader c = ContactNumberReader.getInstance();
                        number = c.readNumber(getApplicationContext(), uri);
                        if (number == null) {
                            Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // Strips everything but digits, so "(12) 34-5" becomes "12345". A leading
                        // + is dropped as well.
                        number = number.replaceAll("\\D", "");
                        setNumber(number);
                        break;
                    }
                    case PICK_HISTORY:
                        // The history picker returns the number as the "number" extra. Any object
                        // type is accepted through toString.
                        Object o = data.getExtras().get("number");
                        if (o != null) {
                            number = o.toString();
                            setNumber(number);
                        }
                        break;
                    // Same steps as exitDialer: set exiting, ask the parent to exit, then finish.
                    case EXIT_FROM_SOMEWHERE_ELSE: {
                        exiting = true;
                        ((RootActivity) getParent()).exitApp();
                        finish();
                        break;
                    }
                }
            }
        }
    }


    /**
     * Dispatches by view id among add-contact, call and delete, then returns focus to the number
     * field.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_contact:
                String type = "vnd.android.cursor.item/contact";
                Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.setType(type);
                // Opens the contacts insert-or-edit screen with the current number filled in as
                // the phone.
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, getNumber());
                startActivity(intent);
                break;
            case R.id.call:
                dialNumber(getNumber(), CALL_AUDIO);
                break;

            case R.id.delete:
                synchronized (this) {
                    numberView.deleteCharacter();
                }
                break;
        }
        numberView.requestFocus();
    }

    /**
     * Clears the number only when a non-empty selection covers all of it. For example, with
     * "12345" a selection of 0..5 clears it, but a cursor at 5..5 does not.
     */
    static void clearNumberIfAllSelected(ITelMobileDialerGUI iTelMobileDialerGUI) {
        int len = iTelMobileDialerGUI.numberView.getText().length();
        int start = iTelMobileDialerGUI.numberView.getSelectionStart();
        int end = iTelMobileDialerGUI.numberView.getSelectionEnd();
        if (start == 0 && end == len && start != end) {
            iTelMobileDialerGUI.numberView.setText("");
        }
    }
}
