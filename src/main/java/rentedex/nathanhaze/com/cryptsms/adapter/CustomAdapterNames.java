/*
 * Builds the rows of the conversation list, each showing a contact name (or the phone address when
 * the name is empty) above the message text. The row count comes from the list given to the
 * ArrayAdapter superclass, while getView reads the separate entries field at the same position, so
 * the two must line up. The three-argument constructor makes them the same list.
 */
package rentedex.nathanhaze.com.cryptsms.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import rentedex.nathanhaze.com.cryptsms.R;
import rentedex.nathanhaze.com.cryptsms.Sms;

import java.util.ArrayList;
import java.util.List;

public class CustomAdapterNames extends ArrayAdapter<Sms> {

    private List<Sms> entries;

    public CustomAdapterNames(Activity context, int listId) {
        super(context, listId);
        entries = new ArrayList<>();
    }
    public CustomAdapterNames(Activity context, int listId, List<Sms> names) {
        super(context, listId, names);
        this.entries = names;
    }
    /**
     * Appends only when entries holds no equal element under Sms.equals, creating the list first
     * if it is null.
     */
    public void addName(Sms name) {
        if(entries == null) {
            entries = new ArrayList<>();
        }
        if(!entries.contains(name))
            entries.add(name);

    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row and attaches a fresh holder as its tag; a null entry yields
        // a blank row.
        LayoutInflater inflater =
                (LayoutInflater) parent.getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.grid_item, null);

        ViewHolder item = new ViewHolder();
        item.name = itemView
                .findViewById(R.id.name);
        item.message = itemView.findViewById(R.id.tv_message);
        itemView.setTag(item);

        Sms sms = entries.get(position);
        if (sms == null) {
            return itemView;
        }
        String name = sms.getName();
        if (name != null && !name.isEmpty()) {
            item.name.setText(name);
        } else {
            item.name.setText(sms.getAddress());
        }
        item.message.setText(sms.getMsg());
        return itemView;
    }

    public static class ViewHolder {
        public TextView message;
        public TextView name;
    }
}
