/*
 * Binds each DetectInfo to a row that shows an icon, a label, the detection name and the file
 * path, and forwards taps to a single listener. setMalwareList keeps the caller's list object
 * instead of a copy, so the rows read the same list the activity edits, and each change needs
 * another setMalwareList call to notify the view. A row click looks up the row's current adapter
 * position and hands the item and that position to the listener.
 */
package com.melridex.vguard3;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.branovex.sdk.vguard3.data.DetectInfo;
import com.melridex.synapse.R;

import java.util.ArrayList;
import java.util.List;

public class ScanResultAdapter extends RecyclerView.Adapter<ScanResultAdapter.ViewHolder>
{
    /**
     * Receives the tapped DetectInfo and its adapter position at the moment of the tap.
     */
    public interface OnItemClickListener
    {
        void onItemClick(DetectInfo malwareName, int position);
    }

    private List<DetectInfo> mMalwareList = new ArrayList<>();
    private Context mContext;
    /**
     * Taken once from the context so that every bind can look up installed apps.
     */
    private PackageManager mPackageManager;
    private OnItemClickListener mListener;

    public ScanResultAdapter(Context context) {
        mContext = context;
        mPackageManager = mContext.getPackageManager();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        ImageView appIcon;
        TextView appName;
        TextView appPath;
        TextView appDetectedName;

        public ViewHolder(View itemView)
        {
            super(itemView);
            appIcon = itemView.findViewById(R.id.appIcon);
            appName = itemView.findViewById(R.id.appName);
            appPath = itemView.findViewById(R.id.appPath);
            appDetectedName = itemView.findViewById(R.id.appDetectedName);
            itemView.setOnClickListener(view -> handleItemClick(view));
        }

        void handleItemClick(View view)
        {
            // NO_POSITION comes back while the row is being removed or a data change has not yet
            // been laid out. Such taps are ignored, as are taps when no listener is set.
            int position = getAdapterPosition();

            if(mListener == null)
                return;

            if(position == RecyclerView.NO_POSITION)
                return;

            // 클릭 이벤트 호출
            mListener.onItemClick(mMalwareList.get(position), position);
        }

        public void bind(DetectInfo info)
        {
            // An app whose package is installed shows its own icon and label. A package that
            // cannot be found, and every non-app file, falls back to the default app icon and the
            // FILE.ANDROID label.
            if (info.getFileType() == DetectInfo.FileType.APP)
            {
                ApplicationInfo applicationInfo = null;
                try
                {
                    applicationInfo = mPackageManager.getApplicationInfo(info.getPkgName(), PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }

                appIcon.setImageDrawable(applicationInfo != null ? mPackageManager.getApplicationIcon(applicationInfo) : mContext.getResources().getDrawable(android.R.drawable.sym_def_app_icon));
                appName.setText(applicationInfo != null ? mPackageManager.getApplicationLabel(applicationInfo) : "FILE.ANDROID");
            }
            else
            {
                appIcon.setImageDrawable(mContext.getResources().getDrawable(android.R.drawable.sym_def_app_icon));
                appName.setText("FILE.ANDROID");
            }

            appDetectedName.setText(info.getDetectName());
            appPath.setText(info.getFilePath());
        }
    };

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.vg3_scan_result_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(mMalwareList.get(position));
    }

    @Override
    public int getItemCount() {
        return mMalwareList.size();
    }

    public void setMalwareList(List<DetectInfo> malwareList) {
        // Replaces the reference and redraws every row; no per-item change events are sent.
        mMalwareList = malwareList;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }
}
