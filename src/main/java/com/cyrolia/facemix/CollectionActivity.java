/*
 * Screen that lists every file in the app's Images folder on external storage as a three-column
 * grid and lets the user open one or delete them all. onCreate binds the views in Init, wires the
 * buttons in click, then ReloadList rescans the folder and builds a fresh adapter. The same rescan
 * runs after a bulk delete, and on resume when CollectionViewer has set its static CheckDelete
 * flag. Tapping a cell starts CollectionViewer with the path and index as extras and also leaves
 * the index in the static intposition, which the viewer reads to pick its first page.
 */
package com.cyrolia.facemix;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quad.himsquad.myads.AdsClass;
import com.cyrolia.facemix.Adapter.RecycleAdapter;

import java.io.File;
import java.util.ArrayList;

public class CollectionActivity extends AdsClass
{

    /**
     * Relative to the external storage root; getFromSdcard and DeleteAll both prepend that root.
     */
    private static final String IMAGE_DIRECTORY = "/TrueFaceBlender/Images";
    ArrayList<String> ImagepathList;
    ImageView backCollection,deleteallCollection,tempicon;
    RecycleAdapter recycleAdapter;
    ArrayList<ListModel> listModels;
    RecyclerView collectionRecycle;
    RelativeLayout ifnoiMage;
    File[] listFile;

    ArrayList<String> sdcardPaths = new ArrayList<>();
    /**
     * Index of the last tapped cell, shared statically with CollectionViewer, which falls back to
     * 0 when the index is out of range for its own listing.
     */
    public static int intposition =0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.activity_collection);
        super.onCreate(savedInstanceState);
        Init();
        click();
        ReloadList();

    }

    public void click()
    {
        backCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        deleteallCollection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                DialogDelete(IMAGE_DIRECTORY);
                ReloadList();
            }
        });
    }

    public void Init()
    {
        collectionRecycle = findViewById(R.id.collectionRecycle);
        backCollection = findViewById(R.id.backcollection);
        ImagepathList = new ArrayList<>();
        listModels = new ArrayList<>();
        ifnoiMage = findViewById(R.id.ifnoiMage);
        deleteallCollection = findViewById(R.id.deleteallCollection);
        // Init hides the delete-all button and the placeholder icon until ReloadList sets them
        // from the scan result.
        deleteallCollection.setVisibility(View.GONE);
        tempicon = findViewById(R.id.tempicon);
        tempicon.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // CheckDelete stays false unless the viewer has just removed a file, so coming back
        // without a delete skips the rescan.
        if(CollectionViewer.CheckDelete) ReloadList();
    }

    /**
     * Returns the sdcardPaths field itself, cleared and refilled on each call, so every list
     * reference it handed out earlier changes too. A missing folder or a failed listing yields an
     * empty list.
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

    /**
     * Deletes only the folder's direct entries, one at a time, and reloads the grid afterwards. A
     * path that is not a directory or cannot be listed leaves everything unchanged, and a single
     * failed delete is ignored.
     */
    public void DeleteAll(String directory)
    {
        File dir = new File(Environment.getExternalStorageDirectory()+directory);
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            if (children == null) return;
            for (int i = 0; i < children.length; i++)
            {
                new File(dir, children[i]).delete();
            }
            ReloadList();
        }
    }

    /**
     * Rebuilds the grid from a fresh scan: the path list and models are cleared, each path becomes
     * a ListModel tagged with its index as a string, and a new RecycleAdapter replaces the old
     * one. For example, three files give models tagged "0", "1" and "2".
     */
    public void ReloadList()
    {
        ImagepathList.clear();
        listModels.clear();
        ImagepathList = getFromSdcard();
        // An empty folder shows the placeholder views and hides the delete-all button; a non-empty
        // folder does the opposite.
        if(ImagepathList.size()==0)
        {
            ifnoiMage.setVisibility(View.VISIBLE);
            deleteallCollection.setVisibility(View.GONE);
            tempicon.setVisibility(View.VISIBLE);
        }
        else
        {
            ifnoiMage.setVisibility(View.GONE);
            deleteallCollection.setVisibility(View.VISIBLE);
            tempicon.setVisibility(View.GONE);
        }
        for (int i = 0 ;i<ImagepathList.size();i++)
        {
            listModels.add(new ListModel(ImagepathList.get(i),String.valueOf(i)));
        }

        recycleAdapter = new RecycleAdapter(this, listModels,new CustomItemClickListener(){
            @Override
            public void onItemClick(View v, int position)
            {
                Intent intent = new Intent(CollectionActivity.this,CollectionViewer.class);
                // The position indexes ImagepathList, which is the shared sdcardPaths list as it
                // was last filled.
                intent.putExtra("pathofimage",ImagepathList.get(position));
                intent.putExtra("postionSelected",String.valueOf(position));
                intposition = position;
                startActivity(intent);
            }
            @Override
            public void onLongClick(View view, int position)
            {
            }
        });
        collectionRecycle.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        collectionRecycle.setAdapter(recycleAdapter);
    }


    /**
     * Asks for confirmation in a non-cancellable, untitled dialog with a transparent background.
     * Only OK deletes, and both buttons close the dialog.
     */
    public void DialogDelete(String Directory)
    {
        final Dialog dialog = new Dialog(CollectionActivity.this,R.style.WideDialog);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.setContentView(R.layout.dialog_delete);
        TextView allDatatxt = dialog.findViewById(R.id.allDatatxt);
        allDatatxt.setText("Do you want detele all items");
        Button dialogok = dialog.findViewById(R.id.dialog_ok);
        Button dialogcancel = dialog.findViewById(R.id.dialog_cancel);

        dialogok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteAll(Directory);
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

}
