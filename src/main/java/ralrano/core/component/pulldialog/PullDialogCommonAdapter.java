/*
 * Backs a pull-down menu list. The caller's entries become button rows, and optional title, exit
 * and cancel texts are inserted into that same list as extra beans. A parallel types array records
 * each row's kind by position. getView uses that array to pick a layout and to decide whether a
 * recycled row can be reused. When a title is given, it is row 0 and cannot be clicked.
 */
package ralrano.core.component.pulldialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ralrano.core.R;

import java.util.List;

public class PullDialogCommonAdapter extends BaseAdapter {
   
    /**
     * This is the caller's own list; the constructor inserts the title, exit and cancel beans into
     * it, so the caller sees them too.
     */
    private List<PullDialogCommonBean> items;

    public final static int TYPE_BUTTON = 0;
    public final static int TYPE_TITLE = 1;
    public final static int TYPE_EXIT = 2;
    public final static int TYPE_CANCEL = 3;
   
    /**
     * Holds the row kind for each position. Slots that are never set stay 0, which is TYPE_BUTTON,
     * so the caller's entries need no explicit marking.
     */
    private int[] types;

    private Context context;
    private boolean isTitle = false;

    public PullDialogCommonAdapter(Context context, String title, List<PullDialogCommonBean> items, String exit, String cancel) {
        this.items = items;
        // The array is sized before any insertion. With 2 entries plus a title, exit and cancel,
        // the length is 5: the title takes 0, the entries 1 and 2, exit 3 and cancel 4.
        this.types = new int[this.items.size() + 3];
        this.context = context;
        if (title != null && !title.equals("")) {
            this.types[0] = TYPE_TITLE;
            isTitle = true;
            this.items.add(0, new PullDialogCommonBean(title, false));
        }
        if (exit != null && !exit.equals("")) {
            // The current size is the index the appended bean will occupy, so its type lands on
            // the same row.
            this.types[this.items.size()] = TYPE_EXIT;
            this.items.add(new PullDialogCommonBean(exit, false));
        }
        if (cancel != null && !cancel.equals("")) {
            this.types[this.items.size()] = TYPE_CANCEL;
            this.items.add(new PullDialogCommonBean(cancel, false));
        }
       
    }
    
    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    
    @Override
    public boolean isEnabled(int position) {
        // Only row 0 is disabled, and only when a title was inserted there.
        if (position == 0 && isTitle) {
            return false;
        } else {
            return super.isEnabled(position);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        ViewHolder holder = null;
        PullDialogCommonBean itemBean = (PullDialogCommonBean) getItem(position);
        int type = this.types[position];
       
        // A recycled row is reused only when its holder's kind matches this row's kind; otherwise
        // a fresh layout is inflated and tagged.
        if ((convertView == null || ((ViewHolder) convertView.getTag()).type != type)) {
            holder = new ViewHolder();
            if (type == TYPE_CANCEL) {
                convertView = View.inflate(this.context, R.layout.pull_dialog_menu_cancel, null);
            } else if (type == TYPE_BUTTON) {
                // Button rows pick between two layouts by the bean's group flag.
                if (itemBean.isGroup()) {
                    convertView = View.inflate(this.context, R.layout.pull_dialog_menu_groupbutton, null);
                } else {
                    convertView = View.inflate(this.context, R.layout.pull_dialog_menu_button, null);
                }
                
            } else if (type == TYPE_TITLE) {
                convertView = View.inflate(this.context, R.layout.pull_dialog_menu_title, null);
            } else if (type == TYPE_EXIT) {
                convertView = View.inflate(this.context, R.layout.pull_dialog_menu_exit, null);
            }
           
            // Every layout inflated above must provide a TextView with id text, or holder.text
            // stays null.
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.type = type;
           
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        holder.text.setText(itemBean.getItemName());

        return convertView;
    }

    static class ViewHolder {
        TextView text;
        int type;
     }
}
