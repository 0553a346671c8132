/*
 * Lets the signed-in user create a circle keyed by a six-digit pin and store it in Firebase
 * Realtime Database. onCreate loads a muted native ad and binds the views. It then reads profile
 * fields cached in the "profile" shared preferences and fetches the current user and the database
 * root. The listeners it registers run later, on user input, and rely on those fields. Entering a
 * full pin checks CirclesInfo/<pin> and switches the submit button's text and clickability.
 * Submitting checks the pin again and, only when it is free, writes one record to three paths with
 * a single updateChildren call.
 */
package com.bratalia.newlocationtracking.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.goodiebag.pinview.Pinview;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.bratalia.newlocationtracking.R;

import java.util.HashMap;
import java.util.Map;

public class CreateCircleActivity extends AppCompatActivity {
        private EditText mEdtCircleName;
        private Button mBtnSubmit;
        private Pinview mPinview;
        private RadioGroup mRgCircleType;
        /**
         * Profile values copied from shared preferences by RetriveUserInformation; each is null
         * when its key was never saved, and is then put into the circle record as null.
         */
        private String userimage,userfirstname,userlastname,usercellnumber,usergender;
        private FirebaseAuth mAuth;
        private FirebaseUser mCurrentUser;
        private String mCurrentUserId;
        private ProgressDialog mLoadingBar;
        private DatabaseReference mRootRef;
        /**
         * Starts true; the pin-entry check only marks the button as taken while this is true, and
         * every submit click sets it false, so after a submit attempt only the submit-time check
         * disables the button.
         */
        private boolean pinexist=true;
    private InterstitialAd interstitialAd;
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_create_circle);

            // The video options and both listeners only configure and log the ad; nothing else in
            // the activity depends on them.
            final NativeExpressAdView adView = findViewById(R.id.adView);
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();

            // Set the ad options in the ad object.

            adView.setVideoOptions(videoOptions);

            // Set an AdListener on the ad.
            final VideoController mVideoController = adView.getVideoController();

            mVideoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    Log.d("LOG_TAG", "Video playback is finished.");
                    super.onVideoEnd();
                }
            });
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {

                    if (mVideoController.hasVideoContent()) {
                        Log.d("LOG_TAG", "Received an ad that contains a video asset.");
                    } else {
                        Log.d("LOG_TAG", "Received an ad that does not contain a video asset.");
                    }
                }

            });

            // Start loading the ad in the background.

            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
            Handler handler = new Handler();
            final Runnable mrunable = new Runnable() {
                public void run() {
                }
            };

            handler.postDelayed(mrunable, 10000);
            mEdtCircleName=findViewById(R.id.createcircleedtcirclename);
            mBtnSubmit=findViewById(R.id.createcirclebtndone);
            mPinview=findViewById(R.id.createcirclepinview);
            mRgCircleType=findViewById(R.id.createcirclergcircletype);
            // Runs during onCreate, so the profile fields are filled before any submit click can
            // read them.
            RetriveUserInformation();
            mPinview.setPinViewEventListener(new Pinview.PinViewEventListener() {
                @Override
                public void onDataEntered(Pinview pinview, boolean fromUser) {

                    final String pin=pinview.getValue();
                    // A partial pin starts no lookup and leaves the button as the previous check
                    // left it.
                    if(pin.length()==6) {
                        mRootRef.child("CirclesInfo").child(pin).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                // Example: if CirclesInfo/123456 already exists, entering 123456
                                // makes the button read "Pin Exist Please Choose other pin" and
                                // ignore taps until a free pin restores "Submit".
                                if (snapshot.exists()) {
                                    if(pinexist) {
                                        mBtnSubmit.setText("Pin Exist Please Choose other pin");
                                        mBtnSubmit.setClickable(false);
                                    }

                                } else {

                                    mBtnSubmit.setClickable(true);
                                    mBtnSubmit.setText("Submit");
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });
                    }


                }
            });
            mAuth= FirebaseAuth.getInstance();
            mCurrentUser=mAuth.getCurrentUser();
            mCurrentUserId=mCurrentUser.getUid();
            mRootRef= FirebaseDatabase.getInstance().getReference();
            mLoadingBar=new ProgressDialog(this);
            mBtnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pinexist=false;
                    final String circlename=mEdtCircleName.getText().toString();
                    final String circlepin=mPinview.getValue();
                    // An empty name or a pin shorter than six digits makes the click do nothing,
                    // with no dialog and no message.
                    if(!circlename.isEmpty() && circlepin.length()==6)
                    {
                        ShowDialog("Please Wait Circle Create...");
                        // The type is the label of the checked radio button, so one button in the
                        // group must be checked when the user submits.
                        String circletype=((RadioButton)findViewById(mRgCircleType.getCheckedRadioButtonId())).getText().toString();
                        // The creator is both owner and first member, so circleownerid and userid
                        // hold the same uid; the same map is stored at every path below.
                        Map usermap=new HashMap();
                        usermap.put("circletype",circletype);
                        usermap.put("circlepin",circlepin);
                        usermap.put("circlename",circlename);
                        usermap.put("circleownerid",mCurrentUserId);
                        usermap.put("usercellnumber",usercellnumber);
                        usermap.put("userid",mCurrentUserId);
                        usermap.put("usergender",usergender);
                        usermap.put("userimage",userimage);
                        usermap.put("userfirstname",userfirstname);
                        usermap.put("userlastname",userlastname);
                        // The keys are slash-separated paths from the root, so one updateChildren
                        // call writes all three at once. Example: uid abc and pin 123456 give
                        // Circles/abc/123456, UsersInCircle/123456/abc and CirclesInfo/123456.
                        Map innerrefmap=new HashMap();
                        innerrefmap.put("Circles/"+mCurrentUserId+"/"+circlepin,usermap);
                        innerrefmap.put("UsersInCircle/"+circlepin+"/"+mCurrentUserId,usermap);
                        innerrefmap.put("CirclesInfo/"+circlepin,usermap);
                        // The pin is looked up again at submit, so that no existing circle is overwritten
                        mRootRef.child("CirclesInfo").child(circlepin).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                if (snapshot.exists())
                                {
                                    // The dialog is hidden before the button is disabled, so the
                                    // user can pick another pin and submit again.
                                    HideDialog();
                                    mBtnSubmit.setText("Pin Exist Please Choose other pin");
                                    mBtnSubmit.setClickable(false);
                                }
                                else
                                {
                                    // Runs only after the second lookup finds the pin free;
                                    // completion either closes the activity or keeps it open with
                                    // an error toast.
                                    mRootRef.updateChildren(innerrefmap).addOnCompleteListener(new OnCompleteListener() {
                                        @Override
                                        public void onComplete(@NonNull Task task) {
                                            if(task.isSuccessful())
                                            {
                                                HideDialog();
                                                // finish only schedules the close, so the toast can
                                                // still use this activity as its context.
                                                finish();
                                                Toast.makeText(CreateCircleActivity.this, "Create Circle Successful", Toast.LENGTH_SHORT).show();
                                            }
                                            else
                                            {
                                                HideDialog();
                                                Toast.makeText(CreateCircleActivity.this, "Something wrong", Toast.LENGTH_SHORT).show();
                                            }

                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                                // A failed or denied read hides the dialog and writes nothing.
                                HideDialog();
                                Toast.makeText(CreateCircleActivity.this, "Something wrong", Toast.LENGTH_SHORT).show();
                            }
                        });


                    }

                }
            });


        }
        /**
         * Reads the five profile strings from the private "profile" preferences, with null for any
         * key that is missing.
         */
        private void RetriveUserInformation() {
            SharedPreferences sharedPref = getSharedPreferences("profile", Context.MODE_PRIVATE);
            userimage = sharedPref.getString("userimage", null);
            userfirstname=sharedPref.getString("userfirstname",null);
            userlastname=sharedPref.getString("userlastname",null);
            usercellnumber=sharedPref.getString("usercellnumber",null);
            usergender=sharedPref.getString("usergender",null);
        }

    /**
     * Does nothing when the dialog is already showing, so a second call keeps the first message;
     * it cannot be cancelled, so the user cannot dismiss it during a write.
     */
    private void ShowDialog(String progressmessage) {
            if(mLoadingBar!=null && !mLoadingBar.isShowing())
            {
                mLoadingBar.setCancelable(false);
                mLoadingBar.setMessage(progressmessage);
                mLoadingBar.show();
            }
        }
        /**
         * Safe to call on every outcome path because it does nothing when the dialog is not
         * showing.
         */
        private void HideDialog() {
            if(mLoadingBar!=null && mLoadingBar.isShowing())
            {
                mLoadingBar.dismiss();
            }
        }

}
