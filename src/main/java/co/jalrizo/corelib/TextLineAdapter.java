/*
 * Keeps the log lines in an in-memory list and shows each one through a ViewHolder inflated from
 * R.layout.textline. Lines are only appended one at a time or cleared all together, and each
 * change is reported to RecyclerView.
 */
package co.jalrizo.corelib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Rows of the log viewer, one TextView per log line. Called on the main thread only.
 */
public class TextLineAdapter extends RecyclerView.Adapter<TextLineAdapter.ViewHolder> {

    private Context mContext;
    private ArrayList<TextLine> mLines = new ArrayList<TextLine>();

    public TextLineAdapter(Context context) {
        mContext = context;
    }

    public void addTextLine(TextLine line) {
        mLines.add(line);
        // After the add the new line sits at size - 1, so the notice must follow the add, not come
        // before it.
        notifyItemInserted(mLines.size() - 1);
    }

    public void clear() {
        mLines.clear();
        // The count is now zero, so every row already bound is stale and a full refresh is
        // reported.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.textline, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position indexes mLines directly, which holds because getItemCount reports the size of
        // mLines.
        holder.text.setText(mLines.get(position).Text());
    }

    @Override
    public int getItemCount() {
        return mLines.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView text;

        public ViewHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.textline);
        }
    }
}
