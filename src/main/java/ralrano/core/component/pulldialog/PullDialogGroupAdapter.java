/*
 * Backs a pull-down menu of selectable entries, each drawn with a check image whose selected state
 * mirrors its bean. The constructor inserts optional title, exit and cancel beans into the
 * caller's list and records each row's kind by position in a types array. Flags remember which
 * extras were added so getItems can strip them again. Only button rows show and sync the check
 * image. When a title is present, it is row 0 and cannot be clicked.
 */
package ralrano.core.component.pulldialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ralrano.core.R;

import java.util.List;

public class PullDialogGroupAdapter extends BaseAdapter {
   
    private List<PullDialogGroupBean> items;

    public final static int TYPE_BUTTON = 0;
    public final static int TYPE_TITLE = 1;
    public final static int TYPE_EXIT = 2;
    public final static int TYPE_CANCEL = 3;
   
    /**
     * Row kind per position; slots that are never set stay 0, which is TYPE_BUTTON.
     */
    private int[] types;

    private Context context;
    private boolean isTitle = false;
    /**
     * These flags tell getItems exactly which added rows to remove.
     */
    private boolean isExit = false;
    private boolean isCancel = false;
   
    /**
     * Removes the added rows from the shared list itself, so getCount shrinks and the adapter's
     * rows change afterwards.
     */
    public List<PullDialogGroupBean> getItems(){
    	if(isTitle){
    		items.remove(0);
    	}
    	
    	// Cancel is appended last, so it comes off first; exit is then the last element.
    	if(isCancel){
    		items.remove(items.size()-1);
    	}
    	
    	if(isExit){
    		items.remove(items.get(items.size()-1));
    	}
    	
    	return items;
    }

    public PullDialogGroupAdapter(Context context, String title, List<PullDialogGroupBean> items, String exit, String cancel) {
        this.items = items;
        // The array is sized before insertion. With 3 entries plus a title, exit and cancel, the
        // length is 6: the title takes 0, the entries 1 to 3, exit 4 and cancel 5.
        this.types = new int[this.items.size() + 3];
        this.context = context;
        if (title != null && !"".equals(title)) {
            this.types[0] = TYPE_TITLE;
            isTitle = true;
            this.items.add(0, new PullDialogGroupBean(title,"", false, false));
        }
        if (exit != null && !"".equals(exit)) {
            // The current size equals the index the appended bean will take, keeping the type
            // aligned with its row.
            this.types[this.items.size()] = TYPE_EXIT;
            isExit = true;
            this.items.add(new PullDialogGroupBean(exit,"", false, false));
        }
        if (cancel != null && !"".equals(cancel)) {
            this.types[this.items.size()] = TYPE_CANCEL;
            isCancel = true;
            this.items.add(new PullDialogGroupBean(cancel,"", false, false));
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
        if (position == 0 && isTitle) {
            return false;
        } else {
            return super.isEnabled(position);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        PullDialogGroupBean itemBean = (PullDialogGroupBean) getItem(position);
        int type = this.types[position];

        // A recycled view is reused only if its holder's kind matches; otherwise a layout for this
        // kind is inflated.
        if ((convertView == null || ((ViewHolder) convertView.getTag()).type != type)) {
            holder = new ViewHolder();
            if (type == TYPE_CANCEL) {
                convertView = View.inflate(this.context, R.layout.pull_dialog_menu_cancel, null);
            } else if (type == TYPE_BUTTON) {
                convertView = View.inflate(this.context, R.layout.pull_dialog_menu_groupitem, null);
                 // Only button rows look up the check image; holder.cb stays null for other kinds.
                 holder.cb = (ImageView) convertView.findViewById(R.id.group_cb);
            } else if (type == TYPE_TITLE) {
                convertView = View.inflate(this.context, R.layout.pull_dialog_menu_title, null);
            } else if (type == TYPE_EXIT) {
                convertView = View.inflate(this.context, R.layout.pull_dialog_menu_exit, null);
            }
           
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.type = type;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Applied on every bind because a recycled button view may still show another row's
        // selection.
        if(type == TYPE_BUTTON){
	        if(itemBean.isSelected()){
	        	 holder.cb.setSelected(true);
        		 itemBean.setSelected(true);
	        }else{
       		  	 holder.cb.setSelected(false);
       		  	 itemBean.setSelected(false);
	        }
        }
        holder.text.setText(itemBean.getItemName());
   

        return convertView;
    }

    static class ViewHolder {
        TextView text;
        ImageView cb;
        int type;
     }
}
