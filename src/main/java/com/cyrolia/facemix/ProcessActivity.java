/*
 * Runs the result screen of a face blend and then its editing and sharing tools. On start,
 * MorphLoadTask loads AppConfig.currentFilter as the base and then each entry of
 * AppConfig.filterList in turn as the target of a ResultSurfaceView. The surface's finish callback
 * posts message 3 to a main-thread handler, which counts finished targets in
 * AppConfig.interstitialCount and, in skip mode, queues the next load until every target has been
 * shown. Every button goes through onClick to switchToolMode, which hides all panels, shows one
 * toolbox, sets the surface draw mode and records currentMode for onBackAction. The busy flag, set
 * by showProgress around each background task, blocks clicks, back and filter picks while work
 * runs.
 */
package com.cyrolia.facemix;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cyrolia.facemix.base.baseC.AppLink;
import com.cyrolia.facemix.base.util.DialogUtils;
import com.cyrolia.facemix.base.util.FileUtil;
import com.cyrolia.facemix.base.util.LogUtil;
import com.cyrolia.facemix.base.util.AppUtils;
import com.cyrolia.facemix.base.util.VisibilityAnimator;
import com.cyrolia.facemix.packA.ImageListAdapter;
import com.cyrolia.facemix.packA.ImageItem;
import com.cyrolia.facemix.core.ProgressListener;
import com.cyrolia.facemix.core.AppPrefs;
import com.cyrolia.facemix.core.AppConfig;
import com.cyrolia.facemix.core.ImageUtils;
import com.cyrolia.facemix.morph.MorphInfo;
import com.cyrolia.facemix.core.ResumeCallback;
import com.cyrolia.facemix.surface.ResultSurfaceView;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Result screen: it runs a morph chain from AppConfig.currentFilter through each entry of
 * AppConfig.filterList, then hosts tool modes for balance, eraser, HSL, layout, filters and sharing.
 * Background work runs in AsyncTasks, and their callbacks post numbered messages to a handler
 * created on the main thread.
 */
@SuppressLint({ "WrongConstant", "WrongThread" })
public class ProcessActivity extends BaseActivity implements View.OnClickListener, ProgressListener {


    // Minimum time in milliseconds that each chained morph load takes. MorphLoadTask sleeps away
    // whatever is left of it after loading. The first load passes 0 instead, so it is never
    // padded.
    static final int MORPH_DELAY = 600;
    // Bound in bindViews. The null checks in listeners and tasks cover calls that arrive before
    // binding, for example while the storage permission is still pending.
    ResultSurfaceView resultSurface = null;

    // Mirrors the progress overlay through showProgress. While true, onClick, onBackAction, filter
    // item clicks and saveCurrentImage return early, and onDestroy skips recycling the surface
    // bitmaps.
    boolean busy = false;
    // 0 means skip, where message 3 chains every target automatically. 1 means step and is set by
    // the step button. initScreen and the skip button reset it to 0.
    int stepMode = 0;
    Handler handler = null;
    SeekBar balanceSeekBar = null;
    SeekBar eraseSeekBar = null;
    SeekBar hslSeekBar = null;
    CheckBox onlyShapeCheckBox = null;
    // Selects which surface adjust parameter the HSL bar writes: 0 to 3 map to parameters 1 to 4,
    // set by the hue, saturation, contrast and brightness buttons.
    int hslMode = 0;

    // Becomes true once the finished-target count reaches the size of AppConfig.filterList. It is
    // recomputed on every message 3.
    boolean allMorphsDone = false;
    // Last mode passed to switchToolMode. It starts at 1, the main toolbox, and onBackAction
    // chooses its behaviour from it.
    int currentMode = 1;

    boolean sharePending = false;

    HListView filterList = null;
    ImageListAdapter filterAdapter = null;
    // Set by prepareEditing. After that, backing out of share mode returns to the layout toolbox
    // (mode 6) instead of the main toolbox (mode 1).
    boolean filtersApplied = false;
    // Started in onResume when set.
    ResumeCallback lifecycleCallback = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both requestWindowFeature calls must come before setContentView. The framework throws
        // once content has been added, so this order has to stay.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_process);
        super.onCreate(savedInstanceState);

        allMorphsDone = false;
        // Loads the stored Next-press counter before the permission check, so it is read even when
        // setup is deferred.
        loadMenuShownFlag();
        // Without permission the screen isn't built here. onPermissionGranted calls initScreen
        // later instead.
        if (!checkStoragePermission()) return;
        initScreen();
    }


    // Views are bound first so the surface and seek bars exist. The handler is created before any
    // morph starts because the task and surface callbacks post to it. stepMode is forced to 0 so
    // the first run chains through every target.
    private void initScreen() {
        bindViews();
        createHandler();
        ensureHandler();
        stepMode = 0;
        startMorphIfNeeded();
    }

    // Reads the counter that onNextPressed increments and writes back under the same "l_menushown"
    // key.
    private void loadMenuShownFlag() {
        AppPrefs prefs = new AppPrefs(getApplicationContext());
        AppConfig.lastSaveTime = prefs.getLong("l_menushown");
    }

    private void ensureHandler() {
        if (handler != null) return;
    }

    // The handler is built without a Looper argument, so it binds to the looper of the thread that
    // creates it, the main thread here. Callbacks from any thread therefore touch views only on
    // that thread. Codes: 0 loads the next target, 1 hides the erase box, 2 calls
    // setUndoEnabled(false), 3 records a finished morph, 4 redraws, 5 refreshes the renderer, 6
    // sets draw mode 2 and 7 resets draw status.
    private void createHandler() {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // Shows the overlay before the task starts, so clicks stay blocked for the
                        // whole load. The load is padded to at least MORPH_DELAY.
                        showProgress(true);
                        new MorphLoadTask().execute(MORPH_DELAY);
                        break;
                    case 1:
                        findViewById(R.id.process_lin_erasebox).setVisibility(View.GONE);
                        break;
                    case 2:
                        setUndoEnabled(false);
                        break;
                    case 3:
                        // One more target has finished. With three targets, the count after the
                        // third finish is 3, and 3 >= 3 marks the chain done. The load for index 3
                        // is therefore never queued.
                        AppConfig.interstitialCount++;

                        allMorphsDone = (AppConfig.interstitialCount >= AppConfig.filterList.size());

                        // Returns the surface to draw mode 1 after each morph; message 6 sets mode
                        // 2 after each load.
                        resultSurface.setCurrentDM(1);

                        if (allMorphsDone) {
                            findViewById(R.id.process_linbtn_base_next_layout).setVisibility(View.VISIBLE);
                        }

                        // In skip mode with targets left, this queues the next load and stops. In
                        // step mode, or once the chain is done, control falls into case 4 and only
                        // redraws.
                        if (stepMode == 0 && !allMorphsDone) {
                            handler.sendEmptyMessage(0);
                            break;
                        }
                        // otherwise fall through and redraw
                    case 4:
                        // Reached directly and by fall-through from case 3.
                        if (resultSurface != null)
                            resultSurface.invalidate();
                        break;
                    case 5:
                        // Posted by onFilterPreviewReady after an effect has been applied in the
                        // background.
                        if (resultSurface != null)
                            resultSurface.refreshRenderer();
                        break;
                    case 6:
                        // Posted by onMorphDone after every load, whether it finished or was
                        // cancelled.
                        if (resultSurface != null)
                            resultSurface.setCurrentDM(2);
                        break;
                    case 7:
                        // Posted by onApplyFinished when the flip task reports success.
                        if (resultSurface != null)
                            resultSurface.resetDrawStatus();
                        break;
                }
                return true;
            }
        });
    }


    // Wires every toolbox button to onClick and gives each seek bar its start value and listener.
    // The surface field is set first because every listener reads it.
    private void bindViews() {
        resultSurface = findViewById(R.id.process_surface);
        // Registers this activity with the surface as its morph-finish callback. When that
        // callback fires, onMorphFinished posts message 3.
        resultSurface.setCallbackMorphFinish(this);

        // With zero or one target there is no chain to wait for, so Next is offered at once.
        // Otherwise it appears when message 3 marks all morphs done.
        if (AppConfig.filterList.size() <= 1) {
            findViewById(R.id.process_linbtn_base_next_layout).setVisibility(View.VISIBLE);
        }

        findViewById(R.id.process_iv_flip).setOnClickListener(this);
        findViewById(R.id.process_iv_top_share).setOnClickListener(this);
        findViewById(R.id.process_iv_top_back).setOnClickListener(this);

        findViewById(R.id.process_btn_hs_skip).setOnClickListener(this);
        findViewById(R.id.process_btn_hs_step).setOnClickListener(this);

        findViewById(R.id.process_iv_ok_circle).setOnClickListener(this);

        findViewById(R.id.process_linbtn_base_balance).setOnClickListener(this);
        findViewById(R.id.process_linbtn_base_eraser).setOnClickListener(this);
        findViewById(R.id.process_linbtn_base_hsl).setOnClickListener(this);
        findViewById(R.id.process_linbtn_base_next_layout).setOnClickListener(this);

        findViewById(R.id.process_linbtn_balance_cancel).setOnClickListener(this);
        findViewById(R.id.process_linbtn_balance_ok).setOnClickListener(this);

        findViewById(R.id.process_linbtn_eraser_cancel).setOnClickListener(this);
        findViewById(R.id.process_linbtn_eraser_screen).setOnClickListener(this);
        findViewById(R.id.process_linbtn_eraser_size).setOnClickListener(this);
        findViewById(R.id.process_linbtn_eraser_transparent).setOnClickListener(this);
        findViewById(R.id.process_linbtn_eraser_undo).setOnClickListener(this);
        findViewById(R.id.process_linbtn_eraser_ok).setOnClickListener(this);

        findViewById(R.id.process_linbtn_hsl_cancel).setOnClickListener(this);
        findViewById(R.id.process_linbtn_hsl_hue).setOnClickListener(this);
        findViewById(R.id.process_linbtn_hsl_saturation).setOnClickListener(this);
        findViewById(R.id.process_linbtn_hsl_contrast).setOnClickListener(this);
        findViewById(R.id.process_linbtn_hsl_brightness).setOnClickListener(this);
        findViewById(R.id.process_linbtn_hsl_ok).setOnClickListener(this);

        findViewById(R.id.process_linbtn_layout_layout).setOnClickListener(this);
        findViewById(R.id.process_linbtn_layout_filter).setOnClickListener(this);
        findViewById(R.id.process_linbtn_layout_save).setOnClickListener(this);

        findViewById(R.id.process_linbtn_ll_cancel).setOnClickListener(this);
        findViewById(R.id.process_linbtn_ll_original).setOnClickListener(this);
        findViewById(R.id.process_linbtn_ll_grid).setOnClickListener(this);
        findViewById(R.id.process_linbtn_ll_ok).setOnClickListener(this);

        findViewById(R.id.process_linbtn_lfilter_cancel).setOnClickListener(this);
        findViewById(R.id.process_linbtn_lfilter_ok).setOnClickListener(this);

        findViewById(R.id.process_linbtn_share_cancel).setOnClickListener(this);
        findViewById(R.id.process_linbtn_share_square).setOnClickListener(this);
        findViewById(R.id.process_linbtn_share_save).setOnClickListener(this);
        findViewById(R.id.process_linbtn_share_share).setOnClickListener(this);

        balanceSeekBar = findViewById(R.id.process_seekbar_balance);
        // The start value is set before the listener is attached, so 100 is not pushed into the
        // surface here.
        balanceSeekBar.setProgress(100);
        balanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (resultSurface == null) return;
                // Both the balance bar and the erase bar write through the same setProgress.
                // switchToolMode reloads each bar from getProgress when its mode opens.
                resultSurface.setProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        onlyShapeCheckBox = findViewById(R.id.process_cb_shapeonly);
        onlyShapeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (resultSurface == null) return;
                // Forwards the shape-only choice. switchToolMode(2) syncs the box back from
                // isOnlyShape each time balance mode opens.
                resultSurface.setOnlyShape(isChecked);
            }
        });

        eraseSeekBar = findViewById(R.id.process_seekbar_erase);
        eraseSeekBar.setProgress(50);
        eraseSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (resultSurface == null) return;
                resultSurface.setProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        hslSeekBar = findViewById(R.id.process_seekbar_hsl);
        hslSeekBar.setProgress(50);
        hslSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (resultSurface == null) return;
                // Mode n writes parameter n+1 and then shows that parameter's own text. For
                // example, the contrast button sets hslMode 2, so dragging writes parameter 3 and
                // shows getAdjustParamText(3).
                switch (hslMode) {
                    case 0:
                        resultSurface.setAdjustParam(progress, 1);
                        setLabelText(findViewById(R.id.process_tv_hsl), resultSurface.getAdjustParamText(1));
                        break;
                    case 1:
                        resultSurface.setAdjustParam(progress, 2);
                        setLabelText(findViewById(R.id.process_tv_hsl), resultSurface.getAdjustParamText(2));
                        break;
                    case 2:
                        resultSurface.setAdjustParam(progress, 3);
                        setLabelText(findViewById(R.id.process_tv_hsl), resultSurface.getAdjustParamText(3));
                        break;
                    case 3:
                        resultSurface.setAdjustParam(progress, 4);
                        setLabelText(findViewById(R.id.process_tv_hsl), resultSurface.getAdjustParamText(4));
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    // Runs on the main thread from FilterApplyTask. Result 0, from a cancel or a missing surface,
    // only hides the overlay. A positive result also posts message 7.
    public void onApplyFinished(int result) {
        showProgress(false);
        if (result > 0 && handler != null) {
            handler.sendEmptyMessage(7);
        }
    }

    // Runs after PreviewBuildTask. Each item is pointed at its generated file and the file is
    // copied to the adapter's cache path. ensurePreviews checks that cache path to decide whether
    // a rebuild is needed.
    public void onPreviewsPrepared(int result) {
        showProgress(false);
        if (filterAdapter == null || filterAdapter.getCount() == 0) return;

        if (result > 0) {
            for (int i = 0; i < filterAdapter.getCount(); i++) {
                ImageItem item = filterAdapter.getItem(i);
                // getPreviewDir has no trailing separator, so an item with id 5 gets a file name
                // ending in "preview5.jpg" inside the app directory.
                String previewPath = getPreviewDir() + String.valueOf(item.itemId) + ".jpg";
                // Clears the resource id and sets imageUrl so the item refers to its generated
                // preview file.
                item.imageResId = 0;
                item.imageUrl = previewPath;
                FileUtil.copyFile(previewPath, filterAdapter.getCachedPath(previewPath));
            }
            // Invalidating, rather than just notifying a change, makes the list rebuild every row
            // with the new images.
            filterAdapter.notifyDataSetInvalidated();
        }
    }

    public void onFilterPreviewReady(int result) {
        showProgress(false);
        if (result > 0 && handler != null) {
            // Message 5 refreshes the surface renderer on the main thread so the chosen effect
            // shows.
            handler.sendEmptyMessage(5);
        }
    }

    // Shared end of MorphLoadTask, reached on both completion and cancellation, so the overlay is
    // always hidden. The flip toolbox slides in 500 ms after the draw mode switches.
    public void onMorphDone() {
        showProgress(false);

        if (handler != null) {
            handler.sendEmptyMessage(6);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setToolboxAnimated(R.id.process_lin_flip, true);
            }
        }, 500L);
    }

    // The only place busy is changed. Every background task is bracketed by show/hide calls
    // through here.
    public void showProgress(boolean show) {
        busy = show;
        if (show) {
            findViewById(R.id.process_lin_progress).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.process_lin_progress).setVisibility(View.GONE);
        }
    }
    // Only posts message 3, so the counting and chaining in the handler always run on its thread.
    @Override
    public void onMorphFinished() {
        if (handler != null) {
            handler.sendEmptyMessage(3);
        }
    }
    @Override
    public void onClick(View v) {
        // Ignores every button while a task runs or before the surface is bound. Back has its own
        // busy check in onBackAction.
        if (busy || resultSurface == null) return;

        int id = v.getId();
        if (id == R.id.process_iv_top_back) {
            onBackAction();
        } else if (id == R.id.process_iv_top_share) {
            switchToolMode(5);
        } else {
            switch (id) {
                // Skip and step both set the mode and call startMorphIfNeeded. That method starts
                // loading only while the surface has no base morph.
                case R.id.process_btn_hs_skip:
                    stepMode = 0;
                    startMorphIfNeeded();
                    break;
                case R.id.process_btn_hs_step:
                    stepMode = 1;
                    startMorphIfNeeded();
                    break;
                default:
                    switch (id) {
                        case R.id.process_iv_flip:
                            // Reloads the target in FilterApplyTask. Success posts message 7.
                            startFlip();
                            break;
                        case R.id.process_iv_ok_circle:
                            findViewById(R.id.process_lin_erasebox).setVisibility(View.GONE);
                            if (resultSurface != null) {
                                // Closes the erase box and hands shape parameter 1 to the surface.
                                resultSurface.applyShapeParam(1);
                            }
                            break;
                        default:
                            switch (id) {
                                case R.id.process_linbtn_balance_cancel:
                                    // Balance cancel calls syncRendererState before returning.
                                    // Balance OK returns without it, keeping the adjusted state.
                                    resultSurface.syncRendererState();
                                    switchToolMode(1);
                                    break;
                                case R.id.process_linbtn_balance_ok:
                                    switchToolMode(1);
                                    break;
                                case R.id.process_linbtn_base_balance:
                                    switchToolMode(2);
                                    break;
                                case R.id.process_linbtn_base_eraser:
                                    switchToolMode(3);
                                    break;
                                case R.id.process_linbtn_base_hsl:
                                    switchToolMode(4);
                                    break;
                                case R.id.process_linbtn_base_next_layout:
                                    onNextPressed();
                                    break;
                                case R.id.process_linbtn_eraser_cancel:
                                    // Eraser cancel clears the drawn paths. OK calls
                                    // syncLayoutMode instead.
                                    resultSurface.clearPaths();
                                    switchToolMode(1);
                                    break;
                                case R.id.process_linbtn_eraser_ok:
                                    resultSurface.syncLayoutMode();
                                    switchToolMode(1);
                                    break;
                                case R.id.process_linbtn_eraser_screen:
                                    // Toggles the surface preview flag and redraws.
                                    // updateScreenButton then highlights the button to match, and
                                    // onProgress posts message 1, which hides the erase box.
                                    resultSurface.togglePreviewFlag();
                                    resultSurface.invalidate();
                                    updateScreenButton();
                                    onProgress();
                                    break;
                                case R.id.process_linbtn_eraser_size:
                                    // Size (shape parameter 2) and transparency (parameter 3)
                                    // share the same steps. The preview flag is cleared first and
                                    // the running shape animation is finished before the new
                                    // parameter is applied. The erase bar is then reloaded from
                                    // the surface so it shows that parameter's value.
                                    resultSurface.clearPreviewFlag();
                                    updateScreenButton();
                                    resultSurface.finishShapeAnimation();
                                    resultSurface.applyShapeParam(2);
                                    eraseSeekBar.setProgress(resultSurface.getProgress());
                                    findViewById(R.id.process_lin_erasebox).setVisibility(View.VISIBLE);
                                    setUndoEnabled(true);
                                    break;
                                case R.id.process_linbtn_eraser_transparent:
                                    resultSurface.clearPreviewFlag();
                                    updateScreenButton();
                                    resultSurface.finishShapeAnimation();
                                    resultSurface.applyShapeParam(3);
                                    eraseSeekBar.setProgress(resultSurface.getProgress());
                                    findViewById(R.id.process_lin_erasebox).setVisibility(View.VISIBLE);
                                    setUndoEnabled(true);
                                    break;
                                case R.id.process_linbtn_eraser_undo:
                                    // setUndoEnabled(true) is called only when undoLastStroke
                                    // returns false. The renderer is refreshed in both cases.
                                    if (!resultSurface.undoLastStroke()) {
                                        setUndoEnabled(true);
                                    }
                                    resultSurface.refreshRenderer();
                                    break;
                                case R.id.process_linbtn_hsl_brightness:
                                    // hslMode is set before setProgress. setProgress fires the
                                    // listener when the value changes, and the listener must then
                                    // write back to the parameter this button selects.
                                    hslMode = 3;
                                    findViewById(R.id.process_lin_hslbox).setVisibility(View.VISIBLE);
                                    hslSeekBar.setProgress(resultSurface.getAdjustParam(4));
                                    setLabelText(findViewById(R.id.process_tv_hsl), resultSurface.getAdjustParamText(4));
                                    break;
                                case R.id.process_linbtn_hsl_cancel:
                                    resultSurface.syncRendererState();
                                    switchToolMode(1);
                                    break;
                                case R.id.process_linbtn_hsl_contrast:
                                    hslMode = 2;
                                    findViewById(R.id.process_lin_hslbox).setVisibility(View.VISIBLE);
                                    hslSeekBar.setProgress(resultSurface.getAdjustParam(3));
                                    setLabelText(findViewById(R.id.process_tv_hsl), resultSurface.getAdjustParamText(3));
                                    break;
                                case R.id.process_linbtn_hsl_hue:
                                    hslMode = 0;
                                    findViewById(R.id.process_lin_hslbox).setVisibility(View.VISIBLE);
                                    hslSeekBar.setProgress(resultSurface.getAdjustParam(1));
                                    setLabelText(findViewById(R.id.process_tv_hsl), resultSurface.getAdjustParamText(1));
                                    break;
                                case R.id.process_linbtn_hsl_ok:
                                    resultSurface.syncLayoutMode();
                                    switchToolMode(1);
                                    break;
                                case R.id.process_linbtn_hsl_saturation:
                                    hslMode = 1;
                                    findViewById(R.id.process_lin_hslbox).setVisibility(View.VISIBLE);
                                    hslSeekBar.setProgress(resultSurface.getAdjustParam(2));
                                    setLabelText(findViewById(R.id.process_tv_hsl), resultSurface.getAdjustParamText(2));
                                    break;
                                // The layout toolbox routes to filter mode 8, layout mode 7 and
                                // the share mode 5.
                                case R.id.process_linbtn_layout_filter:
                                    switchToolMode(8);
                                    break;
                                case R.id.process_linbtn_layout_layout:
                                    switchToolMode(7);
                                    break;
                                case R.id.process_linbtn_layout_save:
                                    switchToolMode(5);
                                    break;
                                case R.id.process_linbtn_lfilter_cancel:
                                    onBackAction();
                                    break;
                                case R.id.process_linbtn_lfilter_ok:
                                    // Filter OK and layout OK both call syncLayoutMode and return
                                    // to the layout toolbox (mode 6).
                                    resultSurface.syncLayoutMode();
                                    switchToolMode(6);
                                    break;
                                case R.id.process_linbtn_ll_cancel:
                                    onBackAction();
                                    break;
                                case R.id.process_linbtn_ll_grid:
                                    // Grid is layout mode 2 and original is mode 1. The button
                                    // highlight is refreshed straight away from getLayoutMode.
                                    resultSurface.setCurrentLayoutMode(2);
                                    updateLayoutButtons();
                                    break;
                                case R.id.process_linbtn_ll_ok:
                                    resultSurface.syncLayoutMode();
                                    switchToolMode(6);
                                    break;
                                case R.id.process_linbtn_ll_original:
                                    resultSurface.setCurrentLayoutMode(1);
                                    updateLayoutButtons();
                                    break;
                                case R.id.process_linbtn_share_cancel:
                                    onBackAction();
                                    break;
                                case R.id.process_linbtn_share_save:
                                    saveImage();
                                    break;
                                case R.id.process_linbtn_share_share:
                                    startShare();
                                    break;
                                case R.id.process_linbtn_share_square:
                                    shareSquare();
                                    break;
                            }
                            break;
                    }
                    break;
            }
        }
    }

    // Renders the surface to a bitmap, compresses it to JPEG at quality 100 in memory, writes it
    // to a timestamped file in external storage and offers it through a chooser. On an IOException
    // it returns before any chooser appears.
    public void startShare() {
        Bitmap bitmap = viewtoBitmap(resultSurface, resultSurface.getWidth(), resultSurface.getHeight());
        Intent intent = new Intent(Intent.ACTION_SEND);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

        @SuppressLint("SimpleDateFormat") String str = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // The name is a fixed prefix plus a 14-digit yyyyMMddHHmmss stamp, so two shares within
        // the same second reuse one file name.
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "FaceBlender" + str +  ".jpg");

        String authority = getApplicationContext().getPackageName() + ".provider";
        // FileProvider builds the content URI from the path alone, so the file need not exist yet.
        // It throws IllegalArgumentException if the path is outside the provider's configured
        // roots.
        Uri uri = FileProvider.getUriForFile(this, authority, file);
        intent.setType("image/jpeg");

        try {
            file.createNewFile();
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                fileOutputStream.write(outputStream.toByteArray());
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intent,"Share Image"));

    }

    // Draws the view onto a new ARGB_8888 bitmap of the given size. Bitmap.createBitmap throws
    // IllegalArgumentException when either dimension is 0, for example for a view that has not
    // been laid out.
    public static Bitmap viewtoBitmap(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
    // Moves from the finished morph chain to editing. The filter list is prepared and the old
    // previews are deleted, so ensurePreviews rebuilds them for this image. The layout toolbox is
    // shown, every target is reset and the surface builds its collage. filtersApplied is set last,
    // which changes where back from share mode leads.
    public void prepareEditing() {
        initFilterList();
        clearPreviews();
        switchToolMode(6);
        setToolboxAnimated(R.id.process_lin_flip, false);

        for (int i = 0; i < AppConfig.filterList.size(); i++) {
            AppConfig.filterList.get(i).reset();
        }

        resultSurface.buildCollage(this);
        filtersApplied = true;
    }

    private void onNextPressed() {
        if (AppConfig.filterList == null || resultSurface == null) return;
        // The stored counter wraps after 10000: the press that makes it 10001 stores 1 instead.
        AppConfig.lastSaveTime++;
        if (AppConfig.lastSaveTime > 10000L) {
            AppConfig.lastSaveTime = 1L;
        }
        AppPrefs prefs = new AppPrefs(getApplicationContext());
        prefs.setLong("l_menushown", AppConfig.lastSaveTime);
        prepareEditing();
    }

    // Only starts a chain while surface.baseMorph is null. It resets the finished-target count to
    // 0 and passes delay 0, so the first load is not padded.
    private void startMorphIfNeeded() {
        // The step box is hidden and the surface
        // is shown before any morph starts.
        if (findViewById(R.id.process_lin_stepbox).getVisibility() == View.VISIBLE) {
            findViewById(R.id.process_lin_stepbox).setVisibility(View.GONE);
        }
        if (findViewById(R.id.process_surface).getVisibility() == View.GONE) findViewById(R.id.process_surface).setVisibility(View.VISIBLE);
        if (resultSurface == null) return;
        if (AppConfig.currentFilter == null || AppConfig.filterList == null || AppConfig.filterList.size() == 0) {
            // With no base or no targets there is nothing to morph. The alert's button closes the
            // activity.
            DialogUtils.showAlert(this, 0, R.string.error, R.string.error_facemissing, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ProcessActivity.this.finish();
                }
            });
            return;
        }
        if (resultSurface.baseMorph == null) {
            showProgress(true);
            AppConfig.interstitialCount = 0;
            new MorphLoadTask().execute(0);
        }
    }


    private void shareSquare() {
        if (resultSurface == null) return;
        // saveComposite returns the written path or null. Nothing is shared on null.
        String tempPath = resultSurface.saveComposite(getSquareTempPath());
        if (tempPath != null) {
            AppConfig.shareImage(this, tempPath);
        }
    }

    private void saveImage() {
        // The path is made before the save. showSavedAndScan is then given that path and the
        // launch counter is bumped.
        String savePath = ImageUtils.createImagePath(getBaseContext(), "_save");
        if (resultSurface != null) {
            resultSurface.saveScreenshot(savePath);
        }
        AppUtils.showSavedAndScan(this, savePath);
        AppConfig.launchCount++;
    }

    public void setLabelText(TextView textView, String text) {
        textView.setText(text);
    }


    // Called first by every switchToolMode, so only the toolbox of the new mode stays visible. The
    // share popup is also hidden through its slide-out branch.
    private void hideAllPanels() {
        findViewById(R.id.process_lin_balancebox).setVisibility(View.GONE);
        findViewById(R.id.process_lin_erasebox).setVisibility(View.GONE);
        findViewById(R.id.process_lin_hslbox).setVisibility(View.GONE);
        findViewById(R.id.process_lin_sharebox).setVisibility(View.GONE);

        setToolboxVisible(R.id.process_lin_toolbox, false);
        setToolboxVisible(R.id.process_lin_balance_toolbox, false);
        findViewById(R.id.process_lin_balancebox).setVisibility(View.GONE);

        setToolboxVisible(R.id.process_lin_eraser_toolbox, false);
        findViewById(R.id.process_lin_erasebox).setVisibility(View.GONE);

        setToolboxVisible(R.id.process_lin_hsl_toolbox, false);
        setToolboxVisible(R.id.process_lin_share_toolbox, false);
        setToolboxVisible(R.id.process_lin_layout_toolbox, false);
        setToolboxVisible(R.id.process_lin_ll_toolbox, false);
        setToolboxVisible(R.id.process_lin_lfilter_toolbox, false);

        setSharePopupVisible(false);
    }


    @Override
    public void onProgress() {
        // Sent through the handler so the erase box is hidden on the handler's thread, whichever
        // thread calls this.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onFinish() {
        // Message 2 resets the undo label on the handler's thread.
        handler.sendEmptyMessage(2);
    }


    // Returns a temp path only when nothing is running, the surface exists, a path could be made
    // and saveScreenshot reports success. Every other case returns null.
    public String saveCurrentImage() {
        if (busy) return null;
        if (resultSurface == null) return null;
        String tempPath = FileUtil.createFilePath(this, AppConfig.TAG);
        if (tempPath != null) {
            boolean ok = resultSurface.saveScreenshot(tempPath);
            if (ok) {
                return tempPath;
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops queued messages and delayed runnables so none reach views after destruction.
            handler.removeCallbacksAndMessages(null);
        }
        // Bitmaps are left alone while a task is busy, because background tasks work through the
        // surface.
        if (resultSurface != null && !busy) {
            resultSurface.recycleBitmaps();
        }
    }

    @Override
    public void onBackPressed() {
        onBackAction();
    }

    // Toolboxes slide on the right side. setToolboxAnimated uses the left-side animation, which is
    // used for the flip toolbox.
    private void setToolboxVisible(int layoutId, boolean visible) {
        VisibilityAnimator.animateVisibilityRight(findViewById(layoutId), getApplicationContext(), visible);
    }

    public void setToolboxAnimated(int layoutId, boolean visible) {
        VisibilityAnimator.animateVisibilityLeft(findViewById(layoutId), getApplicationContext(), visible);
    }

    // Modes: 1 is the main toolbox (draw mode 1), 2 balance (3), 3 eraser (5), 4 HSL (8), 5 share
    // (draw mode unchanged), 6 the layout toolbox (9), 7 layout choice (10) and 8 filter list
    // (11). Any other value leaves every panel hidden but is still recorded as currentMode.
    private void switchToolMode(int mode) {
        hideAllPanels();

        switch (mode) {
            case 1:
                setToolboxVisible(R.id.process_lin_toolbox, true);
                resultSurface.setCurrentDM(1);
                break;
            case 2:
                setToolboxVisible(R.id.process_lin_balance_toolbox, true);
                if (resultSurface != null) {
                    resultSurface.setCurrentDM(3);
                    // The check box and bar are loaded from the surface so they show its current
                    // values. A bar value that changes also fires the listener, which writes the
                    // same value back.
                    onlyShapeCheckBox.setChecked(resultSurface.isOnlyShape());
                    balanceSeekBar.setProgress(resultSurface.getProgress());
                }
                findViewById(R.id.process_lin_balancebox).setVisibility(View.VISIBLE);
                break;
            case 3:
                setToolboxVisible(R.id.process_lin_eraser_toolbox, true);
                resultSurface.setCurrentDM(5);
                // Reloads the shared progress value for eraser mode. The erase box and undo state
                // are shown on entry.
                eraseSeekBar.setProgress(resultSurface.getProgress());
                findViewById(R.id.process_lin_erasebox).setVisibility(View.VISIBLE);
                setUndoEnabled(true);
                break;
            case 4:
                setToolboxVisible(R.id.process_lin_hsl_toolbox, true);
                resultSurface.setCurrentDM(8);
                break;
            case 5:
                setToolboxVisible(R.id.process_lin_share_toolbox, true);
                setSharePopupVisible(true);
                break;
            case 6:
                setToolboxVisible(R.id.process_lin_layout_toolbox, true);
                resultSurface.setCurrentDM(9);
                break;
            case 7:
                setToolboxVisible(R.id.process_lin_ll_toolbox, true);
                resultSurface.setCurrentDM(10);
                updateLayoutButtons();
                break;
            case 8:
                setToolboxVisible(R.id.process_lin_lfilter_toolbox, true);
                resultSurface.setCurrentDM(11);
                // Previews are built only if the first item's cached file is missing. The list
                // selection then returns to the first item.
                ensurePreviews();
                resetFilterSelection(filterList);
                break;
            default:
                break;
        }
        updateTitleForMode(mode);


        currentMode = mode;
    }

    public void setUndoEnabled(boolean enabled) {
        TextView undoText = findViewById(R.id.process_tv_eraser_undo);
        if (enabled) {
            undoText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_undo_disable, 0, 0);
        } else {
            undoText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_undo, 0, 0);
        }
    }

    // Modes 1 and 6 show the single title and the share icon. All other modes show the back arrow
    // and a subtitle. Mode 6 reaches the default balance text, but its subtitle area is hidden
    // anyway.
    private void updateTitleForMode(int mode) {
        LogUtil.debug("showSubTitle : " + mode + ", time : " + System.currentTimeMillis());
        TextView subTitle = findViewById(R.id.process_tv_top_desc);
        if (mode != 1 && mode != 6) {
            findViewById(R.id.process_iv_top_share).setVisibility(View.GONE);
            findViewById(R.id.process_tv_top_title_single).setVisibility(View.GONE);
            findViewById(R.id.process_iv_top_back).setVisibility(View.VISIBLE);
            findViewById(R.id.process_lin_top_text).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.process_iv_top_back).setVisibility(View.GONE);
            findViewById(R.id.process_lin_top_text).setVisibility(View.GONE);
            findViewById(R.id.process_tv_top_title_single).setVisibility(View.VISIBLE);
            findViewById(R.id.process_iv_top_share).setVisibility(View.VISIBLE);
        }
        int textResId;

        switch (mode) {
            case 1:
            case 2:
                textResId = R.string.stm_balance;
                break;
            case 3:
                textResId = R.string.stm_eraser;
                break;
            case 4:
                textResId = R.string.stm_hsl;
                break;
            case 5:
                textResId = R.string.stm_share;
                break;
            case 7:
                textResId = R.string.stm_ll;
                break;
            case 8:
                textResId = R.string.stm_lfilter;
                break;
            default:
                textResId = R.string.stm_balance;
                break;
        }
        subTitle.setText(textResId);
    }

    // The dialog can't be cancelled by touch or back, so only its buttons close it. OK finishes
    // the activity.
    public void DialogLeave() {
        final Dialog dialog = new Dialog(this, R.style.WideDialog);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_exitleft);
        Button ok = dialog.findViewById(R.id.dialog_ok);
        Button cancel = dialog.findViewById(R.id.dialog_cancel);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    // Mirrors the cancel buttons of each mode. Modes 1 and 6 ask before leaving, and modes 2 and 4
    // call syncRendererState. Mode 3 clears the eraser paths, and modes 7 and 8 call
    // syncRendererState and return to the layout toolbox.
    private void onBackAction() {
        if (busy) return;
        switch (currentMode) {
            case 1:
            case 6:
                DialogLeave();
                break;
            case 2:
                resultSurface.syncRendererState();
                switchToolMode(1);
                break;
            case 3:
                resultSurface.clearPaths();
                switchToolMode(1);
                break;
            case 4:
                resultSurface.syncRendererState();
                switchToolMode(1);
                break;
            case 5:
                // Share mode returns to wherever it was opened from: the main toolbox before Next
                // and the layout toolbox after prepareEditing.
                if (!filtersApplied) {
                    switchToolMode(1);
                } else {
                    switchToolMode(6);
                }
                break;
            case 7:
            case 8:
                resultSurface.syncRendererState();
                switchToolMode(6);
                break;
        }
    }

    @Override
    public void onPause() {
        // Pending messages are cleared only when the activity is finishing, so a paused activity
        // that will resume still receives them.
        if (handler != null && isFinishing()) {
            handler.removeCallbacksAndMessages(null);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (lifecycleCallback != null) {
            lifecycleCallback.start();
        }
    }

    // With the preview flag on, the button is highlighted and a notice is shown that slides down
    // after 1 second. With it off, the normal background returns. The title is refreshed either
    // way.
    private void updateScreenButton() {
        if (resultSurface == null) return;
        if (resultSurface.previewEnabled) {
            findViewById(R.id.process_linbtn_eraser_screen).setBackgroundResource(R.drawable.selector_process_toolbtn_select);
            LinearLayout noticArea = findViewById(R.id.process_lin_erase_notice);
            noticArea.setVisibility(View.VISIBLE);
            noticArea.postDelayed(new Runnable() {
                @Override
                public void run() {
                    VisibilityAnimator.animateVisibilityDown(noticArea, getApplicationContext(), false);
                }
            }, 1000L);
        } else {
            findViewById(R.id.process_linbtn_eraser_screen)  .setBackgroundResource(R.drawable.selector_process_toolbtn);
        }
        updateTitleForMode(currentMode);
    }

    private void startFlip() {
        if (resultSurface != null) {
            // Sets busy before the task starts, so no other click runs during the reload.
            showProgress(true);
            new FilterApplyTask().execute(0);
        }
    }

    // Each item's first argument is its effect id. That id is passed to setRendererValue, names
    // its preview file and is collected by PreviewBuildTask in this order. The first item is the
    // one ensurePreviews probes and resetFilterSelection checks.
    private void populateFilters() {
        if (filterAdapter == null) return;
        filterAdapter.addItem(1, 0, "", getResources().getString(R.string.fns_original));
        filterAdapter.addItem(5, 0, "", getResources().getString(R.string.fns_peanuts));
        filterAdapter.addItem(26, 0, "", getResources().getString(R.string.fns_vintage));
        filterAdapter.addItem(9, 0, "", getResources().getString(R.string.fns_sand));
        filterAdapter.addItem(19, 0, "", getResources().getString(R.string.fns_brighten));
        filterAdapter.addItem(21, 0, "", getResources().getString(R.string.fns_candypop));
        filterAdapter.addItem(23, 0, "", getResources().getString(R.string.fns_lomo));
        filterAdapter.addItem(24, 0, "", getResources().getString(R.string.fns_retro));
        filterAdapter.addItem(25, 0, "", getResources().getString(R.string.fns_yellowpink));
        filterAdapter.addItem(20, 0, "", getResources().getString(R.string.fns_vivid));
        filterAdapter.addItem(3, 0, "", getResources().getString(R.string.fns_summer));
        filterAdapter.addItem(12, 0, "", getResources().getString(R.string.fns_daylily));
        filterAdapter.addItem(4, 0, "", getResources().getString(R.string.fns_sunset));
        filterAdapter.addItem(22, 0, "", getResources().getString(R.string.fns_rose));
        filterAdapter.addItem(7, 0, "", getResources().getString(R.string.fns_evening));
        filterAdapter.addItem(10, 0, "", getResources().getString(R.string.fns_columbine));
        filterAdapter.addItem(8, 0, "", getResources().getString(R.string.fns_deepsea));
        filterAdapter.addItem(6, 0, "", getResources().getString(R.string.fns_lake));
        filterAdapter.addItem(13, 0, "", getResources().getString(R.string.fns_autumnflower));
        filterAdapter.addItem(11, 0, "", getResources().getString(R.string.fns_dayflower));
    }

    // The adapter and list are created once, on first use, and reused by later calls.
    // prepareEditing can run again after returning to the layout toolbox.
    private void initFilterList() {
        if (filterAdapter == null) {
            filterAdapter = new ImageListAdapter(this, R.layout.list_item_filter,
                    R.id.listfilter_tv, R.id.listfilter_iv, new ArrayList<>(), AppConfig.thumbnailSize);
            populateFilters();
        }

        if (filterList == null) {
            filterList = findViewById(R.id.process_hlist_filter);
            filterList.setAdapter(filterAdapter);
            filterList.setChoiceMode(HListView.CHOICE_MODE_SINGLE);
            filterList.setSmoothScrollbarEnabled(true);
            filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Ignores picks while another task runs. Otherwise the effect is applied in
                    // FilterPreviewTask and the picked item scrolls toward the middle.
                    if (busy) return;
                    ImageItem item = filterAdapter.getItem(position);
                    LogUtil.debugFormat("EffectFilter idx [%d] name [%s]", item.itemId, item.label);
                    showProgress(true);
                    new FilterPreviewTask().execute(item.itemId);
                    // Half the list width as the left offset. On a 720-pixel-wide list, the picked
                    // item scrolls to 360 pixels from the left over 400 ms.
                    int scrollOffset = (int)(filterList.getWidth() * 0.5F);
                    filterList.smoothScrollToPositionFromLeft(position, scrollOffset, 400);
                }
            });
        }
    }

    // Deletes each item's preview and its cached copy, so the next ensurePreviews finds nothing
    // and builds them again.
    private void clearPreviews() {
        if (filterAdapter == null) return;
        for (int i = 0; i < filterAdapter.getCount(); i++) {
            ImageItem item = filterAdapter.getItem(i);
            String previewFile = getPreviewDir() + String.valueOf(item.itemId) + ".jpg";
            FileUtil.deleteFile(previewFile);
            FileUtil.deleteFile(filterAdapter.getCachedPath(previewFile));
            LogUtil.debug("deleteAllPreview : " + previewFile + String.valueOf(item.itemId) + ".jpg" + " / " + filterAdapter.getCachedPath(previewFile));
        }
    }

    // Callers append the effect id and ".jpg" directly to this path.
    public String getPreviewDir() {
        return FileUtil.getAppDir(this) + File.separator + "preview";
    }

    private String getSquareTempPath() {
        return FileUtil.getAppDir(this) + File.separator + "_tmp_square.jpg";
    }

    // Treats the first item's cached file as the marker for the whole set. If it exists, no
    // preview is rebuilt.
    private void ensurePreviews() {
        if (filterAdapter == null || filterAdapter.getCount() == 0) return;
        ImageItem item = filterAdapter.getItem(0);
        String checkPath = getPreviewDir() + String.valueOf(item.itemId) + ".jpg";
        if (!FileUtil.exists(filterAdapter.getCachedPath(checkPath))) {
            showProgress(true);
            new PreviewBuildTask().execute(0);
        }
    }

    private void resetFilterSelection(HListView listView) {
        if (listView == null) return;
        listView.clearChoices();
        // Checks the first item only when the adapter has items. The list scrolls back to the
        // start either way.
        if (listView.getAdapter().getCount() > 0) {
            listView.setItemChecked(0, true);
        }
        listView.smoothScrollToPosition(0);
    }

    private void updateLayoutButtons() {
        if (resultSurface == null) return;

        // Any layout mode other than 2 highlights the original button.
        if (resultSurface.getLayoutMode() != 2) {
            findViewById(R.id.process_linbtn_ll_original).setBackgroundResource(R.drawable.selector_process_toolbtn_select);
            findViewById(R.id.process_linbtn_ll_grid).setBackgroundResource(R.drawable.selector_process_toolbtn);
        } else {
            findViewById(R.id.process_linbtn_ll_original).setBackgroundResource(R.drawable.selector_process_toolbtn);
            findViewById(R.id.process_linbtn_ll_grid).setBackgroundResource(R.drawable.selector_process_toolbtn_select);
        }
    }

    private void setSharePopupVisible(boolean visible) {
        LinearLayout container = findViewById(R.id.process_lin_popup_banner);
        if (visible) {
            // This only acts when the popup is GONE. A popup that is already visible is left
            // as it is.
            if (container.getVisibility() == View.GONE) {

                ArrayList<AppLink> banners = new ArrayList<>();
                for (int i = 0; i < AppConfig.promoList.size(); i++) {
                    AppLink src = AppConfig.promoList.get(i);
                    AppLink copy = new AppLink();
                    copy.title = src.title;
                    copy.subtitle = src.subtitle;
                    copy.link = src.link;
                    banners.add(copy);
                }

            }
        } else if (container.getVisibility() == View.VISIBLE) {
            // The hide branch runs only for a visible popup. The view is set to GONE first, then
            // the slide-out animation is started on it.
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_right_out);
            container.setVisibility(View.GONE);
            container.startAnimation(anim);
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Runs the setup that onCreate skipped while permission was missing.
        initScreen();
    }

    @Override
    public void onPermissionDenied(int requestCode) {
    }

    // The parameter is the minimum run time in milliseconds. commitMorph runs first. When the
    // finished-target count is 0, the base is reset, loaded and set on the surface. The target at
    // the current count is then loaded and becomes the surface's target. Completion and
    // cancellation both end in onMorphDone.
    class MorphLoadTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        public Integer doInBackground(Integer... params) {
            long startTime = System.currentTimeMillis();
            resultSurface.commitMorph();
            if (AppConfig.interstitialCount == 0) {
                AppConfig.currentFilter.reset();
                AppConfig.currentFilter.loadBitmapForScreen(ProcessActivity.this, ProcessActivity.this);
                resultSurface.setMorphBase(AppConfig.currentFilter);
            }
            // The count is advanced only by message 3, so each load picks the target after the
            // last finished one. After two finishes, this loads index 2.
            MorphInfo next = AppConfig.filterList.get(AppConfig.interstitialCount);
            next.reset();
            next.loadBitmapForScreen(ProcessActivity.this, ProcessActivity.this);

            try {
                // Pads the load up to the requested time. With 600 ms requested, a 250 ms load
                // sleeps 350 ms. A 700 ms load gives -100, so there is no sleep. A request of 0
                // never sleeps.
                int remaining = (int) (params[0] - (System.currentTimeMillis() - startTime));
                if (remaining > 0) {
                    Thread.sleep(remaining);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            resultSurface.setTargetMorphInfo(next);
            return 1;
        }

        @Override
        public void onCancelled() {
            ProcessActivity.this.onMorphDone();
            super.onCancelled();
        }

        @Override
        public void onPostExecute(Integer result) {
            ProcessActivity.this.onMorphDone();
            super.onPostExecute(result);
        }
    }

    // Runs reloadTarget off the main thread. It returns 0 without a surface and 1 otherwise, and
    // onApplyFinished posts message 7 only for 1.
    class FilterApplyTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        public Integer doInBackground(Integer... unused) {
            if (resultSurface == null) return 0;
            resultSurface.reloadTarget(ProcessActivity.this);
            return 1;
        }

        @Override
        public void onCancelled() {
            ProcessActivity.this.onApplyFinished(0);
            super.onCancelled();
        }

        @Override
        public void onPostExecute(Integer result) {
            ProcessActivity.this.onApplyFinished(result);
            super.onPostExecute(result);
        }
    }

    // The single parameter is the effect id of the picked item. It is applied to the surface
    // renderer in the background, and onFilterPreviewReady then posts message 5 for the redraw.
    class FilterPreviewTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        public Integer doInBackground(Integer... params) {
            int effectId = params[0];
            if (resultSurface == null) return 0;
            resultSurface.setRendererValue(effectId);
            return 1;
        }

        @Override
        public void onCancelled() {
            ProcessActivity.this.onFilterPreviewReady(0);
            super.onCancelled();
        }

        @Override
        public void onPostExecute(Integer result) {
            ProcessActivity.this.onFilterPreviewReady(result);
            super.onPostExecute(result);
        }
    }

    // Collects every effect id in adapter order and has the surface write one preview per id into
    // the preview directory. It returns 0 without a surface or items. onPreviewsPrepared then
    // points each item at its file and fills the cache.
    class PreviewBuildTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        public Integer doInBackground(Integer... unused) {
            if (resultSurface == null) return 0;
            if (filterAdapter == null || filterAdapter.getCount() == 0) return 0;

            int[] effectIds = new int[filterAdapter.getCount()];
            for (int i = 0; i < filterAdapter.getCount(); i++) {
                effectIds[i] = filterAdapter.getItem(i).itemId;
            }
            resultSurface.saveFilterPreview(getPreviewDir(), effectIds);
            return 1;
        }

        @Override
        public void onCancelled() {
            ProcessActivity.this.onPreviewsPrepared(0);
            super.onCancelled();
        }

        @Override
        public void onPostExecute(Integer result) {
            ProcessActivity.this.onPreviewsPrepared(result);
            super.onPostExecute(result);
        }
    }

}
