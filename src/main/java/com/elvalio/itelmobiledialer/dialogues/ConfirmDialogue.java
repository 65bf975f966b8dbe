/*
 * Dialog-styled activity whose text, buttons and result all depend on the "Action" string extra of
 * its starting intent. onCreate reads the extras, optionally fills a single-choice number list
 * from the "ListOfNumbers" bundle, then sets button labels, click handlers and message text per
 * action. The positive button fills resultIntent with a "Return Action", plus "Operator Code" or
 * "NumberPicked" where relevant, and finishes with RESULT_OK only while resultOk holds.
 * NumberListAdapter and its checkbox listeners share checkedStates, one flag per number, which the
 * positive button scans for the first checked entry.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ConfirmDialogue extends BaseActivity {

	private TextView positiveButton, negativeButton, messageView, confirmView;
	private Bundle extras;
	/**
	 * Numbers shown in the list after the leading title entry is removed; stays null when no
	 * ListOfNumbers extra was passed.
	 */
	private List<String> phoneList = null;
	private String listTitle = "";
	/**
	 * Empty until the positive button finds a checked row; while empty, the pick actions refuse to
	 * finish.
	 */
	private String selectedNumber = "";
	/**
	 * Gate for finishing on the positive button: it is cleared by an empty operator code or by no
	 * checked number, keeping the dialog open, and is set again on the next valid press.
	 */
	private boolean resultOk = true;
	private Intent resultIntent = new Intent();
	/**
	 * One flag per number, indexed like phoneList; the adapter constructor fills it with false and
	 * the checkbox listener keeps at most one flag true.
	 */
	private ArrayList<Boolean> checkedStates = new ArrayList<Boolean>();
	private Bundle numbersBundle;
	private ListView numbersList;
	private NumberListAdapter numberAdapter;
	private EditText operatorCodeInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to be called before setContentView, otherwise Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rounded_corner_dialog_layout);
		// A transparent window background means only the layout's own background is drawn around
		// the content.
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		messageView = (TextView) findViewById(R.id.dialog_message_textview);
		confirmView = (TextView) findViewById(R.id.dialog_confirm_textview);
		operatorCodeInput = (EditText) findViewById(R.id.operator_code);
		numbersList = (ListView) findViewById(R.id.phoneno);
		// The code below calls extras.get("Action").equals(...) with no guard, so the intent must
		// carry an Action extra, or onCreate throws NullPointerException.
		extras = getIntent().getExtras();

		if (getIntent().hasExtra("ListOfNumbers")) {
			numbersBundle = getIntent().getBundleExtra("ListOfNumbers");
			phoneList = new LinkedList<String>();
			// PhoneList must be a List of Strings with at least one element, since get(0) follows.
			phoneList = (List<String>) numbersBundle.getSerializable("PhoneList");
			// the first entry is the dialog title, the rest are the numbers
			listTitle = phoneList.get(0);
			// Dropping the title aligns list positions, phoneList indices and checkedStates
			// indices; e.g. [Pick one, 0123, 0456] becomes [0123, 0456].
			phoneList.remove(0);
			// Building the adapter also appends one false flag per remaining number to
			// checkedStates.
			numberAdapter = new NumberListAdapter(this, R.layout.multiple_number_row, phoneList);
			numbersList.setVisibility(View.VISIBLE);
			numbersList.setAdapter(numberAdapter);
		}

		negativeButton = (TextView) findViewById(R.id.dialog_negetive_textview);
		// Actions not named here keep the negative button's layout text.
		if (extras.get("Action").equals("ConnectToNetworkAlert")) {
			negativeButton.setText(R.string.network_dialog_work_offlie);
		} else if (extras.get("Action").equals("OperatorCodeAlert")) {
			negativeButton.setVisibility(View.GONE);
		} else if (extras.get("Action").equals("PickFromMultipleContactsForText") ||
				extras.get("Action").equals("PickFromMultipleContactsForInvite") ||
				extras.get("Action").equals("PickFromMultipleContactsForCall") ||
				extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber")) {
			negativeButton.setText(R.string.cancel);
		} else if (extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")) {
			negativeButton.setVisibility(View.GONE);
		}

		// Every path ends in finish() without setResult, so a caller using startActivityForResult
		// receives RESULT_CANCELED.
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				if (extras.get("Action").equals("ConnectToNetworkAlert")) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("Return Action", "ConnectToNetworkAlert_WorkOffline");
				} else if (extras.get("Action").equals("SignUpPinAlert") || extras.get("Action").equals("SignUpConfirmAlert")) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("Return Action", "ResetNumberView");
				}
				finish();
			}
		});

		positiveButton = (TextView) findViewById(R.id.dialog_positive_textview);
		// Connect for the network alert, OK for operator code and pick actions; any other action
		// keeps the layout text.
		if (extras.get("Action").equals("ConnectToNetworkAlert")) {
			positiveButton.setText(R.string.network_dialog_connect);
		} else if (extras.get("Action").equals("OperatorCodeAlert") ||
				extras.get("Action").equals("PickFromMultipleContactsForText") ||
				extras.get("Action").equals("PickFromMultipleContactsForInvite") ||
				extras.get("Action").equals("PickFromMultipleContactsForCall") ||
				extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber") ||
				extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")) {
			positiveButton.setText(R.string.ok_button);
		}

		// Maps the action to a Return Action, then finishes with RESULT_OK unless a branch cleared
		// resultOk; an unmatched action still finishes with RESULT_OK and no Return Action.
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				if (extras.get("Action").equals("Exit")) {
					resultIntent.putExtra("Return Action", "Exit");
				} else if (extras.get("Action").equals("CredentialAlert")) {
					resultIntent.putExtra("Return Action", "CredentialAlert");
				} else if (extras.get("Action").equals("ConnectToNetworkAlert")) {
					resultIntent.putExtra("Return Action", "ConnectToNetworkAlert_Connect");
				} else if (extras.get("Action").equals("OperatorCodeAlert")) {
					// An empty code keeps the dialog open; a non-empty one is returned and
					// restores resultOk after an earlier empty attempt.
					if (operatorCodeInput.getText().toString().length() > 0) {
						resultIntent.putExtra("Return Action", "OperatorCodeAlert");
						resultIntent.putExtra("Operator Code", operatorCodeInput.getText().toString());
						if (!resultOk) {
							resultOk = true;
						}
					} else {
						resultOk = false;
					}
				} else if (extras.get("Action").equals("SignUpPinAlert")) {
					resultIntent.putExtra("Return Action", "SignUpPinAlert");
				} else if (extras.get("Action").equals("SignUpConfirmAlert")) {
					resultIntent.putExtra("Return Action", "SignUpConfirmAlert");
				} else if (extras.get("Action").equals("ConfirmBuyAjuraNumberDID")) {
					resultIntent.putExtra("Return Action", "ConfirmBuyAjuraNumberDID");
				} else if (extras.get("Action").equals("PickFromMultipleContactsForText") ||
						extras.get("Action").equals("PickFromMultipleContactsForInvite") ||
						extras.get("Action").equals("PickFromMultipleContactsForCall") ||
						extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber") ||
						extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")) {
					// Takes the first checked flag, the single selection; e.g. flags [false, true]
					// over [0123, 0456] picks 0456.
					for (int i = 0; i < checkedStates.size(); i++) {
						if (checkedStates.get(i)) {
							selectedNumber = phoneList.get(i);
							break;
						}
					}

					// With no row checked, selectedNumber stays empty and the dialog stays open
					// until a number is picked.
					if (selectedNumber.length() != 0) {
						resultOk = true;

						if (extras.get("Action").equals("PickFromMultipleContactsForText")) {
							resultIntent.putExtra("Return Action", "PickFromMultipleContactsForText");
						} else if (extras.get("Action").equals("PickFromMultipleContactsForInvite")) {
							resultIntent.putExtra("Return Action", "PickFromMultipleContactsForInvite");
						} else if (extras.get("Action").equals("PickFromMultipleContactsForCall")) {
							resultIntent.putExtra("Return Action", "PickFromMultipleContactsForCall");
						} else if (extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber")) {
							resultIntent.putExtra("Return Action", "PickFromMultipleContactsForAjuraNumber");
						} else if (extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")) {
							resultIntent.putExtra("Return Action", "PickFromMultipleContactsForMultipleLineNumbers");
						}
						// The number is returned as displayed, not as the digits-only form kept in
						// the row holder.
						resultIntent.putExtra("NumberPicked", selectedNumber);
					} else {
						resultOk = false;
					}
				}

				if (resultOk) {
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				}
			}
		});

		// Only the operator-code action shows this input, which the positive handler reads.
		if (extras.get("Action").equals("OperatorCodeAlert")) {
			operatorCodeInput.setVisibility(View.VISIBLE);
		}

		if (extras != null) {
			if (extras.get("Action").equals("Exit")) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(R.string.exit_title);
				confirmView.setVisibility(View.VISIBLE);
				confirmView.setText(R.string.exit_confirmation);
			} else if (extras.get("Action").equals("ConnectToNetworkAlert")) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(R.string.network_dialog_title);
				confirmView.setVisibility(View.VISIBLE);
				confirmView.setText(R.string.network_dialog_content);
			} else if (extras.get("Action").equals("CredentialAlert")) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(R.string.empty_credential_title);
				confirmView.setVisibility(View.VISIBLE);
				confirmView.setText(R.string.empty_credential_alert);
			} else if (extras.get("Action").equals("OperatorCodeAlert")) {
				confirmView.setVisibility(View.VISIBLE);
				confirmView.setText(R.string.operator_code);
			} else if (extras.get("Action").equals("SignUpPinAlert")) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(R.string.continue_button);
				confirmView.setVisibility(View.VISIBLE);
				// Arguments are passed as Number, then app name; the SMS variant below passes app
				// name, then Number.
				String confirmMessageString = String.format(getString(R.string.signup_message_send_pass_by_ivr),
						extras.get("Number"),
						getString(R.string.app_name));
				confirmView.setText(confirmMessageString);
			} else if (extras.get("Action").equals("SignUpConfirmAlert")) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(R.string.continue_button);
				confirmView.setVisibility(View.VISIBLE);
				String confirmMessageString = String.format(getString(R.string.signup_message_send_pass_by_sms),
						getString(R.string.app_name),
						extras.get("Number"));
				confirmView.setText(confirmMessageString);
			} else if (extras.get("Action").equals("PickFromMultipleContactsForMultipleLineNumbers")) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(getString(R.string.multiple_line_number_dialogue_title));
				confirmView.setVisibility(View.VISIBLE);
				confirmView.setText(R.string.select_a_number_to_subscribe);
			} else if (extras.get("Action").equals("ConfirmBuyAjuraNumberDID")) {
				messageView.setVisibility(View.VISIBLE);
				// The cost text is inserted verbatim from the AjuraNumberCost extra.
				messageView.setText("This Nimbus number will cost " + extras.getString("AjuraNumberCost") + " per month.");
				confirmView.setVisibility(View.VISIBLE);
				confirmView.setText(R.string.do_you_want_to_continue);
			} else if (extras.get("Action").equals("PickFromMultipleContactsForText") ||
					extras.get("Action").equals("PickFromMultipleContactsForInvite") ||
					extras.get("Action").equals("PickFromMultipleContactsForCall") ||
					extras.get("Action").equals("PickFromMultipleContactsForAjuraNumber")) {
				// The title is the first PhoneList entry; an empty title leaves the message view
				// as laid out.
				if (listTitle.length() > 0) {
					messageView.setVisibility(View.VISIBLE);
					messageView.setText(listTitle);
				}
				confirmView.setVisibility(View.VISIBLE);
				confirmView.setText(R.string.select_a_number);
			}
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		// For these two actions back returns RESULT_OK with Return Action Exit, the same result
		// the Exit action's positive button gives.
		if (extras.get("Action").equals("OperatorCodeAlert") || extras.get("Action").equals("ConnectToNetworkAlert")) {
			resultIntent.putExtra("Return Action", "Exit");
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		} else {
			super.onBackPressed();
		}
	}


	/**
	 * Shows each number with a checkbox and keeps the single-choice state in checkedStates across
	 * recycled rows.
	 */
	private class NumberListAdapter extends ArrayAdapter<String> {

		public NumberListAdapter(Context context, int layoutResourceId, List<String> phones) {
			super(context, layoutResourceId, phones);
			// Appends rather than resetting, so checkedStates lines up with phones only for the
			// first adapter this activity builds.
			for (int i = 0; i < phones.size(); ++i) {
				checkedStates.add(false);
			}
		}

		@Override
		public View getView(final int position, View row, ViewGroup parent) {
			NumberRowHolder holder = null;

			// A row is inflated only when there is none to reuse; the holder caches its child
			// views in the row tag.
			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.multiple_number_row, parent, false);

				holder = new NumberRowHolder();
				holder.phoneText = (TextView) row.findViewById(R.id.phone_number);
				holder.checkBox = (CheckBox) row.findViewById(R.id.item_select);

				row.setTag(holder);
			} else {
				holder = (NumberRowHolder) row.getTag();
			}

			holder.phoneText.setText(getItem(position));
			// Digits-only copy, e.g. "+1 (555) 010" becomes "1555010", used by the listener's
			// comparison with selectedNumber.
			holder.phoneDigits = getItem(position).replaceAll("\\D", "");
			// The new listener is attached before setChecked below, so a state change on a
			// recycled checkbox reports this row's position, not the previous one.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					// The holder is read from the checkbox's parent tag, which requires the
					// checkbox to be a direct child of the row root.
					NumberRowHolder holder = (NumberRowHolder) ((View) compoundButton.getParent()).getTag();
					if (b && !selectedNumber.equals(holder.phoneDigits)) {
						// single selection: uncheck every other row
						checkedStates.set(position, true);
						for (int i = 0; i < checkedStates.size(); ++i) {
							if (i != position) {
								checkedStates.set(i, false);
							}
						}
						// Redraws the visible rows so the other checkboxes show their cleared
						// flags.
						notifyDataSetChanged();
					} else {
						// Unchecking, or checking a row whose digits equal selectedNumber, clears
						// only this row's flag.
						checkedStates.set(position, false);
					}
				}
			});

			// Restores this position's stored state, since a recycled checkbox may still show
			// another number's state.
			holder.checkBox.setChecked(checkedStates.get(position));

			return row;
		}

	}

	/**
	 * Per-row view cache stored as the row's tag; phoneDigits is refreshed on every getView.
	 */
	static class NumberRowHolder {
		TextView phoneText;
		CheckBox checkBox;
		String phoneDigits;
	}
}
