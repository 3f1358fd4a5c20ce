/*
 * Builds the navigation drawer's content and controls when the drawer opens on its own.
 * onCreateView fills a RecyclerView with seven icon and title entries through NavAdapter. It also
 * shows the display name that DatabaseHandler returns for the email stored under "defaultEmail".
 * onCreate reads a "user learned drawer" flag from the default SharedPreferences and notes whether
 * the fragment is being restored. The host activity must then call setup, which uses both values
 * to decide on auto-opening and attaches an ActionBarDrawerToggle. The first time the user opens
 * the drawer, the flag is saved as the string "true", so the drawer stops opening by itself.
 */
package com.tallenex.pot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallenex.pot.common.DatabaseHandler;

import java.util.ArrayList;
import java.util.List;

public class NavigationFragment extends Fragment {
    /**
     * Preference key for the learned-drawer flag, stored as the string "true" or "false" through
     * saveToPrefrences.
     */
    public final String KEY_USER_LEARNED_DRAWER="user_learned_drawer";
    /**
     * Loaded in onCreate and set to true the first time the drawer is opened; setup reads it, so
     * onCreate must run before setup.
     */
    private  boolean mUserLearnedDrawer;
    private NavAdapter navAdapter;
    private  DrawerLayout drawerLayout;
    RecyclerView recyclerView;
    ListView listView;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    ImageView backImageView;
    private View mContainerView;
    /**
     * True when onCreate received a saved state, so a recreated fragment, such as after rotation,
     * does not open the drawer again.
     */
    private boolean mFromSavedInstanceState;


    public NavigationFragment() {
    }

    /**
     * The loop stops at the shorter of the two arrays, so icon i is paired with title i; with
     * seven entries in each, the list has seven items in the order shown.
     */
    public static List<NavigationInfo> getData() {
        List<NavigationInfo> data = new ArrayList<>();
        int[] icons = {R.drawable.ic_color_upload, R.drawable.cheers_48, R.drawable.feedback2, R.drawable.ic_color_tutorial, R.drawable.spects_48,R.drawable.star,R.drawable.logout_plug_48};
        String[] title = {"uploads", "invite & share", "feedback", "tutorial", "about","rate us","logout"};
        for (int i = 0; i < icons.length && i < title.length; i++) {
            NavigationInfo navigationInfo = new NavigationInfo(icons[i],title[i]);
            data.add(navigationInfo);
        }
        return data;
    }

    /**
     * Writes through the default SharedPreferences; apply() saves in the background and returns
     * without waiting.
     */
    public void saveToPrefrences(Context context, String prefrenceName, String prefrenceValues) {
        SharedPreferences shrdPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor edit = shrdPrefs.edit();
        edit.putString(prefrenceName, prefrenceValues);
        edit.apply();
    }

    /**
     * Returns prefrenceDefaultValues when nothing is stored under prefrenceName.
     */
    public String readfromPrefrences(Context context, String prefrenceName, String prefrenceDefaultValues) {
        String myValues;
        SharedPreferences shrdPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        myValues = shrdPrefs.getString(prefrenceName, prefrenceDefaultValues);
        return myValues;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // backImageView is set in onCreateView, which runs before onActivityCreated, so it is
        // already assigned here.
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),PotUserInfo.class);
                startActivity(intent);
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Boolean.valueOf gives true only for "true", ignoring case; with the default "false", a
        // first launch yields false.
        mUserLearnedDrawer=Boolean.valueOf(readfromPrefrences(getActivity(),KEY_USER_LEARNED_DRAWER,"false"));
        if (savedInstanceState!=null)
        {
            mFromSavedInstanceState=true;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation, container, false);
        recyclerView = (RecyclerView) layout.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        navAdapter = new NavAdapter(getActivity(), getData());
        recyclerView.setAdapter(navAdapter);
        backImageView = (ImageView) layout.findViewById(R.id.imageViewback);
        ImageButton button=(ImageButton)layout.findViewById(R.id.imageViewDP);
        // The font is loaded from the app's assets each time the view is created;
        // "fonts/Roboto-Light.ttf" must exist there.
        Typeface custom_font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        TextView dpName=(TextView)layout.findViewById(R.id.textViewdpName);
        dpName.setTypeface(custom_font);
        // If no email was saved, the lookup runs with an empty string.
        String email = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("defaultEmail","");
        DatabaseHandler db = new DatabaseHandler(getActivity());
        String nameDP = db.fetchPOTUserDisplayName(email);
        dpName.setText(nameDP);



        return layout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void setup(int nav_fragment, DrawerLayout mdrawerLayout,Toolbar toolbar)
    {
        // nav_fragment is the id of the drawer's container view in the activity layout; openDrawer
        // below uses that view.
        mContainerView=getActivity().findViewById(nav_fragment);
        drawerLayout=mdrawerLayout;
        actionBarDrawerToggle=new ActionBarDrawerToggle(getActivity(),mdrawerLayout,toolbar,R.string.open,R.string.close)
        {
            @Override
            public void onDrawerOpened(View drawerView) {

                super.onDrawerOpened(drawerView);
                // The flag is saved only on the first opening; later openings skip the write.
                if (!mUserLearnedDrawer)
                {
                    mUserLearnedDrawer=true;
                    saveToPrefrences(getActivity(),KEY_USER_LEARNED_DRAWER,String.valueOf(mUserLearnedDrawer));
                }
               // Makes the activity rebuild its options menu each time the drawer opens or closes.
               getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
               getActivity().invalidateOptionsMenu();

            }
        };
        // Auto-opens only on a fresh start by a user who has never opened the drawer. Example: on
        // a first install the flag is false and there is no saved state, so the drawer opens.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState)
        {
            mdrawerLayout.openDrawer(mContainerView);
        }
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        // syncState is posted so it runs after the queued layout pass, when the drawer's open or
        // closed state has been restored.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                actionBarDrawerToggle.syncState();
            }
        });
    }

    /**
     * Item touch hook for the RecyclerView: the gesture detector's callbacks only log taps and
     * long presses.
     */
    static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener
    {
        private GestureDetector gestureDetector;

        public RecyclerTouchListener(Context context,final RecyclerView recyclerView,final ClickListener clickListener)
        {
            gestureDetector=new GestureDetector(context,new GestureDetector.SimpleOnGestureListener()
            {

                @Override
                public boolean onSingleTapUp(MotionEvent e) {

                    Log.e("POT", "1tap");
                    return super.onSingleTapUp(e);
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    super.onLongPress(e);
                Log.e("POT","long");

                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            // The detector is called inside the log expression, so every intercepted event still
            // reaches it; returning false leaves the event to the RecyclerView and its children.
            Log.e("POT","OnIntercept"+gestureDetector.onTouchEvent(e)+" "+e);
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            Log.e("POT","Ontouch");

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

        /**
         * Callback shape for item clicks and long clicks, keyed by the adapter position.
         */
        public static interface ClickListener
        {
            public void onClick(View view,int position);
            public void onLongClick(View view,int position);
        }
    }

}
