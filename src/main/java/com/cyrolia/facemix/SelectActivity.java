/*
 * Lets the user gather face images for blending and then starts processing them. Chosen faces sit
 * in a horizontal list backed by FaceAdapter, whose last entry is always an add-photo button. Past
 * images load from HistoryDatabase into a grid backed by HistoryAdapter, whose index 0 is an
 * add-photo placeholder, and a sliding panel shows the same history again after a delay. A picked
 * image comes back from PicSelectActivity, is saved to the database and is added to both lists.
 * The start button turns each chosen face's stored row into a MorphInfo in AppConfig and opens
 * ProcessActivity, while the static faceSlots and the isBusy flag gate how many faces can be added
 * and whether clicks are honoured.
 */
package com.cyrolia.facemix;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nightonke.boommenu.BoomButtons.HamButton;
import com.nightonke.boommenu.BoomButtons.OnBMClickListener;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.Util;
import com.cyrolia.facemix.Adapter.RecycleAdapter;
import com.cyrolia.facemix.base.face.EditableFacePoints;
import com.cyrolia.facemix.base.baseB.ImageLoader;
import com.cyrolia.facemix.base.baseUi.ExpandableGridView;
import com.cyrolia.facemix.base.util.DialogUtils;
import com.cyrolia.facemix.base.util.FileUtil;
import com.cyrolia.facemix.base.util.LogUtil;
import com.cyrolia.facemix.base.util.DisplayUtil;
import com.cyrolia.facemix.core.HistoryDatabase;
import com.cyrolia.facemix.core.AppConfig;
import com.cyrolia.facemix.morph.MorphInfo;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelSlideListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A raw integer is passed where typed constants are expected, for the market intent's flags.
 */
@SuppressLint("WrongConstant")

public class SelectActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * Folder under the external storage root whose entries getFromSdcard lists for the collection
     * screen.
     */
    private static final String IMAGE_DIRECTORY = "/TrueFaceBlender/Images";

    /**
     * Static handle to the running activity, set in onCreate and set to null in onDestroy; the
     * message dialogs are shown only while it is non-null.
     */
    public static Context activityContext;
    /**
     * Static count of extra face slots. onCreate resets it to 1, addFaceSlot raises it by 2 up to
     * 6, and getMaxFaces adds 4, so the face limit runs from 5 to 10.
     */
    static int faceSlots = 1;
    private BoomMenuButton boomMenuButton;
    LinearLayout LineardragView;
    /**
     * Holds the last directory listing made by getFromSdcard.
     */
    File[] listFile;
    LinearLayout linearswipe;
    //Recent Things
    ArrayList<ListModel> listModels;
    LinearLayout norecentImage;
    RecyclerView recentRecycleView;
    SharedPrefranceData sharedPrefranceData;
    /**
     * History paths copied without the placeholder by RecentAdapterList and read later by its
     * delayed runnable.
     */
    ArrayList<String> tempPathList;
    private GestureDetector mDetector;
    private SlidingUpPanelLayout mLayout;
    /**
     * Replaced in initHandler by a handler that reacts to message 1; RecentAdapterList posts its
     * delayed work on a separate new Handler.
     */
    Handler handler = new Handler();
    HListView listView = null;
    FaceAdapter faceAdapter = null;
    ExpandableGridView historyGrid = null;
    HistoryAdapter historyAdapter = null;
    /**
     * True while the progress overlay is shown; the click handlers for faces, history and the
     * start button do nothing while it is set.
     */
    boolean isBusy = false;
    /**
     * One list reused on every getFromSdcard call, which clears it and returns this same instance.
     */
    ArrayList<String> sdcardPaths = new ArrayList<>();
    ImageView deleteTable, deleteTableproxy;
    RecycleAdapter recycleAdapter;
    LinearLayout progressLinerid;
    Toolbar toolbarallapp;

    /**
     * Adapter for the history grid. Index 0 of paths is a null placeholder drawn as the add-photo
     * tile, and history paths follow with the most recently added at index 1.
     */
    public class HistoryAdapter extends BaseAdapter
    {
        // Index 0 holds the add-photo placeholder; history entries start at 1.
        ArrayList<String> paths = new ArrayList<String>();
        int screenWidth = 0;
        private Context context;
        private ImageLoader imageLoader = null;

        /**
         * Builds the adapter's own ImageLoader and reads the display width from the window
         * manager.
         */
        public HistoryAdapter(Context c)
        {
            this.context = c;
            this.imageLoader = new ImageLoader(c);
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            screenWidth = display.getWidth();
        }

        public int getCount()
        {
            return this.paths.size();
        }

        /**
         * Returns null both past the end and for the placeholder at index 0, so callers cast the
         * result to String and may get null.
         */
        public Object getItem(int position)
        {
            if (this.paths.size() <= position) {
                return null;
            }
            return this.paths.get(position);
        }

        /**
         * Every row reports id 0, so the grid listeners work only with positions.
         */
        public long getItemId(int position)
        {
            return 0;
        }

        public void clear()
        {
            this.paths.clear();
        }

        private void addPlaceholder()
        {
            this.paths.add(null);
        }

        /**
         * Creates the placeholder on the first insert so that add(1, …) is always a valid index.
         * Example: an empty list becomes [null] and then [null, path].
         */
        private void insertHistoryFirst(String path)
        {
            if (this.paths.size() == 0) {
                addPlaceholder();
            }
            this.paths.add(1, path);
        }

        /**
         * Moves an existing path to the front and returns false, or inserts a new path at the
         * front and returns true. Example: [null, a, b] with b removes index 2, giving [null, a],
         * then reinserts it, giving [null, b, a].
         */
        public boolean addHistory(String path)
        {
            for (int i = 0; i < this.paths.size(); i++)
            {
                String value = this.paths.get(i);
                if ((value != null) && (value.equals(path)))
                {
                    insertHistoryFirst(this.paths.remove(i));
                    return false;
                }
            }
            insertHistoryFirst(path);
            LogUtil.debug("addhistory : " + path + " history size : " + this.paths.size());
            return true;
        }

        /**
         * Removes only the first matching entry. The placeholder is never matched because null
         * values are skipped, and an absent path leaves the list unchanged.
         */
        public void removeHistory(String path)
        {
            for (int i = 0; i < this.paths.size(); i++)
            {
                String value = this.paths.get(i);
                if ((value != null) && (value.equals(path)))
                {
                    this.paths.remove(i);
                    break;
                }
            }
        }

        /**
         * Reuses the recycled view or builds a 70dp square with 7dp padding. Clearing the
         * background first matters because a recycled view may still carry the add-photo
         * background from the placeholder row.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ImageView imageView;
            if (convertView == null)
            {
                imageView = new ImageView(this.context);
                int width = DisplayUtil.dpToPx(this.context, 70);
                int pad = DisplayUtil.dpToPx(this.context, 7);
                imageView.setLayoutParams(new AbsListView.LayoutParams(width, width));
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(pad, pad, pad, pad);
            }
            else
            {
                imageView = (ImageView) convertView;
            }
            if (position < this.paths.size())
            {
                String path = this.paths.get(position);
                if (path != null) {
                    imageView.setBackgroundResource(0);
                    imageLoader.display(path, imageView);
                } else {
                    imageView.setBackgroundResource(R.drawable.ic_addphoto);
                }
            }
            return imageView;
        }

        /**
         * Hands out the adapter's own list, so callers see the placeholder at index 0 and any
         * later changes.
         */
        public ArrayList<String> ReturnList() {
            return paths;
        }

    }

    /**
     * Init must run first because it looks up the views that the toolbar, menu and lists use.
     * initData runs here only if storage permission is already held; otherwise onPermissionGranted
     * runs it later. The last two calls return early while their adapters are still null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        full_screen_ad_flag = false;
        // The window feature must be requested before setContentView.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_select);
        super.onCreate(savedInstanceState);
        Init();
        initToolbar();
        threeBoom();
        activityContext = this;
        // Reset on every creation because the static value outlives the activity.
        faceSlots = 1;
        if (checkStoragePermission()) {
            initData();
        }
        scrollFaceListToEnd();
        RecentAdapterList();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * Looks up the views and sets the starting state: progress shown, recent grid hidden, and the
     * inert delete proxy shown in place of the real delete button until RecentAdapterList decides.
     */
    public void Init()
    {

        LineardragView = findViewById(R.id.LineardragView);
        this.mLayout = findViewById(R.id.sliding_layout);
        boomMenuButton = findViewById(R.id.bmb4);
        recentRecycleView = findViewById(R.id.recentRecycleView);
        listModels = new ArrayList<ListModel>();
        tempPathList = new ArrayList<String>();
        sharedPrefranceData = new SharedPrefranceData(getApplicationContext());
        progressLinerid = findViewById(R.id.progressLinerid);
        progressLinerid.setVisibility(View.VISIBLE);
        recentRecycleView.setVisibility(View.GONE);
        deleteTable = findViewById(R.id.deleteTable);
        deleteTableproxy = findViewById(R.id.deleteTableproxy);
        deleteTableproxy.setVisibility(View.VISIBLE);
        deleteTable.setVisibility(View.GONE);
        norecentImage = findViewById(R.id.norecentImage);
        norecentImage.setVisibility(View.GONE);
        linearswipe = findViewById(R.id.linearswipe);
        deleteTable.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DialogDelete();
            }
        });
        // Each time the panel fully expands, the recent grid is rebuilt from the current history.
        this.mLayout.addPanelSlideListener(new PanelSlideListener()
        {
            public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState)
            {
                if (newState == PanelState.EXPANDED) {
                    RecentAdapterList();
                }
            }

            public void onPanelSlide(View panel, float slideOffset)
            {
            }
        });


        // A tap on the faded area outside the panel collapses it.
        this.mLayout.setFadeOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                mLayout.setPanelState(PanelState.COLLAPSED);
            }
        });
    }

    private void initToolbar()
    {
        toolbarallapp = findViewById(R.id.toolbarallapp);
        setSupportActionBar(toolbarallapp);
    }

    /**
     * Called from onCreate when permission is held, or from onPermissionGranted.
     */
    private void initData()
    {
        initFaceList();
        initHandler();
    }

    /**
     * Runs when the handler gets message 1. Each call raises the slot count by 2 with a cap of 6,
     * so 1 becomes 3, then 5, then 6. The redraw lets the add button in the face list switch from
     * the lock icon back to add-photo.
     */
    public void addFaceSlot()
    {
        faceSlots += 2;
        if (faceSlots > 6) {
            faceSlots = 6;
        }
        faceAdapter.notifyDataSetChanged();
        if (activityContext != null) {
            DialogUtils.showMessage(activityContext, 0, R.string.uads_succ_title, R.string.uads_succ_message);
        }
        LogUtil.debug("addSlot_uads mUadsFace : " + faceSlots + ", this : " + this);
    }

    /**
     * Builds the face list with only its add-photo entry, then wires up the history grid and fills
     * it from the database.
     */
    private void initFaceList()
    {
        findViewById(R.id.select_btn_start).setOnClickListener(this);


        faceAdapter = new FaceAdapter(this, R.layout.list_item_face, R.id.listface_tv, new ArrayList<FaceItem>());
        listView = findViewById(R.id.select_listview_faces);
        listView.setAdapter(faceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> parent, View view, int position, long id)
            {
                // A tap on the add entry (iconRes > 0) starts adding a face. A tap on a chosen
                // face removes it from the selection only; history and the database are untouched.
                if ((position < faceAdapter.getCount()) && (!isBusy))
                {
                    FaceItem item = faceAdapter.getItem(position);
                    if (item.iconRes > 0) {
                        onAddFaceClicked();
                    } else {
                        faceAdapter.removeFace(item.path);
                        faceAdapter.notifyDataSetChanged();
                    }
                    logFaceCount();
                }
            }
        });
        this.historyAdapter = new HistoryAdapter(this);
        this.historyGrid = findViewById(R.id.select_grid_hist);
        this.historyGrid.setExpanded(true);
        this.historyGrid.setAdapter(this.historyAdapter);
        this.historyGrid.setLongClickable(true);
        // A long press offers to delete that history entry from the database, both lists and disk.
        this.historyGrid.setOnItemLongClickListener(new android.widget.AdapterView.OnItemLongClickListener()
        {
            public boolean onItemLongClick(android.widget.AdapterView<?> adapterView, View view, int position, long id)
            {
                if ((position < historyAdapter.getCount()) && (!isBusy))
                {
                    confirmDeleteHistory(position);
                    return true;
                }
                return false;
            }
        });
        this.historyGrid.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
        {
            public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int position, long id)
            {
                if ((position < historyAdapter.getCount()) && (!isBusy)) {
                    // Position 0 is the placeholder tile, so a tap on it opens the picker, while
                    // any other tile adds its path to the selection.
                    if (position == 0) {
                        onAddFaceClicked();
                    } else {
                        onHistorySelected((String) historyAdapter.getItem(position));
                    }
                }
            }
        });
        loadHistory();
        this.historyAdapter.notifyDataSetChanged();
    }

    /**
     * Message 1 is the only message that acts, by adding face slots; every message is reported as
     * handled.
     */
    private void initHandler()
    {
        this.handler = new Handler(new Handler.Callback()
        {
            public boolean handleMessage(Message msg)
            {
                if (msg.what == 1) {
                    addFaceSlot();
                }
                return true;
            }
        });
    }

    public void logFaceCount()
    {
        if (this.faceAdapter != null) {
            LogUtil.debug("UpdateInstruction : " + this.faceAdapter.getCount());
        }
    }

    /**
     * Rebuilds the history list from the database. The cursor is read from its last row to its
     * first, and each path is put at index 1, so the grid ends up in cursor order. Example: rows
     * A, B, C give [null, C], then [null, B, C], then [null, A, B, C]. With no rows the adapter
     * stays completely empty, with no placeholder.
     */
    private void loadHistory()
    {
        if (this.historyAdapter == null) {
            return;
        }
        this.historyAdapter.clear();
        HistoryDatabase dbadapter = new HistoryDatabase(getApplicationContext());
        dbadapter.open();
        Cursor cursor = dbadapter.getAll();
        // The cursor and database are closed on this early return as well as at the end.
        if (cursor.getCount() == 0)
        {
            cursor.close();
            dbadapter.close();
            return;
        }
        cursor.moveToLast();
        while (!cursor.isBeforeFirst())
        {
            long _id = cursor.getLong(0);
            String path = cursor.getString(1);
            long upload = cursor.getLong(2);
            String datas = cursor.getString(3);
            int width = cursor.getInt(4);
            int height = cursor.getInt(5);
            // Rows with a null or empty path are skipped.
            if ((path != null) && (path.length() > 0)) {
                    this.historyAdapter.addHistory(path);
            }
            cursor.moveToPrevious();
        }
        cursor.close();
        dbadapter.close();
    }

    /**
     * Does nothing once the face list is full. A path whose file is gone is dropped from the
     * history grid only; its database row stays.
     */
    private void selectPath(String path)
    {
        if (isFaceListFull()) {
            return;
        }
        File file = new File(path);
        if (!file.exists())
        {
            this.historyAdapter.removeHistory(path);
            this.historyAdapter.notifyDataSetChanged();
            Toast.makeText(this, "File not found.", Toast.LENGTH_SHORT).show();
            return;
        }
        this.faceAdapter.addFace(path);
        this.faceAdapter.notifyDataSetChanged();
        scrollFaceListToEnd();
    }

    /**
     * Scrolls to the last entry, which is the add-photo button. Returns early before initData has
     * built the list.
     */
    private void scrollFaceListToEnd()
    {
        if (listView == null) return;
        this.listView.smoothScrollToPosition(this.listView.getCount() - 1);
    }

    /**
     * Only routes to the confirmation dialog; the delete happens when that dialog's OK button is
     * pressed.
     */
    @SuppressLint("ResourceType")
    public void confirmDeleteHistory(final int position)
    {
        DialogdeleteSingle(position);
    }

    /**
     * Reads the path before anything is removed, because the position refers to the current
     * history list. Deletes the database row, the grid entry, the selection entry and the file
     * itself, and rebuilds the recent grid.
     */
    public void deleteHistoryItem(int position)
    {
        if (this.historyAdapter != null) {
            String path = (String) this.historyAdapter.getItem(position);
            HistoryDatabase dbadapter = new HistoryDatabase(getApplicationContext());
            dbadapter.open();
            dbadapter.delete(path);
            dbadapter.close();
            this.historyAdapter.removeHistory(path);
            RecentAdapterList();
            this.historyAdapter.notifyDataSetChanged();
            this.faceAdapter.removeFace(path);
            this.faceAdapter.notifyDataSetChanged();
            FileUtil.deleteFile(path);
            logFaceCount();
        }
    }

    /**
     * The count includes the trailing add entry. With getMaxFaces at 5, the list counts as full at
     * 6 entries, which is 5 faces plus the add button.
     */
    private boolean isFaceListFull()
    {
        return this.faceAdapter.getCount() > getMaxFaces();
    }

    /**
     * 10 entries means 9 faces plus the add button; only at this point does checkFaceLimit show
     * its message dialog.
     */
    private boolean isFaceListAtLimit()
    {
        return this.faceAdapter.getCount() >= 10;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Request code 1 comes from openPicker, and code 0 is passed on
        // as the camera case. All four extras must be present and non-empty or positive, or
        // nothing is saved.
        if ((resultCode == RESULT_OK) && ((requestCode == 0) || (requestCode == 1)))
        {
            String path = intent.getStringExtra("path");
            String dataArray = intent.getStringExtra("data_array");
            int width = intent.getIntExtra("width", 0);
            int height = intent.getIntExtra("height", 0);
            if ((path == null) || (path.length() == 0) || (dataArray == null) || (dataArray.length() == 0) || (width <= 0) || (height <= 0)) {
                Toast.makeText(this, "Error : load failed", Toast.LENGTH_SHORT).show();
                return;
            }
            addFaceFromResult(path, dataArray, width, height, requestCode == 0);
        }
        // Also reached for other request codes and failed results; the error branch above returns
        // before this call.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Saves the row before updating the adapters, so that startProcessing can later find it by
     * path. addHistory moves a path that is already there to the front, and addFace ignores a path
     * that is already chosen, so a repeated pick adds no duplicate.
     */
    private void addFaceFromResult(String path, String dataArray, int width, int height, boolean isCamera)
    {
        HistoryDatabase dbadapter = new HistoryDatabase(getApplicationContext());
        dbadapter.open();
        dbadapter.save(path, dataArray, width, height, true);
        dbadapter.close();
        this.historyAdapter.addHistory(path);
        this.historyAdapter.notifyDataSetChanged();
        this.faceAdapter.addFace(path);
        this.faceAdapter.notifyDataSetChanged();
        logFaceCount();
    }

    /**
     * Only the start button is handled here, and not while busy.
     */
    public void onClick(View view)
    {
        if (this.isBusy) {
            return;
        }
        int id = view.getId();
        if (id == R.id.select_btn_start) {
            startProcessing();
        }
    }

    /**
     * Requires at least 3 entries, which is 2 faces plus the add button. Old filters are reset and
     * the list cleared before new ones are built. The face at index 0 becomes
     * AppConfig.currentFilter and the rest go to filterList in order, each scaled by
     * getScaleForLevel for its position.
     */
    private void startProcessing()
    {
        if (this.faceAdapter.getCount() < 3)
        {
            if (activityContext != null) {
                DialogUtils.showMessage(activityContext, 0, R.string.select_face_more_need_t, R.string.select_face_more_need_d);
            }
            return;
        }
        if (AppConfig.currentFilter != null) {
            AppConfig.currentFilter.reset();
        }
        for (int i = 0; i < AppConfig.filterList.size(); i++) {
            AppConfig.filterList.get(i).reset();
        }
        AppConfig.filterList.clear();
        HistoryDatabase dbadapter = new HistoryDatabase(getApplicationContext());
        dbadapter.open();
        for (int i = 0; i < this.faceAdapter.getCount(); i++)
        {
            FaceItem item = this.faceAdapter.getItem(i);
            // The add entry has iconRes set and a null path, so it is skipped.
            if ((item.path != null) && (item.iconRes == 0))
            {
                Cursor cursor = dbadapter.getByPath(item.path);
                // A face with no database row for its path gets no filter; the cursor is closed
                // either way.
                if (cursor.moveToFirst())
                {
                    long id = cursor.getLong(0);
                    String data = cursor.getString(1);
                    long upload = cursor.getLong(2);
                    String path = cursor.getString(3);
                    int width = cursor.getInt(4);
                    int height = cursor.getInt(5);
                    MorphInfo filter = new MorphInfo(new EditableFacePoints(path), data, width, height, AppConfig.getScaleForLevel(i));
                    if (i == 0) {
                        AppConfig.currentFilter = filter;
                    } else {
                        AppConfig.filterList.add(filter);
                    }
                }
                cursor.close();
            }
        }
        dbadapter.close();
        Intent intent = new Intent(this, ProcessActivity.class);
        startActivity(intent);
    }

    /**
     * Clamps the static faceSlots in place and adds 4 to it. Example: 1 gives 5 and 3 gives 7;
     * since faceSlots is at most 6, the sum is at most 10.
     */
    public int getMaxFaces()
    {
        if (faceSlots > 6) {
            faceSlots = 6;
        }
        int maxFaces = 4 + faceSlots;
        if (maxFaces > 10) {
            maxFaces = 10;
        }
        return maxFaces;
    }

    /**
     * Sets isBusy and the overlay's visibility together so that input is blocked exactly while the
     * overlay shows.
     */
    public void setProgressVisible(boolean visible)
    {
        this.isBusy = visible;
        if (this.isBusy) {
            findViewById(R.id.select_lin_progress).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.select_lin_progress).setVisibility(View.GONE);
        }
    }

    /**
     * Clearing the static reference makes later dialog calls skip rather than use this activity
     * once it is destroyed.
     */
    public void onDestroy()
    {
        super.onDestroy();
        activityContext = null;
    }

    public void onPause()
    {
        super.onPause();
    }

    /**
     * Clears the busy state on every return to the screen, so input is taken again.
     */
    public void onResume()
    {
        super.onResume();
        setProgressVisible(false);
        scrollFaceListToEnd();
    }

    /**
     * Array adapter over the chosen faces, with the add-photo item kept as the last element of the
     * list.
     */
    class FaceAdapter
            extends ArrayAdapter<SelectActivity.FaceItem>
    {
        List<SelectActivity.FaceItem> faces = null;

        private ImageLoader imageLoader = null;

        /**
         * Uses the caller's list directly and appends the add item to it, so the list is never
         * empty. Images are loaded with a targetSize of 100.
         */
        public FaceAdapter(Context context, int resource, int textViewResourceId, List<SelectActivity.FaceItem> objects)
        {
            super(context, resource, textViewResourceId, objects);
            this.faces = objects;
            if (this.imageLoader != null)
            {
                this.imageLoader.clearImages();
                this.imageLoader = null;
            }
            this.imageLoader = new ImageLoader(context);
            this.imageLoader.targetSize = 100;
            // The last entry is always the add-photo button
            SelectActivity.FaceItem addItem = new SelectActivity.FaceItem();
            addItem.iconRes = R.drawable.ic_addphoto;
            this.faces.add(addItem);
        }

        public int getCount()
        {
            return this.faces.size();
        }

        /**
         * Returns null past the end instead of throwing.
         */
        public SelectActivity.FaceItem getItem(int position)
        {
            if (position >= this.faces.size()) {
                return null;
            }
            return this.faces.get(position);
        }

        /**
         * Removes only the first matching face. The add item has a null path, so it is never
         * removed here.
         */
        public void removeFace(String path)
        {
            for (int i = 0; i < this.faces.size(); i++) {
                if ((this.faces.get(i)).path != null) {
                    if ((this.faces.get(i)).path.equals(path))
                    {
                        this.faces.remove(i);
                        break;
                    }
                }
            }
        }

        /**
         * Ignores a path that is already chosen. New faces go in before the last element, so the
         * add item stays last. Example: [add] becomes [a, add] and then [a, b, add].
         */
        public void addFace(String path)
        {
            for (int i = 0; i < this.faces.size(); i++)
            {
                SelectActivity.FaceItem item = this.faces.get(i);
                if ((item.iconRes == 0) && (item.path != null) && (item.path.equals(path))) {
                    return;
                }
            }
            SelectActivity.FaceItem faceItem = new SelectActivity.FaceItem();
            faceItem.path = path;
            this.faces.add(this.faces.size() - 1, faceItem);
        }

        /**
         * The add item shows a lock once the list size exceeds 10 or getMaxFaces. Example: with a
         * limit of 5, six entries show the lock; otherwise it shows the add-photo icon. Faces load
         * their image from their path.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = super.getView(position, convertView, parent);
            ImageView iconView = view.findViewById(R.id.listface_iv);
            if (position < this.faces.size())
            {
                SelectActivity.FaceItem item = this.faces.get(position);
                if (item.iconRes > 0)
                {
                    if (this.faces.size() > 10) {
                        iconView.setImageResource(R.drawable.ic_lock);
                    } else if (this.faces.size() > getMaxFaces()) {
                        iconView.setImageResource(R.drawable.ic_lock);
                    } else {
                        iconView.setImageResource(R.drawable.ic_addphoto);
                    }
                    LogUtil.debug("=======getView mListFaces : " + this.faces.size() + ", getMaxFace : " + getMaxFaces() + ", mUAdsFace : " + SelectActivity.faceSlots + ", this : " + SelectActivity.this);
                }
                else
                {
                    this.imageLoader.display(item.path, iconView);
                }
            }
            return view;
        }
    }

    /**
     * Entry in the face list; iconRes above 0 marks the add button, and chosen faces keep iconRes
     * 0 with a path.
     */
    class FaceItem
    {
        public int iconRes = 0;
        public String path = null;
    }

    /**
     * Returns true whenever the face list is full; the max-face message dialog is shown only when
     * the 10-entry limit has also been reached.
     */
    private boolean checkFaceLimit()
    {
        if (!isFaceListFull()) {
            return false;
        }
        if (isFaceListAtLimit())
        {
            if (activityContext != null) {
                DialogUtils.showMessage(activityContext, 0, R.string.main_max_face_title, R.string.main_max_face_text);
            }
            return true;
        }
        return true;
    }

    /**
     * At the limit it shows the info dialog instead of the picker; otherwise it opens the picker,
     * whose result comes back to onActivityResult as code 1.
     */
    public void onAddFaceClicked()
    {
        if (checkFaceLimit())
        {
            DialogInfo();
        }
        else
        {
            openPicker();
        }
    }

    private void openPicker()
    {
        Intent intent = new Intent(this, PicSelectActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * At the limit nothing happens here, and selectPath repeats the full-list check itself.
     */
    public void onHistorySelected(String path)
    {
        if (!checkFaceLimit())
        {
            selectPath(path);
            logFaceCount();
        }
    }

    /**
     * Back first collapses an expanded or anchored panel; only a collapsed or hidden panel leads
     * to the exit dialog.
     */
    @Override
    public void onBackPressed()
    {
        if ((this.mLayout != null) && ((this.mLayout.getPanelState() == PanelState.EXPANDED) || (this.mLayout.getPanelState() == PanelState.ANCHORED))) {
            this.mLayout.setPanelState(PanelState.COLLAPSED);
        } else {
            DialogExit();
        }
    }

    /**
     * Builds the face and history lists once storage permission arrives.
     */
    @Override
    public void onPermissionGranted(int requestCode) {
        initData();
    }

    @Override
    public void onPermissionDenied(int requestCode) {

    }

    /**
     * Opens the store app's page for this package, and falls back to the web store page when no
     * app can handle the market link.
     */
    public void RateUsMethod()
    {
        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
        Intent goToMarket = new Intent("android.intent.action.VIEW", uri);
        goToMarket.addFlags(1208483840);
        try
        {
            startActivity(goToMarket);
        }
        catch (ActivityNotFoundException e)
        {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
        }
    }

    /**
     * Puts the launcher icon into MediaStore to get a content URI for the share. If the insert
     * returns null, a null stream is sent, along with the store link as text.
     */
    public void ShareAPP()
    {
        Bitmap bitmap0 = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap0.compress(Bitmap.CompressFormat.JPEG, 100, bytes);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        // insertImage adds a new copy of the icon to the media store on each share.
        String path = MediaStore.Images.Media.insertImage(
                getContentResolver(), icon, null, null);
        Uri uri = path != null ? Uri.parse(path) : null;
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, "Share Image using"));

    }

    /**
     * Clears and refills the shared list with the absolute path of every entry directly in the
     * folder. If the folder is missing, is not a directory or cannot be listed, the list stays
     * empty.
     */
    public ArrayList<String> getFromSdcard()
    {
        sdcardPaths.clear();
        File file = new File(Environment.getExternalStorageDirectory() + IMAGE_DIRECTORY);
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
     * Adds one menu button for each of indices 0, 1 and 2 up to the menu's piece count; indices
     * beyond 2 get no builder. Each listener acts only when the clicked index matches its own
     * button.
     */
    public void threeBoom()
    {
        for (int i = 0; i < boomMenuButton.getPiecePlaceEnum().pieceNumber(); i++)
        {
            if (i == 0)
            {
                HamButton.Builder builder = new HamButton.Builder()

                        .normalImageRes(R.drawable.ic_box)
                        .normalText("COLLECTION")
                        .rotateImage(true)
                        .normalTextColorRes(R.color.colorblack)
                        .subNormalTextColorRes(R.color.colorlightBlue)
                        .normalColorRes(R.color.colorwhite).rippleEffect(true).textGravity(112).textSize(16).
                                highlightedColorRes(R.color.colorBlue).
                                imageRect(new Rect(40, 20, Util.dp2px(50), Util.dp2px(50)))
                        .listener(new OnBMClickListener()
                        {
                            @Override
                            public void onBoomButtonClick(int index)
                            {
                                if (index == 0)
                                {
                                    Intent intent = new Intent(SelectActivity.this, CollectionActivity.class);
                                    intent.putExtra("collectionlist", getFromSdcard());
                                    startActivity(intent);
                                }
                            }
                        });

                boomMenuButton.addBuilder(builder);

            }
            else if (i == 1)
            {
                HamButton.Builder builder = new HamButton.Builder()

                        .normalImageRes(R.drawable.ic_share)
                        .normalText("SHARE")
                        .rotateImage(true)
                        .normalTextColorRes(R.color.colorblack)
                        .subNormalTextColorRes(R.color.colorlightBlue)
                        .normalColorRes(R.color.colorwhite).rippleEffect(true).textGravity(112).textSize(16).
                                highlightedColorRes(R.color.colorBlue).
                                imageRect(new Rect(40, 20, Util.dp2px(50), Util.dp2px(50)))
                        .listener(new OnBMClickListener()
                        {
                            @Override
                            public void onBoomButtonClick(int index)
                            {
                                if (index == 1)
                                {
                                    ShareAPP();
                                }
                            }
                        });

                boomMenuButton.addBuilder(builder);

            }
            else if (i == 2)
            {
                HamButton.Builder builder = new HamButton.Builder()

                        .normalImageRes(R.drawable.ic_rateus)
                        .normalText("RATE US")
                        .rotateImage(true)
                        .textGravity(112).textSize(16).
                                normalTextColorRes(R.color.colorblack)
                        .subNormalTextColorRes(R.color.colorlightBlue)
                        .normalColorRes(R.color.colorwhite).rippleEffect(true).highlightedColorRes(R.color.colorBlue).
                                imageRect(new Rect(40, 20, Util.dp2px(50), Util.dp2px(50)))
                        .listener(new OnBMClickListener()
                        {
                            @Override
                            public void onBoomButtonClick(int index)
                            {

                                if (index == 2)
                                {
                                    RateUsMethod();
                                }
                            }
                        });

                boomMenuButton.addBuilder(builder);

            }
        }
    }

    //Recent Images place
    public void RecentAdapterList()
    {
        // Copies the history paths without the index 0 placeholder and shows the progress view.
        // After 2000 ms it builds a new RecycleAdapter. Because the runnable reads the shared
        // fields when it runs, two calls within the delay both end up showing the latest list.
        if (historyAdapter == null) return;
        recentRecycleView.setVisibility(View.GONE);
        progressLinerid.setVisibility(View.VISIBLE);
        tempPathList.clear();
        listModels.clear();
        // Skip the add-photo placeholder at index 0
        for (int i = 0; i < historyAdapter.ReturnList().size(); i++) {
            String pathvalue = historyAdapter.ReturnList().get(i);
            if (i > 0) {
                tempPathList.add(pathvalue);
            }
        }
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                listModels.clear();
                for (int i = 0; i < tempPathList.size(); i++) {
                    // Each model carries the path and its position in the recent grid, as a
                    // string.
                    listModels.add(new ListModel(tempPathList.get(i), String.valueOf(i)));
                }

                recycleAdapter = new RecycleAdapter(SelectActivity.this, listModels, new CustomItemClickListener()
                {
                    @Override
                    public void onItemClick(View view, int position)
                    {
                        // Recent grid position p is history position p + 1, because the
                        // placeholder at index 0 was left out. Example: the first recent tile maps
                        // to history index 1.
                        onHistorySelected((String) SelectActivity.this.historyAdapter.getItem(position + 1));
                        if (mLayout != null && ((mLayout.getPanelState() == PanelState.EXPANDED) || (mLayout.getPanelState() == PanelState.ANCHORED))) {
                            mLayout.setPanelState(PanelState.COLLAPSED);
                        }
                    }

                    @Override
                    public void onLongClick(View view, int position)
                    {
                        Log.d("LongClick", ":" + position);

                        // Same +1 shift so that the delete targets the matching history entry.
                        confirmDeleteHistory(position + 1);
                    }
                });

                // With no recent items, the real delete button is hidden and the empty-state view
                // is shown.
                if (tempPathList.size() < 1) {
                    deleteTable.setVisibility(View.GONE);
                    deleteTableproxy.setVisibility(View.VISIBLE);
                    norecentImage.setVisibility(View.VISIBLE);
                } else {
                    deleteTable.setVisibility(View.VISIBLE);
                    deleteTableproxy.setVisibility(View.GONE);
                    norecentImage.setVisibility(View.GONE);
                }

                recentRecycleView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
                recentRecycleView.setAdapter(recycleAdapter);
                progressLinerid.setVisibility(View.GONE);
                recentRecycleView.setVisibility(View.VISIBLE);
            }
        }, 2000);
    }

    //Dialog Delete single history item
    public void DialogdeleteSingle(final int position)
    {
        // A dialog that cannot be cancelled to confirm deleting one history entry. Only OK calls
        // deleteHistoryItem, passing the position as it was when the dialog opened.
        final Dialog dialog = new Dialog(this,
                R.style.WideDialog);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window, so only the layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_delete);

        TextView allData = dialog.findViewById(R.id.allDatatxt);
        allData.setText("Do you want to Delete this item");
        Button dialogButton = dialog.findViewById(R.id.dialog_ok);
        Button dialogButton1 = dialog.findViewById(R.id.dialog_cancel);

        dialogButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                deleteHistoryItem(position);
                dialog.dismiss();
            }
        });
        dialogButton1.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    //Dialog Delete whole Table
    public void DialogDelete()
    {
        // Confirms clearing the whole history; OK dismisses the dialog before calling deleteTable.
        final Dialog dialog = new Dialog(this,
                R.style.WideDialog);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_delete);

        TextView allData = dialog.findViewById(R.id.allDatatxt);
        allData.setText("Do you want detele all items");
        Button dialogButton = dialog.findViewById(R.id.dialog_ok);
        Button dialogButton1 = dialog.findViewById(R.id.dialog_cancel);

        dialogButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
                deleteTable();
            }
        });
        dialogButton1.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    //DialogExit
    public void DialogExit()
    {
        // Can be cancelled with back. Only the later button closes the dialog and ends the
        // activity; share and rate leave it open.
        final Dialog dialogexit = new Dialog(this,
                R.style.WideDialog);
        dialogexit.setCancelable(true);
        dialogexit.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogexit.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogexit.setContentView(R.layout.dialog_exit);

        Button dialogShare = dialogexit.findViewById(R.id.dialog_share);
        Button dialogRateUs = dialogexit.findViewById(R.id.dialog_rateus);
        Button dialogButton1 = dialogexit.findViewById(R.id.dialog_later);

        dialogButton1.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialogexit.dismiss();
                finish();
            }
        });
        dialogShare.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                ShareAPP();
            }
        });
        dialogRateUs.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                RateUsMethod();
            }
        });
        dialogexit.show();
    }

    //DiaLogInfo
    public void DialogInfo()
    {
        // Shown when the face limit blocks adding a face; its only button just dismisses it.
        final Dialog dialogInfo = new Dialog(this,
                R.style.WideDialog);
        dialogInfo.setCancelable(false);
        dialogInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogInfo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogInfo.setContentView(R.layout.dialog_info);
        Button dialogButton1 = dialogInfo.findViewById(R.id.dialog_ok);
        dialogButton1.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialogInfo.dismiss();
            }
        });
        dialogInfo.show();
    }

    /**
     * Asks the database helper to delete the history table, then reloads. Unlike the single
     * delete, no image files are removed. An empty reload leaves the history adapter with no
     * placeholder, and the recent grid then shows its empty state.
     */
    public void deleteTable()
    {
        HistoryDatabase dbfaceHelper = new HistoryDatabase(getApplicationContext());
        dbfaceHelper.deleteTable();
        loadHistory();
        historyAdapter.notifyDataSetChanged();
        RecentAdapterList();
    }
}
