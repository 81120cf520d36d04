/*
 * Shows TorrentItems in a RecyclerView. Each item becomes two colored HTML lines, and one selected
 * row is tracked in selected_position and highlighted. Key, click and long-click handlers in the
 * view holder move the selection and report positions to an OnTorrentListListener. The text size
 * comes from the "textSizeList" preference (default 14), read at construction and again in
 * myNotifyDataSetChanged. addAll appends further pages, and currPage only stores a page number for
 * callers.
 */
package com.calsatix.nnmclient;

import static android.content.Context.MODE_PRIVATE;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class TorrentItemsAdapter extends RecyclerView.Adapter<TorrentItemsAdapter.TorrentLinkViewHolder> {

    /**
     * Starts at 0, so the first row is highlighted before any input; it is not reset when the list
     * is replaced.
     */
    private int selected_position = 0; // Позиция выбранной строки

    private Context context;
    private ArrayList<TorrentItems> torrentLinkArrayList;
    private OnTorrentListListener onTorrentListListener;
    private int sizeList = 0;
    /**
     * Set in onAttachedToRecyclerView; the key handler scrolls through it, so it is valid only
     * while attached.
     */
    private RecyclerView recyclerView;
    private int currPage;


    public TorrentItemsAdapter(Context context) {
        this.context = context;
        SharedPreferences sharedPrefs = context.getSharedPreferences("nnmcli", MODE_PRIVATE);
        sizeList = sharedPrefs.getInt("textSizeList", 14);
        this.torrentLinkArrayList = new ArrayList<>();
        this.currPage = 0;
    }

    /*
     Вызывается при создании вью холдера. Внутри метода инфлейтим(создаем вью) макет
     и на базе этой вью создаем вью-холдер.
    */
    @NonNull
    @Override
    public TorrentLinkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_torrent_link, parent, false);
        return new TorrentLinkViewHolder(v);
    }

    // Сохраняем recyclerView для прокрутки к выбранной строке
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        // Without an item animator, notifyItemChanged swaps the highlight at once instead of
        // animating the change.
        this.recyclerView.setItemAnimator(null);//отключили анимацию
    }

    // Геттеры и сеттеры для текущей страницы
    public int getCurrPage() {
        return currPage;
    }
    public void setCurrPage(int currPage) {
        this.currPage = currPage;
    }

    // Метод заполняет макет данными. Вызывается для каждого вью-холдера.
    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onBindViewHolder(@NonNull TorrentLinkViewHolder holder, int position) {

        TorrentItems currentLink = torrentLinkArrayList.get(position);
        String row;

        // Title, seeders, peers and size are put into the markup unescaped, so any tags left in
        // them are interpreted by Html.fromHtml.
        row = "<font color=\"#FFA500\">" + currentLink.getDate() + "</font>  ";

        row += "<font color=\"#F5FFFA\">" + currentLink.getTitle() + "</font> ";

        row += "(<font color=\"#228B22\"><b>" + currentLink.getSeeders() + "</b></font>/";

        row += "<font color=\"#8B0000\"><b>" + currentLink.getPeers() + "</b></font>) ";

        row += "<font color=\"#87CEFA\"><b>" + currentLink.getSize() + "</b></font> ";

        holder.textViewLink.setText(Html.fromHtml(row), TextView.BufferType.SPANNABLE);
        // sizeList is applied in scaled pixels and refreshed only through myNotifyDataSetChanged.
        holder.textViewLink.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeList);//14

        // Цвет строки в зависимости от выделения
        holder.itemView.setBackgroundColor(selected_position == position ? Color.DKGRAY : Color.BLACK);

        String row_category = "<font color=\"#B1B1B1\">" + currentLink.getCategoryName() + "</font> ";
        holder.textViewCategoryLink.setText(Html.fromHtml(row_category), TextView.BufferType.SPANNABLE);

        holder.setIsRecyclable(true);

        // Задаем цвет для вью
        if (position % 2 == 0) {
            holder.cardView.setBackgroundResource(R.drawable.second_line_rv);
            // Even rows use second_line_rv and odd rows use first_line_rv; the selected row uses
            // third_line_rv. Example: position 4 selected gives third_line_rv, and position 3
            // unselected gives first_line_rv.
            holder.cardView.setBackgroundResource(selected_position == position ? R.drawable.third_line_rv : R.drawable.second_line_rv);
        } else {
            holder.cardView.setBackgroundResource(R.drawable.first_line_rv);
            holder.cardView.setBackgroundResource(selected_position == position ? R.drawable.third_line_rv : R.drawable.first_line_rv);
        }
    }


    // Метод возвращает кол-во элементов списка.
    @Override
    public int getItemCount() {
        return torrentLinkArrayList.size();
    }


    /**
     * May stay null; every handler checks for null before calling it.
     */
    public void setOnTorrentListListener(OnTorrentListListener onTorrentListListener) {
        this.onTorrentListListener = onTorrentListListener;
    }

    // Вью-холдер
    class TorrentLinkViewHolder extends RecyclerView.ViewHolder {

        private TextView textViewLink, textViewCategoryLink;
        private CardView cardView;

        // Конструктор
        public TorrentLinkViewHolder(@NonNull View itemView) {
            super(itemView);

            textViewLink = itemView.findViewById(R.id.textViewLink);
            textViewCategoryLink = itemView.findViewById(R.id.textViewCategoryLink);
            cardView = itemView.findViewById(R.id.card_view);


            // listener по нажатию клавиш на одной из строк
            itemView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // -1 после отсоединения адаптера от recyclerView
                    if (getLayoutPosition() == RecyclerView.NO_POSITION)
                        return true;

                    // Any key event on the already selected row returns at once, so the
                    // confirm-key callback below fires only from a row that was not yet selected.
                    if (selected_position == getLayoutPosition())
                        return false;

                    // Выделяем новую строку
                    notifyItemChanged(selected_position);
                    // The old row is redrawn before the index changes and the new row after, so
                    // both backgrounds update.
                    selected_position = getLayoutPosition();
                    notifyItemChanged(selected_position);
                    // Прокручиваем список к текущей строке
                    recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, new RecyclerView.State(), selected_position);

                    // Если нажали на клавиатуру
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                        // The confirm keys are Enter, numpad Enter and D-pad center; they report
                        // the newly selected position.
                        if (onTorrentListListener != null) {
                            onTorrentListListener.OnTorrentLinkKeyEvent(getLayoutPosition());
                        }
                    }
                    // Returns false so the RecyclerView still handles focus movement for the key.
                    return false;
                }
            });

            // listener по нажатию на одну из строк (тач или мышь)
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 после отсоединения адаптера от recyclerView
                    if (getLayoutPosition() == RecyclerView.NO_POSITION)
                        return;

                    // Выделяем новую строку
                    notifyItemChanged(selected_position);
                    // A click always moves the selection, then reports the position, even when the
                    // row was already selected.
                    selected_position = getLayoutPosition();
                    notifyItemChanged(selected_position);

                    if (onTorrentListListener != null) {
                        onTorrentListListener.OnTorrentLinkClick(getLayoutPosition());
                    }
                }
            });

            // listener по долгому нажатию на одну из строк(мышь или тач)
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (onTorrentListListener != null) {
                        onTorrentListListener.OnTorrentLinkLongClick(getLayoutPosition());
                    }
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        }
    }

    // Добавляем новый список ссылок в нижней части списка
    @SuppressLint("NotifyDataSetChanged")
    public void addAll(ArrayList<TorrentItems> newList) {

        // The start index is taken before appending. Example: 50 rows plus 25 new ones notify an
        // insert of 25 items at 50, which covers positions 50 to 74.
        int start = torrentLinkArrayList.size();
        torrentLinkArrayList.addAll(newList);
        notifyItemRangeInserted(start, newList.size());
    }

    // Геттер и сеттер списка ссылок
    public ArrayList<TorrentItems> getTorrentLinkArrayList() {
        // Returns the live list; changes made through it need a matching notify call.
        return torrentLinkArrayList;
    }

    public void setTorrentLinkArrayList(ArrayList<TorrentItems> torrentLinkArrayList) {
        // The list is used as given, not copied, and selected_position keeps its old value.
        this.torrentLinkArrayList = torrentLinkArrayList;
        myNotifyDataSetChanged();
    }

    // Интерфейс для RecyclerView
    interface OnTorrentListListener {
        void OnTorrentLinkClick(int position);

        void OnTorrentLinkKeyEvent(int position);

        void OnTorrentLinkLongClick(int position);
    }

    // notifyDataSetChanged (переделанный)
    public void myNotifyDataSetChanged() {

        // Обновляю текущие настройки
        SharedPreferences sharedPrefs = context.getSharedPreferences("nnmcli", MODE_PRIVATE);
        // Re-reads the text size so a changed setting shows on this full rebind.
        sizeList = sharedPrefs.getInt("textSizeList", 14);

        super.notifyDataSetChanged();
    }

}
