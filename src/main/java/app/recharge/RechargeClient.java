/*
 * Sends account recharge requests to a server from an Android screen and reports the outcome to
 * the user. recharge() resets the retry counter and starts a RechargeTask. The task shows a
 * progress dialog, then on a background thread fetches a nonce from the same URL, hashes nonce,
 * user name and password with MD5, and posts a card, pin or balance-transfer form; payment type 2
 * posts an online-payment form without a nonce. Every path ends in one integer response code, read
 * from the server's "key=value" text or set locally, which onPostExecute turns into a dialog or
 * toast. The task reads and writes the outer instance's retryCount and successMessage.
 */
package app.recharge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.ParseException;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.util.EntityUtils;
import app.logging.AppLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

public class RechargeClient
{

	/**
	 * Used on the UI thread to build the progress and result dialogs and toasts, and to reach the
	 * local broadcast manager.
	 */
	private Context context;
	/**
	 * Counts exceptions across the recursive retries of rechargeByCard. Only recharge() resets it,
	 * and five failures end the retries with code 1125.
	 */
	private int retryCount=0;
	/**
	 * Holds the second value of a card response whose code is not 110. It is written from the
	 * background thread.
	 */
	String successMessage;

	// Hex-encoded MD5 of nonce, user name and password
	static String createPasswordHash(RechargeClient rechargeClient, String nonce, String username, String password)
	{
		// The parts are joined with no separator in the order nonce, user name, password, and any
		// change to that order changes the hash.
		String stringToBeEnCrypted = nonce + username + password;
		// The logged text leaves out the password.
		AppLogger.logger.info("String to be md5  %s", nonce + username);
		MessageDigest digest = null;
		try
		{
			digest = MessageDigest.getInstance("MD5");
			digest.update(stringToBeEnCrypted.getBytes("UTF-8"));
		}
		catch (Exception e)
		{

			e.printStackTrace();
		}
		// MD5 gives 16 bytes, so the hex string below is always 32 characters.
		byte[] resultByte = digest.digest();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < resultByte.length; ++i)
		{
			// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 so each
			// byte keeps two digits. For example, 0x0a becomes 0x10a, then "10a", then "0a".
			sb.append(Integer.toString((resultByte[i] & 0xff) + 0x100, 16).substring(1));
		}
		String hashString = sb.toString();
		return hashString;
	}

	/**
	 * Posts only a "user" form field to baseURL and reads a comma-separated "key=value" reply. It
	 * returns null if sending fails. Otherwise it returns a NonceResult that keeps -1 and a null
	 * nonce unless the reply parses.
	 */
	static NonceResult fetchNonce(RechargeClient rechargeClient, String baseURL, String username)
	{
		AppLogger.logger.info("**********Inside get nonce new************");
		NonceResult result = new NonceResult();
		HttpResponse response = null;
		try
		{
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(baseURL);
			ArrayList formparams = new ArrayList<>(1);
			formparams.add(new BasicNameValuePair("user", username));
			// A null charset leaves the form encoding to the library default.
			post.setEntity(new UrlEncodedFormEntity(formparams, (String) null));
			response = client.execute(post);
			AppLogger.logger.trace("Nonce URL: " + baseURL + "user=" + username);

		}
		catch (Exception e)
		{
			AppLogger.logger.error("Exeption while http execute of get nonce -  %s", e);
			e.printStackTrace();
			return null;
		}
		HttpEntity responseEntity = response.getEntity();
		if (responseEntity == null)
		{
			AppLogger.logger.info("responseEntity is null");
		}
		else
		{
			try
			{
				String responseText = EntityUtils.toString(response.getEntity());
				AppLogger.logger.info("Response before parsing  %s", responseText.trim());
				// Example: a reply of "code=110,nonce=a1b2" parses to ["110","a1b2"], giving
				// status 110 and nonce "a1b2". A reply with three or more pairs matches neither
				// branch below and keeps the defaults.
				String[] responseStringArray = rechargeClient.parseCommaResponse(responseText.trim());
				if (responseStringArray != null)
				{
					if (responseStringArray.length == 1)
					{

						// A value that is not a number throws NumberFormatException, which is not
						// caught here and reaches the catch in doInBackground.
						result.statusCode = Integer.parseInt(responseStringArray[0]);
						result.nonce = null;
					}
					else if (responseStringArray.length == 2)
					{

						result.statusCode = Integer.parseInt(responseStringArray[0]);
						result.nonce = responseStringArray[1];
					}
				}
				else
				{
					// parseCommaResponse returned null because some part lacked exactly one "=".
					result.statusCode = -1;
					result.nonce = null;
					AppLogger.logger.info("Response can not be parsed properly");
				}
			}
			catch (ParseException e)
			{
				// A failure while reading the body leaves the result at -1 with no nonce.
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Carries the reply from fetchNonce. A statusCode of -1 means no code was read.
	 */
	private static class NonceResult
	{
		public int statusCode = -1;

		public String nonce;
	}

	/**
	 * Splits on "<br/>" when the text contains it, otherwise on commas. It returns the trimmed
	 * value of each "key=value" part, or null if any part splits into other than two pieces.
	 * Example: "code=118<br/>msg=Done" gives ["118","Done"]. An empty response gives [""], which
	 * has one piece, so the result is null.
	 */
	static String[] parseBrResponse(RechargeClient client, String response)
	{
		String[] params = null;
		String[] variables = null;
		AppLogger.logger.info("Trying to parse server response");
		if (!response.contains("<br/>"))
		{
			params = response.split(",");
		}
		else
		{
			params = response.split("<br/>");
		}
		variables = new String[params.length];
		for (int i = 0; i < params.length; ++i)
		{
			// String.split drops trailing empty strings, so "code=" yields one piece and fails.
			// "a=b=c" yields three pieces and also fails.
			String[] var = params[i].split("=");
			if (var.length != 2)
			{
				variables = null;
				break;
			}
			else
			{
				AppLogger.logger.info(params[i].trim());
				variables[i] = var[1].trim();
				AppLogger.logger.info("RechargeByCard parsed response:   %s", variables[i]);
			}
		}
		return variables;
	}

	/**
	 * Same rule as parseBrResponse, but it splits only on commas and does not trim values. For
	 * example, "code= 118" gives " 118", which Integer.parseInt rejects.
	 */
	private String[] parseCommaResponse(String response)
	{
		String[] params = null;
		String[] variables = null;
		AppLogger.logger.info("Trying to parse server response");
		params = response.split(",");
		variables = new String[params.length];
		for (int i = 0; i < params.length; ++i)
		{
			String[] var = params[i].split("=");
			if (var.length != 2)
			{
				variables = null;
				break;
			}
			AppLogger.logger.info(params[i].trim());
			variables[i] = var[1];
		}
		return variables;
	}

	public RechargeClient(Context context)
	{
		this.context = context;
	}

	/**
	 * Always starts the card path, payment type 1. cardPin becomes args[1] and reaches
	 * rechargeByCard as cardSerialNo. As with any AsyncTask, execute must be called on the UI
	 * thread.
	 */
	public void recharge(String rechargeBaseUrl, String username, String password,
						 String cardNo, String cardPin)
	{
		// Clears failures left by an earlier recharge so they do not shorten this one's retries.
		retryCount=0;
		new RechargeTask(rechargeBaseUrl, username, password, 1)
				.execute(new String[]{cardNo, cardPin});
	}

	/**
	 * Maps a server code to a constant-style name for log lines. Codes not listed, such as -1,
	 * 1125, 1126 and 1128, give null.
	 */
	static String describeResponseCode(RechargeClient client, int rcode)
	{
		String message = null;
		switch (rcode)
		{
			case 120:
				message = "RESPONSE_PAYMENT_FAILURE";
				break;


			case 118:
				message = "RESPONSE_PAYMENT_SUCCESSFUL";
				break;


			case 121:
				message = "RESPONSE_COUNT_NOT_WITHIN_VALID_RANGE";
				break;


			case 122:
				message = "RESPONSE_RECHARGE_HISTORY_FOUND";
				break;
			case 110:
				message = "RESPONSE_NEW_NONCE_CREATED";
				break;

			case 108:
				message = "RESPONSE_INVALID_PASSWORD";
				break;

			case 109:
				message = "RESPONSE_INVALID_USER";
				break;

			case 119:
				message = "RESPONSE_INVALID_SERIAL_CARD_NO";
				break;

			case 106:
				message = "RESPONSE_INVALID_NONCE";
				break;

			case 101:
				message = "RESPONSE_INTERNAL_SERVER_ERROR";
				break;

			case 0:
				message = "RESPONSE_ONLINE_PAYMENT_SUCCESSFUL";
				break;

			case 114:
				message = "RESPONSE_ONLINE_PAYMENT_INVALID_PARAM";
				break;

			case 103:
				message = "RESPONSE_ONLINE_PAYMENT_INVALID_PIN";
				break;

			case 124:
				message = "RESPONSE_ONLINE_PAYMENT_CURRENCY_UNMATCHED";
				break;

			case 125:
				message = "RESPONSE_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST";
				break;

			case 105:
				message = "RESPONSE_ONLINE_PAYMENT_INSUFFICIENT_PARAM";
				break;

			default:
				break;
		}

		return message;
	}

	/**
	 * Raw AsyncTask. doInBackground returns a boxed Integer code, and onPostExecute casts it back.
	 * The constructor builds the ProgressDialog on the calling thread.
	 */
	private class RechargeTask extends AsyncTask
	{

		private ProgressDialog progressDialog;
		private String username;
		private String password;
		private AlertDialog dialog;
		private int paymentType;
		private String url;

		public RechargeTask(String rechargeBaseUrl, String username, String password, int paymenttype)
		{
			AppLogger.logger.debug("RechargeAyncTask constructor");
			this.username = username;
			this.url = rechargeBaseUrl;

			this.password = password;
			this.paymentType = paymenttype;

			progressDialog = new ProgressDialog(context);
			progressDialog.setIndeterminate(true);
			progressDialog.setTitle("Processing");
		}

		/**
		 * Runs off the UI thread and returns the code that onPostExecute shows.
		 */
		@Override
		protected Object /* result */ doInBackground(Object[] params)
		{
			// The cast works because execute receives a String[] as its varargs array, so params
			// is that same array.
			String[] args = (String[]) params;
			NonceResult nonceResult;
			int rcode = -1;
			try
			{
				// If url, user name or password is null, no request is made and -1 is returned.
				if (url != null && username != null && password != null)
				{
					// Type 2 expects four args in the order amount, transaction id, currency and
					// method code.
					if (paymentType == 2)
					{
						AppLogger.logger.debug("calling rechargeRequestForOnlinePayments....");
						String amount = args[0];
						String trxId = args[1];
						String currency = args[2];
						String paymentMethodCode = args[3];
						rcode = rechargeForPaypal(username, amount, currency, paymentMethodCode, trxId);
						AppLogger.logger.info("Response code : " + rcode + " Description : " + describeResponseCode(RechargeClient.this, rcode));
						return rcode;
					}

					nonceResult = RechargeClient.fetchNonce(RechargeClient.this, url, username);
					// A null result from fetchNonce falls through and returns -1.
					if (nonceResult != null)
					{
						String responseString = "Status Code :" + nonceResult.statusCode + " Nonce :" + nonceResult.nonce;
						AppLogger.logger.info(responseString);
						// If the reply has no nonce, this status is returned as the final code.
						// For example, "code=108" ends as 108, which shows "Invalid password".
						rcode = nonceResult.statusCode;
						AppLogger.logger.info("Response code : " + rcode + " Description : " + describeResponseCode(RechargeClient.this, rcode));
						String nonce = nonceResult.nonce;
						String passwordCrypt = null;
						if (nonce != null)
						{
							// The card path rehashes inside rechargeByCard, because it may need a
							// hash for a newer nonce.
							passwordCrypt = createPasswordHash(RechargeClient.this, nonce, username, password);
							if (paymentType == 1)
							{
								// args[0] is the card number and args[1] the serial.
								rcode = rechargeByCard(args[0], args[1], nonceResult.nonce);
								AppLogger.logger.info("Response code : " + rcode + " Description : " + describeResponseCode(RechargeClient.this, rcode));
								return rcode;
							}
							else if (this.paymentType == 3)
							{
								rcode = rechargeByPin(args[0], args[1], passwordCrypt, nonceResult.nonce);
								AppLogger.logger.info("Response code : " + rcode + " Description : " + describeResponseCode(RechargeClient.this, rcode));
								return rcode;
							}
							else if (this.paymentType == 4)
							{
								AppLogger.logger.debug("payment type balance transfer");
								rcode = rechargeByBalanceTransfer(args[0], args[1], passwordCrypt, nonceResult.nonce);
								AppLogger.logger.info("Response code : " + rcode + " Description : " + describeResponseCode(RechargeClient.this, rcode));
								return rcode;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// For example, a NumberFormatException from fetchNonce lands here and returns the
				// code held so far, which is -1 at that point.
				e.printStackTrace();
				return rcode;
			}

			// A payment type other than 1, 3 or 4 that gets a nonce also ends here and returns the
			// nonce status.
			return rcode;
		}

		/**
		 * Posts the user, nonce, password hash, type "recharge", payment type 3, pin number and
		 * pin password. It returns the first value of the comma reply. Any failure to send, a
		 * missing body or an unparsable reply leaves -1.
		 */
		private int rechargeByPin(String pinNo, String pinPass, String passwordCrypt, String nonce)
		{
			AppLogger.logger.info("*******Inside rechargeRequestByPinHttpPost*******");
			int rcode = -1;
			HttpResponse response = null;
			try
			{
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(url);
				ArrayList formparams = new ArrayList<>(1);
				formparams.add(new BasicNameValuePair("user", username));
				formparams.add(new BasicNameValuePair("nonce", nonce));
				formparams.add(new BasicNameValuePair("password", passwordCrypt));
				formparams.add(new BasicNameValuePair("type", "recharge"));
				formparams.add(new BasicNameValuePair("paymentType", String.valueOf(3)));
				formparams.add(new BasicNameValuePair("pinNo", pinNo));
				formparams.add(new BasicNameValuePair("pinPassword", pinPass));
				post.setEntity(new UrlEncodedFormEntity(formparams, (String) null));
				response = client.execute(post);

			}
			catch (Exception e)
			{

				AppLogger.logger.error("Exeption during httpExecute of rechargeRequestByPinHttpPost - %s", e);
				return rcode;
			}
			HttpEntity responseEntity = response.getEntity();
			if (responseEntity == null)
			{
				AppLogger.logger.info("responseEntity is null");
			}
			else
			{

				try
				{
					String responseText = EntityUtils.toString(response.getEntity());
					AppLogger.logger.info("Response before parsing  %s", responseText.trim());
					String[] responseStringArray = parseCommaResponse(responseText.trim());
					// A non-numeric first value throws and is caught below, leaving -1.
					if (responseStringArray != null)
						rcode = Integer.parseInt(responseStringArray[0]);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			return rcode;
		}

		/**
		 * Posts customer, method code, transaction reference, amount and currency without a nonce
		 * or password hash. If sending throws, the outer catch leaves -1.
		 */
		private int rechargeForPaypal(String username, String amount, String currency,
									  String paymentMethodCode, String trxId)
		{
			AppLogger.logger.info("*******Inside rechargeRequestForPaypal*******");
			int rcode = -1;
			try
			{
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(url);
				ArrayList formparams = new ArrayList<>(1);
				formparams.add(new BasicNameValuePair("CustomerID", username));
				formparams.add(new BasicNameValuePair("paymentType", paymentMethodCode));
				formparams.add(new BasicNameValuePair("Transaction_Ref", trxId));
				formparams.add(new BasicNameValuePair("Amount", amount));
				formparams.add(new BasicNameValuePair("Currency", currency));

				post.setEntity(new UrlEncodedFormEntity(formparams, (String) null));
				HttpResponse response = client.execute(post);

				HttpEntity responseEntity = response.getEntity();
				if (responseEntity == null)
				{
					AppLogger.logger.info("responseEntity is null");
				}
				else
				{

					try
					{
						String responseText = EntityUtils.toString(response.getEntity());
						AppLogger.logger.info("Response before parsing  %s", responseText.trim());
						// If the reply has exactly two "<br/>" parts, only a raw first part of "0"
						// counts, and it gives 0. For example, "0<br/>Done" gives 0, while
						// "114<br/>x" stays -1. Other replies go to the comma parser.
						String[] responseStringArray = responseText.trim().split("<br/>");
						if (responseStringArray.length == 2)
						{
							if (responseStringArray[0].equals("0"))
							{
								rcode = 0;
							}
						}
						else
						{
							responseStringArray = parseCommaResponse(responseText.trim());
							if (responseStringArray != null)
							{
								rcode = Integer.parseInt(responseStringArray[0]);
							}
						}
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			catch (Exception e)
			{
				AppLogger.logger.error("Exeption during rechargeRequestForOnlinePayments - %s", e);
			}
			return rcode;
		}

		/**
		 * Posts the user, nonce, password hash, type "balanceTransfer", target pin and amount. The
		 * reply is handled like rechargeByPin's.
		 */
		private int rechargeByBalanceTransfer(String pinNo, String transferAmount, String passwordCrypt, String nonce)
		{
			AppLogger.logger.info("*******Inside rechargeRequestByBalanceTransferHttpPost*******");
			int rcode = -1;
			HttpResponse response = null;
			try
			{
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(url);
				ArrayList formparams = new ArrayList<>(1);
				formparams.add(new BasicNameValuePair("user", username));
				formparams.add(new BasicNameValuePair("nonce", nonce));
				formparams.add(new BasicNameValuePair("password", passwordCrypt));
				formparams.add(new BasicNameValuePair("type", "balanceTransfer"));
				formparams.add(new BasicNameValuePair("pinNoToRecharge", pinNo));
				formparams.add(new BasicNameValuePair("transferAmount", transferAmount));
				post.setEntity(new UrlEncodedFormEntity(formparams, (String) null));
				response = client.execute(post);
				// The trace line masks the password hash.
				AppLogger.logger.trace("Balance Tranfer URL: " + url + "user=" + username + "&nonce=" + nonce
						+ "&password=***" + "&type=" + "balanceTransfer" + "&pinNoToRecharge=" + pinNo + "&transferAmount=" + transferAmount);

			}
			catch (Exception e)
			{
				AppLogger.logger.error("Exeption during httpExecute of rechargeRequestByBalanceTransferHttpPost - %s", e);
				return rcode;
			}
			HttpEntity responseEntity = response.getEntity();
			if (responseEntity == null)
			{
				AppLogger.logger.info("responseEntity is null");

			}
			else
			{

				try
				{
					String responseText = EntityUtils.toString(response.getEntity());
					AppLogger.logger.info("Response before parsing  %s", responseText.trim());
					String[] responseStringArray = parseCommaResponse(responseText.trim());
					if (responseStringArray != null)
						rcode = Integer.parseInt(responseStringArray[0]);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			return rcode;
		}

		/**
		 * Uses HttpURLConnection with a 20 s connect and 60 s read timeout. A non-200 status gives
		 * -1, an unparsable body 1128, and a parsing exception 1126. A 110 reply with a new nonce
		 * leads to one resend. Any exception restarts the method until retryCount reaches five.
		 */
		private int rechargeByCard(String cardNumber, String cardSerialNo, String nonce)
		{
			// This value starts as the given nonce and changes only when a 110 reply carries a new
			// one. The retry in the catch uses it.
			String newNonce = nonce;
			AppLogger.logger.info("*******Inside rechargeRequestByCardHttpPost*******");
			int rcode = -1;
			try
			{
				AppLogger.logger.info("Provided Card serial " + cardSerialNo + " card no " + cardNumber);
				URL url2 = new URL(url);
				HttpURLConnection urlConnection = (HttpURLConnection) url2.openConnection();
				urlConnection.setConnectTimeout(20000);
				urlConnection.setReadTimeout(60000);
				String passwordCrypt = createPasswordHash(RechargeClient.this, nonce, username, password);
				HashMap<String, String> encryptedUrlList = new HashMap<String, String>();
				encryptedUrlList.put("user", username);
				encryptedUrlList.put("password", passwordCrypt);
				encryptedUrlList.put("nonce", nonce);
				encryptedUrlList.put("type", "recharge");
				encryptedUrlList.put("paymentType", String.valueOf(1));

				if (!TextUtils.isEmpty(cardSerialNo))
					encryptedUrlList.put("cardSerial", cardSerialNo);
				encryptedUrlList.put("cardNo", cardNumber);
				String encryptedUrl = QueryEncoder.encode(encryptedUrlList);

				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
				// The declared length uses the default charset, as PrintWriter does, so the
				// declared length matches the bytes written.
				urlConnection.setFixedLengthStreamingMode(encryptedUrl.getBytes().length);
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				//send the POST out
				PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
				out.print(encryptedUrl);
				// Closing flushes the body before getResponseCode waits for the reply.
				out.close();
				int responseCode = urlConnection.getResponseCode();
				AppLogger.logger.info("HTTP status code  %s", responseCode);
				if (responseCode != 200)
				{
					AppLogger.logger.error("HTTP status code is not http ok!!!. status code :  %s", responseCode);
					rcode = -1;
				}
				else
				{
					BufferedReader rd = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					StringBuilder builder = new StringBuilder();
					String str;

					// readLine drops line breaks, so only "<br/>" or commas can separate values
					// for parseBrResponse.
					while ((str = rd.readLine()) != null)
					{
						builder.append(str);
					}
					rd.close();
					String responseText = builder.toString().trim();
					AppLogger.logger.info("Response before parsing  %s", responseText);

					// a response that cannot be read as a code ends the request without a retry
					try
					{
						AppLogger.logger.info("Response before parsing  %s", responseText.trim());
						String[] responseStringArray = parseBrResponse(RechargeClient.this, responseText.trim());

						if (responseStringArray == null)
						{
							// 1128 is a local code with no server meaning. onPostExecute handles
							// it under default.
							rcode = 1128;
						}
						else
						{
							rcode = Integer.parseInt(responseStringArray[0]);
							if (responseStringArray.length > 1)
							{
								// Example: "code=110<br/>nonce=7f3a" sets newNonce to "7f3a". A
								// 110 reply with no second value keeps the old nonce for the
								// resend.
								if (rcode == 110)
								{
									newNonce = responseStringArray[1].trim();

								}
								else
								{
									// Example: "code=118<br/>msg=Done" stores "Done".
									successMessage=responseStringArray[1].trim();
									AppLogger.logger.info("RechargeByCardSuccessfulMessage:  %s",successMessage);
								}
							}
						}
					}
					catch (ParseException e)
					{
						e.printStackTrace();
						return 1126;
					}
					catch (Exception exception)
					{
						exception.printStackTrace();
						return 1126;
					}
				}
				urlConnection.disconnect();
				// This covers every code except 110, including the -1 set for a non-200 status.
				if (rcode != 110)
				{
					return rcode;
				}

				// the server created a new nonce, so the request is sent once more
				AppLogger.logger.info("Got new nonce: " + newNonce + " Sending request again with new nonce");

				// The resend repeats the first request with the new nonce and its hash. Its result
				// is final, so a second 110 is returned unchanged.
				HttpURLConnection urlConnection1 = (HttpURLConnection) new URL(url).openConnection();
				urlConnection1.setConnectTimeout(20000);
				urlConnection1.setReadTimeout(60000);
				String passwordCrypt1 = createPasswordHash(RechargeClient.this, newNonce, username, password);
				HashMap<String, String> encryptedUrlList1 = new HashMap<String, String>();
				encryptedUrlList1.put("user", username);
				encryptedUrlList1.put("password", passwordCrypt1);
				encryptedUrlList1.put("nonce", newNonce);
				encryptedUrlList1.put("type", "recharge");
				encryptedUrlList1.put("paymentType", String.valueOf(1));

				if (!TextUtils.isEmpty(cardSerialNo))
					encryptedUrlList1.put("cardSerial", cardSerialNo);
				encryptedUrlList1.put("cardNo", cardNumber);
				String encryptedUrl1 = QueryEncoder.encode(encryptedUrlList1);

				urlConnection1.setDoOutput(true);
				urlConnection1.setRequestMethod("POST");
				urlConnection1.setFixedLengthStreamingMode(encryptedUrl1.getBytes().length);
				urlConnection1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				//send the POST out
				PrintWriter out1 = new PrintWriter(urlConnection1.getOutputStream());
				out1.print(encryptedUrl1);
				out1.close();
				int responseCode1 = urlConnection1.getResponseCode();
				AppLogger.logger.info("HTTP status code  %s", responseCode1);
				// If this status is not 200, rcode keeps the 110 from the first reply, and
				// onPostExecute shows nothing for 110.
				if (responseCode1 != 200)
				{
					AppLogger.logger.error("HTTP status code is not http ok!!!. status code :  %s", responseCode1);
				}
				else
				{
					BufferedReader rd1 = new BufferedReader(new InputStreamReader(urlConnection1.getInputStream()));
					StringBuilder builder1 = new StringBuilder();
					String str;

					while ((str = rd1.readLine()) != null)
					{
						builder1.append(str);
					}
					rd1.close();
					String responseText1 = builder1.toString().trim();
					AppLogger.logger.info("Response before parsing  %s", responseText1);

					try
					{
						AppLogger.logger.info("Response before parsing  %s", responseText1.trim());
						String[] responseStringArray1 = parseBrResponse(RechargeClient.this, responseText1.trim());

						if (responseStringArray1 == null)
							rcode = 1128;
						else
						{
							rcode = Integer.parseInt(responseStringArray1[0]);
							if (responseStringArray1.length > 1)
							{

								successMessage=responseStringArray1[1].trim();
								AppLogger.logger.info("RechargeByCardSuccessfulMessage:  %s",successMessage);

							}
						}
					}
					catch (ParseException e)
					{
						e.printStackTrace();
						return 1126;
					}
					catch (Exception e)
					{
						e.printStackTrace();
						return 1126;
					}
				}
				urlConnection1.disconnect();
				return rcode;
			}
			catch (Exception e)
			{
				// Connection and timeout errors from either request land here. Attempts one to
				// four recurse, and the fifth failure returns 1125, so at most five attempts reach
				// this catch.
				AppLogger.logger.error("Exeption during httpExecute of rechargeRequestByCardHttpPost - %s", e);
				retryCount++;
				if(retryCount>= 5)
					return 1125;
				return rechargeByCard(cardNumber,cardSerialNo,newNonce);
			}
		}

		@Override
		protected void onPostExecute(Object /* result */ res)
		{
			// Runs on the UI thread after doInBackground. The progress dialog is closed before any
			// message is shown.
			Integer rcode = (Integer) res;

			if (progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			String msg="";
			// Java matches the listed cases before default wherever default sits, so codes such as
			// 108 and 105 still reach their own cases. Default catches -1, 1125, 1126, 1128 and
			// every other code not listed.
			switch (rcode)
			{
				// 110 shows nothing; it arrives only when the card resend fails or a nonce reply
				// ends the task.
				case 110:

					break;
				case 0:
					msg="Recharge Successful";
					showResultDialog("Success",msg);
					break;
				// For payment type 2 a 118 shows nothing, since no branch matches.
				case 118:
					if(paymentType==1){
						msg="Recharge Successful";
						showResultDialog("Success",msg);
					}else if(paymentType==4){
						msg="Balance transfer Successful";
						showResultDialog("Success",msg);
					}
					else if(paymentType==3){
						msg="Recharge by pin Successful";
						showResultDialog("Success",msg);
					}
					break;

				case 120:{
					if(paymentType==1){
						msg="Recharge Failed, Payment Failure";
						showResultDialog("Error",msg);
					}else if(paymentType==4){
						msg="Balance transfer Failed, Payment Failure";
						showResultDialog("Error",msg);
					}
					else if(paymentType==3){
						msg="Recharge by pin failed";
						showResultDialog("Error",msg);
					}else {
						msg="Recharge Failed, Payment Failure";
						showResultDialog("Error",msg);
					}
				}
					break;
				// Both 103 and 109 show the invalid-user message.
				case 103:
				case 109:
					msg="Recharge Failed, Invalid User";
					showResultDialog("Error",msg);
					break;
				default:{
					if(paymentType!=4){
						msg="Recharge Failed";
						showResultDialog("Error",msg);
					}else {
						msg="Balance transfer Failed";
						showResultDialog("Error",msg);
					}
				}
					break;
				case 108:
					msg="Recharge Failed, Invalid password";
					showResultDialog("Error",msg);
					break;
				case 105:
					msg="Recharge Failed, Insufficient Parameter";
					showResultDialog("Error",msg);
					break;
				case 114:
					msg="Recharge Failed, Invalid parameter";
					showResultDialog("Error",msg);
					break;
				case 119:
					msg="Recharge Failed, Invalid Information";
					showResultDialog("Error",msg);
					break;
				case 123:
					msg="Recharge Failed, Amount Mismatch";
					showResultDialog("Error",msg);
					break;
				case 124:
					msg="Recharge Failed, Currency Mismatch";
					showResultDialog("Error",msg);
					break;
				case 130:
					msg="Recharge Failed, Incomplete Payment";
					showResultDialog("Error",msg);
					break;
				case 125:
					msg="Recharge Failed, Duplicate Request";
					showResultDialog("Error",msg);
					break;
				case 131:
					msg="Recharge Failed, Transaction was cancelled";
					showResultDialog("Error",msg);
					break;
				case 132:
					msg="Recharge Failed, Payment refused by aquirer";
					showResultDialog("Error",msg);
					break;
				case 133:
					msg="Recharge Failed, Uncertain Payment";
					showResultDialog("Error",msg);
					break;
				case 101:
					msg="Recharge Failed, Internal server error";
					showResultDialog("Error",msg);
					break;
				// These two codes show a short toast instead of a dialog.
				case 121:
					Toast.makeText(context, "Number of Recharge count not within valid range", Toast.LENGTH_SHORT).show();
					break;
				case 122:
					Toast.makeText(context, "Recharge History found", Toast.LENGTH_SHORT).show();
					break;
			}
		}

		/**
		 * Runs on the UI thread before doInBackground starts.
		 */
		@Override
		protected void onPreExecute()
		{
			AppLogger.logger.debug(">>>>>>>>>>>>>>>>onPreExecute..............");
			progressDialog.setMessage("One Moment...");
			progressDialog.show();
		}

		/**
		 * Each call replaces the dialog field. The dialog cannot be cancelled, so only Ok closes
		 * it. Ok dismisses it and sends an app-local broadcast with a "start_registration" extra.
		 */
		private void showResultDialog(String title, String msg){
			dialog = new AlertDialog.Builder(context)
					.setTitle(title)
					.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							RechargeTask.this.dialog.dismiss();
							Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
							intent.putExtra("start_registration", "");
							LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
						}
					}).create();
			dialog.show();
		}
	}

}
