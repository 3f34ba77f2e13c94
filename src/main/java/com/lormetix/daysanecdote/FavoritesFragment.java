/*
 * Lists anecdotes flagged as favorites and lets the user share or unflag them. A CursorLoader
 * subclass queries favorite rows ordered by grade off the main thread. onLoadFinished swaps the
 * cursor into an adapter that decrypts each entry into rows whose views are cached in a ViewHolder
 * tag. Popup actions change the database, notify the listener and reload through restartLoader,
 * while pendingId carries an item id across that reload so the list can scroll to it.
 */
package com.lormetix.daysanecdote;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lormetix.common.SubstitutionCipher;

import java.lang.ref.WeakReference;

/**
 * Фрагмент для отображения избранных анекдотов
 */
public class FavoritesFragment extends androidx.fragment.app.Fragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
    private Context context;
    private AppDatabase database;
    private SubstitutionCipher cipher;
    private CursorAdapter adapter;
    /**
     * Optional receiver of favorite changes; it gets the row id for a single removal and -1 after
     * all favorites are cleared.
     */
    ItemFavoriteListener listener;
    private ListView listView;
    /**
     * Row id to scroll to after the next load, or -1 for none; restartLoader sets it and
     * onLoadFinished consumes it.
     */
    private long pendingId = -1;

    /**
     * Stored as each row view's tag; idView keeps the row id as text, which removeFavorite parses
     * back, and entryView keeps the decrypted text that shareEntry sends.
     */
    private class ViewHolder {
        TextView idView;
        TextView entryView;
        TextView authorView;
    }


    /**
     * Загрузчик данных
     */
    static class FavoritesLoader extends androidx.loader.content.CursorLoader {
        Context context;

        FavoritesLoader(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Cursor loadInBackground() {
            // Both clauses are set right before getQuery builds the SQL text, so the text reflects
            // this loader's filter and order whatever was set on the table object before.
            AppDatabase database = AppDatabase.getInstance(context);
            BaseTable table = database.findTable("msg");
            table.setOrderClause("A1.grade DESC");
            table.setWhereClause("A1.favorite=1");
            return database.rawQuery(table.getQuery());
        }
    }


    /**
     * Задача "удаления" всех избранных анекдотов
     */
    static class ClearFavoritesTask extends AsyncTask<Void, Void, Void> {
        /**
         * A weak reference lets the fragment be collected while the task is pending; both
         * callbacks return early if it is gone.
         */
        private WeakReference<FavoritesFragment> fragmentRef;

        ClearFavoritesTask(FavoritesFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... params) {
            FavoritesFragment fragment = getFragment();
            if (fragment == null)
                return null;
            // Rows are kept; one statement resets the favorite flag on every msg row, run on the
            // background thread.
            fragment.database.execInTransaction("update msg set favorite=0");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            FavoritesFragment fragment = getFragment();
            if (fragment == null)
                return;
            // -1 tells the listener that all favorites changed rather than a single row; the
            // reload that follows has no row to scroll to.
            if (fragment.listener != null)
                fragment.listener.onFavoriteChanged(-1, false);
            fragment.restartLoader(-1);
        }

        private FavoritesFragment getFragment() {
            return fragmentRef.get();
        }
    }


    /**
     * Collection view adapter
     */
    private class FavoritesAdapter extends CursorAdapter {
        /**
         * Column indexes are looked up on the first bound row and reused, which relies on every
         * swapped-in cursor coming from the same query with the same column order.
         */
        private boolean columnsBound = false;
        private int idColumn;
        private int entryColumn;
        private int authorColumn;

        FavoritesAdapter(Context context, Cursor cursor, int flags) {
            super(context, cursor, flags);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return null;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Определить индексы столбцов
            if (!columnsBound && cursor != null) {
                idColumn = cursor.getColumnIndex("_id");
                entryColumn = cursor.getColumnIndex("entry");
                authorColumn = cursor.getColumnIndex("author");
                columnsBound = true;
            }

            // Прочитать очередной ряд
            ViewHolder viewHolder = (ViewHolder) view.getTag();
            if (viewHolder != null) {
                long id = AppDatabase.getLongAt(cursor, idColumn);
                // Entries are stored encrypted by the updater service, which builds its cipher
                // from the same alphabets and shift, so decrypt restores the readable text.
                String entry = cipher.decrypt(AppDatabase.getStringAt(cursor, entryColumn));
                String author = AppDatabase.getStringAt(cursor, authorColumn);

                viewHolder.idView.setText(String.valueOf(id));
                viewHolder.entryView.setText(entry);
                viewHolder.authorView.setText(author);
            }
        }

        /**
         * When the activity is present and no view is recycled, this inflates and tags a row
         * itself, so the base class gets a non-null view and goes straight to binding it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            androidx.fragment.app.FragmentActivity activity = getActivity();
            if (convertView == null && activity != null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.row_view, null);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.idView = convertView.findViewById(R.id.msgId);
                viewHolder.entryView = convertView.findViewById(R.id.msgEntry);
                // The font size is read only when a row is inflated; recycled rows keep the size
                // they were created with.
                viewHolder.entryView.setTextSize(MainActivity.fontSize);
                viewHolder.authorView = convertView.findViewById(R.id.msgAuthor);
                viewHolder.authorView.setTextSize(MainActivity.fontSize);

                convertView.setTag(viewHolder);
            }

            return super.getView(position, convertView, parent);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        // The alphabets and shift match those in MsgUpdaterService; changing either side alone
        // makes stored entries decrypt to the wrong text.
        this.cipher = new SubstitutionCipher(
            "\u0435\u0451\u0436\u0437\u0438\u0430\u0431\u0432\u0433\u0434\u0439\u043a\u043b\u043c\u043d\u043e\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u043f\u0440\u0441\u0442\u0443\u0444\u0445",
            "jklmnopqabcdefghirstuvwxyz",
            (byte) 13
        );
        this.database = AppDatabase.getInstance(this.context);
        this.adapter = new FavoritesAdapter(this.context, null, 0);
        FavoritesFragment.this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.catalog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Связать списковое представление с адаптером
        listView = view.findViewById(android.R.id.list);
        // The empty-state view is added to the list's parent, which must be a ViewGroup, so
        // setEmptyView can show it in place of the list when the cursor has no rows.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View emptyView = inflater.inflate(R.layout.empty_list, null);
        ((ViewGroup) listView.getParent()).addView(emptyView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                PopupMenu popup = new PopupMenu(context, view);

                // Отобразить меню выбора действий
                popup.getMenu().add(0, 104, 0, R.string.btn_share
                ).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        shareEntry(view);
                        return false;
                    }
                });

                // This item reuses id 104 from the share item, so each action is told apart only
                // by its own click listener.
                popup.getMenu().add(0, 104, 0, R.string.remove_button_text
                ).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        removeFavorite(view);
                        return false;
                    }
                });

                popup.getMenu().add(0, 105, 0, R.string.remove_all_button_text
                ).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        clearFavorites();
                        return false;
                    }
                });

                popup.show();
            }
        });

        // Создать загрузчик данных
        androidx.loader.app.LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    void attachAdapter() {
        listView.setAdapter(adapter);
    }

    private void shareEntry(View view) {
        // Отправить выбранные данные
        TextView textView = ((ViewHolder) view.getTag()).entryView;
        String value = textView.getText().toString();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        sendIntent.putExtra(Intent.EXTRA_TEXT, value);
        try {
            // If no app handles the chooser intent, the exception is swallowed and nothing is
            // shared.
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_chooser)));
        } catch (ActivityNotFoundException ex) {
            // (handler not found)
        }
    }

    // Убрать из избранного
    private void removeFavorite(View view) {
        // Найти идентификатор
        TextView tw = ((ViewHolder) view.getTag()).idView;
        // The id is parsed back from the text bindView wrote, for example "42" becomes 42.
        long id = Long.parseLong(tw.getText().toString());

        // Снять отметку в базе данных
        ContentValues columns = new ContentValues();
        columns.put("_id", String.valueOf(id));
        columns.put("favorite", "0");
        // This update runs on the calling thread, unlike clearing all favorites, which goes
        // through ClearFavoritesTask.
        database.updateRow("msg", columns);
        if (listener != null) {
            listener.onFavoriteChanged(id, false);
        }

        // Запустить загрузчик
        restartLoader(-1);
    }

    // Убрать все избранные анекдоты
    private void clearFavorites() {
        new ClearFavoritesTask(this).execute();
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new FavoritesLoader(context);
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor data) {
        // swapCursor returns the old cursor without closing it; cursors delivered by the loader
        // are closed by the loader itself.
        adapter.swapCursor(data);

        // Example: restartLoader(42) sets pendingId to 42; if the new cursor has id 42 at position
        // 3, the list scrolls to row 3. A missing id leaves the scroll as is, and pendingId
        // returns to -1 either way.
        if (pendingId >= 0) {
            int pos = database.findPosition(adapter.getCursor(), this.pendingId);
            if (pos >= 0)
                listView.setSelection(pos);
            pendingId = -1;
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    void restartLoader(long itemId) {
        // onContentChanged makes a started loader load again, or marks the change for its next
        // start; with no loader yet only pendingId is stored. Pass -1 when no row should be
        // scrolled to.
        androidx.loader.content.Loader loader = androidx.loader.app.LoaderManager.getInstance(this).getLoader(0);
        if (loader != null)
            loader.onContentChanged();
        this.pendingId = itemId;
    }
}
