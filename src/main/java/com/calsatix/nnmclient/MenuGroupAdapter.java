/*
 * Draws each drawer entry with a layout chosen by its group code and parent_id, and gives forum
 * rows a popup to open them or toggle them in quick access. The adapter keeps no favorites state
 * of its own: it reads the "nnmcli" favorityMenu string while binding rows and forwards popup
 * choices to the OnImageButtonListener set by the activity. The listener updates preferences and
 * calls notifyDataSetChanged, so rows are bound again with the new state.
 */
package com.calsatix.nnmclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import java.util.ArrayList;

public class MenuGroupAdapter extends ArrayAdapter<GroupItems> {
    private Context context;
    /**
     * The same list the ArrayAdapter was built with; getView and getSize read it directly.
     */
    private ArrayList<GroupItems> items;
    private MenuGroupAdapter.OnImageButtonListener onImageButtonListener;
    private SharedPreferences sharedPrefs;
    static class ViewHolder {
        public ImageView imageView;
        public TextView textView;
        public ImageButton imageButton;
    }

    public void setItems(ArrayList<GroupItems> items) {
        this.items = items;
    }

    public int getSize() {
        return items.size();
    }

    public void setOnImageButtonListener(MenuGroupAdapter.OnImageButtonListener listener){
        onImageButtonListener = listener;
    }

    public MenuGroupAdapter(Context context, ArrayList<GroupItems> items) {
        super(context, R.layout.first_list_item, items);
        this.context = context;
        this.items = items;
        sharedPrefs = context.getSharedPreferences("nnmcli", Context.MODE_PRIVATE);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);

        if (items.get(position).group == 2) {
            convertView = inflater.inflate(R.layout.divider_list_item, null, true);
            return convertView;
        }
        else if (items.get(position).group == 1) {
                if (items.get(position).parent_id == 0) {
                    convertView = inflater.inflate(R.layout.second_list_item, null, true);
                } else {
                    convertView = inflater.inflate(R.layout.third_list_item, null, true);
                }
            }
            else if (items.get(position).group == 0) {
                convertView = inflater.inflate(R.layout.third_list_item, null, true);
            }
            else if (items.get(position).group == 3) {
                convertView = inflater.inflate(R.layout.first_list_item, null, true);
            }
            else if (items.get(position).group == 4) {
                convertView = inflater.inflate(R.layout.back_list_item, null, true);
            }
            final ViewHolder holder = new ViewHolder();
            holder.textView = convertView.findViewById(R.id.label);
            holder.textView.setText(items.get(position).name);

            convertView.setTag(holder);

            holder.imageView = convertView.findViewById(R.id.icon);
            Resources res = context.getResources();
            // Rows default to a right chevron; group 3 rows use their id as a drawable resource id
            // and group 4 back rows get a left arrow.
            int id_image = res.getIdentifier("ic_chevron_right", "drawable", context.getPackageName());
            if (items.get(position).group == 3) {
                id_image = items.get(position).id;
            }
            else if (items.get(position).group == 4) {
                id_image = res.getIdentifier("ic_keyboard_arrow_left", "drawable", context.getPackageName());
            }

            holder.imageView.setImageResource(id_image);

            // The quick-access button is wired only for rows below the top level whose group is 0
            // or 1.
            if (items.get(position).parent_id != 0 && (items.get(position).group == 0 || items.get(position).group == 1 )) {
                holder.imageButton = convertView.findViewById(R.id.selectButton);
                String favorityMenu = sharedPrefs.getString("favorityMenu", "");
                Boolean isFavorite = false;
                // Favorite state is captured when the row is bound, so the popup offers add or
                // remove to match; both choices call the same toggling callback, and the rebind
                // after notifyDataSetChanged refreshes the captured value.
                if (favorityMenu.indexOf("!"+items.get(position).id+"!") != -1) isFavorite = true;
                final Boolean finalIsFavorite = isFavorite;
                holder.imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final PopupMenu popupMenu = new PopupMenu(getContext(), v);
                        popupMenu.getMenu().add(Menu.FIRST,R.id.open_item,Menu.FIRST,"Открыть");
                        if (!finalIsFavorite) {
                            popupMenu.getMenu().add(Menu.FIRST,R.id.add_favority_item,Menu.FIRST+1,"Добавить в быстрый доступ");
                        } else {
                            popupMenu.getMenu().add(Menu.FIRST,R.id.del_favority_item,Menu.FIRST+2,"Убрать из быстрого доступа");
                        }
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                switch (item.getItemId()) {
                                    case R.id.add_favority_item:
                                        if (onImageButtonListener != null) {
                                            onImageButtonListener.OnImageButtonClick(position);
                                        }
                                        return true;
                                    case R.id.del_favority_item:
                                        if (onImageButtonListener != null) {
                                            onImageButtonListener.OnImageButtonClick(position);
                                        }
                                        return true;
                                    case R.id.open_item:
                                        if (onImageButtonListener != null) {
                                            onImageButtonListener.OnItemsButtonClick(position);
                                        }
                                        return true;
                                    default:
                                        return false;
                                }
                            }
                        });
                        popupMenu.show();
                    }
                });
            }
        return convertView;
    }

    /**
     * Callbacks receive the row position, which the activity maps back into its own menu list.
     */
    interface OnImageButtonListener {
        void OnImageButtonClick(int position);
        void OnItemsButtonClick(int position);
    }
}
