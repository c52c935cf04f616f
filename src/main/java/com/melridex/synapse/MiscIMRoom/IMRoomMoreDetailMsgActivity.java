/*
 * Shows the full text of a message, passed in as an intent extra, on a titled screen whose back
 * button just finishes the activity. onCreate first asks SynapseService whether the app should
 * stop, and sets up views only after that check passes. It also wires a ListView to an adapter
 * over a list the activity owns, and each row shows one string through a recycled view holder.
 */
package com.melridex.synapse.MiscIMRoom;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melridex.synapse.BaseActivity;
import com.melridex.synapse.R;
import com.melridex.synapse.SynapseService;

import java.util.ArrayList;
import java.util.List;

public class IMRoomMoreDetailMsgActivity extends BaseActivity {


    private ListView mListView = null;
    private IMRoomMoreDetailMsgListAdapter mMsgListAdapter = null;
    private ArrayList<String> mMsgList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imroom_more_detail_msg);

        // When the check returns true, the activity reports RESULT_CANCELED to its caller and
        // finishes, and the return stops the rest of onCreate from running.
        boolean b = SynapseService.doCheckDead(this);
        if (b){
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        TextView tvTitle = (TextView)findViewById(R.id.imroom_more_detail_msg_tvTitle);
        mListView = (ListView)findViewById(R.id.imroom_more_detail_msg_lvMsg);

        tvTitle.setText("상세 보기");

        View backBtn = findViewById(R.id.imroom_more_detail_msg_btnBack);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mMsgList = new ArrayList<String>();
        mMsgListAdapter = new IMRoomMoreDetailMsgListAdapter(this, mMsgList);
        mListView.setAdapter(mMsgListAdapter);

        Intent intent = getIntent();
        // If the caller put no extra under this key, getStringExtra returns null and the TextView
        // shows no text.
        String strFullMsg = intent.getStringExtra("com.melridex.synapse.IM.Msg.FullText");

        TextView msgAll = (TextView)findViewById(R.id.imroom_more_detail_msg_tvMsg);
        msgAll.setText(strFullMsg);

    }

    public class IMRoomMoreDetailMsgListAdapter extends ArrayAdapter<String>{

        private LayoutInflater mLayoutInflater;
        public IMRoomMoreDetailMsgListAdapter(Context context, List<String> objects){
            super(context, R.layout.imroom_more_detail_msg_item, objects);
            mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A row is inflated only when the ListView has no view to recycle, and the holder
            // stored in the tag saves a findViewById on every later reuse.
            if (null == convertView) {
                convertView = mLayoutInflater.inflate(R.layout.imroom_more_detail_msg_item, parent, false);
                holder = new ViewHolder();
                holder.tvMsg = (TextView) convertView.findViewById(R.id.imroom_more_detail_msg_item_tvMsg);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }

            String msg = getItem(position);
            holder.tvMsg.setText(msg);

            return convertView;
        }

        public class ViewHolder {
            public TextView tvMsg;

            private ViewHolder() {}
        }
    }
}
