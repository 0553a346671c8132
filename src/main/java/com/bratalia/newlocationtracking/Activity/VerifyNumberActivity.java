/*
 * Signs the user in by phone number with Firebase. The user picks a country code, types a number
 * and ticks the terms box, and an SMS code is then requested. The shared mCallbacks object gets
 * the result. onCodeSent stores the verification id and resend token, starts a 60-second resend
 * countdown and swaps the number layout for the code layout, while instant or auto-retrieved
 * verification signs in directly. After sign-in the user's UserIds record is read: an existing
 * profile is copied into the "profile" preferences, otherwise a default profile is written locally
 * and under both UserIds and UserNumbers. Either path opens MainActivity and finishes, and one
 * ProgressDialog and one Toast field are reused across all steps.
 */
package com.bratalia.newlocationtracking.Activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.bratalia.newlocationtracking.R;
import com.rilixtech.Country;
import com.rilixtech.CountryCodePicker;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class VerifyNumberActivity extends AppCompatActivity {
    private CountryCodePicker mCountryCodePicker;
    private TextView mTvCounterToResendCode,mTvWrongNumber, mTvnumber;
    private EditText mEdtNumber,mEdtVerifyCode;
    private Button mBtnSendCode, mBtnVerifyCode, mBtnResendCode;
    private CountDownTimer mCountDownTimer;
    private CheckBox mCheckBox;
    /**
     * Set in onCodeSent and passed to ResendCode so Firebase resends to the same number; it is
     * null until a code has been sent once.
     */
    private PhoneAuthProvider.ForceResendingToken mResendToken;
    private FirebaseAuth mAuth;
    private LinearLayout mLayoutNumberVerify, mLayoutCodeVerify;
    /**
     * Built as "+" plus the country code plus the typed digits, e.g. code "44" and "1234" give
     * "+441234". ResendCode reuses it, and the new-profile path stores it and uses it as the
     * UserNumbers key.
     */
    private String mFullNumberWithCode;
    /**
     * Lets onRequestPermissionsResult tell this activity's permission request apart from any other
     * request code.
     */
    private static final int PERMISSION_REQUEST_CODE = 555;

    /**
     * One callbacks object serves both the first send and ResendCode, so both lead to the same
     * layout and countdown handling.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    /**
     * The "profile" preferences hold the signed-in user's fields; the editor is kept as a field so
     * the existing-user and new-user paths both write through it.
     */
    private SharedPreferences prefuserdetail;
    private SharedPreferences.Editor editoruserdetail;

    private ProgressDialog mLoadingBar;
    private Toast mToast;
    /**
     * Comes from onCodeSent and is paired with the typed code in the verify button handler; it
     * stays null if verification completed without a code being sent.
     */
    private String mVerificationId;
    /**
     * Country digits without the leading "+"; it starts from the picker's default and is replaced
     * whenever the user picks another country.
     */
    private String mGetCountryCode;
    private TextView mTextPrivacyPolicy;
    private DatabaseReference mRootReference;

    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_number);


        // Overwrites "notification" and "locationsharing" with "on" in the "setting" preferences
        // every time this activity is created.
        SharedPreferences settingpref = getApplicationContext().getSharedPreferences("setting",MODE_PRIVATE);
        SharedPreferences.Editor editoricon=settingpref.edit();
        editoricon.putString("notification","on");
        editoricon.putString("locationsharing","on");
        editoricon.apply();


        prefuserdetail = getApplicationContext().getSharedPreferences("profile", MODE_PRIVATE);
        editoruserdetail = prefuserdetail.edit();


        // The permission prompt is requested before the views are bound; its answer arrives in
        // onRequestPermissionsResult, which may ask again.
        RunTimePermission();


        mCountryCodePicker = findViewById(R.id.countrycodepicker);
        mTvCounterToResendCode = findViewById(R.id.tvcountertoresendcode);
        mEdtNumber = findViewById(R.id.edtnumber);
        mEdtVerifyCode = findViewById(R.id.edtverifycode);
        mBtnSendCode = findViewById(R.id.btnsendcode);
        mBtnVerifyCode = findViewById(R.id.btnverifycode);
        mBtnResendCode = findViewById(R.id.btnresendcode);
        mTvWrongNumber = findViewById(R.id.tvwrongnumber);
        mTvnumber = findViewById(R.id.tvnumber);
        mLayoutNumberVerify = findViewById(R.id.layoutverifynumber);
        mLayoutCodeVerify = findViewById(R.id.layoutverifycode);
        mCheckBox = findViewById(R.id.checkbox);
        mTextPrivacyPolicy = findViewById(R.id.textprivacypolicy);
        // LinkMovementMethod makes links inside the privacy policy text clickable instead of plain
        // text.
        mTextPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        mBtnResendCode.setBackgroundColor(Color.TRANSPARENT);

        mAuth = FirebaseAuth.getInstance();



        mLoadingBar = new ProgressDialog(this);

        // Reading the default here means a number sent without ever touching the picker still gets
        // a country prefix.
        mGetCountryCode = mCountryCodePicker.getDefaultCountryCode();
        mCountryCodePicker.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected(Country selectedCountry) {
                mGetCountryCode = selectedCountry.getPhoneCode();
            }
        });

        mBtnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless the terms checkbox is ticked; otherwise only a toast
                // appears.
                if(mCheckBox.isChecked()){
                    String mGetNumber = mEdtNumber.getText().toString();
                    mFullNumberWithCode = "+" + mGetCountryCode + mGetNumber;
                    if (TextUtils.isEmpty(mGetNumber)) {
                        Toast.makeText(VerifyNumberActivity.this, "Enter Number", Toast.LENGTH_SHORT).show();

                    } else {
                        mTvnumber.setText(mFullNumberWithCode);
                        ShowDialog("Please wait, while we are authenticating using your phone...");

                        // The outcome arrives later in mCallbacks. That field is assigned further
                        // down in onCreate, which works because a click can only happen after
                        // onCreate has returned.
                        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                                mFullNumberWithCode,        // Phone number to verify
                                60,                 // Timeout duration
                                TimeUnit.SECONDS,   // Unit of timeout
                                VerifyNumberActivity.this,               // Activity (for callback binding)
                                mCallbacks);        // OnVerificationStateChangedCallbacks
                    }
                }
                else{
                    Toast.makeText(VerifyNumberActivity.this,"please agree term and conditions",Toast.LENGTH_LONG).show();
                }

            }
        });

        mBtnVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = mEdtVerifyCode.getText().toString();
                if (code.isEmpty()) {
                    Toast.makeText(VerifyNumberActivity.this, "Please Enter Code", Toast.LENGTH_SHORT).show();
                } else {
                    ShowDialog("Please wait, while we are verifying verification code...");
                    // Pairs the stored verification id with the typed code; a wrong code surfaces
                    // as a failed task in signInWithPhoneAuthCredential.
                    PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mVerificationId, code);
                    signInWithPhoneAuthCredential(credential);
                }
            }
        });


        mTvWrongNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to number entry and cancels the countdown started by onCodeSent, so its
                // ticks stop rewriting the counter label.
                mLayoutNumberVerify.setVisibility(View.VISIBLE);
                mLayoutCodeVerify.setVisibility(View.GONE);
                mCountDownTimer.cancel();
                mTvCounterToResendCode.setText("Resend");
                mEdtNumber.setText("");
            }
        });


        mBtnResendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ResendCode();

            }
        });




        // Registered here but used only once a send or resend call passes it to PhoneAuthProvider.
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                // This callback will be invoked in two situations:
                // 1 - Instant verification. In some cases the phone number can be instantly
                //     verified without needing to send or enter a verification code.
                // 2 - Auto-retrieval. On some devices Google Play services can automatically
                //     detect the incoming verification SMS and perform verification without
                //     user action.
                signInWithPhoneAuthCredential(phoneAuthCredential);

            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                // This callback is invoked in an invalid request for verification is made,
                // for instance if the the phone number format is not valid.

                Toast.makeText(VerifyNumberActivity.this, e.toString(), Toast.LENGTH_SHORT).show();

                // Hides the progress dialog and shows the number layout again so the user can
                // correct the number and retry.
                HideDialog();
                mLayoutNumberVerify.setVisibility(View.VISIBLE);
                mLayoutCodeVerify.setVisibility(View.GONE);
            }


            @Override
            public void onCodeSent(String verificationId,
                                   PhoneAuthProvider.ForceResendingToken token) {
                // The SMS verification code has been sent to the provided phone number, we
                // now need to ask the user to enter the code and then construct a credential
                // by combining the code with a verification ID.
                // Save verification ID and resending token so we can use them later

                StartCountDown();

                // Kept in fields because the verify handler reads the id and ResendCode reads the
                // token after this callback returns.
                mVerificationId = verificationId;
                mResendToken = token;

                ShowToast("Code has been sent, please check and verify...", Toast.LENGTH_SHORT, Gravity.CENTER);

                HideDialog();

                // Only now is the code entry layout shown, so the user cannot type a code before
                // one has been sent.
                mLayoutNumberVerify.setVisibility(View.GONE);
                mLayoutCodeVerify.setVisibility(View.VISIBLE);
            }
        };

    } // oncreate method end

    /**
     * Called both for a typed code and for instant or auto-retrieved verification. Binding the
     * listener to this activity ties it to the activity's lifecycle. On success the progress
     * dialog stays up until the database lookup or profile write finishes and hides it.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // MainActivity is started once the profile lookup, or the write of a
                            // new profile, completes.
                            CheckUserExistanceInDatabaseAndIfNotSaveIntialProfileRecord();

                        } else {
                            String message = task.getException().toString();
                            ShowToast(message, Toast.LENGTH_SHORT, Gravity.BOTTOM);

                            HideDialog();
                        }
                    }
                });
    }

    /**
     * Reads UserIds/<uid> once (a single-value listener, not a live one). It then either restores
     * the stored profile or creates a default one, and both paths end by opening MainActivity.
     */
    private void CheckUserExistanceInDatabaseAndIfNotSaveIntialProfileRecord() {
        mRootReference = FirebaseDatabase.getInstance().getReference();
        // The current user is present here because this method is only reached after a successful
        // sign-in.
        final String currentUserId = mAuth.getCurrentUser().getUid();

        mRootReference.child("UserIds").child(currentUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // User exist

                    String userfirstname = dataSnapshot.child("userfirstname").getValue().toString();
                    String userlastname = dataSnapshot.child("userlastname").getValue().toString();
                    String usercellnumber = dataSnapshot.child("usercellnumber").getValue().toString();
                    String usergender = dataSnapshot.child("usergender").getValue().toString();
                    String userimage = dataSnapshot.child("userimage").getValue().toString();



                    // Copies the five stored fields plus the uid into the "profile" preferences
                    // before MainActivity starts.
                    editoruserdetail.putString("usercellnumber", usercellnumber);
                    editoruserdetail.putString("userid", currentUserId);
                    editoruserdetail.putString("usergender", usergender);
                    editoruserdetail.putString("userimage", userimage);
                    editoruserdetail.putString("userfirstname", userfirstname);
                    editoruserdetail.putString("userlastname", userlastname);
                    editoruserdetail.apply();

                    // finish() removes this screen so pressing back from MainActivity does not
                    // return to sign-in.
                    Intent intent = new Intent(VerifyNumberActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    HideDialog();
                }
                else {
                    // No record under this uid means a first sign-in, so a placeholder profile is
                    // created.
                    ByDefaultUserProfileSaveInDatabase(currentUserId);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // On a cancelled read the user stays on this screen; the dialog is hidden so
                // another attempt can start.
                HideDialog();
                Toast.makeText(VerifyNumberActivity.this, "Something wrong", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Builds one placeholder profile map, saves matching values to preferences, then writes the
     * map under two paths in a single updateChildren call. For example, uid "abc" and number
     * "+441234" give the keys "UserIds/abc" and "UserNumbers/+441234".
     */
    private void ByDefaultUserProfileSaveInDatabase(String currentUserId) {
        final HashMap<String, Object> profileMap = new HashMap<>();
        profileMap.put("usercellnumber", mFullNumberWithCode);
        profileMap.put("userid", currentUserId);
        profileMap.put("usergender", "Gender");
        profileMap.put("userimage", "Image");
        profileMap.put("userid", currentUserId);
        profileMap.put("userfirstname", "First Name");
        profileMap.put("userlastname", "Last Name");


        // Preferences are written before the database write completes, so they hold these defaults
        // even if that write later fails.
        editoruserdetail.putString("usercellnumber", mFullNumberWithCode);
        editoruserdetail.putString("userid", currentUserId);
        editoruserdetail.putString("usergender", "Gender");
        editoruserdetail.putString("userimage", "userimage");
        editoruserdetail.putString("userfirstname", "First Name");
        editoruserdetail.putString("userlastname", "Last Name");
        editoruserdetail.apply();


        HashMap<String, Object> innerrefmap = new HashMap<>();
        innerrefmap.put("UserIds/" + currentUserId, profileMap);
        innerrefmap.put("UserNumbers/" + mFullNumberWithCode, profileMap);

        // Only a successful write opens MainActivity; on failure the user stays here with a
        // message.
        mRootReference.updateChildren(innerrefmap).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(@NonNull Task task) {
                if (task.isSuccessful()) {

                    HideDialog();
                    startActivity(new Intent(VerifyNumberActivity.this, MainActivity.class));
                    finish();
                    Toast.makeText(VerifyNumberActivity.this, "Create Account Successful", Toast.LENGTH_SHORT).show();

                } else {
                    HideDialog();
                    Toast.makeText(VerifyNumberActivity.this, "Something wrong", Toast.LENGTH_SHORT).show();

                }
            }
        });
    }


    /**
     * Disables resend and counts down 60 seconds in 1-second ticks. The label shows whole seconds
     * left, e.g. 42500 ms remaining displays "42". onFinish re-enables the button and restores the
     * "Resend" label.
     */
    private void StartCountDown() {
        mBtnResendCode.setEnabled(false);

        // Each onCodeSent, including after a resend, creates a fresh timer, and the field keeps
        // only the latest one.
        mCountDownTimer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                mTvCounterToResendCode.setText("" + millisUntilFinished / 1000);
            }

            public void onFinish() {
                mBtnResendCode.setEnabled(true);
                mTvCounterToResendCode.setText("Resend");
            }
        }.start();
    }

    /**
     * Reuses the stored number and the token from the last onCodeSent; the new onCodeSent then
     * restarts the countdown and replaces the verification id.
     */
    private void ResendCode() {

        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                mFullNumberWithCode,
                60,
                TimeUnit.SECONDS,
                this,
                mCallbacks,
                mResendToken);
    }

    /**
     * Runtime permission requests exist only from Android M onward; on older versions the call is
     * skipped.
     */
    private void RunTimePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.INTERNET, Manifest.permission.FOREGROUND_SERVICE,
                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Keep asking until the first permission is granted; an interrupted request returns no results
        if (requestCode != PERMISSION_REQUEST_CODE || (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            // Asks again when the request code differs or when the first result is denied; only
            // grantResults[0] is checked. For example, code 555 with results starting GRANTED asks
            // nothing more.
            RunTimePermission();
        }
    }

    /**
     * Returns true when an active network exists and is connected or connecting; with no active
     * network, getActiveNetworkInfo returns null and the result is false.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    // This method is used to show toast
    private void ShowToast(String message, int duration, int gravity) {
        // Cancelling the previous toast makes a new message replace the current one instead of
        // queuing behind it.
        if (mToast != null)
            mToast.cancel();
        mToast = Toast.makeText(VerifyNumberActivity.this, message, duration);
        mToast.setGravity(gravity, 0, 0);
        mToast.show();
    }

    private void ShowDialog(String message) {
        // A non-cancelable dialog cannot be dismissed with back while a Firebase call is pending.
        // If it is already showing, the call leaves it and its message as they are.
        if (mLoadingBar != null && !mLoadingBar.isShowing()) {
            mLoadingBar.setCancelable(false);
            mLoadingBar.setMessage(message);
            mLoadingBar.show();
        }
    }

    // This method is used to hide or stop dialog box
    private void HideDialog() {
        // The isShowing check makes repeated calls from several completion paths do nothing once
        // the dialog is gone.
        if (mLoadingBar != null && mLoadingBar.isShowing()) {
            mLoadingBar.dismiss();
        }
    }
}
