/*
 * Full-screen viewer that pages through the same external-storage Images folder the collection
 * grid shows, starting at the index the grid left in CollectionActivity.intposition. Every adapter
 * call rescans the folder through getFromSdcard, so page count and page content follow the folder
 * as it is when each page is built. Share buttons render an ImageView into a JPEG file and offer
 * it through a FileProvider chooser. Delete buttons confirm through DialogDelete, remove the file
 * in DeleteImage, record the outcome in the static CheckDelete and close the screen, so the grid
 * can rescan in its onResume.
 */
package com.cyrolia.facemix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.quad.himsquad.myads.AdsClass;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CollectionViewer extends AdsClass
{
    private static final String IMAGE_DIRECTORY = "/TrueFaceBlender/Images";
    ImageView backarrow, selectedImage, collectionviewerDelete,collectionviewershare;
    CircularPagerAdapter mAdapter;
    /**
     * Static flag read by CollectionActivity.onResume; reset in onCreate and set true only after a
     * successful file delete.
     */
    public static boolean CheckDelete;
    public ViewPager viewpager;
    /**
     * Position of the most recently built page, which need not be the page on display because
     * several pages are kept built off screen.
     */
    int tempPosition = 0;
    ArrayList<String> sdcardPaths = new ArrayList<>();
    File[] listFile;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_collection_viewer);
        super.onCreate(savedInstanceState);
        CheckDelete = false;
        selectedImage = findViewById(R.id.selectedImage);

        final String ImagePath = getIntent().getStringExtra("pathofimage");
        // The top image comes from the path extra and does not depend on the pager position.
        selectedImage.setImageURI(Uri.parse(ImagePath));
        collectionviewershare = findViewById(R.id.collectionviewershare);

        viewpager = findViewById(R.id.viewpager);
        backarrow = findViewById(R.id.backarrow);
        backarrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        collectionviewerDelete = findViewById(R.id.collectionviewerDelete);

        int POSITION = CollectionActivity.intposition;
        // Clamps a stale index to the first page; for example, an index of 7 with five files left
        // gives page 0.
        if(POSITION < 0 || POSITION >= getFromSdcard().size()) POSITION = 0;


        mAdapter = new CircularPagerAdapter(this, R.layout.layout_wallpaper_item);
        viewpager.setPageTransformer(false,new ParallaxEffectTransformer(R.id.image));
        // Keeps up to five pages on each side of the current one built, and each of them triggers
        // its own rescan and image load.
        viewpager.setOffscreenPageLimit(5);
        viewpager.setAdapter(mAdapter);
        viewpager.setCurrentItem(POSITION);

        collectionviewershare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                startShare(selectedImage);
            }
        });

        collectionviewerDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                DialogDelete(ImagePath);
            }
        });


    }


    /**
     * Back presses and outside taps cannot dismiss the dialog. OK deletes the given path and
     * closes the dialog, while Cancel only closes it.
     */
    public void DialogDelete(final String path)
    {
        final Dialog dialog = new Dialog(CollectionViewer.this,R.style.WideDialog);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.setContentView(R.layout.dialog_delete);
        TextView allDatatxt = dialog.findViewById(R.id.allDatatxt);
        allDatatxt.setText("Do you want detele this items");
        Button dialogok = dialog.findViewById(R.id.dialog_ok);
        Button dialogcancel = dialog.findViewById(R.id.dialog_cancel);

        dialogok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeleteImage(path);
                dialog.dismiss();
            }
        });

        dialogcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Draws the view's current pixels into a bitmap and writes it as a quality-100 JPEG to a
     * timestamped file at the external storage root. It wraps that file in a content URI from the
     * FileProvider whose authority is the package name plus ".provider" and offers it through a
     * chooser. An IOException while writing ends the method before the chooser opens.
     */
    public void startShare(ImageView imgViewshare){

        Bitmap bitmap = viewtoBitmap(imgViewshare, imgViewshare.getWidth(), imgViewshare.getHeight());
        Intent intent = new Intent(Intent.ACTION_SEND);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = simpleDateFormat.format(new Date());
        // The file name is FaceBlender followed by a 14-digit year-to-second timestamp, so two
        // shares within the same second write to one file.
        File temp_files = new File(Environment.getExternalStorageDirectory() + File.separator + "FaceBlender" + date + ".jpg");
        Uri uriToImage = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", temp_files);
        intent.setType("image/jpeg");
        try {
            temp_files.createNewFile();
            FileOutputStream fo = new FileOutputStream(temp_files);
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        intent.putExtra(Intent.EXTRA_STREAM, uriToImage);
        startActivity(Intent.createChooser(intent, "Share Image"));

    }

    /**
     * Width and height must be positive, which holds only after the view has been laid out,
     * because createBitmap rejects zero sizes.
     */
    public static Bitmap viewtoBitmap(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }


    /**
     * Finishes the viewer whether the delete succeeds or fails, and CheckDelete tells the grid
     * which happened. A path that no longer exists leaves the screen open and the flag unchanged.
     */
    public void DeleteImage( String path)
    {
        File dir = new File(path);

        if (dir.exists())
        {

            if (dir.delete())
            {
                System.out.println("file Deleted :" + path);
                CheckDelete = true;
                finish();
            }
            else
            {
                System.out.println("file not Deleted :" + path);
                CheckDelete = false;
                finish();
            }
        }
    }

    /**
     * Pager adapter that reads the folder listing directly instead of keeping its own list.
     */
    public class CircularPagerAdapter extends PagerAdapter {
        private CollectionViewer activity;
        private LayoutInflater inflater;
        private int Layout;

        public CircularPagerAdapter(CollectionViewer context, int dataLayout) {
            this.activity = context;
            Layout = dataLayout;
            this.inflater = activity.getLayoutInflater();
        }

        @Override
        public int getCount() {
            // Rescans on each call, so adding or removing a file changes the page count at the
            // next pager update.
            return getFromSdcard().size();
        }


        @Override
        public boolean isViewFromObject(View v, Object o) {
            // Each page is identified by its inflated view, which is the object that
            // instantiateItem returns.
            return v == o;
        }


        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View itemView = inflater.inflate(Layout, container, false);

            // Glide loads the file into the page's image view asynchronously and without a fade.
            Glide.with((Activity) activity)
                    .load(getFromSdcard().get(position))
                    .dontAnimate()
                    .into((ImageView) itemView.findViewById(R.id.image));
            container.addView(itemView, 1, 1);


            final ImageView imageView = itemView.findViewById(R.id.image);

            View shareLinear = itemView.findViewById(R.id.shareLinear);
            shareLinear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startShare(imageView);
                }
            });

            tempPosition = position;

            View deleteLinear = itemView.findViewById(R.id.deleteLinear);
            deleteLinear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // The file to delete is looked up again at click time through the captured
                    // position, so it is whatever file sits at that index in the current listing.
                    DialogDelete(getFromSdcard().get(position));
                }
            });
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }


    }

    /**
     * Follows the same shared-list contract as the grid's copy: sdcardPaths is cleared and
     * refilled, and the field itself is returned.
     */
    public ArrayList<String> getFromSdcard()
    {
        sdcardPaths.clear();
        File file= new File(Environment.getExternalStorageDirectory()+IMAGE_DIRECTORY);
        if (file.isDirectory())
        {
            listFile = file.listFiles();
            if (listFile == null) return sdcardPaths;
            for (int i = 0; i < listFile.length; i++)
            {
                sdcardPaths.add(listFile[i].getAbsolutePath());
            }
        }
        return sdcardPaths;
    }


}
