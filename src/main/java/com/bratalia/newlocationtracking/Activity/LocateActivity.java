/*
 * Shows one circle's invitation code and its members, and lets the current user add a member by
 * picking a phone contact. onCreate reads the circle pin, name and type from the launching intent
 * and formats the pin as a grouped code. It also binds a live Firebase list of the circle's
 * members and wires the two buttons. The locate button goes through the contacts permission to the
 * system contact picker. onActivityResult then looks up the picked number under UserNumbers and
 * writes one membership record under both Circles and UsersInCircle in a single update. The invite
 * button shares a link built from the pin and the current user id.
 */
package com.bratalia.newlocationtracking.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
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
import com.bratalia.newlocationtracking.Utils.CircleModel;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.Map;

public class LocateActivity extends AppCompatActivity {

    /**
     * Request code for the contact picker, matched in onActivityResult so only picker results
     * start the member lookup.
     */
    private static final int PICK_CONTACT = 1;

    /**
     * Request code for the READ_CONTACTS request, checked in onRequestPermissionsResult before the
     * picker is opened.
     */
    private static final int PERMISSION_REQUEST_CODE = 555;

    private TextView mTextGroupCode;

    private Button mBtnLocateAPhone;
    private Button mBtnSendInvitation;

    private String mCurrentUserId;

    private DatabaseReference mRootRef;

    private ProgressDialog mLoadingBar;

    /**
     * Reset to true before each number lookup and set false when UserNumbers has no entry; the
     * write path runs only while it is still true.
     */
    private boolean numberexist = true;

    //Recyclerview
    private RecyclerView mRecyclerview;

    /**
     * The three circle values come from the launching intent and are copied into every member
     * record written in onActivityResult.
     */
    private String mCirclePin;
    private String mCircleName;
    private String mCircleType;

    private FirebaseUser mCurrentUser;
    private FirebaseAuth mAuth;

    /**
     * Started at the end of onCreate and stopped in onDestroy, so the member list follows database
     * changes for the activity's whole lifetime.
     */
    private FirebaseRecyclerAdapter<CircleModel, ViewHolder> mAdapter;

    /**
     * Read only by displayInterstitial, which shows it only when it is non-null and already
     * loaded.
     */
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locate);

        //adBannerView
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        //adBannerView

        //adfullscreen
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread about 10000 ms after onCreate, even if the user has left
                // this screen by then.
                displayInterstitial();
            }
        },10000);
        //adfullscreen

        //get circle passed value
        mCirclePin = getIntent().getExtras().getString("circlepin").toString();
        // All three extras must be present: getExtras() and each getString() are dereferenced
        // directly, so a launch without them throws here.
        mCircleName = getIntent().getExtras().getString("circlename").toString();
        mCircleType = getIntent().getExtras().getString("circletype").toString();
        //get circle passed value

        mBtnLocateAPhone = findViewById(R.id.btnlocateaphone);
        mBtnSendInvitation = findViewById(R.id.btnsendinvitation);
        mTextGroupCode = findViewById(R.id.textinvitationgroupcode);

        //Recyclerview
        mRecyclerview = findViewById(R.id.invitationrecyclerview);
        // Fixed size only tells the RecyclerView that item changes do not resize the list view
        // itself, which saves a layout pass.
        mRecyclerview.setHasFixedSize(true);
        mRecyclerview.setLayoutManager(new LinearLayoutManager(this));

        mAuth = FirebaseAuth.getInstance();
        mCurrentUser = mAuth.getCurrentUser();
        // Assumes a signed-in user; with no current user getUid() throws before anything else is
        // set up.
        mCurrentUserId = mCurrentUser.getUid();
        mRootRef = FirebaseDatabase.getInstance().getReference();
        mLoadingBar = new ProgressDialog(this);

        // The pin must be at least 6 characters or substring throws; for pin "123456" the label
        // reads "123-456", and any characters past the sixth are not shown.
        String connectPass1 = mCirclePin.substring(0,3);
        String connectPass2 = mCirclePin.substring(3,6);
        mTextGroupCode.setText(connectPass1 + "-" + connectPass2);

        mBtnLocateAPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RunTimePermission();
            }
        });

        mBtnSendInvitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent sendintent = new Intent();
                // The pin and user id are joined with no separator, e.g. pin "123456" and id "abc"
                // give "123456abc" inside the link.
                String msg = "Click to join circle:" + generateDeepLink(mCirclePin + mCurrentUserId);
                sendintent.setAction(Intent.ACTION_SEND);
                sendintent.putExtra(Intent.EXTRA_TEXT,msg);
                sendintent.setType("text/plain");
                startActivity(sendintent);
            }
        });

        // Each child under UsersInCircle/<pin> becomes one row, deserialized into a CircleModel.
        FirebaseRecyclerOptions<CircleModel> options =
                new FirebaseRecyclerOptions.Builder<CircleModel>()
                .setQuery(mRootRef.child("UsersInCircle").child(mCirclePin), CircleModel.class)
                .build();

        mAdapter = new FirebaseRecyclerAdapter<CircleModel, ViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull final ViewHolder holder, int position, @NonNull CircleModel model) {

                // Rows are already scoped to this pin, so the pin test drops records whose stored
                // pin differs, and the id test hides the current user's own entry.
                if(model.getCirclepin().equals(mCirclePin) && !model.getUserid().equals(mCurrentUserId)){

                    // Visibility is reset to VISIBLE because recycled holders may have been set to
                    // GONE by an earlier bind.
                    holder.cardview.setVisibility(View.VISIBLE);

                    holder.name.setVisibility(View.VISIBLE);
                    holder.image.setVisibility(View.VISIBLE);
                    holder.number.setVisibility(View.VISIBLE);

                    holder.number.setText(model.getUsercellnumber());
                    holder.name.setText(model.getUserfirstname() + " " + model.getUserlastname());

                    // The profile image is read fresh from UserIds on every bind; the placeholder
                    // shows until Picasso loads the stored image URL.
                    mRootRef.child("UserIds").child(model.getUserid()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if(snapshot.exists()){
                                String userimage = snapshot.child("userimage").getValue().toString();
                                Picasso.with(LocateActivity.this).load(userimage).placeholder(R.drawable.default_profile).into(holder.image);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });

                }else{
                    // Collapsing the card keeps the row in the adapter but takes no space, so
                    // filtered rows leave no gaps.
                    holder.cardview.setVisibility(View.GONE);
                }
            }

            @NonNull
            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layoutcircleusers,parent,false);
                return new ViewHolder(view);
            }
        };

        mRecyclerview.setAdapter(mAdapter);
        // Listening must start after setAdapter so the first snapshot has a place to render.
        mAdapter.startListening();
        //Recyclerview

    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        switch (reqCode) {
            case PICK_CONTACT:
                // A cancelled picker returns a result other than RESULT_OK and nothing happens.
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    Cursor c = managedQuery(contactData, null, null, null, null);
                    // Only the first row matters: the picker returns a single contact URI.
                    if (c.moveToFirst()) {
                        String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        // HAS_PHONE_NUMBER is read as a string, so "1" means the contact has at
                        // least one number; otherwise the pick is silently ignored.
                        if (hasPhone.equalsIgnoreCase("1")) {
                            // Selects phone rows belonging to that contact id; only the first
                            // returned number is used.
                            Cursor phones = getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                            if (!phones.moveToFirst()) {
                                phones.close();
                                return;
                            }
                            String cNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            phones.close();
                            // Only spaces are stripped, so " 555 0100 " becomes "5550100", while
                            // dashes or brackets stay and must match the UserNumbers key exactly.
                            cNumber = cNumber.trim().replace(" ","");

                            ShowDialog("Please wait, " + cNumber + " Join Circle...");
                            String number = cNumber;
                            numberexist = true;
                            // The normalized number is the key under UserNumbers; a single read
                            // decides whether the number belongs to a registered user.
                            mRootRef.child("UserNumbers").child(number).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot snapshot) {
                                    if(!snapshot.exists()){
                                        numberexist = false;
                                        HideDialog();
                                        Toast.makeText(LocateActivity.this, number + "\nNumber Not Exist", Toast.LENGTH_LONG).show();
                                    }else{
                                        // Each of the five profile fields is dereferenced with
                                        // toString(), so a stored record lacking one of them
                                        // throws here.
                                        if (numberexist){
                                            String memberid = snapshot.child("userid").getValue().toString();
                                            String memberfirstname = snapshot.child("userfirstname").getValue().toString();
                                            String memberlastname = snapshot.child("userlastname").getValue().toString();
                                            String membergender = snapshot.child("usergender").getValue().toString();
                                            String memberimage = snapshot.child("userimage").getValue().toString();

                                            //Add new members
                                            Map memberInfomation = new HashMap();
                                            // circleownerid is set to the current user, the one
                                            // adding the member, not taken from the existing
                                            // circle data.
                                            memberInfomation.put("circletype",mCircleType);
                                            memberInfomation.put("circlepin",mCirclePin);
                                            memberInfomation.put("circlename",mCircleName);
                                            memberInfomation.put("circleownerid",mCurrentUserId);
                                            memberInfomation.put("usercellnumber",number);
                                            memberInfomation.put("userid",memberid);
                                            memberInfomation.put("usergender",membergender);
                                            memberInfomation.put("userimage",memberimage);
                                            memberInfomation.put("userfirstname",memberfirstname);
                                            memberInfomation.put("userlastname",memberlastname);

                                            //link the member and the circle both ways
                                            Map innerrefmap = new HashMap();
                                            // Both paths get the same map, one under the member's
                                            // own circles and one in this circle's member list
                                            // that the adapter above reads.
                                            innerrefmap.put("Circles/" + memberid + "/" + mCirclePin, memberInfomation);
                                            innerrefmap.put("UsersInCircle/" + mCirclePin + "/" + memberid, memberInfomation);

                                            // updateChildren applies both paths as one
                                            // multi-location write, so either both links exist or
                                            // neither does.
                                            mRootRef.updateChildren(innerrefmap).addOnCompleteListener(new OnCompleteListener() {
                                                @Override
                                                public void onComplete(@NonNull Task task) {
                                                    if(task.isSuccessful()){
                                                        HideDialog();
                                                        // On success the activity closes, so the new member
                                                        // is not seen in this list; on failure it stays open
                                                        // for another try.
                                                        finish();
                                                        Toast.makeText(LocateActivity.this, "Add contact Successful", Toast.LENGTH_SHORT).show();
                                                    }else{
                                                        HideDialog();
                                                        Toast.makeText(LocateActivity.this, "Something wrong", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError error) {
                                    // A cancelled read also clears the dialog, so the
                                    // non-cancelable progress dialog never stays up.
                                    HideDialog();
                                    Toast.makeText(LocateActivity.this, "Something wrong", Toast.LENGTH_SHORT).show();
                                }
                            });


                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAdapter.stopListening();
    }

    private void ShowDialog(String message){
        // If a dialog is already showing, the call is a no-op and the old message stays;
        // setCancelable(false) keeps the user from dismissing it while a write is pending.
        if(mLoadingBar != null && !mLoadingBar.isShowing()){
            mLoadingBar.setCancelable(false);
            mLoadingBar.setMessage(message);
            mLoadingBar.show();
        }
    }

    private void HideDialog(){
        // Safe to call when nothing is showing, which lets every exit path call it
        // unconditionally.
        if(mLoadingBar != null && mLoadingBar.isShowing()){
            mLoadingBar.dismiss();
        }
    }

    /**
     * Builds the shared invitation URL by putting the given value in the link parameter and the
     * app package in apn.
     */
    public static String generateDeepLink(String contactLink) {
        return "https://invite.page.example/?link=https://google.com/" + contactLink +
                "&apn=" + "com.bratalia.newlocationtracking";
    }

    private void RunTimePermission() {
        // From Android 6.0 (M) the request is always sent and the picker opens only from the
        // permission callback; older versions grant permissions at install, so the picker opens at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},PERMISSION_REQUEST_CODE);
        } else {
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), PICK_CONTACT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked because exactly one permission is requested; an empty
        // result array, as on an interrupted request, does nothing.
        if(requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), PICK_CONTACT);
        }else if(grantResults.length > 0 && shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)){
            // asked again only while the user can still answer; a dismissed or permanently denied request ends here
            RunTimePermission();
        }
    }


    private void displayInterstitial() {
        // Skipping the call when the ad is absent or not yet loaded keeps the delayed runnable
        // from failing.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Holds one member card's views; static so it keeps no reference to the activity.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder{

        private CircleImageView image;
        private TextView name;
        private TextView number;
        private  CardView cardview;

        /**
         * View ids come from the layoutcircleusers layout inflated in onCreateViewHolder, and
         * every one of them must exist there.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.layouttrackingnumber2image);
            name = itemView.findViewById(R.id.layouttrackingnumber2name);
            number = itemView.findViewById(R.id.layouttrackingnumber2number);
            cardview = itemView.findViewById(R.id.layouttackingnumber2cardview);
        }
    }
}
