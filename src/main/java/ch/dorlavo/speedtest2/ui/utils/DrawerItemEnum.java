/*
 * Defines the drawer navigation entries, each pairing an icon drawable with a label string
 * resource, and a nested ArrayAdapter that renders them as rows. The adapter is built over
 * getDefaultValues and keeps one selected entry. Both getView and getDropDownView go through
 * createItemView. When no view is recycled, createItemView inflates a drawer_row. It then binds
 * the icon and label, marks the selected row and alternates the row background by position.
 */
package ch.dorlavo.speedtest2.ui.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.dorlavo.speedtest.R;
import ch.dorlavo.speedtest2.ui.BaseMainActivity;

/**
 * Enumeration for items in drawer navigation.
 */
public enum DrawerItemEnum {
    //@formatter:off
    MAIN(R.drawable.ic_action_start_dark,           R.string.drawer_measurement),
    /**
     * HELP has its own icon and label but is not in getDefaultValues, so the adapter shows only
     * six rows.
     */
    HELP(R.drawable.ic_action_help,                 R.string.drawer_help),
    SETTINGS(R.drawable.ic_action_settings,         R.string.drawer_settings),
    VIEW_RESULTS(R.drawable.ic_action_ref_server,   R.string.drawer_view_results),
    SEND_FEEDBACK(R.drawable.ic_action_content_new_email_dark, R.string.drawer_send_feedback),
    CHANGELOG(R.drawable.ic_action_info,            R.string.drawer_changelog),
    ABOUT(R.drawable.icon_v3,                       R.string.drawer_about);
    //@formatter:on

    private final int iconId;
    private final int textId;

    /**
     * Both arguments are resource ids: i is the drawable for the row icon and t is the string for
     * its label.
     */
    private DrawerItemEnum( final int i , final int t ) {
        iconId = i;
        textId = t;
    }

    public int getItemIconId() {
        return iconId;
    }

    public int getItemTextId() {
        return textId;
    }

    /**
     * Returns a new array on each call, in drawer row order. Adapter positions index into this
     * order, so position 0 is MAIN and position 1 is SETTINGS.
     */
    public static DrawerItemEnum[] getDefaultValues() {
        return new DrawerItemEnum[] {
            MAIN,
            SETTINGS,
            VIEW_RESULTS,
            SEND_FEEDBACK,
            CHANGELOG,
            ABOUT
        };
    }

    public static final class DrawerItemArrayAdapter extends ArrayAdapter<DrawerItemEnum> {

        private Context context;

        /**
         * The entry drawn as selected. It starts at MAIN and is compared by identity with each
         * row's item during binding.
         */
        private DrawerItemEnum selection = MAIN;

        private LayoutInflater inflater;

        public DrawerItemArrayAdapter( Context context ) {
            // Backs the adapter with the six default entries. Rows are not built from the layout
            // and text1 id given here, because both overridden view methods build them through
            // createItemView.
            super(context, R.layout.simple_selection_item, android.R.id.text1, getDefaultValues());
            this.context = context;
            // The inflater is obtained once here and reused for every row built in createItemView.
            this.inflater = LayoutInflater.from(getContext());
        }

        /**
         * @param selection
         *            the selection to set
         */
        public void setSelection( DrawerItemEnum selection ) {
            // A new selection shows on rows as they are next bound by createItemView.
            this.selection = selection;
        }

        /**
         * @return the selection
         */
        public DrawerItemEnum getSelection() {
            return selection;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.widget.BaseAdapter#getDropDownView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getDropDownView( int position, View convertView, ViewGroup parent ) {
            DrawerItemEnum rowItem = getItem(position);
            ViewHolder holder = null;

            if (null == convertView) {
                rowItem.ordinal();
                // A new row is created and bound only when there is no view to recycle; a non-null
                // convertView is returned as it stands.
                convertView = createItemView(position, convertView, parent, rowItem, new ViewHolder());
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            return convertView;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {

            DrawerItemEnum rowItem = getItem(position);
            ViewHolder holder = null;

            if (null == convertView) {
                rowItem.ordinal();
                convertView = createItemView(position, convertView, parent, rowItem, new ViewHolder());
            } else {
                holder = (ViewHolder) convertView.getTag();
                // A recycled row is rebound in place with its existing holder, so the icon, label,
                // selection state and background match the new position.
                convertView = createItemView(position, convertView, parent, rowItem, holder);
            }
            return convertView;
        }

        private View createItemView( int position, View convertView, ViewGroup parent, DrawerItemEnum rowItem, ViewHolder viewHolder ) {


            inflater.inflate(R.layout.drawer_row, parent, false);

            if (null == convertView) {
                // Inflated without attaching to parent, since the list adds the returned row
                // itself.
                convertView = inflater.inflate(R.layout.drawer_row, parent, false);
            }
            // Only the row whose item is the current selection is marked selected, which lets the
            // row's selector drawable show it.
            convertView.setSelected(rowItem == selection);

            viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
            if (null != viewHolder.icon) {
                // Icon height and width are set to 32 dp, converted to pixels by the commons
                // helper.
                viewHolder.icon.getLayoutParams().height = ch.dorlavo.android.commons.utils.UIUtils.dpToPx(getContext(), 32f);
                viewHolder.icon.getLayoutParams().width = ch.dorlavo.android.commons.utils.UIUtils.dpToPx(getContext(), 32f);
                // An icon id of -1 falls back to the empty drawable, so no earlier image stays on
                // a recycled row.
                if (-1 != rowItem.getItemIconId()) {
                    viewHolder.icon.setImageResource(rowItem.getItemIconId());
                } else {
                    viewHolder.icon.setImageResource(R.drawable.empty);
                }
            }
            viewHolder.label = (TextView) convertView.findViewById(R.id.text);
            if (null != viewHolder.label) {
                if (DrawerItemEnum.ABOUT == rowItem) {
                    // The ABOUT label is a format string filled with the version from
                    // BaseMainActivity, or with "?" for any other kind of context.
                    viewHolder.label.setText(context.getString(rowItem.getItemTextId(),
                            context instanceof BaseMainActivity
                                    ? ((BaseMainActivity) context).getVersion()
                                    : "?"));
                } else {
                    viewHolder.label.setText(rowItem.getItemTextId());
                }
            }

            // Odd positions get the second selector, so backgrounds alternate. Positions 0, 2 and
            // 4 (MAIN, VIEW_RESULTS, CHANGELOG) use drawer_list_selector, and 1, 3 and 5 use
            // drawer_list_selector_2.
            convertView.setBackgroundResource(
                    position % 2 != 0
                            ? R.drawable.drawer_list_selector_2
                            : R.drawable.drawer_list_selector
            );
            // Storing the holder as the tag lets getView take it back from a recycled row.
            convertView.setTag(viewHolder);

            return convertView;
        }

        /**
         * Holds the row's icon and label views. createItemView looks them up again on every bind
         * and stores the results here.
         */
        private static class ViewHolder {

            ImageView icon;
            TextView label;
        }
    }
}
