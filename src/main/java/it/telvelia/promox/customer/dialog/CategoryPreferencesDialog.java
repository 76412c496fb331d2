/*
 * Lets the user choose which product categories they prefer and which of those send notifications,
 * stores the choice locally and sends it to the server. onCreateView reads the category list from
 * stored preferences and marks every category as preferred and notified. It then applies any
 * cached preferences passed in the argument Bundle and builds one table row per category, in list
 * order. Row listeners, the two check-all buttons and the notification switch keep each row's
 * notification checkbox in step with its category checkbox and the switch, and re-evaluate the
 * save button through isToSave. saveCategories reads the rows back by index, so row i must match
 * categoryList entry i.
 */
package it.telvelia.promox.customer.dialog;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.PromoxMainActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.asynctask.AsyncUserPreferencesUpdate;
import it.telvelia.promox.customer.custom.ComplexPreferences;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.preference.CategoryPref;
import it.telvelia.promox.customer.custom.preference.CategoryPrefList;
import it.telvelia.promox.customer.entity.Category;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State arrives through a constructor with arguments, which keeps it in the argument Bundle so a
 * dialog recreated by the system through the no-argument constructor still has it. The lint check
 * for fragment constructors is silenced.
 */
@SuppressLint("ValidFragment")
public class CategoryPreferencesDialog extends DialogFragment {

  // Log tag.
  protected String TAG = this.getClass().getName();

  // The context.
  private Context context;

  // The button to check/uncheck all notifications.
  private Button chkNotifyAll = null;

  // The notification switch.
  private Switch notificationSwitch = null;

  // The save button.
  private Button saveBtn = null;

  // The preference table.
  private TableLayout categoryTableLyt;

  // The category list.
  private List<Category> categoryList = null;

  // The number of category.
  private int categoryCount;

  // The drawable.
  private int titleDrawable;

  // If should check/uncheck all items.
  private boolean toChkAll = true;

  // If should check/uncheck all notify items.
  private boolean toChkNotifyAll = true;

  // If should save the prefences when init (first save).
  private boolean initPreferences = false;

  // If should save the prefences when init (Already existing default
  // preferences and update with new categories).
  private boolean savePreferences = false;

  // The old notification ins value.
  private boolean oldNotifyIns;

  // The user details shared preferences.
  private SharedPreferences userDetails = null;

  // The preferences JSONArray.
  private JSONArray prefCategoryListJSONArray;

  // The new user category pref list.
  private CategoryPrefList newUserCategoryPrefList;


  /**
   * Constructor used by the system to recreate the dialog.
   * */
  public CategoryPreferencesDialog() {
    // Sets no arguments itself, yet onCreateView reads prefCategoryList and titleDrawable from the
    // argument Bundle, so arguments must be present before the view is created.
    super();
  }

  /**
   * Constructor.
   * */
  public CategoryPreferencesDialog(Context context, JSONArray prefCategoryListJSONArray, int titleDrawable) {
    super();

    Bundle args = new Bundle();
    // A null array is stored as a null string. Bundle.getString then returns the default "[]",
    // which counts as no cached preferences and triggers the first save of the defaults.
    args.putString("prefCategoryList", prefCategoryListJSONArray != null ? prefCategoryListJSONArray.toString() : null);
    args.putInt("titleDrawable", titleDrawable);
    setArguments(args);

    // Back presses and outside touches do not dismiss the dialog, so it closes through the save or
    // cancel buttons.
    this.setCancelable(false);
  }

  @SuppressLint("NewApi")
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // The window feature must be requested before content is set. The transparent background lets
    // the layout's own drawable give the dialog its shape.
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    View view = inflater.inflate(R.layout.dialog_category_pref, container);

    // The hosting activity and the values kept in the argument Bundle.
    context = getActivity();
    titleDrawable = getArguments().getInt("titleDrawable");
    // Same "userdetails" file that ComplexPreferences reads the category list from below.
    userDetails = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);

    // Get the complex preferences.
    ComplexPreferences complexPreferences = ComplexPreferences.getComplexPreferences(getActivity(), "userdetails", Context.MODE_PRIVATE);

    // Creates the category list.
    categoryList = new ArrayList<>();
    try {
      // Categories come from the JSON string under .categoryList. A parse error is logged and
      // leaves categoryList with only the entries read before it, possibly none, in which case the
      // table stays empty.
      JSONArray jsonArray = new JSONArray(complexPreferences.get(".categoryList"));
      Log.i(this.getClass().getName(), "Number of entries " + jsonArray.length());
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject jsonObject = jsonArray.getJSONObject(i);
        Category category = new Category();
        category.fromJSON(jsonObject);
        categoryList.add(category);
      }
    } catch (JSONException je) {
      Log.e(TAG, je.getMessage(), je);
    }

    RelativeLayout categoryLyt = (RelativeLayout) view.findViewById(R.id.categoryLyt);
    categoryLyt.setBackground(ContextCompat.getDrawable(context, titleDrawable));

    // With no logged user, oldNotifyIns keeps its default false and the switch starts off. A
    // logged user with no stored value starts with it on.
    if (((GenericActivity) getActivity()).isLogged()) {
      oldNotifyIns = userDetails.getBoolean(".notifyIns", true);
    }

    saveBtn = (Button) view.findViewById(R.id.saveBtn);
    saveBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Stores and sends the selection, then tells a PromoxMainActivity host through
        // onActivityResult, with SETTINGS as both codes, before closing.
        saveCategories();

        if (context instanceof PromoxMainActivity) {
          ((PromoxMainActivity) context).onActivityResult(Constants.SETTINGS, Constants.SETTINGS, null);
        }

        CategoryPreferencesDialog.this.dismiss();
      }
    });

    Button cancelBtn = (Button) view.findViewById(R.id.cancelBtn);
    cancelBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Cancel stores nothing but sends the same SETTINGS callback as save, after dismissing
        // rather than before.
        CategoryPreferencesDialog.this.dismiss();
        if (context instanceof PromoxMainActivity) {
          ((PromoxMainActivity) context).onActivityResult(Constants.SETTINGS, Constants.SETTINGS, null);
        }
      }
    });

    // The user pref category list.
    newUserCategoryPrefList = new CategoryPrefList();
    // Holds the cached preferences parsed from the Bundle. newUserCategoryPrefList becomes the
    // merged map that initializes the rows.
    CategoryPrefList userCategoryPrefList = new CategoryPrefList();

    // Build the default category preferences.
    for (int i = 0; i < categoryList.size(); i++) {
      Category category = categoryList.get(i);
      CategoryPref catPref = new CategoryPref();
      catPref.setId(category.getId());
      catPref.setCategory(category.getCategory());
      // Defaults: every known category starts preferred and notified. This is what a first-time
      // user sees and what the initial save stores.
      catPref.setPreferred(true);
      catPref.setNotify(true);

      newUserCategoryPrefList.put(catPref.getId(), catPref);
    }

      // Check if is present a cached version of the user preferences.
      try {
        // The Bundle holds the array as a string, so it is parsed again here.
        prefCategoryListJSONArray = new JSONArray(getArguments().getString("prefCategoryList", "[]"));
        if (prefCategoryListJSONArray != null && prefCategoryListJSONArray.length() > 0) {
          userCategoryPrefList.fromJSONArray(prefCategoryListJSONArray);

          // Update new category if present.
          for (Map.Entry<Long, CategoryPref> entry : newUserCategoryPrefList.entrySet()) {
            // Only current categories are visited. A cached preference replaces the default for a
            // matching id. A category with no cached entry keeps the default and sets
            // savePreferences. Cached ids no longer in the category list are dropped.
            if (userCategoryPrefList.containsKey(entry.getKey())) {
              CategoryPref userCatPref = userCategoryPrefList.get(entry.getKey());
              newUserCategoryPrefList.remove(entry);
              newUserCategoryPrefList.put(userCatPref.getId(), userCatPref);
            } else {
              savePreferences = true;
            }
          }
        } else {
          // An empty cache means first use, so initPreferences forces a save of the defaults at
          // the end of onCreateView.
          initPreferences = true;
        }
      } catch (JSONException jse) {
        Log.e(TAG, jse.getMessage(), jse);
      }

    notificationSwitch = (Switch) view.findViewById(R.id.notifySwitch);
    // Set before the listener is attached, so the initial value causes no listener side effects.
    notificationSwitch.setChecked(oldNotifyIns);
    notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning the switch off disables every row's notification checkbox but keeps its checked
        // state. Turning it on re-enables only rows whose category is checked. categoryTableLyt is
        // assigned below, before the user can toggle the switch.
        enableChkNotifyAll(isChecked);
        for (int i = 0; i < categoryTableLyt.getChildCount(); i++) {
          TableRow row = (TableRow) categoryTableLyt.getChildAt(i);
          CheckBox chkRow = (CheckBox) row.getChildAt(0).findViewById(R.id.chk);
          CheckBox notifyChkRow = (CheckBox) row.getChildAt(0).findViewById(R.id.notifyChk);
          notifyChkRow.setEnabled(isChecked && chkRow.isChecked());
        }

        enableSaveBtn(true);
      }
    });

    categoryTableLyt = (TableLayout) view.findViewById(R.id.tableLyt);
    // Keeps the first column from shrinking.
    categoryTableLyt.setColumnShrinkable(0, false);

    categoryCount = categoryList.size();
    for (int i = 0; i < categoryList.size(); i++) {

      View prefItem = inflater.inflate(R.layout.category_pref_list_item, container);

      LinearLayout categoryPrefLyt = (LinearLayout) prefItem.findViewById(R.id.categoryPrefLyt);

      Category category = categoryList.get(i);

      // Find the user pref category equivalent.
      CategoryPref userCatPref = newUserCategoryPrefList.get(category.getId());

      // One TableRow per category, holding the item layout as child 0. The other methods reach a
      // row's checkboxes through getChildAt(0) and match rows to categories by index, so rows are
      // added in categoryList order.
      TableRow row = new TableRow(getActivity());

      TextView categoryTxt = (TextView) prefItem.findViewById(R.id.category);
      CheckBox chk = (CheckBox) prefItem.findViewById(R.id.chk);
      CheckBox notifyChk = (CheckBox) prefItem.findViewById(R.id.notifyChk);

      chk.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					CheckBox chk = (CheckBox) v;
					boolean isChecked = chk.isChecked();
					// Climbs two parents from the checkbox to its TableRow, so the checkbox must
					// sit directly inside categoryPrefLyt.
					TableRow row = (TableRow) v.getParent().getParent();
					CheckBox notifyChkRow = (CheckBox) row.getChildAt(0).findViewById(R.id.notifyChk);
					// Checking a category also checks its notification and unchecking clears it.
					// The box stays disabled while the switch is off.
					notifyChkRow.setChecked(isChecked);
					notifyChkRow.setEnabled(isChecked && notificationSwitch.isChecked());

					// isToSave also enables the switch when any category is checked and disables
					// it when none is. Unchecking the last category therefore locks both the
					// switch and the save button.
					enableSaveBtn(isToSave());

					enableChkNotifyAll(notificationSwitch.isChecked());
				}
			});
      
      notifyChk.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// Any notification click enables saving, even one that restores the original
					// state.
					enableSaveBtn(true);
				}
			});

      categoryTxt.setText(category.getCategory());
      categoryTxt.setEllipsize(TextUtils.TruncateAt.END);
      categoryTxt.setSingleLine();

      // The stored preference sets the initial state. A category without one starts unchecked,
      // with notifications disabled.
      if (userCatPref != null) {
        chk.setChecked(userCatPref.isPreferred());
        notifyChk.setChecked(userCatPref.isNotify());

        notifyChk.setEnabled(userCatPref.isPreferred() && notificationSwitch.isChecked());
      } else {
        chk.setChecked(false);

        notifyChk.setChecked(false);

        notifyChk.setEnabled(false);
      }

      row.addView(categoryPrefLyt);

      categoryTableLyt.addView(row);
    }

    Button chkAll = (Button) view.findViewById(R.id.chkAll);
    chkAll.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {

        // toChkAll is true while at least one row is unchecked. With 3 categories and 2 checked, 1
        // is left, so the button checks the last row and its notification. With all 3 checked, 0
        // is left, so it unchecks every row and clears every notification.
        toChkAll = isToCheckAll();

        enableChkNotifyAll(toChkAll && notificationSwitch.isChecked());

        // Unchecking every category disables the switch; checking them all enables it again.
        notificationSwitch.setEnabled(toChkAll);

        for (int i = 0; i < categoryTableLyt.getChildCount(); i++) {
          TableRow row = (TableRow) categoryTableLyt.getChildAt(i);
          CheckBox chkRow = (CheckBox) row.getChildAt(0).findViewById(R.id.chk);
          // When checking, rows that are already checked are skipped, so their notification
          // choices survive.
          if (!chkRow.isChecked() && toChkAll) {
            chkRow.setChecked(toChkAll);
            CheckBox notifyChkRow = (CheckBox) row.getChildAt(0).findViewById(R.id.notifyChk);
            notifyChkRow.setEnabled(toChkAll && notificationSwitch.isChecked());
            notifyChkRow.setChecked(toChkAll);
          } else if (!toChkAll) {
            chkRow.setChecked(toChkAll);
            CheckBox notifyChkRow = (CheckBox) row.getChildAt(0).findViewById(R.id.notifyChk);
            notifyChkRow.setEnabled(toChkAll && notificationSwitch.isChecked());
            notifyChkRow.setChecked(toChkAll);
          }
        }

        enableSaveBtn(isToSave());
      }
    });

    chkNotifyAll = (Button) view.findViewById(R.id.chkNotifyAll);
    // The button's initial state follows the switch.
    enableChkNotifyAll(notificationSwitch.isChecked());

    chkNotifyAll.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {

        // toChkNotifyAll is true while some checked category has notifications off. With A checked
        // and notified, B checked and not notified, and C unchecked, the count goes from 3 to 1
        // because A and C are discounted. The button then turns notifications on for A and B and
        // leaves C off. Once no such row remains, a click clears every notification.
        toChkNotifyAll = isToCheckNotifyAll();
        for (int i = 0; i < categoryTableLyt.getChildCount(); i++) {

          TableRow row = (TableRow) categoryTableLyt.getChildAt(i);
          CheckBox chkRow = (CheckBox) row.getChildAt(0).findViewById(R.id.chk);
          CheckBox notifyChkRow = (CheckBox) row.getChildAt(0).findViewById(R.id.notifyChk);
          notifyChkRow.setChecked(toChkNotifyAll && chkRow.isChecked());
        }

        enableSaveBtn(isToSave());
      }
    });

    // Case of need to save the updated preferences.
    if (initPreferences || savePreferences) {
      // Runs after the table is built, because saveCategories reads the selection from the rows.
      // It stores either the defaults or the merged cache, with the switch value taken from
      // oldNotifyIns.
      saveCategories();
    }

    return view;
  }

  /**
   * Enable/disable the save button.
   *
   * @param enable Enable it or not.
   */
  @SuppressLint("NewApi")
  private void enableSaveBtn(boolean enable) {

    // Enabled state and background change together, so the button looks disabled whenever it
    // cannot be pressed.
    if (enable) {
      saveBtn.setEnabled(true);
      saveBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_account_solid));
    } else {
      saveBtn.setEnabled(false);
      saveBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_generic_disabled_empty_style));
    }
  }


  /**
   * Enable/disable the check all notifications button.
   *
   * @param enable Enable it or not.
   */
  @SuppressLint("NewApi")
  private void enableChkNotifyAll(boolean enable) {
    // Same pairing of enabled state and background as the save button, using the category button
    // drawables.
    if (enable) {
      chkNotifyAll.setEnabled(true);
      chkNotifyAll.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_category_empty));
    } else {
      chkNotifyAll.setEnabled(false);
      chkNotifyAll.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_category_disabled_empty));
    }
  }


  /**
   * Calculate if should check all.
   *
   * @return toCheckAll If should check all.
   */
  private boolean isToCheckAll() {

    // Counts down the checked rows from categoryCount, which equals the number of table rows.
    // Anything left means an unchecked row. An empty list gives 0 and so false.
    boolean result = false;
    int childCount = categoryCount;
    for (int i = 0; i < categoryCount; i++) {
      TableRow tr = (TableRow) categoryTableLyt.getChildAt(i);
      CheckBox chkRow = (CheckBox) tr.getChildAt(0).findViewById(R.id.chk);
      if (chkRow.isChecked()) {
        childCount--;
      }
    }

    if (childCount != 0)
      result = true;

    return result;
  }


  /**
   * Calculate if should check all notification.
   *
   * @return toCheckNotifyAll If should check all notification.
   */
  private boolean isToCheckNotifyAll() {

    // Unchecked rows count as satisfied. Only a checked row with notification off keeps the count
    // above zero.
    boolean result = false;
    int childCount = categoryCount;
    for (int i = 0; i < categoryCount; i++) {
      TableRow tr = (TableRow) categoryTableLyt.getChildAt(i);
      CheckBox chkRow = (CheckBox) tr.getChildAt(0).findViewById(R.id.chk);
      if (chkRow.isChecked()) {
				CheckBox chkNotifyRow = (CheckBox) tr.getChildAt(0).findViewById(R.id.notifyChk);
				if (chkNotifyRow.isChecked()) {
					childCount--;
				}
      } else {
        childCount--;
      }
    }

    if (childCount != 0)
      result = true;

    return result;
  }


  /**
   * The dialog is to save.
   *
   * @return toSave If to save the changes or not.
   */
  public boolean isToSave() {
    // Returns true at the first checked category and enables the switch as a side effect. With
    // none checked, including an empty list, it disables the switch and returns false, so callers
    // must expect the switch state to change.
    boolean result = true;

    for (int i = 0; i < categoryCount; i++) {
      TableRow tr = (TableRow) categoryTableLyt.getChildAt(i);
      CheckBox chkRow = (CheckBox) tr.getChildAt(0).findViewById(R.id.chk);
      if (chkRow.isChecked()) {
        notificationSwitch.setEnabled(true);
        return result;
      }
    }

    notificationSwitch.setEnabled(false);
    result = false;

    return result;
  }


  /**
   * Save categories checked.
   */
  private void saveCategories() {

    // Selected categories.
    newUserCategoryPrefList = new CategoryPrefList();
    // Rebuilds the map from the rows, pairing row i with categoryList entry i. The notification
    // value is the checkbox's checked state even when the switch has disabled it.
    for (int i = 0; i < categoryCount; i++) {

      TableRow tr = (TableRow) categoryTableLyt.getChildAt(i);
      CheckBox chkRow = (CheckBox) tr.getChildAt(0).findViewById(R.id.chk);

      Category category = categoryList.get(i);

      CheckBox chkNotifyRow = (CheckBox) tr.getChildAt(0).findViewById(R.id.notifyChk);
      CategoryPref catPref = new CategoryPref();

      catPref.setId(category.getId());
      catPref.setCategory(category.getCategory());
      catPref.setPreferred(chkRow.isChecked());
      catPref.setNotify(chkNotifyRow.isChecked());

      newUserCategoryPrefList.put(catPref.getId(), catPref);
    }

    try {

      // Reset the update flag.
      userDetails.edit().putBoolean("isUpdate", false).apply();

      // Build of user preferences update request.
      JSONObject toSend = new JSONObject();
      // accountId falls back to -1 when no user id is stored.
      toSend.put("accountId", userDetails.getLong(".tUserId", -1L));

      JSONObject preferences = new JSONObject();
      // notifyExp is always sent as true; only notifyIns follows the switch.
      preferences.put("notifyExp", true);
      preferences.put("notifyIns", notificationSwitch.isChecked());
      preferences.put("categoryList", newUserCategoryPrefList.toJSONArray());

      // Save the user categories preferences for further cache.
      userDetails.edit().putString(".userPrefCategory", newUserCategoryPrefList.toJSONArray().toString()).apply();

      // The same list is cached locally under .userPrefCategory before the request is started.
      toSend.put("preferences", preferences);

      // Launch the update cycle.
      AsyncUserPreferencesUpdate asyncUserPreferencesUpdate = new AsyncUserPreferencesUpdate(getActivity(), toSend);

      // The endpoint joins the manifest metadata server address, the API version and the update
      // path. The request runs asynchronously, and the save handler dismisses the dialog right
      // after this returns.
      asyncUserPreferencesUpdate.execute(PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS") + PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/accounts/preferences/update");

    } catch (JSONException jse) {
      // A JSON error is only logged. The isUpdate flag has already been reset, and no request is
      // sent.
      Log.e(TAG, jse.getMessage(), jse);
    }
  }
}
