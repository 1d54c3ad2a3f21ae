/*
 * Shows a task's attachments in a swipeable pager with one page per attachment, loaded by the task
 * ID passed in the intent. Image attachments, judged by the extension inside a URL, are drawn with
 * Picasso into a zoomable PhotoViewAttacher, first from the thumbnail URL and then at full size
 * when the HD label is tapped. Other attachments get a file icon and a name that downloads or
 * opens the file. A top options bar starts visible and slides away after four seconds, and tapping
 * an image toggles it through topBar using the shared showOptions flag. Page changes update
 * globalPosition and the "n/total" caption, and closing returns RESULT_OK with an "Update" extra.
 */
package com.veldenix.app.activities;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.veldenix.app.R;
import com.veldenix.app.classes.TaskAttachment;
import com.veldenix.app.util.FileUtils;
import com.veldenix.app.util.Functions;
import com.veldenix.app.util.TextView_Hind;
import com.veldenix.app.util.ViewPagerFixed;
import com.veldenix.app.util.ZoomOutPageTransformer;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import uk.co.senab.photoview.PhotoViewAttacher;

public class AttachmentActivity extends Activity {

    /**
     * Attachments of the task, filled in onCreate; the adapter's count and the caption total both
     * read it, so it must be set before the adapter is attached in initViewPager.
     */
    ArrayList<TaskAttachment> pictures;
    ImagePagerAdapter adapter;

    ViewPagerFixed viewPager;
    Context context;
    Activity activity;

    RelativeLayout galleryOptions;
    TextView_Hind galleryCaption;
    RelativeLayout galleryOuter;
    ImageView galleryShare, galleryDownload, galleryDelete,galleryReport, galleryClose;

    /**
     * Index of the first page shown; stays 0 when the bundle has no "StartPosition" key.
     */
    int startPosition = 0;

    /**
     * True while the options bar is on screen; every slide animation checks and flips it, so a
     * delayed auto-hide does nothing if the bar was already hidden.
     */
    boolean showOptions = true;
    ProgressBar progressBar;
    boolean isWifi = false;

    /**
     * Replaced for each page built and for each successful image load, so it holds the most
     * recently created attacher, which need not belong to the visible page.
     */
    PhotoViewAttacher mAttacher;

    /**
     * Sent back to the caller as the "Update" extra both from the close button and from the back
     * key.
     */
    boolean updatePreviousPictureList = false;

    String PictureUri, MediaURL;
    /**
     * Index of the page currently selected, seeded from startPosition and then kept up to date by
     * onPageSelected.
     */
    int globalPosition;

    boolean showAsGrid = false;

    /**
     * Distance in pixels the options bar slides up to hide; 150 dp scaled by screen density, e.g.
     * 450 px at density 3.
     */
    float dp150;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks to portrait only on configurations whose resources set portrait_only.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The theme is applied before setContentView so the inflated layout picks up its
        // attributes.
        setTheme(Functions.getTheme(getApplicationContext()));
        setContentView(R.layout.activity_attachment);


        // The application context is used for the adapter, Picasso, toasts and the download
        // service.
        context = this.getApplicationContext();

        adapter = new ImagePagerAdapter(context);
        activity = this;

        progressBar = findViewById(R.id.progressBar);
        MediaURL = "";

        isWifi = Functions.WifiConnected(context);

        viewPager = findViewById(R.id.view_pager);

        galleryOptions = findViewById(R.id.galleryOptions);

        dp150 = Functions.dpToPx(150, context);

        galleryCaption = findViewById(R.id.galleryCaption);
        galleryOuter = findViewById(R.id.galleryOuter);
        galleryShare = findViewById(R.id.galleryShare);
        galleryDownload = findViewById(R.id.galleryDownload);
        galleryDelete = findViewById(R.id.galleryDelete);
        galleryReport = findViewById(R.id.galleryReport);
        galleryClose = findViewById(R.id.galleryClose);

        activity = this;

        // All setup below runs only when the intent carries extras; the arguments are read from a
        // Bundle nested under the key "extra", not from the top-level extras.
        if (getIntent().getExtras() != null) {

            Bundle bundle = getIntent().getBundleExtra("extra");
            if (bundle.containsKey("StartPosition")) {
                startPosition = bundle.getInt("StartPosition");
                globalPosition = startPosition;
            }

            // Defaults to 0 when no "TaskID" is given; the attachment list is then loaded for that
            // ID.
            int TaskID = 0;
            if (bundle.containsKey("TaskID")) {
                TaskID = bundle.getInt("TaskID");
            }
            pictures = new TaskAttachment().GetFromTaskID(context, TaskID);

            // A zero-length animation with fillAfter pins the bar at its shown position (from
            // -dp150 to 0), so later slide animations start from a known place.
            TranslateAnimation animate = new TranslateAnimation(0,0,-dp150,0);
            animate.setDuration(0);
            animate.setFillAfter(true);
            galleryOptions.startAnimation(animate);

            // Auto-hides the bar after 4000 ms, but only if it is still shown; if the user already
            // tapped it away, showOptions is false and nothing happens.
            Handler handLock = new Handler();
            handLock.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (showOptions) {
                        showOptions = false;
                        TranslateAnimation animate = new TranslateAnimation(0,0,0,-dp150);
                        animate.setDuration(400);
                        animate.setFillAfter(true);
                        galleryOptions.startAnimation(animate);
                    }
                }
            }, 4000);


            // Set up the ViewPager, attaching the adapter.
            initViewPager();

            // The page listener is set after setCurrentItem, so it never reports the first page;
            // these calls fill caption and options for startPosition directly.
            initGalleryOptions(startPosition);
            // The caption is 1-based: start position 2 with 5 attachments shows "3/5".
            initGalleryCaption(startPosition, pictures.size());
            initGalleryReport(startPosition);
            initGalleryDownload(startPosition);
            initGalleryClose();

        }
    }


    /**
     * The zoom-out transformer animates swipes, and an offscreen limit of 1 keeps one page on each
     * side built, so instantiateItem also runs for neighbours of the visible page.
     */
    void initViewPager() {
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(startPosition);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Every selection refreshes the per-page controls with the new index, matching
                // what onCreate does for the starting page.
                globalPosition = position;
                initGalleryOptions(position);
                initGalleryCaption(position, pictures.size());
                initGalleryReport(position);
                initGalleryDownload(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    void initGalleryOptions(int position) {


    }


    /**
     * Builds "position+1/photoCount", e.g. position 0 of 4 gives "1/4".
     */
    void initGalleryCaption(int position, int photoCount) {

        String message = (position + 1) + "/" + photoCount;
        galleryCaption.setText(message);
    }

    void initGalleryReport(int position) {
    }

    void initGalleryDownload(int position) {

    }

    View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            shareIntent();
        }
    };

    void shareIntent() {

    }

    View.OnClickListener deleteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


        }
    };

    DialogInterface.OnClickListener dialogOnDeleteClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {


        }
    };

    /**
     * Acts only on the positive button; any other button closes the dialog without sharing.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                shareIntent();
            }
        }
    };

    /**
     * Same rule as dialogClickListener: only the positive button leads to shareIntent.
     */
    DialogInterface.OnClickListener dialogClickListener2 = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                shareIntent();
            }
        }
    };


    /**
     * Returns the same RESULT_OK result as the back key, so the caller handles both exits alike.
     */
    void initGalleryClose() {
        galleryClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent returnIntent = new Intent();
                returnIntent.putExtra("Update", updatePreviousPictureList);
                setResult(Activity.RESULT_OK, returnIntent);
                AttachmentActivity.this.finish();
            }
        });
    }

    /**
     * The result is set before super.onBackPressed finishes the activity; set afterwards it would
     * not reach the caller.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Update", updatePreviousPictureList);
        setResult(Activity.RESULT_OK, returnIntent);
        super.onBackPressed();
    }


    /**
     * Builds one page per entry of pictures and reads the list directly, so the list must not
     * change size without the pager being told.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        LayoutInflater mLayoutInflater;
        Context mContext;


        public ImagePagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Needs pictures to be non-null by the time the adapter is attached.
            return pictures.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by their root view, which instantiateItem returns; the cast expects
            // gallery_item's root to be a RelativeLayout.
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching; the view is added to the container explicitly just
            // before it is returned.
            View itemView = mLayoutInflater.inflate(R.layout.gallery_item, container, false);

            final ImageView imageView = itemView.findViewById(R.id.imageView);
            final TextView_Hind loadHD = itemView.findViewById(R.id.loadHD);
            final TextView_Hind date = itemView.findViewById(R.id.date);
            final RelativeLayout fileView = itemView.findViewById(R.id.fileView);

            final TaskAttachment attachment = pictures.get(position);

            // Starts true and is cleared only when the attachment is recognised as an image; it
            // then chooses between the icon-and-name view and the image.
            boolean showFile = true;

            // The HD label is made visible on every page, file pages included.
            loadHD.setVisibility(View.VISIBLE);

            // An attacher is set up before any image arrives, so tapping toggles the bar even
            // while loading or after a failed load.
            mAttacher = new PhotoViewAttacher(imageView);
            mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    topBar(true);

                }
            });

            // For remote attachments the type is judged from the thumbnail URL, matching the
            // extension anywhere in it, case-insensitively, e.g. "photo.JPG?size=s" counts as an
            // image.
            if (attachment.URL.startsWith("http")) {
                if (attachment.URL_Thumb.toLowerCase().indexOf(".jpg") > -1 ||
                        attachment.URL_Thumb.toLowerCase().indexOf(".png") > -1 ||
                        attachment.URL_Thumb.toLowerCase().indexOf(".jpeg") > -1 ||
                        attachment.URL_Thumb.toLowerCase().indexOf(".gif") > -1) {

                    showFile = false;

                    // Width is capped at 1024 px and height 0 lets Picasso keep the aspect ratio.
                    Picasso.with(context)
                            .load(attachment.URL_Thumb)
                            .resize(1024, 0)
                            .into(imageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    // A new attacher is made once the bitmap is in the view, and
                                    // update() recomputes zoom bounds from the new drawable size.
                                    mAttacher = new PhotoViewAttacher(imageView);
                                    mAttacher.update();
                                    mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                                        @Override
                                        public void onViewTap(View view, float x, float y) {
                                            topBar(true);
                                        }
                                    });
                                }

                                @Override
                                public void onError() {

                                }
                            });


                    // The HD tap loads the full URL into the same view, still capped at 1024 px
                    // wide; with no connection the tap does nothing.
                    loadHD.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (Functions.IsConnected(context)) {
                                progressBar.setVisibility(View.VISIBLE);
                                Picasso.with(context)
                                        .load(attachment.URL)
                                        .resize(1024, 0)
                                        .into(imageView, new Callback() {
                                            @Override
                                            public void onSuccess() {

                                                mAttacher = new PhotoViewAttacher(imageView);
                                                mAttacher.update();
                                                mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                                                    @Override
                                                    public void onViewTap(View view, float x, float y) {
                                                        topBar(true);
                                                    }
                                                });


                                                // The progress bar is shared by the whole activity
                                                // and is hidden only when the HD load succeeds.
                                                progressBar.setVisibility(View.GONE);
                                                // The label text changes but the listener stays, so
                                                // tapping again reloads the full image.
                                                loadHD.setText(getString(R.string.loaded_hd));

                                            }

                                            @Override
                                            public void onError() {

                                            }
                                        });

                            }
                        }
                    });

                }
            } else {

                // Local attachments are judged by the URL itself, yet the image is still first
                // drawn from URL_Thumb.
                if (attachment.URL.toLowerCase().contains(".jpg") ||
                        attachment.URL.toLowerCase().contains(".png") ||
                        attachment.URL.toLowerCase().contains(".jpeg") ||
                        attachment.URL.toLowerCase().contains(".gif")) {

                    showFile = false;

                    Picasso.with(context)
                            .load(attachment.URL_Thumb)
                            .resize(1024, 0)
                            .into(imageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    mAttacher = new PhotoViewAttacher(imageView);
                                    mAttacher.update();
                                    mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                                        @Override
                                        public void onViewTap(View view, float x, float y) {
                                            topBar(true);
                                        }
                                    });
                                }

                                @Override
                                public void onError() {

                                }
                            });

                    loadHD.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (Functions.IsConnected(context)) {

                                progressBar.setVisibility(View.VISIBLE);

                                Picasso.with(context)
                                        .load(attachment.URL)
                                        .resize(1024, 0)
                                        .into(imageView, new Callback() {
                                            @Override
                                            public void onSuccess() {

                                                mAttacher = new PhotoViewAttacher(imageView);
                                                mAttacher.update();
                                                mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                                                    @Override
                                                    public void onViewTap(View view, float x, float y) {
                                                        topBar(true);
                                                    }
                                                });

                                                progressBar.setVisibility(View.GONE);
                                                loadHD.setText(getString(R.string.loaded_hd));

                                            }

                                            @Override
                                            public void onError() {

                                            }
                                        });

                            }
                        }
                    });

                }
            }

            // Tags each page by index, e.g. "gallery_item_3", so a page can be found later with
            // findViewWithTag.
            itemView.setTag("gallery_item_" + position);

            // Non-image attachments show a file-type icon above the file name inside fileView.
            if (showFile) {
                fileView.setVisibility(View.VISIBLE);

                final TextView tvFileName = new TextView(context);
                final String fileExtension;
                // The extension keeps its dot, e.g. "report.pdf" gives ".pdf". A Name without a
                // dot gives none; picked files always have one.
                if (attachment.File == null) {
                    fileExtension = attachment.Name.lastIndexOf(".") > -1 ? attachment.Name.substring(attachment.Name.lastIndexOf(".")) : "";
                    tvFileName.setText(attachment.Name);
                } else {
                    File file = new File(attachment.File);
                    fileExtension = file.getName().substring(file.getName().lastIndexOf("."));
                    tvFileName.setText(file.getName());
                }

                tvFileName.setGravity(Gravity.CENTER_HORIZONTAL);
                tvFileName.setTextSize(12);
                tvFileName.setEllipsize(TextUtils.TruncateAt.END);
                tvFileName.setLines(2);
                tvFileName.setTextColor(Color.parseColor("#5a5a5a"));

                // Tapping the name first needs write permission; if it is missing, checkPerWrite
                // requests it and returns false, so the user has to tap again after granting.
                tvFileName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (checkPerWrite()) {

                            // With no local file, the URL is handed to the download service, saved
                            // under the attachment's Name in the public Downloads folder with a
                            // notification when done.
                            if (attachment.File == null) {

                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(attachment.URL));
                                request.setTitle(attachment.Name);
                                request.allowScanningByMediaScanner();
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, attachment.Name);
                                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                                manager.enqueue(request);

                            } else {

                                // A local file is opened with ACTION_VIEW, its MIME type derived
                                // from the extension.
                                File file = new File(attachment.File);

                                String fileExtension = file.getName().substring(file.getName().lastIndexOf("."));

                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);

                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                    Uri path = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
                                    intent.setDataAndType(path, FileUtils.getRightMimeFromExtension(fileExtension));
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                } else {
                                    Uri fileUri = Uri.fromFile(file);
                                    intent.setDataAndType(fileUri, FileUtils.getRightMimeFromExtension(fileExtension));
                                }

                                // When no installed app can handle the type, a toast is shown
                                // instead of crashing.
                                try {
                                    startActivityForResult(intent, 10);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(context, "No app found to open this file.", Toast.LENGTH_SHORT).show();
                                }

                            }
                        }

                    }
                });


                LinearLayout llImage = new LinearLayout(context);
                // Row height, like the 130x130 icon below, is in raw pixels, so its visible size
                // changes with density; only the bottom margin is converted from dp.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 140);
                params.setMargins(0, 0, 0, Functions.dpToPx(10, context));
                llImage.setLayoutParams(params);
                llImage.setGravity(Gravity.CENTER_HORIZONTAL);

                ImageView ivFiletype = new ImageView(context);
                // The icon resource is chosen by the extension worked out above.
                ivFiletype.setImageResource(FileUtils.GetFileImage(fileExtension));

                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(130, 130);
                params2.gravity = Gravity.CENTER_HORIZONTAL;
                ivFiletype.setLayoutParams(params2);

                llImage.addView(ivFiletype);

                // A white full-size vertical column centres the icon row above the file name.
                LinearLayout ll = new LinearLayout(context);
                ll.setBackgroundColor(Color.parseColor("#FFFFFF"));
                ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setGravity(Gravity.CENTER_VERTICAL);

                ll.addView(llImage);
                ll.addView(tvFileName);
                fileView.addView(ll);

            } else {

                // Image pages hide the file view entirely.
                fileView.setVisibility(View.GONE);

            }

            // PagerAdapter requires instantiateItem to add its view to the container itself.
            container.addView(itemView);


            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages beyond the offscreen limit are removed and later rebuilt, which reloads their
            // images from scratch.
            container.removeView((View) object);
        }
    }

    /**
     * Resolves the theme's colorAccent attribute, following references, and returns the raw data,
     * which is the colour int for a colour attribute.
     */
    private int fetchPrimaryColor() {
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
        return typedValue.data;
    }

    /**
     * Below API 23 the permission is granted at install time, so true is returned; on API 23+ with
     * a matching target and no grant, it requests the permission with code 2 and returns false
     * while the answer arrives asynchronously.
     */
    private boolean checkPerWrite(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (Functions.targetSdkVersion(context) >= Build.VERSION_CODES.M && checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                final boolean shouldProvideRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
                return false;

            } else {
                return true;
            }
        }

        return true;
    }

    /**
     * Blocking network read that must run off the main thread unless the thread policy is relaxed;
     * returns null on IOException, and decodeStream itself yields null for data it cannot decode.
     */
    public Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return myBitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    Uri getLocalBitmapUri(ImageView imageView) {

        Date date = new Date();
        // The name joins Date fields without separators or padding; getYear counts from 1900 and
        // getMonth from 0.
        String filename = "" + date.getYear() + date.getMonth() + date.getDate() + date.getHours()+  date.getMinutes()+  date.getSeconds() +".jpg";

        Uri bmpUri = null;
        if (imageView.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bmpDrawable = (BitmapDrawable) imageView.getDrawable();
            Bitmap bmp = bmpDrawable.getBitmap();
            try {
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename);
                file.getParentFile().mkdirs();

                FileOutputStream out = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                bmpUri = Uri.fromFile(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bmpUri;
    }

    /**
     * Toggles the options bar: hides it if shown, otherwise slides it in and schedules the same
     * 4000 ms auto-hide used in onCreate.
     */
    void topBar(boolean tap) {

        if (showOptions) {
            showOptions = false;
            TranslateAnimation animate = new TranslateAnimation(0,0,0,-dp150);
            animate.setDuration(400);
            animate.setFillAfter(true);
            galleryOptions.startAnimation(animate);
        } else {
            showOptions = true;
            TranslateAnimation animate = new TranslateAnimation(0,0,-dp150,0);
            animate.setDuration(400);
            animate.setFillAfter(true);
            galleryOptions.startAnimation(animate);

            Handler handLock = new Handler();
            handLock.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (showOptions) {
                        showOptions = false;
                        TranslateAnimation animate = new TranslateAnimation(0,0,0,-dp150);
                        animate.setDuration(400);
                        animate.setFillAfter(true);
                        galleryOptions.startAnimation(animate);
                    }
                }
            }, 4000);
        }
    }

    /**
     * Only replaces the calling thread's StrictMode policy with one that permits everything, which
     * lets blocking calls such as getBitmapFromURL run on that thread.
     */
    void downloadFile(String fileURL) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
            android.os.StrictMode.setThreadPolicy(policy);
        }
    }

}
