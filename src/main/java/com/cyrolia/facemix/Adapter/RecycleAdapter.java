/*
 * Shows a list of ListModel entries as images in a RecyclerView by inflating custom_item rows and
 * loading each row's picture from the model's URI string. Taps and long presses on a row go to the
 * supplied CustomItemClickListener, together with the holder's position at the moment of the
 * press. Two helper methods, toByteArray and DeleteFromGallery, compress a bitmap to JPEG bytes
 * and delete a file by path.
 */
package com.cyrolia.facemix.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrolia.facemix.CustomItemClickListener;
import com.cyrolia.facemix.ListModel;
import com.cyrolia.facemix.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

public class RecycleAdapter extends RecyclerView.Adapter<RecycleAdapter.MyGifHolder> {
    Context context;
    List<ListModel> listModels;
    CustomItemClickListener listener;

    public RecycleAdapter(Context context, List<ListModel> listModels, CustomItemClickListener listener) {
        this.context = context;
        this.listModels = listModels;
        this.listener = listener;
    }


    @NonNull
    @Override
    public MyGifHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Passing parent with attachToRoot false applies the parent's layout params while leaving
        // it to RecyclerView to add the row.
        View view = LayoutInflater.from(context).inflate(R.layout.custom_item, parent, false);
        final MyGifHolder holder = new MyGifHolder(view);
        // The position is read from the holder when the click happens, because one row view is
        // rebound to many positions as the list scrolls.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, holder.getPosition());
            }
        });


        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                listener.onLongClick(view, holder.getPosition());
                // Returning true consumes the long press, so the plain click listener does not
                // also fire for it.
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyGifHolder holder, int position) {
        // The stored path string is parsed as a Uri, and the ImageView decodes that image on the
        // calling thread.
        holder.custom_image.setImageURI(Uri.parse(listModels.get(position).getUriPath()));
    }

    public byte[] toByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 80 of 100 trades file size for detail; the whole encoded image is held in memory
        // before being returned.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        return stream.toByteArray();
    }

    /**
     * The string is used directly as a file-system path; a missing file is passed over without
     * output, and a delete attempt's result is only printed to standard output.
     */
    public void DeleteFromGallery(String uri) {
        File file = new File(uri);
        if (file.exists()) {
            boolean deleted = file.delete();
            if (deleted) {
                System.out.println("file Deleted :"
                        + uri);
            } else {
                System.out.println("file not Deleted :"
                        + uri);
            }
        }
    }


    @Override
    public int getItemCount() {
        // The adapter keeps the caller's list reference, so this count follows that list.
        return listModels.size();
    }

    public static class MyGifHolder extends RecyclerView.ViewHolder {
        ImageView custom_image;

        public MyGifHolder(@NonNull View itemView) {
            super(itemView);

            // The image view is looked up once per holder, so binding a row does not search the
            // view tree again.
            custom_image = itemView.findViewById(R.id.custom_image);

        }

    }
}
