package com.elvalio.itelmobiledialer.recharge;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import app.recharge.RechargeClient;

/**
 * The recharge screen opened from the more page: a voucher card number and its optional serial are
 * sent through RechargeClient with the saved account; RechargeClient shows the result. The recharge
 * URL is the preference "recharge_url", else the string resource of that name.
 */
public class RechargeReportActivity extends BaseActivity implements View.OnClickListener
{
	private EditText cardNumberInput;
	private EditText cardSerialInput;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_report);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null)
			getSupportActionBar().setTitle(getString(R.string.menu_recharge));
		cardNumberInput = findViewById(R.id.card_number);
		cardSerialInput = findViewById(R.id.card_serial);
		findViewById(R.id.recharge_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		String cardNo = cardNumberInput.getText().toString().trim();
		if (TextUtils.isEmpty(cardNo))
		{
			Toast.makeText(this, R.string.give_card_number, Toast.LENGTH_SHORT).show();
			return;
		}
		SharedPreferences prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
		String url = prefs.getString("recharge_url", getString(R.string.recharge_url));
		new RechargeClient(this).recharge(url, prefs.getString("username", ""),
				prefs.getString("password", ""), cardNo, cardSerialInput.getText().toString().trim());
	}
}
