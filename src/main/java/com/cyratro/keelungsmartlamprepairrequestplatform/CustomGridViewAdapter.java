/*
 * Supplies a GridView with up to five photo tiles drawn from an AttachedPhoto list that the caller
 * shares, since the constructor stores the list reference itself. In edit mode each tile has a
 * remove button. The button deletes its photo from that shared list and records photos with "http"
 * paths in removePhotos. It then rebuilds the grid and shows or hides errorMsg against the
 * five-photo limit. Tapping a tile opens the full image in an external viewer through
 * showBigImage, either from its path or after writing its bitmap to MediaStore.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.cyratro.keelungsmartlamprepairrequestplatform.utils.Global;

import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The adapter for shown attached photos at GridView.
 */
public class CustomGridViewAdapter extends BaseAdapter {
    private Context mContext;

    private ArrayList<AttachedPhoto> attachedPhotos;

    /**
     * Chooses the tile layout: attached_photo with a remove button when true, thumbnail without
     * one when false; it is fixed at construction.
     */
    boolean isEditMode = false;
    private TextView errorMsg;
    /**
     * Receives removed photos whose path starts with "http"; when null, removals are not recorded
     * anywhere.
     */
    private ArrayList<AttachedPhoto> removePhotos;

    /**
     * Constructor
     * @param attachedPhotos    Is sent by pointer, changed value in here will reflect to the original data and use after invoking this constructor
     */
    public CustomGridViewAdapter(Context context, ArrayList<AttachedPhoto> attachedPhotos,
                                 boolean isEditMode, TextView errorMsg,
                                 ArrayList<AttachedPhoto> removePhotos){
        this.mContext = context;
        this.attachedPhotos = attachedPhotos;
        this.isEditMode = isEditMode;
        this.errorMsg = errorMsg;
        this.removePhotos = removePhotos;
    }

    public int getCount() {

        // Caps the grid at five tiles: with 7 photos, getCount returns 5 and positions 5 and 6 are
        // never drawn.
        return attachedPhotos.size()<=5 ? attachedPhotos.size() : 5;
    }

    public Object getItem(int position) {

        return null;
    }

    public long getItemId(int position) {

        return position;
    }

    private class ViewHolder {
        public Button btnAttached;
        public Button btnRemove;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View gridView =  new View(mContext);

        // Every call inflates a new tile instead of reusing convertView, so each tile's listeners
        // are bound to the photo at this position.
        if(isEditMode){
            gridView = layoutInflater.inflate(R.layout.attached_photo, null);
        }else{
            gridView = layoutInflater.inflate(R.layout.thumbnail, null);
        }

        ViewHolder holder = new ViewHolder() ;
        holder.btnAttached = gridView.findViewById(R.id.button_attached);
        if(isEditMode){
            holder.btnRemove = gridView.findViewById(R.id.button_remove_attached);
        }

        if(position < attachedPhotos.size()){
            final AttachedPhoto attach =  attachedPhotos.get(position);
            Drawable image = new BitmapDrawable(mContext.getResources(), attach.getBmThumbnail());
            holder.btnAttached.setBackground(image);
            holder.btnAttached.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    showBigImage(attach.getBmImg(), attach.getBmFilePath());
                }
            });

            if(isEditMode){
                // The position is stored as the button's view id so the click handler can read it
                // back with v.getId(); since removal triggers notifyDataSetChanged, tiles are
                // rebuilt and ids are reassigned to the new positions.
                holder.btnRemove.setId(position);
                holder.btnRemove.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int removeIndex = v.getId();

                        // Skips an index that is no longer inside the list instead of letting get
                        // or remove throw.
                        if(removeIndex < attachedPhotos.size()){
                            AttachedPhoto photo = attachedPhotos.get(removeIndex);

                            // The photo is recorded before it leaves the list; local photos are
                            // simply dropped.
                            if(removePhotos!= null && photo.getBmFilePath().startsWith("http")){
                                removePhotos.add(photo);
                            }
                            attachedPhotos.remove(removeIndex);

                            // Later photos shift down one place: removing index 1 from 3 photos
                            // leaves tiles 0 and 1, whose remove ids are set again on the rebuild.
                            notifyDataSetChanged();

                            if(errorMsg!= null){
                                // Hidden below five photos, shown at five or more: removing one of
                                // 6 leaves 5 and keeps it visible; removing one of 5 leaves 4 and
                                // hides it.
                                if(attachedPhotos.size()<5)
                                    errorMsg.setVisibility(View.INVISIBLE);
                                else
                                    errorMsg.setVisibility(View.VISIBLE);
                            }
                        }

                    }
                });
            }
        }
        return gridView;
    }

    /**
     * Public way for a caller that changed the shared list to refresh the grid.
     */
    public void notifyDataChanged() {

        this.notifyDataSetChanged();
    }

    /**
     * Showing big image or corresponded picture viewer for showing selected image.
     * @return  boolean     True if the picture viewer was started.
     */
    private boolean showBigImage(Bitmap bitmap, String bmFilePath) {
        // Nothing to show when there is neither a bitmap nor a usable path, so false is returned
        // without starting anything.
        if (bitmap == null && !Global.checkStringIsValid(bmFilePath)) {
            return false;
        }

        if (bitmap == null) {
            try {
                Intent intent = new Intent();

                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(bmFilePath), "image/png");
                // If no installed app can view the path, startActivity throws and the method
                // returns false.
                mContext.startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        } else {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // Each tap with a bitmap inserts a new MediaStore image entry, which receives the
            // bitmap as JPEG at quality 100 before the viewer opens its uri.
            Uri uri = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // The try-with-resources block closes the stream, so the image is fully written before
            // the viewer is started below.
            try (OutputStream outStream = mContext.getContentResolver().openOutputStream(uri)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }

            // The bitmap stays with its photo, so a later tap can show it again.
            System.gc();

            try {
                Intent intent = new Intent();

                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "image/png");
                mContext.startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }

        return true;
    }
}
