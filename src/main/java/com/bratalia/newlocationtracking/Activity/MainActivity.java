/*
 * Shows the signed-in user's circles as a live list read from Circles/<uid>, with two buttons that
 * open the create and join screens. Each row is bound from a CircleModel and, when tapped, starts
 * LocateActivity with that circle's pin, name and type. The adapter is built and starts listening
 * in onCreate and stops in onDestroy, so the rows follow database changes for as long as the
 * activity exists.
 */
package com.bratalia.newlocationtracking.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.bratalia.newlocationtracking.R;
import com.bratalia.newlocationtracking.Utils.CircleModel;

public class MainActivity extends AppCompatActivity {

    /**
     * Built in onCreate and needed again by onDestroy to stop listening, so onDestroy relies on
     * onCreate having got as far as assigning it.
     */
    private FirebaseRecyclerAdapter<CircleModel, ViewHolder> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btncreatecircle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CreateCircleActivity.class));
            }
        });

        findViewById(R.id.btnjoincircle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, JoinCircleActivity.class));
            }
        });

        //the user's circles, kept live
        String currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Each child of Circles/<uid> becomes one row, converted to CircleModel; the getUid call
        // above throws if no user is signed in, since getCurrentUser then gives null.
        FirebaseRecyclerOptions<CircleModel> options = new FirebaseRecyclerOptions.Builder<CircleModel>()
                .setQuery(FirebaseDatabase.getInstance().getReference().child("Circles").child(currentUserId), CircleModel.class)
                .build();

        mAdapter = new FirebaseRecyclerAdapter<CircleModel, ViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull ViewHolder holder, int position, @NonNull final CircleModel model) {
                holder.name.setText(model.getCirclename());
                // The listener captures this row's model, so each row opens its own circle even
                // when holders are reused.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, LocateActivity.class);
                        // The circle reaches LocateActivity only through these three string
                        // extras.
                        intent.putExtra("circlepin", model.getCirclepin());
                        intent.putExtra("circlename", model.getCirclename());
                        intent.putExtra("circletype", model.getCircletype());
                        startActivity(intent);
                    }
                });
            }

            @NonNull
            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // attachToRoot is false because the RecyclerView attaches the row itself; this
                // built-in layout holds one TextView with id text1, which the ViewHolder looks up.
                return new ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(android.R.layout.simple_list_item_1, parent, false));
            }
        };

        RecyclerView recyclerView = findViewById(R.id.circlerecyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        // Without startListening no data arrives and the list stays empty.
        mAdapter.startListening();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAdapter.stopListening();
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(android.R.id.text1);
        }
    }
}
