/*
 * Lets the signed-in user join an existing circle by entering its six-digit pin. Each pin entry
 * reads CirclesInfo/<pin>; on a match it stores the circle's owner id, name and type in fields and
 * enables the Join button. The submit click combines those stored values with profile fields from
 * the "profile" shared preferences and writes a member record to two paths with one updateChildren
 * call. circlename also serves as the flag that the last lookup found the pin: it is cleared on
 * every entry and set only on a match. An interstitial ad is loaded at creation, and a handler
 * tries to show it ten seconds later.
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

public class JoinCircleActivity extends AppCompatActivity {
        private Pinview mPinView;
        private Button mBtnSubmit;
        private FirebaseAuth mAuth;
        private FirebaseUser mCurrentUser;
        private String mCurrentUserId;
        private DatabaseReference mRootRef;
        private ProgressDialog mLoadingBar;
        /**
         * Profile values from shared preferences; null for any key that was never saved, and
         * copied into the member record as they are.
         */
        private String usercellnumber, userlastname, userfirstname, userimage;
        private String usergender;
        /**
         * Filled from the CirclesInfo record by the pin lookup and copied unchanged into the
         * member record on submit.
         */
        private String circletype,circlename,circleownerid;
        private boolean pinexist=true;
    private InterstitialAd interstitialAd;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_join_circle);

            // Loading starts here so the ad has ten seconds to load before displayInterstitial
            // checks it.
            interstitialAd = new InterstitialAd(this);

            interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

            interstitialAd.loadAd(new AdRequest.Builder().build());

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

                    displayInterstitial();
                }
            };

            // After 10000 ms displayInterstitial runs once; if the ad has not loaded by then, it
            // is not shown and no retry is scheduled.
            handler.postDelayed(mrunable, 10000);
            mBtnSubmit = findViewById(R.id.joincirclebtnsubmit);
            mPinView = findViewById(R.id.joincirclepinview);
            RetriveUserInformation();

            mPinView.setPinViewEventListener(new Pinview.PinViewEventListener() {
                @Override
                public void onDataEntered(Pinview pinview, boolean fromUser) {
                    // The dialog is shown on every pin change; the lookup callbacks are the ones
                    // that hide it.
                    ShowDialog("Please Wait, Pin Check");
                    String pin=pinview.getValue();
                    // Clearing the name on each entry stops a match for an earlier pin from
                    // enabling a join for the current one.
                    circlename=null;

                    if(pin.length()==6)
                    {
                        mRootRef.child("CirclesInfo").child(pin).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                if(snapshot.exists())
                                {
                                    // These keys are the ones CreateCircleActivity writes under
                                    // CirclesInfo/<pin>, and each value is read with toString.
                                    circleownerid=snapshot.child("circleownerid").getValue().toString();
                                    circlename=snapshot.child("circlename").getValue().toString();
                                    circletype=snapshot.child("circletype").getValue().toString();
                                    HideDialog();
                                    // A match makes the button read "Join" and accept taps; the
                                    // stored fields now describe this pin.
                                    mBtnSubmit.setText("Join");
                                    mBtnSubmit.setClickable(true);

                                }
                                else {
                                    if(pinexist) {
                                        HideDialog();
                                        mBtnSubmit.setClickable(false);
                                        // An unknown pin makes the button read "Wrong Pin" and
                                        // ignore taps until a later entry matches.
                                        mBtnSubmit.setText("Wrong Pin");
                                    }


                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                                HideDialog();
                                Toast.makeText(JoinCircleActivity.this, "Something wrong", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }




                }
            });

            mAuth = FirebaseAuth.getInstance();
            mCurrentUser = mAuth.getCurrentUser();
            mCurrentUserId = mCurrentUser.getUid();
            mRootRef = FirebaseDatabase.getInstance().getReference();
            mLoadingBar = new ProgressDialog(this);

            mBtnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String pin=mPinView.getValue();
                    // Only a pin that the lookup found in CirclesInfo is joined
                    if (circlename == null || pin.length() != 6) return;
                    pinexist=true;
                    ShowDialog("Please Wait, Circle Join...");
                    // The circle fields come from the lookup; the pin comes from the view and the
                    // user fields from this member's own profile, so circleownerid and userid
                    // differ unless the owner rejoins.
                    Map usermap = new HashMap();
                    usermap.put("circletype", circletype);
                    usermap.put("circlepin", pin);
                    usermap.put("circlename", circlename);
                    usermap.put("circleownerid", circleownerid);
                    usermap.put("usercellnumber", usercellnumber);
                    usermap.put("userid", mCurrentUserId);
                    usermap.put("usergender", usergender);
                    usermap.put("userimage", userimage);
                    usermap.put("userfirstname", userfirstname);
                    usermap.put("userlastname", userlastname);
                    // Only the two membership paths are written, so the circle's CirclesInfo
                    // record keeps the owner's data. Example: uid xyz and pin 123456 give
                    // Circles/xyz/123456 and UsersInCircle/123456/xyz.
                    Map innerrefmap = new HashMap();
                    //save data in circle section
                    innerrefmap.put("Circles/" + mCurrentUserId + "/" + pin, usermap);
                    innerrefmap.put("UsersInCircle/" + pin + "/" + mCurrentUserId, usermap);

                    mRootRef.updateChildren(innerrefmap).addOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public void onComplete(@NonNull Task task) {
                            if (task.isSuccessful()) {
                                HideDialog();
                                // finish only schedules the close, so the toast that follows still
                                // has a valid context.
                                finish();
                                Toast.makeText(JoinCircleActivity.this, "Join Circle Successful", Toast.LENGTH_SHORT).show();
                            } else {
                                // On failure the activity stays open with the pin and stored
                                // fields intact, so the user can tap Join again.
                                HideDialog();
                                Toast.makeText(JoinCircleActivity.this, "Something wrong", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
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
            userfirstname = sharedPref.getString("userfirstname", null);
            userlastname = sharedPref.getString("userlastname", null);
            usercellnumber = sharedPref.getString("usercellnumber", null);
            usergender = sharedPref.getString("usergender", null);

        }

        /**
         * Does nothing when the dialog is already showing, so a second call keeps the first
         * message; the dialog cannot be cancelled by the user.
         */
        private void ShowDialog(String progressmessage) {
            if (mLoadingBar != null && !mLoadingBar.isShowing()) {
                mLoadingBar.setCancelable(false);
                mLoadingBar.setMessage(progressmessage);
                mLoadingBar.show();
            }
        }

        /**
         * Does nothing when the dialog is not showing, so any callback can call it.
         */
        private void HideDialog() {
            if (mLoadingBar != null && mLoadingBar.isShowing()) {
                mLoadingBar.dismiss();
            }
        }

        /**
         * The isFinishing check skips the ad when the activity is closing, for example after a
         * successful join within the first ten seconds; an ad that has not loaded is also skipped.
         */
        private void displayInterstitial() {
            if (!isFinishing() && interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }
