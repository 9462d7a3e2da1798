/*
 * Shows a slide-up panel listing what a device's action button does on short press and on long
 * press, and opens the activity that edits each setting. onCreateView builds the row list and its
 * click handler from one of two layouts. When IBluetoothManager reports a connection to iBT297 or
 * iBT751 there are nine rows, including Color Mode; otherwise there are seven. ListAdapter.getView
 * switches on the same row positions, so both must change together. Row details are read from the
 * shared ZenergyDevice each time a row is drawn, which is why onResume redraws the list. Login
 * state from iHomeAPI decides whether the list or the login prompt is shown.
 */
package com.cylevel.enhance.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylevel.enhance.R;
import com.cylevel.enhance.activity.IFTTTActivity;
import com.cylevel.enhance.activity.LoginActivity;
import com.cylevel.enhance.activity.ModeSelectionActivity;
import com.cylevel.enhance.activity.SplashActivity;
import com.cylevel.enhance.activity.iHomeControlActivity;
import com.cylevel.enhance.api.CompletionHandler;
import com.cylevel.enhance.api.HomeCenter;
import com.cylevel.enhance.api.iHomeAPI;
import com.cylevel.enhance.holder.ZenergyDevice;
import com.cylevel.enhance.manager.IBluetoothManager;
import com.cylevel.enhance.utils.iHomeUtility;

import java.util.ArrayList;
import java.util.List;

public class ActionButtonFragment extends Fragment {
    /**
     * Which press of the action button a row or screen refers to; it is sent to the opened
     * activities as the "pressType" extra, and as an enum it goes into the Intent as a
     * Serializable.
     */
    public static enum PressType {
        Short,
        Long
    }

    private Button buttonLogin;
    private TextView textViewLogin;
    private ListView listView;

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_action_button, container, false);

        // slide_up plays once when the view is created; slide_down plays when the down arrow is
        // tapped and removes the fragment when it ends.
        final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        final Animation slide_down = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        slide_down.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation can end after the fragment is detached, when getActivity() would
                // return null; the isAdded check skips the back-stack pop in that case.
                if (isAdded()) getActivity().getFragmentManager().popBackStack();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        view.findViewById(R.id.down_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.startAnimation(slide_down);
            }
        });

        view.startAnimation(animation);

        listView = (ListView)view.findViewById(R.id.listView1);
        List<Object> items = new ArrayList<>();

        // Rows 0-3 are the short-press settings, rows 4-7 repeat the same settings for long press,
        // and row 8 is logout.
        if(IBluetoothManager.sharedInstance.isConnectedTo("iBT297", "iBT751")) {
            items.add("Audio");
            items.add("iHome Controls");
            items.add("Color Mode");
            items.add("IFTTT");

            items.add("Audio");
            items.add("iHome Controls");
            items.add("Color Mode");
            items.add("IFTTT");
            items.add("Logout");

            ListAdapter adapter = new ListAdapter(getActivity(), items);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Each pair of cases is the short and long press of one setting, chosen by
                    // comparing against the lower position; for example, position 6 opens
                    // ModeSelectionActivity with PressType.Long and mode "Color".
                    switch (position) {
                        case 0:
                        case 4: {
                            Intent intent = new Intent(getActivity(), ModeSelectionActivity.class);
                            intent.putExtra("pressType", position == 0 ? PressType.Short : PressType.Long);
                            intent.putExtra("mode", "Audio");
                            startActivity(intent);
                            break;
                        }
                        case 1:
                        case 5: {
                            Intent intent = new Intent(getActivity(), iHomeControlActivity.class);
                            intent.putExtra("pressType", position == 1 ? PressType.Short : PressType.Long);
                            startActivity(intent);
                            break;
                        }
                        case 2:
                        case 6: {
                            Intent intent = new Intent(getActivity(), ModeSelectionActivity.class);
                            intent.putExtra("pressType", position == 2 ? PressType.Short : PressType.Long);
                            intent.putExtra("mode", "Color");
                            startActivity(intent);
                            break;
                        }
                        case 3:
                        case 7: {
                            Intent intent = new Intent(getActivity(), IFTTTActivity.class);
                            intent.putExtra("pressType", position == 3 ? PressType.Short : PressType.Long);
                            startActivity(intent);
                            break;
                        }
                        // logout only shows a confirmation alert, and its handler calls
                        // updateAccessLevel again once logout is confirmed.
                        case 8:
                            logout();
                            updateAccessLevel(); break;
                    }
                }

            });
        } else {
            // Without the Color Mode row the positions shift to 0-2 for short press, 3-5 for long
            // press and 6 for logout; both switches below and in getView use these numbers.
            items.add("Audio");
            items.add("iHome Controls");
            items.add("IFTTT");

            items.add("Audio");
            items.add("iHome Controls");
            items.add("IFTTT");
            items.add("Logout");

            ListAdapter adapter = new ListAdapter(getActivity(), items);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    switch (position) {
                        case 0:
                        case 3: {
                            Intent intent = new Intent(getActivity(), ModeSelectionActivity.class);
                            intent.putExtra("pressType", position == 0 ? PressType.Short : PressType.Long);
                            intent.putExtra("mode", "Audio");
                            startActivity(intent);
                            break;
                        }
                        case 1:
                        case 4: {
                            Intent intent = new Intent(getActivity(), iHomeControlActivity.class);
                            intent.putExtra("pressType", position == 1 ? PressType.Short : PressType.Long);
                            startActivity(intent);
                            break;
                        }
                        case 2:
                        case 5: {
                            Intent intent = new Intent(getActivity(), IFTTTActivity.class);
                            intent.putExtra("pressType", position == 2 ? PressType.Short : PressType.Long);
                            startActivity(intent);
                            break;
                        }
                        // Same as the nine-row case: confirm first, and refresh again from the
                        // alert handler.
                        case 6: logout();
                            updateAccessLevel(); break;
                    }
                }

            });
        }

        textViewLogin = (TextView) view.findViewById(R.id.textViewLogin);
        buttonLogin = (Button) view.findViewById(R.id.buttonLogin);
        // Unlike the logout row, this logs out without confirmation and sets
        // SplashActivity.finishOnStart, a static flag read elsewhere, before opening
        // LoginActivity.
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iHomeAPI.logout();
                SplashActivity.finishOnStart = true;
                startActivity(new Intent(getActivity(), LoginActivity.class));
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After returning from an edit activity, the login state or device settings may have
        // changed; invalidateViews makes every row call getView again and reread the
        // ZenergyDevice.
        updateAccessLevel();
        listView.invalidateViews();
    }

    /**
     * The completion handler receives the label of the pressed button; only "Logout" ends the
     * session, while "Cancel" leaves everything as it was.
     */
    void logout() {
        HomeCenter.alertWithCompletion(getActivity(), null, "Logout " + HomeCenter.email + "?", "Cancel", "Logout", null,
                new CompletionHandler() {
                    @Override
                    public void handle(Object data) {
                        if(data.equals("Logout")) {
                            iHomeAPI.logout();
                            updateAccessLevel();
                        }
                    }
                }
        );
    }

    /**
     * The list shows only when logged in, and the button and text only when logged out. INVISIBLE
     * rather than GONE keeps each view's space, so the layout does not shift when the state flips.
     */
    void updateAccessLevel() {
        final boolean loggedIn = iHomeAPI.isLoggedIn();
        listView.setVisibility(loggedIn ? View.VISIBLE : View.INVISIBLE);
        buttonLogin.setVisibility(loggedIn ? View.INVISIBLE : View.VISIBLE);
        textViewLogin.setVisibility(!loggedIn ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Builds the detail text for the Color Mode row. A negative light mode from the device means
     * no action is assigned. A set mode is looked up by position in the command array, and the
     * same position in the values array gives its display name, so each pair of arrays must be in
     * the same order.
     */
    private CharSequence colorModeDetail(PressType pressType) {
        final ZenergyDevice zenergyDevice = IBluetoothManager.sharedInstance.getZenergyDevice();
        if(IBluetoothManager.sharedInstance.isConnectedTo("iBT297")) {
            final int[] lightModeCommands = getResources().getIntArray(R.array.new_light_mode_commands_iBT297);

            int actionMode = zenergyDevice.getActionButtonLightMode(ColorModeFragment.TabMode.Primary, pressType);
            if(actionMode >= 0) {
                final int index = iHomeUtility.indexOfValueInArray(lightModeCommands, actionMode);
                final CharSequence[] lightModes = getResources().getTextArray(R.array.light_modes_values_iBT297);
                return lightModes[index];
            }
            return "No Action";
        } else {
            final int[] lightModeCommands = getResources().getIntArray(R.array.new_light_mode_commands_iBT751);
            final int[] secondaryLightModeCommands = getResources().getIntArray(R.array.new_light_mode_commands_iBT751_secondary);
            int actionMode = zenergyDevice.getActionButtonLightMode(ColorModeFragment.TabMode.Primary, pressType);
            int secondaryActionMode = zenergyDevice.getActionButtonLightMode(ColorModeFragment.TabMode.Secondary, pressType);

            // For example, a set primary and a secondary of -1 give "<primary name>, No Action",
            // while both negative give just "No Action".
            if(actionMode  >= 0 || secondaryActionMode >= 0) {
                int index;
                CharSequence actionModeValue = "No Action";
                CharSequence secondaryActionModeValue = "No Action";

                if(actionMode >= 0) {
                    index = iHomeUtility.indexOfValueInArray(lightModeCommands, actionMode);
                    actionModeValue = getResources().getTextArray(R.array.light_modes_values_iBT751)[index];
                }
                if(secondaryActionMode >= 0) {
                    index = iHomeUtility.indexOfValueInArray(secondaryLightModeCommands, secondaryActionMode);
                    secondaryActionModeValue = getResources().getTextArray(R.array.light_modes_values_iBT751_secondary)[index];
                }
                return actionModeValue + ", " + secondaryActionModeValue;
            } else {
                return "No Action";
            }
        }
    }

    /**
     * The rows are the plain strings built in onCreateView. The base ArrayAdapter puts each item's
     * text into textViewTitle, and getView then styles the row by position.
     */
    class ListAdapter extends ArrayAdapter<Object> {
        ListAdapter(Context context, List<Object> values) {
            super(context, R.layout.list_item, R.id.textViewTitle, values.toArray());
        }

        /**
         * One view type per row, with getItemViewType returning the position, means a recycled
         * convertView only ever comes from the same position. Per-row changes, such as a shown
         * header, a resized title or a hidden arrow, are never reset, so this keeps them from
         * leaking into other rows.
         */
        @Override
        public int getViewTypeCount() {
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            final RelativeLayout relativeLayoutHeader = (RelativeLayout)view.findViewById(R.id.relativeLayoutHeader);
            relativeLayoutHeader.setBackgroundColor(Color.TRANSPARENT);
            final TextView textViewHeader = (TextView)view.findViewById(R.id.textViewHeader);
            textViewHeader.setTextColor(Color.WHITE);

            final ImageView leftImageView = (ImageView)view.findViewById(R.id.imageViewLeft);
            // A width of zero hides the left image without removing it from the row layout.
            leftImageView.getLayoutParams().width = 0;

            final ImageView imageView = (ImageView)view.findViewById(R.id.imageViewRight);
            imageView.setImageResource(R.drawable.forwardicon);
            // The forward arrow is sized to 30 by 15 dp, converted to pixels through
            // HomeCenter.dipToPixels.
            imageView.getLayoutParams().height = HomeCenter.dipToPixels(15);
            imageView.getLayoutParams().width = HomeCenter.dipToPixels(30);

            final TextView textViewDescription = (TextView)view.findViewById(R.id.textViewDescription);
            final TextView textViewDetails = (TextView)view.findViewById(R.id.textViewDetails);
            final TextView textViewTitle = (TextView)view.findViewById(R.id.textViewTitle);

            // Cleared on every call, so rows that set no detail text show none.
            textViewDetails.setText(null);
            textViewDescription.setVisibility(View.GONE);

            final ZenergyDevice zenergyDevice = IBluetoothManager.sharedInstance.getZenergyDevice();

            if(IBluetoothManager.sharedInstance.isConnectedTo("iBT297", "iBT751")) {
                switch (position) {
                    case 0:
                    case 4: {
                        // The header is shown only on the first row of each press group and labels
                        // the whole group.
                        relativeLayoutHeader.setVisibility(View.VISIBLE);
                        textViewHeader.setText(position == 0 ? "SHORT PRESS" : "LONG PRESS");
                        textViewDetails.setText(zenergyDevice.getActionButtonAudio(position == 0 ? PressType.Short : PressType.Long));
                        break;
                    }
                    case 1:
                    case 5: {
                        int controlCount = zenergyDevice.getActionButtonControlCount(position == 1 ? PressType.Short : PressType.Long);
                        // For example, a count of 1 gives "1 device", and 0 or 3 give "0 devices"
                        // and "3 devices".
                        textViewDetails.setText(String.format("%d device%s", controlCount, controlCount == 1 ? "" : "s"));
                        break;
                    }
                    case 2:
                    case 6: {
                        textViewDetails.setText(colorModeDetail(position == 2 ? PressType.Short : PressType.Long));
                        break;
                    }
                    case 3:
                    case 7: {
                        textViewDetails.setText("Tap to Learn More");
                        break;
                    }
                    case 8: {
                        // On the logout row, the title spans the screen width minus 60 dp and is
                        // centered, the row is 100 dp tall, and the arrow is hidden.
                        textViewTitle.getLayoutParams().width = Resources.getSystem().getDisplayMetrics().widthPixels - HomeCenter.dipToPixels(60);
                        textViewTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                        view.findViewById(R.id.relativeLayoutContent).getLayoutParams().height = HomeCenter.dipToPixels(100);
                        imageView.setVisibility(View.INVISIBLE);
                        break;
                    }
                    default: {
                        textViewDetails.setText(zenergyDevice.device_id);
                        imageView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // Same row styling as above, with positions matching the seven-row list that has
                // no Color Mode entry.
                switch (position) {
                    case 0:
                    case 3: {
                        relativeLayoutHeader.setVisibility(View.VISIBLE);
                        textViewHeader.setText(position == 0 ? "SHORT PRESS" : "LONG PRESS");
                        textViewDetails.setText(zenergyDevice.getActionButtonAudio(position == 0 ? PressType.Short : PressType.Long));
                        break;
                    }
                    case 1:
                    case 4: {
                        int controlCount = zenergyDevice.getActionButtonControlCount(position == 1 ? PressType.Short : PressType.Long);
                        textViewDetails.setText(String.format("%d device%s", controlCount, controlCount == 1 ? "" : "s"));
                        break;
                    }
                    case 2:
                    case 5: {
                        textViewDetails.setText("Tap to Learn More");
                        break;
                    }
                    case 6: {
                        // The logout row here is position 6, styled the same way as position 8 in
                        // the nine-row list.
                        textViewTitle.getLayoutParams().width = Resources.getSystem().getDisplayMetrics().widthPixels - HomeCenter.dipToPixels(60);
                        textViewTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                        view.findViewById(R.id.relativeLayoutContent).getLayoutParams().height = HomeCenter.dipToPixels(100);
                        imageView.setVisibility(View.INVISIBLE);
                        break;
                    }
                    default: {
                        textViewDetails.setText(zenergyDevice.device_id);
                        imageView.setVisibility(View.INVISIBLE);
                    }
                }
            }
            return view;
        }
    }
}
