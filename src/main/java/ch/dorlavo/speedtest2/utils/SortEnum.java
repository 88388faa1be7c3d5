/*
 * Describes the sort choices for the history list and shows them in a dropdown. Each constant
 * pairs a menu item id (-1 where there is none) with a string resource for its label.
 * SortArrayAdapter lists the constants from getSortValues and draws each row by kind: a divider,
 * an ascending/descending radio group, or one radio button per sort key. The adapter holds the
 * chosen key and order itself. When the user changes either, it updates that state, passes the new
 * value to the matching handler if one is set, and redraws the list so the checks follow.
 */
package ch.dorlavo.speedtest2.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ch.dorlavo.android.commons.events.IAdditionalHandler;
import ch.dorlavo.speedtest.R;

public enum SortEnum {
  /**
   * SEPARATOR has neither a menu id nor a label, and its -1 label id is never passed to setText
   * because the adapter inflates a divider layout for it.
   */
  SEPARATOR(-1, -1)
  , SORT_ORDER(-1, R.string.menu_sort_order)
  , SORT_ORDER_ASC(-1, R.string.menu_sort_order_asc)
  , SORT_ORDER_DESC(-1, R.string.menu_sort_order_desc)
  , DEFAULT(R.id.menu_history_sort_id, R.string.menu_sort_id)
  , UP(R.id.menu_history_sort_upload, R.string.menu_sort_upload)
  , DOWN(R.id.menu_history_sort_download, R.string.menu_sort_download)
  , RTT(R.id.menu_history_sort_rtt, R.string.menu_sort_rtt)
  ;

  private final int sortMenuId;

  public int getSortMenuId() {
    return sortMenuId;
  }

  private final int sortName;

  public int getSortName() {
    return sortName;
  }

  SortEnum(int id, int nameId) {
    sortMenuId = id;
    sortName = nameId;
  }

  /**
   * Sets the dropdown row order: four sort keys, a divider, then the order row. SORT_ORDER_ASC and
   * SORT_ORDER_DESC are never rows and serve only as values of the adapter's sortOrder.
   */
  public static SortEnum[] getSortValues() {
    return new SortEnum[] {DEFAULT, UP, DOWN, RTT, SEPARATOR, SORT_ORDER};
  }

  public static final class SortArrayAdapter extends ArrayAdapter<SortEnum> {
    private SortEnum selection;
    /**
     * The order starts descending, while selection starts null, so no key row is checked until
     * setSelection is called or a row is tapped.
     */
    private SortEnum sortOrder = SORT_ORDER_DESC;

    public void setAdditionalHandler(IAdditionalHandler additionalHandler) {
      this.additionalHandler = additionalHandler;
    }

    public void setSortOrderHandler(IAdditionalHandler sortOrderHandler) {
      this.sortOrderHandler = sortOrderHandler;
    }

    private IAdditionalHandler additionalHandler;
    private IAdditionalHandler sortOrderHandler;

    public SortArrayAdapter(Context context) {
      // The base adapter is given the array from getSortValues, so a position indexes that array
      // directly, e.g. position 4 is SEPARATOR.
      super(context, R.layout.simple_selection_item, R.id.radio, SortEnum.getSortValues());
    }

    public void setSelection(SortEnum selection) { this.selection = selection; }

    public SortEnum getSelection() { return selection; }

    public void setSortOrder(SortEnum sort) { sortOrder = sort; }

    public SortEnum getSortOrder() { return sortOrder; }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      LayoutInflater layoutInflater = LayoutInflater.from(getContext());
      final SortEnum item = getItem(position);
      View view = null;
      switch (item) {
        case SEPARATOR:
          view = layoutInflater.inflate(R.layout.simple_separator_item, parent, false);
          break;
        case SORT_ORDER:
          view = layoutInflater.inflate(R.layout.simple_sort_order_item, parent, false);
          RadioGroup radioGroup = view.findViewById(R.id.radioGroup);
          if (radioGroup != null) {
            // Any order value other than SORT_ORDER_ASC shows as descending, including a sort key
            // passed to setSortOrder.
            switch (sortOrder) {
              case SORT_ORDER_ASC:
                radioGroup.check(R.id.asc);
                break;
              case SORT_ORDER_DESC:
                radioGroup.check(R.id.desc);
                break;
              default:
                radioGroup.check(R.id.desc);
            }
            // The listener is attached after check(), so restoring the saved order while drawing
            // does not call the handler.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.asc) {
                  sortOrder = SORT_ORDER_ASC;
                } else if (checkedId == R.id.desc) {
                  sortOrder = SORT_ORDER_DESC;
                }
                if (sortOrderHandler != null)
                  sortOrderHandler.handle(sortOrder);
                // The redraw rebuilds this row from the new sortOrder.
                notifyDataSetChanged();
              }
            });
          }
          break;
        default:
          view = layoutInflater.inflate(R.layout.simple_selection_item, parent, false);
          RadioButton radioButton = view.findViewById(R.id.radio);
          if (radioButton != null) {
            radioButton.setText(item.sortName);
            // setChecked runs on a freshly inflated view that has no listener yet, so drawing a
            // row never reports a selection.
            radioButton.setChecked(item == selection);
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
              @Override
              public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Tapping UP, for example, sets selection to UP and calls additionalHandler with
                // UP. The redraw then unchecks the row chosen before, since each row compares
                // itself with selection.
                selection = item;
                if (additionalHandler != null)
                  additionalHandler.handle(selection);
                notifyDataSetChanged();
              }
            });
          }
          break;
      }
      return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // The closed spinner shows the same rows as the open list.
      return getDropDownView(position, convertView, parent);
    }
  }
}
