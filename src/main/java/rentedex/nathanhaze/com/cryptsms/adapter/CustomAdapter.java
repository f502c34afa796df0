/*
 * Feeds a RecyclerView with one conversation's messages, picking a layout by sender and decrypting
 * any message that looks encrypted. getItemViewType maps an Sms type of "2" to MINE and any other
 * type to THEM, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills in the
 * text, bubble background, date and read state. All bindings share the list and key given at
 * construction, and callers change the list through updateArray or insertSms.
 */
package rentedex.nathanhaze.com.cryptsms.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import rentedex.nathanhaze.com.cryptsms.CryptoHelper;
import rentedex.nathanhaze.com.cryptsms.R;
import rentedex.nathanhaze.com.cryptsms.Sms;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

public class CustomAdapter extends RecyclerView.Adapter<CustomAdapter.ViewHolder>{

    /**
     * Held by reference: the list-taking constructor and updateArray store the caller's own list,
     * so insertSms also adds to that list.
     */
    private List<Sms> entries;
    private static final int MINE = 1;
    private static final int THEM = 2;
    /**
     * Key passed to CryptoHelper.decrypt for every message treated as encrypted.
     */
    private String key;
    private Context context;
    public CustomAdapter(Activity activity, int listId, String key, Context context) {
        entries = new ArrayList<>();
        this.key = key;
        this.context = context;
    }
    public CustomAdapter(Activity activity, int listId, ArrayList<Sms> names, String key, Context context) {
        this.entries = names;
        this.key = key;
        this.context = context;
    }

    /**
     * Returns 0 when no list is set.
     */
    public int getCount() {
        return entries == null ? 0 : entries.size();
    }

    /**
     * Swaps in a new list without notifying the RecyclerView, so call a notify method afterwards
     * to refresh the view.
     */
    public void updateArray(List<Sms> entries) {
        this.entries = entries;
    }

    public List<Sms> getEntries() {
        return this.entries;
    }

    public void insertSms(Sms sms) {
        entries.add(sms);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = null;
        // Any view type other than THEM uses the "you" layout.
        if(viewType == THEM)
        view = layoutInflater.inflate(R.layout.grid_item_them, parent, false);
        else
        view = layoutInflater.inflate(R.layout.grid_item_you, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry counts as MINE. For example, type "1" gives THEM and type "2" gives MINE.
        Sms sms = entries.get(position);
        if(sms != null && !sms.getType().equals("2"))
            return THEM;
        return MINE;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Sms sms = entries.get(position);
        if (sms == null) {
            return;
        }
        if (sms != null) {
            // Padding is saved first because setting a background drawable can replace the view's
            // padding with the drawable's own; it is restored after the background is set.
            int paddingBottom = holder.root.getPaddingBottom();
            int paddingLeft = holder.root.getPaddingLeft();
            int paddingRight = holder.root.getPaddingRight();
            int paddingTop = holder.root.getPaddingTop();

            // Text starting with "AB", or flagged as encrypted, is decrypted whole. On a
            // GeneralSecurityException the bubble shows an error text and keeps its current
            // background.
            if (sms.getMsg().startsWith("AB") || sms.getEncrypted()) {
                try {
                    holder.tvMessage.setText(CryptoHelper.decrypt(sms.getMsg(), key));
                    holder.root.setBackgroundResource(R.drawable.black_cell);
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                    holder.tvMessage.setText("Error while decrypting");
                }
            }else if (sms.getMsg().contains(":AB") ) {

                try {
                    // For text containing ":AB", the part from the first colon onward is
                    // decrypted. For "Bob:AB12", index is 3 and the substring passed is ":AB12".
                    int index = sms.getMsg().indexOf(":");
                    holder.tvMessage.setText(CryptoHelper.decrypt(sms.getMsg().substring(index, sms.getMsg().length()), key));
                    holder.root.setBackgroundResource(R.drawable.black_cell);
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                    holder.tvMessage.setText("Error while decrypting");
                }
            } else {
                holder.tvMessage.setText(sms.getMsg());
                // Plain text gets the my_cell bubble for type "2" and their_cell for any other
                // type; below API 16 the background is left unchanged.
                if (sms.getType().equals("2")) {
                    if (android.os.Build.VERSION.SDK_INT >= 16) {
                        holder.root.setBackgroundResource(R.drawable.my_cell);
                    }
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= 16) {
                        holder.root.setBackgroundResource(R.drawable.their_cell);
                    }
                }
            }
            holder.root.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            holder.tvDate.setText(sms.getDate());
            // state is null when the inflated layout has no tv_read view.
            if (holder.state != null) {
                holder.state.setText(sms.getReadState());
            }
        }
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView state;
        TextView tvMessage;
        TextView tvDate;
        LinearLayout root;


        ViewHolder(View itemView) {
            super(itemView);
            state = itemView.findViewById(R.id.tv_read);
            tvMessage = itemView.findViewById(R.id.name);
            tvDate = itemView.findViewById(R.id.date);
            root = itemView.findViewById(R.id.root_view);

        }
    }

}
