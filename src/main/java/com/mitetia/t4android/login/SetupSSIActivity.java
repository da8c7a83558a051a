package com.mitetia.t4android.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;

import com.mitetia.Host;
import com.mitetia.api.UserData;
import com.mitetia.connection.IMessageHandler;
import com.mitetia.definitions.LoginResult;
import com.mitetia.definitions.SimpleSignInMethod;
import com.mitetia.messages.Message;
import com.mitetia.messages.MessageType;
import com.mitetia.messages.MsgChangeSSI;
import com.mitetia.messages.MsgChangeSSIResponse;
import com.mitetia.t4android.MainActivity;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Activity;
import com.mitetia.util.CryptoUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;

/**
 * The Setup SSI activity.
 * The User is able to create either a PIN or Fingerprint SSI.
 * If they have an expired PIN we navigate to the PIN reset activity.
 * 
 * Looks for messages:
 * 	-	ChangeSSIResponse
 */
public class SetupSSIActivity extends T4Activity implements IMessageHandler {
	private final static String TAG = "SetupSSIActivity";
	private final static String KEY_ACTIVITY_STATE = "key_setupssiactivity_state";
	private final static String KEY_RESPONSE_MSG = "key_response_msg";
	
	// Enum of the different states of the activity
	private enum State {
		Prompting,
		SettingPIN,
		SettingFingerprint,
		Complete
	};
	private State mState = State.Prompting;
	
	private MsgChangeSSIResponse mChangeSSIResponse = null;
	
	private RadioGroup mRadioGroup;
	private Button mSubmitButton;
	
	private ProgressDialog mProgressDialog;
	/**
	 * Created while the activity is constructed on the main thread, so it runs posted work on the
	 * main looper. onMessage and the delayed progress dialog rely on this for all UI changes.
	 */
	final Handler handler = new Handler();
	
	private AlertDialog mAlertDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.login_title));
		
		// Java enums are Serializable, so the State value survives the bundle round trip done in
		// onSaveInstanceState.
		if(savedInstanceState != null && savedInstanceState.containsKey(KEY_ACTIVITY_STATE)) {
			mState = (State) savedInstanceState.getSerializable(KEY_ACTIVITY_STATE);
		}
		
		// Go straight to the main activity if we are complete.
		if(mState == State.Complete) {
			// Display main activity for complete.
			displayMainActivity();
			// Returns before any view lookup or listener setup. A recreated Complete activity
			// never shows its own layout state.
			return;
		}

		mRadioGroup = (RadioGroup)findViewById(R.id.ssi_radio_group);

		// Get the reference to the submit button.
		mSubmitButton = (Button)findViewById(R.id.ssi_submit_button);
		
		// Default is to set the submit button disabled.
		// Disable the submit button by default.
		if(mRadioGroup.getCheckedRadioButtonId() == -1) {
			mSubmitButton.setEnabled(false);
		}
		else {
			mSubmitButton.setEnabled(true);
		}

		// Check to see if biometric/fingerprint setup is supported before displaying it as an option
		BiometricManager biometricManager = BiometricManager.from(this);
		int canAuthenticate = biometricManager.canAuthenticate();
		boolean bFPSupported = false;

		// NONE_ENROLLED counts as supported, so the option stays visible but disabled with an
		// explanation. Any code not listed, including HW_UNAVAILABLE, hides the option entirely.
		switch (canAuthenticate) {
			case BiometricManager.BIOMETRIC_SUCCESS:
				bFPSupported = true;
				break;
			case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
				break;
			case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
				break;
			case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
				bFPSupported = true;
				break;
		}

		if (!bFPSupported) {
			// The biometric (fingerprint) SSI is not supported on this device; disable the UI for it.
			RadioButton button = (RadioButton) findViewById(R.id.radio_fingerprint);
			button.setVisibility(View.GONE);

			TextView text = (TextView) findViewById(R.id.text_fingerprint_disabled);
			text.setVisibility(View.GONE); 
		} else {
			switch (canAuthenticate) {
				case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
					// No fingerprints are enrolled; inform the user that they need
					// to at least set up one to use this feature on the device.
					RadioButton button = (RadioButton) findViewById(R.id.radio_fingerprint);
					button.setEnabled(false);

					TextView text = (TextView) findViewById(R.id.text_fingerprint_disabled);
					text.setVisibility(View.VISIBLE);
					text.setEnabled(false);
					break;
				default:
					TextView text2 = (TextView) findViewById(R.id.text_fingerprint_disabled);
					text2.setVisibility(View.GONE);
			}
		}
		
		// Make sure the text checked matches.
		if(mState == State.SettingPIN) {
			RadioButton pinCodeRadioBtn = (RadioButton)findViewById(R.id.radio_pin_code);
			pinCodeRadioBtn.setChecked(true);
			// Also show the progress dialog.
			displayProgressDialog(getString(R.string.setup_ssi_pin_code_progress_msg));
		}
		else if(mState == State.SettingFingerprint) {
			RadioButton btn = (RadioButton)findViewById(R.id.radio_fingerprint);
			btn.setChecked(true);
			// Also show the progress dialog.
			displayProgressDialog(getString(R.string.setup_ssi_fingerprint_progress_msg));
		}

		mRadioGroup.setOnCheckedChangeListener(radioListener);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Note: Orientation changes can occur even prior to the responses;
		//       seems unlikely in most use cases though.
		
		// Save the state object.
		outState.putSerializable(KEY_ACTIVITY_STATE, mState);
		
		// On IOException the error is only logged and the bundle lacks KEY_RESPONSE_MSG. mState is
		// still saved.
		if (mChangeSSIResponse != null) {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

			try {
				Message.writeMessage(byteStream, mChangeSSIResponse);
				outState.putByteArray(KEY_RESPONSE_MSG, byteStream.toByteArray());
			} catch (IOException e) {
				Log.e(TAG, "onSaveInstanceState(), Error.", e);
			}
		}
	}

	@Override
	protected void onLoadLayout() {
		// Load the layout for this activity
		setContentView(R.layout.activity_setup_ssi);
		
		// Setup the action bar for this Activity
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}
	
	@Override
	public void onStop() {
		// In this class registration happens only in onServiceConnected. After a stop, messages
		// reach this activity only once that callback runs again.
		if (mT4Service != null) {
			mT4Service.host.unregisterMessagehandler(this);
		}
		
		if(mAlertDialog != null) {
			mAlertDialog.dismiss();
			mAlertDialog = null;
		}

		// closeProgressDialog nulls the field, so a show still pending from displayProgressDialog
		// finds null and does nothing after the stop.
		closeProgressDialog();
		
		super.onStop();
	}
	
	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		
		// After we connect to the service we should register
		// as the message handler so that we can be notified
		// of received asynchronous messages.
		if (mT4Service != null) {
			mT4Service.host.registerMessageHandler(this);
		}
	}
	
	@Override
	protected void onServiceDisconnected() {
		super.onServiceDisconnected();
		
		// If the service is disconnected we should unregister
		// ourselves as the message handler.
		if (mT4Service != null) {
			mT4Service.host.unregisterMessagehandler(this);
		}
	}
	
	/**
	 * Click listener for the submit button.
	 * @param view	The View that sent the onClick call.
	 */
	public void onSubmitClicked(View view) {
		// Get the checked button id.
		int checkedID = mRadioGroup.getCheckedRadioButtonId();
		
		switch (checkedID) {
			case R.id.radio_fingerprint:
				// Activate fingerprint SSI on SDK 23 or higher; otherwise, the ability to use fingerprint 
				//              authentication does not yet exist.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					activateFingerprintLogin();
				} else {
					// Fingerprint SSI is not available below M.
					displayMainActivity();
				}
				break;
			case R.id.radio_pin_code:
				// Activate the PIN SSI.
				activatePINLogin();
				// Note: We wait for the response from the server.
				break;
			default:
				break;
		}
	}
	
	/**
	 * Click listener for the skip button.
	 * @param view	The View that sent the onClick call.
	 */
	public void onSkipClicked(View view) {
		// Before we navigate to the next activity we should
		// update our UserData object to indicate that we don't
		// want to prompt the User to setup SSI again.
	    if (mT4Service != null && mT4Service.host.getUserData() != null) {
	        // The flag is keyed by the user login, so skipping affects only this user. Remind
	        // leaves it set.
	        UserData.setPromptUserToSetupSSI(mT4Service.host.getUserData().getUserLogin(), false);
	    }

		// Display main activity after skipping.
		displayMainActivity();
	}
	
	/**
	 * Click listener for the remind button.
	 * @param view	The View that sent the onClick call.
	 */
	public void onRemindClicked(View view) {
		// Do nothing here as we want to remind the User to setup
		// SSI the next time they open the app so we don't reset
		// the indicator.
		
		// Display the main activity after remining later.
		displayMainActivity();
	}
	
	/**
	 * Starts the MainActivity ensuring we finish this
	 * SetupSSIActivity.
	 */
	private void displayMainActivity() {
		// Starts the MainActivity.
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TASK with NEW_TASK removes this activity and anything under it from the back
		// stack, so Back cannot return to setup.
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// A pending NAVIGATE_TO destination is forwarded so it survives the trip through setup.
		if( getIntent().hasExtra("NAVIGATE_TO")) {
			copyNavigationDetails(getIntent(),intent);
		}
		
		startActivity(intent);
		finish();
	}
	
	/**
	 * Starts the SSICreatePINActivity for the User to 
	 * change their expired PIN.
	 * We don't finish this SetupSSIActivity as we will return
	 * to it and it should then display a progress dialog.
	 */
	private void displayPINChangeActivity() {
		Intent intent = new Intent(this, SSICreatePINActivity.class);
		// This activity is not finished. mState stays SettingPIN, so a recreated instance shows
		// the progress dialog again.
		intent.putExtra("needs_activation", true);
        intent.putExtra("display_main_activity_on_completeion", true);
		
		if( getIntent().hasExtra("NAVIGATE_TO")) {
			copyNavigationDetails(getIntent(),intent);
		}
		
		startActivity(intent);
		
		// Don't finish.
		// We want to return to this activity.
	}
	
	/**
	 * Activates the Fingerprint login
	 */
	private void activateFingerprintLogin() {
		// Check that we have everything we need to continue with
		// setting up the Fingerprint SSI
		if (mT4Service != null && mT4Service.host.getUserData() != null) {
			// Update the progress dialog for Fingerprint
			displayProgressDialog(getString(R.string.setup_ssi_fingerprint_progress_msg));
			
			// Create a key pair to be used for Fingerprint setup
			String keyName = mT4Service.host.getUserData().getBiometricKeyName();
			
			try {
				// Creates a P-256 signing key under the user's biometric key name. User
				// authentication is required to use the key.
				KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
			
				final KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(keyName, 
						KeyProperties.PURPOSE_SIGN)
						.setDigests(KeyProperties.DIGEST_SHA256,
								KeyProperties.DIGEST_SHA384,
								KeyProperties.DIGEST_SHA512)
						.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
						.setUserAuthenticationRequired(true)
						.build();
				
				kpg.initialize(keySpec);
				
				kpg.generateKeyPair();
				
				KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
				// An AndroidKeyStore KeyStore must be loaded with a null parameter before entries
				// can be read.
				ks.load(null);
				
				// Retrieve the generated public key from the KeyStore.
				PublicKey publicKey = ks.getCertificate(keyName).getPublicKey();
				
				byte[] publicKeyBytes = publicKey.getEncoded();
	
				// Get the raw data, checking that it is an X.509 format
				// and is an ECDH P-256 key.
				CryptoUtil.PublicKeyRawData publicKeyData = CryptoUtil.decodeX509SubjectPublicKeyInfo(publicKeyBytes);
				
				// Only a P-256 key is accepted. The server gets publicKeyData.encodedBytes, not
				// the full X.509 SubjectPublicKeyInfo DER from getEncoded().
				if(publicKeyData != null && publicKeyData.algorithm == CryptoUtil.X509Algorithm.ECDH_ECDSA_256) {
					// Generate a MsgChangeSSI for the Fingerprint setup
					MsgChangeSSI ssiMsg = new MsgChangeSSI();
					ssiMsg.UserID = mT4Service.host.getUserData().getUser().getUserID();
					ssiMsg.DeviceID = Host.getUniqueDeviceID();
					ssiMsg.RegisterSSIMethod = SimpleSignInMethod.Bio;
					ssiMsg.BioMetricPKey = publicKeyData.encodedBytes;
	
					// We should now be waiting for the response.
					mState = State.SettingFingerprint;
	
					// Send the MsgChangeSSI message.
					mT4Service.host.sendMessage(ssiMsg);
				} else {
					Log.v(TAG, "Error decoding X.509 SubjectPublicKeyInfo from the public key.");

					// mState is left unchanged on any failure here. The alert's only exit leads to
					// the main activity.
					alertFingerprintSetupFailed();
				}
			} catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
				Log.v(TAG, "Error generating key pair.", e);

				alertFingerprintSetupFailed();
			}  catch (CertificateException | KeyStoreException | IOException e) {
				Log.v(TAG, "Error retrieving key pair.", e);

				alertFingerprintSetupFailed();
			}
		} // if (mT4Service != null && mT4Service.host.getUserData() != null)
	} // activateFingerprintLogin()
	
	/**
	 * Helper method to AlertDialog when an error with the fingerprint
	 * setup has occurred.
	 */
	private void alertFingerprintSetupFailed() {
		// Remove the current progress dialog if it is showing
		// we don't want to see the progress dialog for both
		// the progress dialog and AlertDialog.
		closeProgressDialog();
		
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SetupSSIActivity.this);
		
		// Not cancelable, so OK is the only way out, and it always leaves setup.
		mAlertDialog = alertBuilder
				.setTitle(R.string.setup_ssi_fingerprint_failed_title)
				.setMessage(R.string.setup_ssi_fingerprint_failed_msg)
				.setIcon(R.drawable.ic_dialog_warning)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						// Display main activity for failed fingerprint SSI setup
						displayMainActivity();
					}
				})
				.show();
	}
	
	/** 
	 * Activates the PIN login
	 */
	private void activatePINLogin() {
		// Without a service or user data, nothing is sent, no dialog appears, and mState is
		// unchanged. The submit press then has no visible effect. activateFingerprintLogin behaves
		// the same.
		if(mT4Service != null && mT4Service.host.getUserData() != null) {
			// Show the loading view
			displayProgressDialog(getString(R.string.setup_ssi_pin_code_progress_msg));
			
			MsgChangeSSI ssiMsg = new MsgChangeSSI();
			ssiMsg.UserID = mT4Service.host.getUserData().getUser().getUserID();
			ssiMsg.DeviceID = Host.getUniqueDeviceID();
			ssiMsg.RegisterSSIMethod = SimpleSignInMethod.PIN;
			
			// We should now be waiting for the response.
			mState = State.SettingPIN;
			
			mT4Service.host.sendMessage(ssiMsg);
		}
	}
	
	/**
	 * Displays a ProgressDialog with the specified message.
	 * The default will not cancel the dialog when the user touch's outside.
	 * @param message	The String to display in the progress dialog.
	 */
	private void displayProgressDialog(CharSequence message) {
		// Remove the current progress dialog
		closeProgressDialog();
		
		mProgressDialog = new ProgressDialog(SetupSSIActivity.this);
		mProgressDialog.setMessage(message);
		// Back and outside touches cannot dismiss it, so the user waits for the server response or
		// onStop.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		// Display the progress dialog after a short delay to avoid
		// long calculations from causing a barely visible blink.
    	handler.postDelayed(new Runnable() {

    		@Override
    		public void run() {
    			// By the time this runs, 300 ms later, the dialog may have been closed (field
    			// null) or already shown by an earlier pending run.
    			if (mProgressDialog != null
    					&& !mProgressDialog.isShowing()) {
    				mProgressDialog.show();
    			}
            }
        }, 300L);
	}
	
	/**
	 * Closes any open progress dialog.
	 */
	private void closeProgressDialog() {
		// Nulling the field is what cancels a delayed show that has not run yet.
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			
			mProgressDialog = null;
		}
	}
	
	/**
	 * Activity implementation of IMessageHandler onMessage method.
	 * Responds to the ChangeSSIResponse which is returned from the 
	 * server.
	 */
	@Override
	public void onMessage(Message message) {
		// Process the ChangeSSIResponse.
		if (message.getMessageType() == MessageType.ChangeSSIResponse) {

			// We only care about the response if we are waiting for it.

			MsgChangeSSIResponse responseMsg = (MsgChangeSSIResponse) message;

			// Responses that arrive while mState is Prompting or Complete fall through every state
			// check and are ignored. UI work is posted to the handler so state changes and dialogs
			// run on the main thread, whatever thread delivers the message.
			if (responseMsg.Result == LoginResult.Success) {
				if (mState == State.SettingPIN) {
					// Pin created/changed successfully.
					// Display a success alert dialog to the user.
					handler.post(new Runnable() {
						public void run() {
							// Set before the dialog so that a recreation after this point skips
							// straight to the main activity.
							mState = State.Complete;

							closeProgressDialog();

							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SetupSSIActivity.this);

							mAlertDialog = alertBuilder
									.setTitle(R.string.setup_ssi_pin_code_complete_title)
									.setMessage(R.string.setup_ssi_pin_code_complete_msg)
									.setIcon(R.drawable.ic_ssi_setup_pin_code)
									.setCancelable(false)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dlg, int which) {
											// Display main activity for successful PIN change
											displayMainActivity();
										}
									})
									.show();

						}
					});
				} else if (mState == State.SettingFingerprint) {
					// Fingerprint created successfully.
					// Display a success alert dialog to the user.
					handler.post(new Runnable() {
						public void run() {
							mState = State.Complete;

							closeProgressDialog();

							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SetupSSIActivity.this);

							mAlertDialog = alertBuilder
										.setTitle(R.string.setup_ssi_fingerprint_complete_title)
										.setMessage(R.string.setup_ssi_fingerprint_complete_msg)
										.setIcon(R.drawable.ic_fp_40px)
										.setCancelable(false)
										.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dlg, int which) {
												// Display main activity for successful fingerprint setup.
												displayMainActivity();
											}
										})
										.show();
						 
					}});
				}
			} else if (responseMsg.Result == LoginResult.PasswordExpired 
					&& mState == State.SettingPIN) {
				// The PIN login has expired and needs changing by the 
				// User.
				// We need to navigate to the SSI pin reset activity.
				
				handler.post(new Runnable() {
					// mState stays SettingPIN so the response after the PIN change is still
					// handled here.
					public void run() {
						// We don't reset the state, as we should continue
						// waiting once the User has navigated back to this
						// activity.
						
						closeProgressDialog();
						displayPINChangeActivity();
				}});
			} else {
				// Display an error to the User that their PIN/Fingerprint didn't
				// work.
				if (mState == State.SettingPIN) {
					// Pin create/change failed.
					// Display a failure alert dialog to the user.
					handler.post(new Runnable() {
						public void run() {
							mState = State.Complete;

							closeProgressDialog();

							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SetupSSIActivity.this);

							mAlertDialog = alertBuilder
									.setTitle(R.string.setup_ssi_pin_code_failed_title)
									.setMessage(R.string.setup_ssi_pin_code_failed_msg)
									.setIcon(R.drawable.ic_dialog_warning)
									.setCancelable(false)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dlg, int which) {
											// Display main activity for failed PIN login
											displayMainActivity();
										}
									})
									.show();

						}
					});
				} else if (mState == State.SettingFingerprint) {
					// Fingerprint setup failed.
					// Display a failure alert dialog to the user.
					handler.post(new Runnable() {
						// Any non-Success fingerprint result, including PasswordExpired, ends
						// here, because the expired branch applies only to SettingPIN.
						public void run() {
							mState = State.Complete;

							closeProgressDialog();

							AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SetupSSIActivity.this);

							mAlertDialog = alertBuilder
									.setTitle(R.string.setup_ssi_fingerprint_failed_title)
									.setMessage(R.string.setup_ssi_fingerprint_failed_msg)
									.setIcon(R.drawable.ic_dialog_warning)
									.setCancelable(false)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dlg, int which) {
											// Display main activity for failed fingerprint SSI setup
											displayMainActivity();
										}
									})
									.show();
						}
					});
				}
			}
		}
	}
	
	/**
	 * Radio Group check listener.
	 * 	Enables the submit button once a radio button is checked.
	 */
	private RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Update the button state.
			if(checkedId != -1) {
				mSubmitButton.setEnabled(true);
			}
		}			
	};
	
	@Override
	protected String getTag() {
		return TAG;
	}
}
