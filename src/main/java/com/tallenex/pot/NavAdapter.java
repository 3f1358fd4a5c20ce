/*
 * Binds a list of NavigationInfo entries, each a title and an icon, into drawer rows and acts on
 * row taps. The adapter keeps the caller's list itself, so delete changes that list too. A tap
 * first notifies the optional clickListener with the row position, then picks an action by
 * comparing the row's icon resource id: the upload list, an invite-text share, a feedback e-mail,
 * the tutorial, About, the store page or the logout screen. All launches go through the context
 * given to the constructor.
 */
package com.tallenex.pot;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

/**
 * Navigation drawer adapter
 */
public class NavAdapter extends RecyclerView.Adapter<NavAdapter.MyViewHolder>{

    private final LayoutInflater inflator;
    /**
     * Empty only until the constructor replaces it with the caller's list.
     */
    List<NavigationInfo> data = Collections.emptyList();
    /**
     * May stay null; onClick checks before calling it.
     */
    clickListener mlistener;
    private Context context;
    public NavAdapter(Context context,List<NavigationInfo> data){
        inflator=LayoutInflater.from(context);
        this.data=data;
        this.context=context;

    }

    public void setClickListener(clickListener clickListener){
        this.mlistener=clickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view=inflator.inflate(R.layout.nav_item_layout, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(view);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int position) {
        // position indexes straight into data, so it must lie within getItemCount.
        NavigationInfo current=data.get(position);
        myViewHolder.tv.setText(current.title);
        myViewHolder.iv.setImageResource(current.iconId);

    }


    /**
     * Removing a row shifts later positions; onClick picks the action by the row's icon, so every
     * row keeps its own action.
     */
    public void delete(int position){
        data.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
    /**
     * Inner, not static, so it can read the adapter's data, mlistener and context.
     */
    class MyViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener{
        TextView tv;
        ImageView iv;
        public MyViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            // Each new holder loads the font from assets again.
            Typeface custom_font = Typeface.createFromAsset(itemView.getContext().getAssets(),"fonts/Roboto-Light.ttf");
            tv = (TextView) itemView.findViewById(R.id.textViewNavText);
            iv = (ImageView) itemView.findViewById(R.id.imageViewNavIcon);
            tv.setTypeface(custom_font);

        }
        @Override
        public void onClick(View v) {
            if(mlistener!=null) {
                mlistener.itemClicked(v,getAdapterPosition());
            }
            // NO_POSITION means the row has no current adapter position, for example while it is
            // being removed; icon 0 matches no drawable below, so nothing launches.
            int icon = getAdapterPosition() == RecyclerView.NO_POSITION ? 0 : data.get(getAdapterPosition()).iconId;
            if(icon==R.drawable.ic_color_upload) {
                Intent intentUploadlist = new Intent(context, UploadListActivity.class);
                context.startActivity(intentUploadlist);
            }
            if(icon==R.drawable.cheers_48){
                SharedPreferences preferencesS = PreferenceManager.getDefaultSharedPreferences(context);
                // Falls back to a fixed default code when no share_code preference is stored.
                String shareableCode = preferencesS.getString("share_code", "pc4u");
                String invitationCode = "The simplest way to collect photos among friends - Pot app at https://goo.gl/1cNkVQ .\nExclusive invite code: "+shareableCode;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "Pot app exclusive invite.");
                intent.putExtra(Intent.EXTRA_TEXT, invitationCode);
                context.startActivity(Intent.createChooser(intent, "Share Pot"));
            }
            if(icon==R.drawable.feedback2) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@pot.example"});
                emailIntent.putExtra(Intent.EXTRA_CC, new String[]{"support@pot.example"});
                // If the package lookup fails this stays null, and the subject and title then read
                // "null" in place of the version.
                String version_emailcode = null;
                try {
                    version_emailcode = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    Log.e("POT",e.toString());
                }
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Pot App feedback for version " + version_emailcode);
                emailIntent.putExtra(Intent.EXTRA_TITLE, "Pot feedback for v" + version_emailcode);
                try {
                    context.startActivity(Intent.createChooser(emailIntent, "Pot feedback email for v" + version_emailcode));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, "There is no email client installed.", Toast.LENGTH_SHORT).show();
                }
            }

            if(icon==R.drawable.ic_color_tutorial) {
                Intent intenthelp = new Intent(context, ScreenSlidePageActivity.class);
                context.startActivity(intenthelp);
            }
            if(icon==R.drawable.spects_48) {
                Intent intent1 = new Intent(context, About.class);
                context.startActivity(intent1);
            }
            if(icon==R.drawable.star) {
                // to take the user to play store
                final Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    context.startActivity(goToMarket);
                } catch (android.content.ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }
            }
            if(icon==R.drawable.logout_plug_48) {
                Intent intentlogout = new Intent(context, UserGoogleAPIClient.class);
                context.startActivity(intentlogout);
            }
        }
    }
    /**
     * Implemented by the host to hear about taps; it receives the tapped view and its adapter
     * position.
     */
    public interface clickListener{
        public void itemClicked(View view ,int position);
    }
}
