/*
 * Builds and drives the settings screen. onCreate assembles a flat list of SettingsItem rows,
 * whose content depends on whether AppManager holds a signed-in user, and hands it to a
 * SettingsAdapter that onCreateView binds to the ListView. Taps are routed by list position
 * through itemClicked to language selection, email, sharing, rating, the event-creation toggle, or
 * a confirmation dialog that starts the logout or account-deletion request. The row list is shared
 * state: setUserVisibleHint, the language dialog and the location callback replace rows at fixed
 * indexes 3 and 4 and then notify the adapter. Those indexes and the click positions must
 * therefore stay in step with the order in which rows are added.
 */
package com.dratedex.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.facebook.login.LoginManager;
import com.dratedex.android.R;
import com.dratedex.android.SignInActivity;
import com.dratedex.android.adapters.SettingsAdapter;
import com.dratedex.android.api.UserAPIService;
import com.dratedex.android.helpers.AppManager;
import com.dratedex.android.helpers.Helper;
import com.dratedex.android.helpers.LocationCallback;
import com.dratedex.android.helpers.SettingsItem;
import com.dratedex.android.model.BaseModelObject;
import com.dratedex.android.model.CategoryLang;
import com.dratedex.android.model.User;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsFragment extends Fragment
{
    /**
     * Opened by rateApp through an ACTION_VIEW intent, so any app that can handle this URL may
     * show it.
     */
    private static final String APP_MARKET_URL = "https://play.google.com/store/apps/details?id=com.dratedex.android";

    /**
     * Passed to showAlertDialog to pick the action run on confirm; any value other than
     * COMMAND_LOGOUT runs deleteAccount.
     */
    private static final int COMMAND_LOGOUT = 0;
    private static final int COMMAND_DELETE_ACCOUNT = 1;

    /**
     * Backing list for settingsAdapter. Rows are addressed by index: with a user, index 3 is
     * location and 4 is preferred language. Without one, only the Other section, its three actions
     * and the empty last row exist.
     */
    ArrayList<SettingsItem> settings = new ArrayList<SettingsItem>();
    /**
     * Becomes true after the first non-null city arrives from the location lookup. The location
     * row is there either way, so itemClicked's positions do not depend on it.
     */
    private boolean isLocationAdded = false;

    /**
     * Read once in onCreate. Null drops the account, logout, delete and event rows, and it also
     * stops the location lookup in setUserVisibleHint.
     */
    private User user;
    private SettingsAdapter settingsAdapter;
    private ListView settingsListView;

    public static SettingsFragment newInstance()
    {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        user = AppManager.getInstance(getActivity()).getUserData();

        // Keeps the rows from being appended a second time if onCreate runs again on the same
        // instance, which would duplicate every entry.
        if (settings.size() == 0)
        {
            if (user != null)
            {
                // Rows are added in display order, and their positions are the numbers itemClicked
                // switches on. With a user: 0 account title, 1 email, 2 name, 3 location, 4
                // language, 5 other title, 6 contact, 7 share, 8 rate, 9 logout, 10 delete, 11
                // events title, 12 event toggle, 13 empty row.
                settings.add(new SettingsItem(getActivity().getString(R.string.account), null, SettingsItem.HEADER_TYPE));
                settings.add(new SettingsItem(getActivity().getString(R.string.email), user.email != null ? user.email : null, SettingsItem.ACCOUNT_TYPE));
                settings.add(new SettingsItem(getActivity().getString(R.string.account_name), user.name != null ? user.name : null, SettingsItem.ACCOUNT_TYPE));
                // Placeholder value until setUserVisibleHint receives a city and replaces index 3.
                settings.add(new SettingsItem(getActivity().getString(R.string.location), "...", SettingsItem.ACCOUNT_TYPE));
                // Shows the stored language name, or the any label when none has been chosen.
                settings.add(new SettingsItem(getString(R.string.preferred_language), AppManager.getInstance(getActivity()).getSelectedLanguage() != null ? AppManager.getInstance(getActivity()).getSelectedLanguage().getName() : getActivity().getString(R.string.any), SettingsItem.ACCOUNT_TYPE));
            }

            settings.add(new SettingsItem(getActivity().getString(R.string.other), null, SettingsItem.HEADER_TYPE));

            // Without a user these become positions 1, 2 and 3, matching the signed-out branch of
            // itemClicked.
            settings.add(new SettingsItem(getActivity().getString(R.string.contact_us), null, SettingsItem.OTHER_TYPE));
            settings.add(new SettingsItem(getActivity().getString(R.string.share_app), null, SettingsItem.OTHER_TYPE));
            settings.add(new SettingsItem(getActivity().getString(R.string.rate_app), null, SettingsItem.OTHER_TYPE));

            if (user != null)
            {
                settings.add(new SettingsItem(getActivity().getString(R.string.logout), null, SettingsItem.OTHER_TYPE));

                SettingsItem deleteItem = new SettingsItem(getActivity().getString(R.string.delete_account), null, SettingsItem.OTHER_TYPE);
                // Marked through setIsDeleteItem; none of the other action rows are marked this
                // way.
                deleteItem.setIsDeleteItem(true);
                settings.add(deleteItem);

                settings.add(new SettingsItem(getActivity().getString(R.string.my_events), null, SettingsItem.HEADER_TYPE));
                settings.add(new SettingsItem(getActivity().getString(R.string.allow_creating_events), null, SettingsItem.MY_EVENTS_TYPE));
            }

            // Empty trailing row added last, so it does not shift any of the indexes above.
            settings.add(new SettingsItem("", null, SettingsItem.HEADER_TYPE));
        }

        // Built once here, so onCreateView, the visibility updates and the dialogs all refer to
        // the same adapter and list.
        settingsAdapter = new SettingsAdapter(getActivity(), settings);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        settingsListView = view.findViewById(R.id.settings_listview);
        settingsListView.setAdapter(settingsAdapter);
        // Forwards the raw list position; itemClicked alone decides what each position means.
        settingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                itemClicked(position);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * Visibility changes may arrive before onCreate has built the adapter, which is why the
     * language refresh below checks settingsAdapter first. Each time the page becomes visible with
     * a user, a fresh city lookup is started and the language row is rewritten from AppManager.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && user != null)
        {
            if (!isLocationAdded)
            {
                // Showing user city location in the Account section
                Helper.getLocationByRequest(getActivity(), null, null, new LocationCallback()
                {
                    @Override
                    public void cityLocalizedCallback(String city)
                    {
                        // The callback may arrive after the fragment has left its activity, so a
                        // null activity or a null city leaves the placeholder as it is.
                        if (city != null && getActivity() != null)
                        {
                            // Index 3 is the location row only in the signed-in layout, and the
                            // user check above limits this branch to that layout.
                            settings.set(3, new SettingsItem(getActivity().getString(R.string.location), city, SettingsItem.ACCOUNT_TYPE));
                            settingsAdapter.notifyDataSetChanged();

                            // Set only after a successful update, so a lookup that yields no city
                            // is tried again on the next visible call.
                            isLocationAdded = true;
                        }
                    }
                });
            }
            else
            {
                // Showing user city location in the Account section
                Helper.getLocationByRequest(getActivity(), null, null, new LocationCallback()
                {
                    @Override
                    public void cityLocalizedCallback(String city)
                    {
                        // Same update as above, repeated on every later visible call so the city
                        // stays current; the flag is already true here.
                        if (city != null && getActivity() != null)
                        {
                            settings.set(3, new SettingsItem(getActivity().getString(R.string.location), city, SettingsItem.ACCOUNT_TYPE));
                            settingsAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        // settingsAdapter is null until onCreate runs, so visibility changes that come earlier
        // skip the language refresh; signed out there is no language row at index 4.
        if (settingsAdapter != null && settings != null && user != null)
        {
            CategoryLang lang = AppManager.getInstance(getActivity()).getSelectedLanguage();
            if (lang != null)
            {
                if (lang.getName() != null)
                {
                    // Picks up a language stored in AppManager since the row was built, such as
                    // one chosen in the language dialog.
                    settings.set(4, new SettingsItem(getActivity().getString(R.string.preferred_language), lang.getName(), SettingsItem.ACCOUNT_TYPE));
                    settingsAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Maps a list position to an action: signed in, the positions of the rows onCreate builds
     * (the location row included, whether or not its city has arrived); signed out, its own table. Positions not listed, such as titles, email
     * and name, do nothing. For example, when signed in with a city loaded, a tap on position 9
     * opens the logout confirmation.
     */
    private void itemClicked(int position)
    {
        if (user != null)
        {
            if (isLocationAdded)
            {
                switch (position)
                {
                    // Preferred language clicked
                    case 4:
                        showLanguageSelection();
                        break;

                    // Contact us
                    case 6:
                        contactUs();
                        break;

                    // Share app
                    case 7:
                        shareApp();
                        break;

                    // Rate app
                    case 8:
                        rateApp();
                        break;

                    // Logout
                    case 9:
                        showAlertDialog(getString(R.string.really_want_logout), getString(R.string.logout), COMMAND_LOGOUT);
                        break;

                    // Delete account
                    case 10:
                        showAlertDialog(getString(R.string.really_want_delete), getString(R.string.delete), COMMAND_DELETE_ACCOUNT);
                        break;

                    // Flips the stored event-creation flag and then notifies the adapter; the
                    // settings list itself is not changed here.
                    case 12:
                        AppManager appManager = AppManager.getInstance(getActivity());
                        appManager.saveAbleToCreateEventsState(!appManager.isAbleToCreateEventsState());
                        settingsAdapter.notifyDataSetChanged();
                        break;
                }
            }
            else
            {
                switch (position)
                {
                    // Preferred language clicked
                    case 4:
                        showLanguageSelection();
                        break;

                    // Contact us
                    case 6:
                        contactUs();
                        break;

                    // Share app
                    case 7:
                        shareApp();
                        break;

                    // Rate app
                    case 8:
                        rateApp();
                        break;

                    // Logout
                    case 9:
                        showAlertDialog(getString(R.string.really_want_logout), getString(R.string.logout), COMMAND_LOGOUT);
                        break;

                    // Delete account
                    case 10:
                        showAlertDialog(getString(R.string.really_want_delete), getString(R.string.delete), COMMAND_DELETE_ACCOUNT);
                        break;

                    case 12:
                        AppManager appManager = AppManager.getInstance(getActivity());
                        appManager.saveAbleToCreateEventsState(!appManager.isAbleToCreateEventsState());
                        settingsAdapter.notifyDataSetChanged();
                        break;
                }
            }
        }
        else
        {
            // In the signed-out layout, 0 is the Other title and 4 is the empty row, so only
            // positions 1 to 3 act.
            switch (position)
            {
                case 1:
                    contactUs();
                    break;

                case 2:
                    shareApp();
                    break;

                case 3:
                    rateApp();
                    break;
            }
        }
    }

    /**
     * Sends the stored access token to the logout endpoint asynchronously while a progress dialog
     * is shown. Local sign-out happens only after the server accepts the request, through the
     * activity that sent it, which may have left the fragment by then.
     */
    private void logout()
    {
        final Activity activity = getActivity();
        final ProgressDialog hud = Helper.showProgressDialog(getActivity().getString(R.string.logging_out), getActivity());

        AppManager appManager = AppManager.getInstance(getActivity());
        UserAPIService userAPIService = appManager.getRetrofit().create(UserAPIService.class);

        HashMap<String, String> params = new HashMap<>();
        // The token is the only parameter and is sent under the key accessToken.
        params.put("accessToken", appManager.getAcToken());

        Call<BaseModelObject> logoutCall = userAPIService.logoutUser(params);
        logoutCall.enqueue(new Callback<BaseModelObject>()
        {
            @Override
            public void onResponse(Call<BaseModelObject> call, Response<BaseModelObject> response)
            {
                // Dismissed first on both the response path and the failure path, so the progress
                // dialog does not outlive the request.
                hud.dismiss();

                // Success means a body whose statusCode is null or 0. For example, a body with
                // statusCode 0 signs out, while statusCode 5 or a missing body goes to the error
                // branch.
                if (response.body() != null &&
                    (response.body().statusCode == null || (response.body().statusCode != null && response.body().statusCode == Helper.STATUS_CODE_OK)))
                {
                    // Log out Facebook
                    LoginManager.getInstance().logOut();

                    // Delete user data
                    AppManager.getInstance(activity).removeUserData();

                    // Opens the sign-in screen with the SKIP_SPLASH extra set to true and finishes
                    // the hosting activity, so going back does not return to the signed-in
                    // screens.
                    Intent intent = new Intent(activity, SignInActivity.class);
                    intent.putExtra("com.dratedex.android.SKIP_SPLASH", true);
                    activity.startActivity(intent);
                    activity.finish();
                }
                else
                {
                    if (response.body() != null)
                    {
                        if (response.body().statusCode != null)
                        {
                            // Only a non-null statusCode is passed to Helper.logError; every
                            // rejected response still shows the same toast.
                            Helper.logError(response.body().statusCode, activity);
                        }
                    }

                    Toast.makeText(activity, R.string.unable_to_logout, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseModelObject> call, Throwable t)
            {
                hud.dismiss();
                // Network or conversion failures end with the same toast as a rejected response,
                // leaving the user signed in.
                Toast.makeText(activity, R.string.unable_to_logout, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Follows the logout flow but calls the deleteUser endpoint. On an accepted response it clears
     * the Facebook session and stored user data and opens sign-in; otherwise it shows the
     * delete-failure toast.
     */
    private void deleteAccount()
    {
        final Activity activity = getActivity();
        final ProgressDialog hud = Helper.showProgressDialog(getString(R.string.deleting_account), getActivity());

        AppManager appManager = AppManager.getInstance(getActivity());
        UserAPIService userAPIService = appManager.getRetrofit().create(UserAPIService.class);

        HashMap<String, String> map = new HashMap<>();
        map.put("accessToken", appManager.getAcToken());

        Call<BaseModelObject> deleteAccountCall = userAPIService.deleteUser(map);
        deleteAccountCall.enqueue(new Callback<BaseModelObject>()
        {
            @Override
            public void onResponse(Call<BaseModelObject> call, Response<BaseModelObject> response)
            {
                hud.dismiss();

                // Same acceptance rule as logout: a body with statusCode null or 0.
                if (response.body() != null &&
                    (response.body().statusCode == null || (response.body().statusCode != null && response.body().statusCode == Helper.STATUS_CODE_OK)))
                {
                    // Log out Facebook
                    LoginManager.getInstance().logOut();

                    // Delete user data
                    AppManager.getInstance(activity).removeUserData();

                    Intent intent = new Intent(activity, SignInActivity.class);
                    intent.putExtra("com.dratedex.android.SKIP_SPLASH", true);
                    activity.startActivity(intent);
                    activity.finish();
                }
                else
                {
                    if (response.body() != null)
                    {
                        if (response.body().statusCode != null)
                        {
                            Helper.logError(response.body().statusCode, activity);
                        }
                    }

                    Toast.makeText(activity, R.string.unable_to_delete_account, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseModelObject> call, Throwable t)
            {
                hud.dismiss();
                Toast.makeText(activity, R.string.unable_to_delete_account, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the question as the message with a caller-supplied confirm label. Cancel just closes
     * the dialog, and commandType picks the request that starts on confirm.
     */
    private void showAlertDialog(String message, String positiveButtonText, final int commandType)
    {
        new AlertDialog.Builder(getActivity())
            .setMessage(message)
            .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (commandType == COMMAND_LOGOUT)
                    {
                        logout();
                    }
                    else
                    {
                        deleteAccount();
                    }
                }
            })
            .setNegativeButton(getString(R.string.cancel), null)
            .show();
    }

    /**
     * Offers a plain-text recommendation through the system chooser. Any exception from building
     * or starting it is caught and ignored, so the tap then has no effect.
     */
    private void shareApp()
    {
        try
        {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            i.putExtra(Intent.EXTRA_TEXT, getString(R.string.let_me_reccomend));
            startActivity(Intent.createChooser(i, getString(R.string.choose_one)));
        }
        catch (Exception e) { }
    }

    /**
     * Passes the store URL to whichever app handles ACTION_VIEW for it.
     */
    private void rateApp()
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(APP_MARKET_URL));
        startActivity(i);
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits the chooser to apps that handle email, with the
     * recipient and subject supplied as extras from string resources.
     */
    private void contactUs()
    {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ getActivity().getString(R.string.contact_email) });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.android_feedback));

        startActivity(Intent.createChooser(emailIntent, getActivity().getString(R.string.send_email)));
    }

    /**
     * Lists Any followed by every language from AppManager, so a dialog index is one more than its
     * array index. With two languages the names are Any, first, second, and choosing index 2
     * selects langs[1].
     */
    private void showLanguageSelection()
    {
        final CategoryLang[] langs = AppManager.getInstance(getActivity()).getLangs();
        final String langsNames[] = new String[langs.length + 1];

        for (int i = 0; i < langs.length + 1; i++)
        {
            if (i == 0)
            {
                langsNames[i] = getActivity().getString(R.string.any);
            }
            else
            {
                langsNames[i] = langs[i - 1].getName();
            }
        }

        new AlertDialog.Builder(getActivity())
            .setTitle(getString(R.string.select_language))
            .setItems(langsNames, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Update settings list with the selected language
                    settings.set(4, new SettingsItem(getActivity().getString(R.string.preferred_language), langsNames[which], SettingsItem.ACCOUNT_TYPE));
                    settingsAdapter.notifyDataSetChanged();

                    // Index 0 has no entry in langs, so a CategoryLang is built from the string
                    // any, the localized any label and false, and stored instead.
                    if (which == 0)
                    {
                        CategoryLang anyLang = new CategoryLang("any", getActivity().getString(R.string.any), false);
                        AppManager.getInstance(getActivity()).setSelectedLanguage(anyLang);
                    }
                    else
                    {
                        // which is at least 1 here, so which - 1 stays within langs.
                        AppManager.getInstance(getActivity()).setSelectedLanguage(langs[which - 1]);
                    }

                    // Closes the dialog only after the row and the stored language have both been
                    // updated.
                    dialog.dismiss();
                }
            })
            .create().show();
    }
}
