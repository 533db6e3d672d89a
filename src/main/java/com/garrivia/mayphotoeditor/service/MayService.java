/*
 * Runs a background job that picks a recent camera JPEG showing faces, edits it and posts a
 * notification that opens the result, but only when the stored day differs from today's day of the
 * month. Control passes through chained AsyncTasks, each onPostExecute starting the next.
 * FaceSelectTask picks the photo, SaveImageTask brightens and squares it into a temp folder, and
 * SmoothenTask compresses it. ShowNotificationTask then renders a random effect, watermarks, saves
 * and notifies. The tasks share service fields such as effectLoader, the GPUImage instances,
 * selectedUri, refreshedUri and selectedEffect, and a stage with nothing to work on stops the
 * service.
 */
package com.garrivia.mayphotoeditor.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.garrivia.mayphotoeditor.AnalyticsApplication;
import com.garrivia.mayphotoeditor.AppConfig;
import com.garrivia.mayphotoeditor.EditState;
import com.garrivia.mayphotoeditor.FilterManager;
import com.garrivia.mayphotoeditor.R;
import com.garrivia.mayphotoeditor.activity.MainActivity;
import com.garrivia.mayphotoeditor.adapter.StackBlurFilter;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import id.zelory.compressor.Compressor;

public class MayService extends Service {

    /**
     * Created and initialised in FaceSelectTask.onPostExecute. applyEffects, applyEffectSettings
     * and both preset builders read its filterList, so none of them may run before that.
     */
    FilterManager effectLoader;
    /**
     * Holds the compressed photo and the random effect group. SmoothenTask sets both, and
     * ShowNotificationTask renders the final bitmap from it.
     */
    jp.co.cyberagent.android.gpuimage.GPUImage outputGpuImage;
    /**
     * Carries the brighten filter group. SaveImageTask renders processPhoto's square bitmap
     * through it, and its image is deleted once that output is on disk.
     */
    jp.co.cyberagent.android.gpuimage.GPUImage inputGpuImage;
    /**
     * Created next to outputGpuImage when a photo has been picked.
     */
    public jp.co.cyberagent.android.gpuimage.GPUImage previewGpuImage;
    public Uri refreshedUri = null;
    /**
     * Folder under the public Pictures directory that receives the final image.
     */
    String folderName = "May";
    AppConfig analyticsLogger;
    /**
     * Written by SmoothenTask.doInBackground and read in its onPostExecute. It stays null when the
     * compressed image can't be decoded.
     */
    File smoothedFile = null;
    /**
     * Pictures subfolder for SaveImageTask's intermediate file. tempDirName names the same folder
     * for SmoothenTask's copy.
     */
    String saveDirName = ".MayTemp";
    String tempDirName = ".MayTemp";
    /**
     * URI of the file SaveImageTask wrote. It feeds SmoothenTask and the notification's
     * selectedImageUri extra.
     */
    Uri selectedUri = null;
    /**
     * Effect name drawn by applyRandomEffect and sent with the notification.
     */
    String selectedEffect = null;
    /**
     * Preferences named after the package. They hold the last run day (automaynotif), the on/off
     * switch (autoMayBool) and the names already used (selectedFile). Assigned in onCreate.
     */
    SharedPreferences prefs;
    /**
     * Built in onCreate and released at the end of FaceSelectTask's scan, so countFaces must not
     * be called after that release.
     */
    FaceDetector faceDetector = null;

    /**
     * Maps the EXIF orientation tag to clockwise degrees. Only the three plain rotations give a
     * nonzero value, so mirrored orientations, a missing tag or an unreadable file all give 0.
     * Example: ORIENTATION_ROTATE_90 returns 90, which rotateByExif passes to Matrix.postRotate.
     */
    public static int getExifRotation(String path) {
        int result = 0;
        try {
            File file = new File(path);
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            switch(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    result = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    result = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    result = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null, so the service can only be started, not bound. All work begins in onCreate.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets up analytics with fallbacks, decides whether a run is due today, and if so builds the
     * face detector and starts FaceSelectTask. Each analytics source is fetched in its own try, so
     * one failing still lets AppConfig be built, with null for the missing one.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Tracker googleTracker;
        FirebaseAnalytics firebaseAnalytics;
        try {
            googleTracker = ((AnalyticsApplication) getApplication()).getTracker();
        } catch (Exception e) {
            e.printStackTrace();
            googleTracker = null;
        }
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
            firebaseAnalytics = null;
        }
        try {
            analyticsLogger = new AppConfig(getApplicationContext(), googleTracker, firebaseAnalytics);
        } catch (Exception e) {
            e.printStackTrace();
            analyticsLogger = new AppConfig(getApplicationContext(), null, null);
        }
        // Stays false unless every check passes, so a failure reading preferences ends with the
        // service being stopped.
        boolean shouldRun = false;
        try {
            prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            // Calendar.DATE is the day of the month, stored as text, and a run is skipped when the
            // saved value equals it. Example: a saved "14" on the 14th leaves shouldRun false. On
            // the 15th it becomes true and then takes the autoMayBool value, which defaults to
            // true.
            String day = String.valueOf(Calendar.getInstance().get(Calendar.DATE));
            try {
                if (!prefs.getString("automaynotif", "1020").equals(day)) {
                    shouldRun = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                if (shouldRun) {
                    shouldRun = prefs.getBoolean("autoMayBool", true);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Log.e("domay", shouldRun + " ");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            // Stopping here returns before the detector is built, so FaceSelectTask never starts
            // on a skipped day.
            if (!shouldRun) {
                stopService(new Intent(this, MayService.class));
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        try {
            AppConfig.trackEvent("MayMagic", "service started", AppConfig.simCountry, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            try {
                // Each photo is passed as a single still Frame, so tracking across frames is off.
                // If building throws, faceDetector stays null and countFaces treats every file as
                // one face.
                faceDetector = new FaceDetector.Builder(this)
                        .setTrackingEnabled(false)
                        .setMode(FaceDetector.ACCURATE_MODE)
                        .build();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Starts the task chain. The service stays running until one of the tasks calls
            // stopService.
            new FaceSelectTask(this).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Picks a recent camera photo with faces and starts the beautify pipeline on it.
     */
    private class FaceSelectTask extends AsyncTask<Void, Void, Void> {

        /**
         * Used in onPostExecute to build inputGpuImage.
         */
        Context context;

        FaceSelectTask(Context context) {
            try {
                this.context = context;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Returns the face count for one photo after decoding it at full size and turning it
         * upright by its EXIF tag. When the detector is missing or not operational it returns 1,
         * so the scan takes the first shuffled file as a single-face pick. Any exception returns
         * -1, which the scan loop skips just like zero.
         */
        int countFaces(File file) {
            try {
                if (faceDetector != null && faceDetector.isOperational()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bMap = rotateByExif(file.getAbsolutePath(), BitmapFactory.decodeFile(file.getAbsolutePath(), options));

                    // A new Frame object that wraps a Bitmap.
                    Frame frame = new Frame.Builder()
                            .setBitmap(bMap)
                            .build();

                    // Detect Faces and store in sparseArray
                    SparseArray<Face> sparseArray = faceDetector.detect(frame);
                    // Analytics record the count when at least one face is found, and log a
                    // separate event when none is.
                    int result = sparseArray.size();
                    if (result != 0) {
                        Log.e("Faces", " count " + sparseArray.size() + file.getPath());
                        try {
                            AppConfig.trackEvent("MayMagic", "faceDetectedCount", result + "", false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        Log.e("Faces", "no face found " + file.getPath());
                        try {
                            AppConfig.trackEvent("MayMagic", "noFaceDetected", AppConfig.simCountry, false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    return result;

                } else {
                    Log.e("MayService", "detector not running");
                    return 1;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return -1;
        }

        /**
         * Set on the worker thread by doInBackground and read on the main thread in onPostExecute.
         * Null means no suitable photo was found.
         */
        File bestFile = null;

        @Override
        protected void onPreExecute() {
            try {
                Log.d("MayService", "MayService started");
            } catch (Exception ex) {
                try {
                    ex.printStackTrace();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            super.onPreExecute();
        }

        /**
         * Lists JPEGs changed in the last two days in the camera folder under both DCIM roots,
         * then drops names used on earlier runs and shuffles. It face-scans until a single-face
         * photo appears or five multi-face photos are collected. The pick is left in bestFile, and
         * the method always returns null.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {

                File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(), "Camera");
                System.getenv("SECONDARY_STORAGE");
                File cameraSecondary = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM", "Camera");
                File[] filesList;

                // Without a Camera folder, the first DCIM subfolder not named facebook or
                // screenshots (in any case) is used. If none qualifies, the name stays Camera and
                // the exists check below ends the task.
                if (!camera.exists()) {
                    String cameraFolderName = "Camera";
                    File dcimFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString());
                    for (File f : dcimFolder.listFiles()) {
                        if (f.isDirectory()) {
                            if (!f.getName().toLowerCase().equals("facebook") && !f.getName().toLowerCase().equals("screenshots")) {
                                cameraFolderName = f.getName();
                                break;
                            }
                        }
                    }
                    camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath(), cameraFolderName);
                    cameraSecondary = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM", cameraFolderName);
                }

                // Cutoff for both file filters: files modified at or after this instant, two
                // calendar days back, are kept.
                Calendar twoDaysAgo = Calendar.getInstance();
                twoDaysAgo.add(Calendar.DAY_OF_YEAR, -2);
                twoDaysAgo.getTime();

                if (camera.exists()) {
                    filesList = camera.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            try {
                                // Keeps regular files whose path contains .jpg. The match is
                                // case-sensitive, so a name ending in .JPG is not listed.
                                return (pathname.lastModified() >= twoDaysAgo.getTime().getTime() && pathname.isFile() && pathname.getAbsolutePath().contains(".jpg"));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return false;
                        }
                    });
                    try {
                        if (cameraSecondary.exists()) {
                            File[] filesListSec = cameraSecondary.listFiles(new FileFilter() {
                                @Override
                                public boolean accept(File pathname) {
                                    try {
                                        return (pathname.lastModified() >= twoDaysAgo.getTime().getTime() && pathname.isFile() && pathname.getAbsolutePath().contains(".jpg"));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    return false;
                                }
                            });
                            if (filesListSec != null && filesListSec.length > 0) {
                                // Both roots can point to the same folder, so the merged array may
                                // hold a file twice. The HashSet below removes such repeats.
                                filesList = mergeFileArrays(filesList, filesListSec);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                } else {
                    return null;
                }
                // Only slots 0 to 4 of multiFaceFiles are ever filled, because the scan loop stops
                // once multiFaceCount reaches 5.
                int multiFaceCount = 0;
                int maxMultiFaceFiles = 10;
                File[] multiFaceFiles = new File[maxMultiFaceFiles];

                /**
                 * take the first image with a single face, or collect up to 5 images with several faces
                 */
                try {
                    List<File> listOfFiles = Arrays.asList(filesList);
                    // File equality compares paths, so the set keeps one entry per path. The new
                    // ArrayList can be changed, which the remove below needs; the fixed-size
                    // Arrays.asList view could not be.
                    List<File> uniqueList = new ArrayList<>(new HashSet<>(listOfFiles));

                    // A nanoTime-seeded shuffle means each run scans the candidates in a different
                    // order.
                    Collections.shuffle(uniqueList, new Random(System.nanoTime()));

                    Log.e("MayService", uniqueList.size() + " " + prefs.getString("selectedFile", ""));
                    try {
                        // selectedFile is a chain of earlier picks, each name followed by |. A
                        // name is dropped when it appears anywhere in that string, and i steps
                        // back after each remove so the element shifted into slot i is checked
                        // too. Example: a stored "IMG_1.jpg|" removes IMG_1.jpg.
                        String prevFilesStr = prefs.getString("selectedFile", "");
                        for (int i = 0; i < uniqueList.size(); i++) {
                            try {
                                if (prevFilesStr.contains(uniqueList.get(i).getName())) {
                                    uniqueList.remove(i);
                                    i--;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    Log.e("MayService", uniqueList.size() + " ");
                    // Stops on the first one-face photo or after five multi-face ones. Counts of 0
                    // and -1 are skipped, and if neither kind turns up, bestFile stays null.
                    for (int i = 0; i < uniqueList.size() && multiFaceCount < 5; i++) {
                        int faceCount = countFaces(uniqueList.get(i));
                        if (faceCount == 1) {
                            bestFile = uniqueList.get(i);
                            break;
                        } else if (faceCount > 1) {
                            multiFaceFiles[multiFaceCount] = uniqueList.get(i);
                            multiFaceCount++;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    // Frees the detector once scanning ends. When the builder failed, the null
                    // detector lands in the catch.
                    faceDetector.release();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // A single-face pick wins. Otherwise one of the collected multi-face files is
                // chosen at random.
                if (bestFile != null && bestFile.exists()) {
                    Log.d("MayService", "single face image selected " + bestFile);
                    try {
                        AppConfig.trackEvent("MayMagic", "face found", "single face", false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (multiFaceCount > 0) {
                    Random random = new Random();
                    // random.nextInt(multiFaceCount) gives 0..multiFaceCount-1, which covers
                    // exactly the slots that were filled.
                    bestFile = multiFaceFiles[random.nextInt(multiFaceCount)];
                    Log.d("MayService", "multiple faces image selected " + bestFile);
                    try {
                        AppConfig.trackEvent("MayMagic", "face found", "multiple face", false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    return null;
                }
            } catch (Exception ex) {
                try {
                    ex.printStackTrace();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            return null;
        }

        /**
         * With a pick, records its name so later runs skip it, creates the filter objects and
         * starts SaveImageTask with the brighten preset on inputGpuImage. With no pick it stops
         * the service. The day is written in both cases, so a day without a usable photo is not
         * retried.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                if (bestFile != null && bestFile.exists()) {
                    try {
                        // Example: a stored "IMG_1.jpg|" plus a pick of IMG_2.jpg becomes
                        // "IMG_1.jpg|IMG_2.jpg|".
                        prefs.edit().putString(
                                "selectedFile",
                                prefs.getString("selectedFile", "") + bestFile.getName() + "|").apply();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    effectLoader = new FilterManager(MayService.this);
                    outputGpuImage = new jp.co.cyberagent.android.gpuimage.GPUImage(getApplicationContext());
                    try {
                        previewGpuImage = new jp.co.cyberagent.android.gpuimage.GPUImage(getApplicationContext());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        // init runs before applyEffects, which reads
                        // effectLoader.filterList.
                        effectLoader.init(getApplicationContext());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        inputGpuImage = new jp.co.cyberagent.android.gpuimage.GPUImage(context);
                        /**
                         * prepare effect settings
                         */
                        Uri fileUri = Uri.fromFile(bestFile);
                        // The single_brighten preset has one Saturation layer. applyEffects turns
                        // it into the group that SaveImageTask's filtered render uses.
                        GPUImageFilterGroup group = applyEffects(buildBrightenEffect("single_brighten"));
                        inputGpuImage.setFilter(group);
                        // Mode galleryNoCrop keeps applyEffect true, so doInBackground runs
                        // processPhoto's output through inputGpuImage.
                        SaveImageTask saveImageTask = new SaveImageTask(getApplicationContext(), "galleryNoCrop", fileUri, 80);
                        saveImageTask.execute();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    stopService(new Intent(MayService.this, MayService.class));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                // Stamps today's day of the month even when no photo was picked, so onCreate skips
                // any later start on the same day.
                SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                String day = String.valueOf(Calendar.getInstance().get(Calendar.DATE));
                preferences.edit().putString("automaynotif", day).apply();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Re-encodes the saved square image at a capped size into a new temp file, then loads it into
     * outputGpuImage, applies a random effect and starts ShowNotificationTask. Its result travels
     * through the service field smoothedFile rather than through the task's return value.
     */
    private class SmoothenTask extends AsyncTask<Void, Void, Void> {

        File file;
        Context context;

        SmoothenTask(Context context, Uri uri) {
            try {
                this.context = context;
                // The URI comes from Uri.fromFile in SaveImageTask, so getPath gives the file
                // system path.
                file = new File(uri.getPath());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                AppConfig.trackEvent("Main Activity", "local beautify", "started", false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Bitmap bitmap;
            try {
                String fileName = "";
                try {
                    if (file != null) {
                        BitmapFactory.Options myOptions = new BitmapFactory.Options();
                        File sdCardDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), tempDirName);
                        if (!sdCardDirectory.exists()) {
                            if (!sdCardDirectory.isDirectory()) {
                                sdCardDirectory.mkdirs();
                            }
                        }
                        try {
                            fileName = "temp" + System.currentTimeMillis() + ".jpg";
                        } catch (Exception ex) {
                            fileName = "temp";
                            ex.printStackTrace();
                        }
                        // Compressor writes a reduced copy and returns that file. Each side is
                        // limited to 1280 pixels when hdOutput is set and to 900 otherwise.
                        if (AppConfig.hdOutput) {
                            file = new Compressor(context).setMaxWidth(1280).setMaxHeight(1280).compressToFile(file);
                        } else {
                            file = new Compressor(context).setMaxWidth(900).setMaxHeight(900).compressToFile(file);
                        }
                        // A failed decode leaves smoothedFile null, which onPostExecute treats as
                        // the end of the chain.
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), myOptions);

                        if (bitmap != null) {
                            try {
                                Log.e("smoothen", "smoothen bitmap working");
                                File sdCardDirectory2 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), tempDirName);
                                // create storage directories, if they don't exist
                                if (!sdCardDirectory2.exists()) {
                                    if (!sdCardDirectory2.isDirectory()) {
                                        sdCardDirectory2.mkdirs();
                                    }
                                }
                                // The name is temp plus the current time in milliseconds, so each
                                // run writes a new file in the temp folder.
                                smoothedFile = new File(sdCardDirectory2, fileName);
                                try {
                                    if (smoothedFile.createNewFile()) {
                                        smoothedFile.createNewFile();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                try {
                                    FileOutputStream filecon = new FileOutputStream(smoothedFile);
                                    // Quality 100 keeps this re-encode close to the decoded pixels
                                    // before the effect pass.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, filecon);
                                    try {
                                        filecon.flush();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        filecon.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                try {
                    ex.printStackTrace();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // smoothedFile is set only when the compressed image decoded. Without it, or when
                // it can't be read, the chain ends here, no notification task starts and the
                // service stops.
                if (smoothedFile != null) {
                    Bitmap myBitmap = MediaStore.Images.Media
                            .getBitmap(
                                    getApplication().getContentResolver(),
                                    Uri.fromFile(smoothedFile));
                    // ShowNotificationTask reads outputGpuImage, so the image and the random effect
                    // group are set on it first.
                    outputGpuImage.setImage(myBitmap);
                    applyRandomEffect();
                    // Passed on in the notification as refreshedImageUri.
                    refreshedUri = Uri.parse("file://" + smoothedFile.getPath());
                    ShowNotificationTask showNotificationTask = new ShowNotificationTask(getApplicationContext());
                    showNotificationTask.execute();
                } else {
                    stopService(new Intent(MayService.this, MayService.class));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                stopService(new Intent(MayService.this, MayService.class));
            }
        }
    }

    /**
     * Returns a square bitmap: the upright photo scaled to fit inside the square and centred over
     * a blurred, stretched copy of itself. The square side is the shorter photo side capped at
     * 1500. Example: 3000 by 4000 gives side 1500, content 1125 by 1500, and offsets x 187 (from
     * 187.5) and y 0. Any failure returns null.
     */
    public Bitmap processPhoto(Uri selectedUri) {
        try {
            Bitmap bitmap = MediaStore.Images.Media
                    .getBitmap(
                            getContentResolver(),
                            selectedUri);
            bitmap = rotateByExif(selectedUri.getPath(), bitmap);
            Bitmap frameBitmap = null;
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            int resize_wid = 1200;
            int resize_hei = 1200;
            int min_num = Math.min(height, width);
            Log.e("min_num", min_num + "");
            if (min_num < 1200) {
                resize_wid = min_num;
                resize_hei = min_num;
            } else if (min_num > 1200) {
                if (min_num >= 1500) {
                    resize_wid = 1500;
                    resize_hei = 1500;
                } else {
                    resize_wid = min_num;
                    resize_hei = min_num;
                }

            }
            int resized_wid = 0;
            int resized_hei = 0;
            // The longer side takes the square side and the shorter one is scaled by the aspect
            // ratio. Example: 800 by 600 has square side 600, content 600 by 450, and offsets 0
            // and 75.
            if (height < width) {
                float aspect = (float) height / (float) width;
                int m = (int) (resize_hei * aspect);
                resized_wid = resize_wid;
                resized_hei = m;
            } else if (width < height) {
                float aspect = (float) width / (float) height;
                int m = (int) (resize_wid * aspect);
                resized_wid = m;
                resized_hei = resize_hei;
            } else {
                resized_wid = resize_wid;
                resized_hei = resize_hei;
            }
            int offsetX = (int) ((resize_wid - resized_wid) / 2f);
            int offsetY = (int) ((resize_hei - resized_hei) / 2f);
            try {
                frameBitmap = Bitmap.createScaledBitmap(bitmap, resized_wid, resized_hei, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                // The background starts at one fifth of the content size. The 0.2 canvas scale
                // draws the content into it, the blur runs on this small copy, and stretching it
                // to the full square widens the blur. Example: content 1125 by 1500 gives a 225 by
                // 300 background, which is stretched to 1500 by 1500.
                Bitmap bgrBitmap = Bitmap.createBitmap((int) (frameBitmap.getWidth() / 5.0f), (int) (frameBitmap.getHeight() / 5.0f), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bgrBitmap);
                canvas.scale(0.2F, 0.2F);
                Paint paint = new Paint();
                paint.setFlags(Paint.FILTER_BITMAP_FLAG);
                canvas.drawBitmap(frameBitmap, 0.0F, 0.0F, paint);
                bgrBitmap = new StackBlurFilter().blur(bgrBitmap, 10, true);
                bgrBitmap = Bitmap.createScaledBitmap(bgrBitmap, resize_wid, resize_hei, true);
                // The content is drawn at the offsets, so it sits centred with blurred bands along
                // the two short sides.
                return overlayBitmap(bgrBitmap, frameBitmap, offsetX, offsetY);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the bitmap turned by the file's EXIF angle, or null if anything throws, such as for
     * a null input bitmap. A 90 or 270 turn swaps the sides: 4000 by 3000 becomes 3000 by 4000.
     */
    public Bitmap rotateByExif(String path, Bitmap bitmapOrg) {
        Bitmap rotatedBitmap = null;
        try {
            Matrix matrix = new Matrix();
            int rotationAngle = getExifRotation(path);
            matrix.postRotate(rotationAngle);

            int width = bitmapOrg.getWidth();
            int height = bitmapOrg.getHeight();
            rotatedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rotatedBitmap;
    }

    /**
     * The output takes the background's size. The overlay is drawn over it at (x, y) with
     * filtering on, and any part past the edges is clipped.
     */
    private Bitmap overlayBitmap(Bitmap background, Bitmap overlay, float x, float y) {
        Bitmap bitmapOut = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapOut);

        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(background, 0, 0, paint);
        canvas.drawBitmap(overlay, x, y, paint);

        return bitmapOut;
    }

    /**
     * Draws the watermark scaled to watermarkWidth with its aspect kept. Its right edge sits 3% of
     * the width from the right and its bottom 1% of the height from the bottom. Example: a 1200 by
     * 1200 image and a 400 by 100 mark at width 180 give height 45, drawn at x 984 and y 1143.
     * Returns null on any failure.
     */
    private Bitmap addWatermark(Bitmap bitmap, Bitmap watermarkBitmap, int watermarkWidth) {
        try {
            int watermarkHeight = (int) (watermarkBitmap.getHeight() / (float) (watermarkBitmap.getWidth()) * watermarkWidth);
            float factor_x = 1f - (watermarkWidth / (float) bitmap.getWidth()) - 0.03f;
            float factor_y = 1f - (watermarkHeight / (float) bitmap.getHeight()) - 0.01f;
            Bitmap resizedWatermark = Bitmap.createScaledBitmap(watermarkBitmap, watermarkWidth, watermarkHeight, false);

            Bitmap bitmapOut = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmapOut);

            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

            canvas.drawBitmap(bitmap, 0, 0, paint);
            Paint paint2 = new Paint();
            paint2.setFilterBitmap(true);
            paint2.setAntiAlias(true);
            paint2.setDither(true);
            paint2.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(resizedWatermark, (factor_x * bitmap.getWidth()), (factor_y * bitmap.getHeight()), paint2);
            try {
                AppConfig.trackEvent("MayMagic", "Watermark applied", AppConfig.simCountry, false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return bitmapOut;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Maps the exact densityDpi to a bucket name for getWatermarkResource. In-between values such
     * as TV, 280, 360, 400, 420 and 560 each join the next higher standard bucket, and any dpi not
     * listed gives unknown.
     */
    public String getDensityBucket(Context context) {
        int density = context.getResources().getDisplayMetrics().densityDpi;
        String bucket;
        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                bucket = "LDPI";
                break;

            case DisplayMetrics.DENSITY_MEDIUM:
                bucket = "MDPI";
                break;

            case DisplayMetrics.DENSITY_TV:
            case DisplayMetrics.DENSITY_HIGH:
                bucket = "HDPI";
                break;

            case DisplayMetrics.DENSITY_280:
            case DisplayMetrics.DENSITY_XHIGH:
                bucket = "XHDPI";
                break;

            case DisplayMetrics.DENSITY_360:
            case DisplayMetrics.DENSITY_400:
            case DisplayMetrics.DENSITY_420:
            case DisplayMetrics.DENSITY_XXHIGH:
                bucket = "XXHDPI";
                break;

            case DisplayMetrics.DENSITY_560:
            case DisplayMetrics.DENSITY_XXXHIGH:
                bucket = "XXXHDPI";
                break;

            default:
                bucket = "unknown";
                break;
        }

        return bucket;
    }

    /**
     * Reads the four lists in parallel at each index, so each list needs at least
     * filterIndices.size() entries. intensities and textLabels are not read, which lets the
     * brighten presets leave them empty. An exception stops the loop and returns the group built so
     * far.
     */
    GPUImageFilterGroup applyEffects(EditState preset) {
        int i;
        GPUImageFilterGroup group = new GPUImageFilterGroup();
        try {
            for (i = 0; i < preset.filterIndices.size(); i++) {
                int effectIndex = preset.filterIndices.get(i);
                effectLoader.resourceId = preset.filterIds.get(i);
                effectLoader.stickerId = preset.stickerIds.get(i);
                effectLoader.mixLevel = preset.brightnessLevels.get(i);
                // The effectLoader fields are overwritten on each pass, so afterwards they hold
                // the last layer's values.
                group.addFilter(effectLoader.createFilter(getApplicationContext(), effectLoader.filterList.filters.get(effectIndex)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return group;
    }

    /**
     * Picks one name from a fixed list, stores it in selectedEffect and sets its four-layer preset
     * on outputGpuImage at layer 0. glittery_night appears twice among the 14 entries, so it is
     * drawn with chance 2 in 14 and every other name with 1 in 14. An exception leaves
     * outputGpuImage without a new group.
     */
    void applyRandomEffect() {
        try {
            List<String> effects = new ArrayList<String>();
            effects.add("magical_fish");
            effects.add("red_streak");
            effects.add("calm_sunset");
            effects.add("glittery_night");
            effects.add("wave_shower");
            effects.add("dreamy_trees");
            effects.add("glittery_night");
            effects.add("happy_tree");
            effects.add("mars");
            effects.add("vibrant_sea");
            effects.add("pink_sky");
            effects.add("blue_bliss");
            effects.add("beach_waves");
            effects.add("light_years");
            Random random = new Random();
            random.nextInt(5);
            random = new Random();
            int randomIndex = random.nextInt(effects.size());
            selectedEffect = effects.get(randomIndex);
            if (selectedEffect != null && !selectedEffect.isEmpty()) {
                EditState drawableEffectPreset = buildDrawableEffect(selectedEffect);
                applyEffectSettings(drawableEffectPreset, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike applyEffects, this also reads textLabels and intensities and has no catch, so it needs
     * a full preset such as the one from buildDrawableEffect. The group is set on outputGpuImage only
     * when every layer is built.
     */
    void applyEffectSettings(EditState preset, int layer) {
        int i;
        GPUImageFilterGroup group = new GPUImageFilterGroup();
        for (i = 0; i < preset.filterIndices.size(); i++) {
            int effectIndex = preset.filterIndices.get(i);
            // Every filter in the preset gets the same remixIndex, the layer argument.
            effectLoader.remixIndex = layer;
            effectLoader.resourceId = preset.filterIds.get(i);
            effectLoader.stickerId = preset.stickerIds.get(i);
            effectLoader.mixLevel = preset.brightnessLevels.get(i);
            effectLoader.label = preset.textLabels.get(i);
            effectLoader.intensity = preset.intensities.get(i);
            group.addFilter(effectLoader.createFilter(getApplicationContext(), effectLoader.filterList.filters.get(effectIndex)));
        }
        outputGpuImage.setFilter(group);
    }

    /**
     * Builds four layers: a soft-light blend with the whitening drawable, a lighten blend with the
     * drawable named after the effect, then two tone curves from raw resources. Every list gets an
     * entry at each index, which applyEffectSettings needs because it reads all six lists.
     */
    private EditState buildDrawableEffect(String selectedEffect) {
        EditState preset = new EditState();

        // Layer names must match filterList.names exactly. indexOf returns -1 otherwise, and
        // filters.get(-1) in applyEffectSettings then throws. applyRandomEffect catches that
        // throw, and no effect group is set.
        preset.filterIndices.add(0, effectLoader.filterList.names.indexOf("Blend (Soft Light)"));
        preset.filterIds.add(0, R.drawable.whitenactual);
        preset.stickerIds.add(0, 0);
        preset.brightnessLevels.add(0, 0.0f);
        preset.intensities.add(0, 50);
        preset.textLabels.add(0, "");

        preset.filterIndices
                .add(1, effectLoader.filterList.names.indexOf("Blend (Lighten)"));

        // the overlay drawable is named after the effect
        int filterRes = getResources().getIdentifier(selectedEffect, "drawable", getApplication().getPackageName());
        // getIdentifier returns 0 when no drawable has that name, and 0 is then stored as this
        // layer's resource id.
        preset.filterIds.add(1, filterRes);
        preset.stickerIds.add(1, 0);
        preset.brightnessLevels.add(1, 0.0f);
        preset.intensities.add(1, 50);
        preset.textLabels.add(1, selectedEffect);


        preset.filterIndices.add(2, effectLoader.filterList.names.indexOf("ToneCurve"));
        preset.filterIds.add(2, R.raw.may1);
        preset.stickerIds.add(2, 0);
        preset.brightnessLevels.add(2, 0.0f);
        preset.intensities.add(2, 50);
        preset.textLabels.add(2, "");

        preset.filterIndices.add(3, effectLoader.filterList.names.indexOf("ToneCurve"));
        preset.filterIds.add(3, R.raw.may2);
        preset.stickerIds.add(3, 0);
        preset.brightnessLevels.add(3, 0.0f);
        preset.intensities.add(3, 50);
        preset.textLabels.add(3, "");

        try {
            // Two events are logged per pick: one with the effect name as label, and one with it
            // as the action.
            AppConfig.trackEvent("MayMagic", "effect applied", selectedEffect,false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            AppConfig.trackEvent("MayMagic", selectedEffect, AppConfig.simCountry,false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return preset;
    }

    /**
     * Fills only filterIndices, filterIds, stickerIds and brightnessLevels, so the result is only
     * fit for applyEffects. Any mode other than the two named ones gets the three-layer default.
     */
    private EditState buildBrightenEffect(String mode) {
        EditState preset = new EditState();
        try {
            // A string switch compares with equals, so a null mode throws, is caught, and an empty
            // preset is returned.
            switch (mode) {
                case "single_brighten":
                    preset.filterIndices.add(0, effectLoader.filterList.names.indexOf("Saturation"));
                    preset.filterIds.add(0, R.raw.may4);
                    preset.stickerIds.add(0, 0);
                    preset.brightnessLevels.add(0, 0.8f);
                    break;
                case "dual_brighten":
                    preset.filterIndices.add(0, effectLoader.filterList.names.indexOf("ToneCurve"));
                    preset.filterIds.add(0, R.raw.may5);
                    preset.stickerIds.add(0, 0);
                    preset.brightnessLevels.add(0, 0.0f);

                    preset.filterIndices.add(1, effectLoader.filterList.names.indexOf("Saturation"));
                    preset.filterIds.add(1, R.raw.may4);
                    preset.stickerIds.add(1, 0);
                    preset.brightnessLevels.add(1, 0.8f);
                    break;
                default:
                    preset.filterIndices.add(0, effectLoader.filterList.names.indexOf("ToneCurve"));
                    preset.filterIds.add(0, R.raw.may5);
                    preset.stickerIds.add(0, 0);
                    preset.brightnessLevels.add(0, 0.0f);

                    preset.filterIndices.add(1, effectLoader.filterList.names.indexOf("ToneCurve"));
                    preset.filterIds.add(1, R.raw.may5);
                    preset.stickerIds.add(1, 0);
                    preset.brightnessLevels.add(1, 0.0f);

                    preset.filterIndices.add(2, effectLoader.filterList.names.indexOf("Saturation"));
                    preset.filterIds.add(2, R.raw.may4);
                    preset.stickerIds.add(2, 0);
                    preset.brightnessLevels.add(2, 0.8f);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return preset;
    }

    /**
     * Joins the arrays, array1 first. Example: 3 and 2 files give 5, with array2 starting at index
     * 3. A null argument throws inside the try and the empty array is returned, even when the
     * other array holds files.
     */
    public File[] mergeFileArrays(File[] array1, File[] array2) {
        File[] merged = new File[0];
        try {
            int len1 = array1.length;
            int len2 = array2.length;
            merged = new File[len1 + len2];
            System.arraycopy(array1, 0, merged, 0, len1);
            System.arraycopy(array2, 0, merged, len1, len2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return merged;
    }

    /**
     * Renders the processed square photo through inputGpuImage, caps it at 900 pixels a side,
     * writes it as a quality-90 JPEG to the temp folder and returns that file. onPostExecute then
     * starts SmoothenTask, or stops the service when the file is null.
     */
    public class SaveImageTask extends AsyncTask<Void, Void, File> {

        Uri selectedImage;
        Context context;
        String fileName;
        boolean allowCrop = true;
        Bitmap bitmap;
        String mode;
        boolean applyEffect = true;
        int targetSize = 150;
        int sampleSize = 6;

        public SaveImageTask(Context context, String mode, Uri uri, int size) {
            try {
                this.context = context;
                this.mode = mode;
                selectedImage = uri;
                targetSize = size;
                try {
                    // The name is the current time in milliseconds, so repeated runs don't
                    // overwrite each other.
                    fileName = System.currentTimeMillis() + ".jpg";
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Any mode containing gallery clears allowCrop, and galleryNoCrop keeps
                // applyEffect true.
                if (mode != null && mode.contains("gallery")) {
                    allowCrop = false;
                }
                if (mode != null && mode.equals("galleryNoCrop")) {
                    applyEffect = true;
                }


            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected File doInBackground(Void... voids) {
            try {
                if (applyEffect) {
                    try {
                        // Renders processPhoto's square through the brighten group. If this
                        // throws, bitmap stays null and the task returns null.
                        bitmap = inputGpuImage.getBitmapWithFilterApplied(processPhoto(selectedImage));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (bitmap != null) {
                    File sdCardDirectory = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saveDirName);

                    if (!sdCardDirectory.exists()) {
                        if (!sdCardDirectory.isDirectory()) {
                            sdCardDirectory.mkdirs();
                        }
                    }
                    File file = new File(sdCardDirectory, fileName);
                    try {
                        if (file.createNewFile()) {
                            file.createNewFile();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        // scaleBitmap keeps the aspect ratio, so a 1500 square becomes 900 by 900
                        // and a 1125 by 1500 image becomes 675 by 900.
                        if (bitmap.getHeight() > 900 || bitmap.getWidth() > 900) {
                            bitmap = scaleBitmap(bitmap, 900, 900);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    FileOutputStream filecon = new FileOutputStream(file);
                    // The file written here is what selectedUri points to afterwards.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, filecon);

                    try {
                        filecon.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        filecon.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }

                    return file;
                } else {
                    return null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // The bitmap is recycled on every path once the file is written, so nothing may
                // read it after doInBackground. A null bitmap throws here and is caught.
                try {
                    assert bitmap != null;
                    bitmap.recycle();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(File file) {
            if (file != null) {
                try {
                    try {
                        Uri result = Uri.fromFile(file);
                        try {
                            // Frees inputGpuImage's image now that its output is on disk.
                            inputGpuImage.deleteImage();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        selectedUri = result;
                        try {
                            // SmoothenTask works on this saved file, not on the original camera
                            // photo.
                            SmoothenTask smoothenTask = new SmoothenTask(getApplicationContext(), selectedUri);
                            smoothenTask.execute();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                stopService(new Intent(MayService.this, MayService.class));
            }
        }
    }

    /**
     * Renders outputGpuImage with its effect group and adds a watermark unless AppConfig.isPremium
     * is set. It saves the JPEG under Pictures/May and, on success, has the media scanner index it
     * and posts a notification that opens MainActivity on it. It stops the service whatever the
     * outcome.
     */
    public class ShowNotificationTask extends AsyncTask<Void, Void, File> {

        Context context;
        Bitmap bitmap;
        String fileName, folderName;

        public ShowNotificationTask(Context context) {
            try {
                this.context = context;
                // Copied from the service field, so the output folder is fixed when the task is
                // built.
                folderName = MayService.this.folderName;
                try {
                    fileName = System.currentTimeMillis() + ".jpg";
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected File doInBackground(Void... voids) {
            Log.e("mayservice", "bg start");
            try {
                try {
                    bitmap = outputGpuImage.getBitmapWithFilterApplied();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (bitmap != null) {
                    File sdCardDirectory = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);

                    // The density bucket picks the watermark asset drawn for this screen.
                    String myDensity = getDensityBucket(getApplicationContext());

                    int watermarkId = getWatermarkResource(myDensity);
                    if (!AppConfig.isPremium) {
                        try {

                            // A 180-pixel mark needs both sides at least 1000 pixels, and anything
                            // smaller gets 100. Example: 1200 by 900 gets 100 because the height
                            // is under 1000.
                            if (bitmap.getWidth() >= 1000 && bitmap.getHeight() >= 1000) {
                                bitmap = addWatermark(bitmap, BitmapFactory.decodeResource(context.getResources(), watermarkId), 180);
                            } else {
                                bitmap = addWatermark(bitmap, BitmapFactory.decodeResource(context.getResources(), watermarkId), 100);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (!sdCardDirectory.exists()) {
                        if (!sdCardDirectory.isDirectory()) {
                            sdCardDirectory.mkdirs();
                        }
                    }
                    File file = new File(sdCardDirectory, fileName);
                    try {
                        if (file.createNewFile()) {
                            file.createNewFile();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        // On a write failure the partial file is deleted and null returned, so no
                        // notification is posted.
                        FileOutputStream filecon = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, filecon);
                        try {
                            filecon.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            filecon.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        file.delete();
                        file = null;
                    }
                    return file;
                } else {
                    return null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    assert bitmap != null;
                    bitmap.recycle();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            Log.e("mayservice", "bg complete");
            return null;
        }

        @Override
        protected void onPostExecute(File file) {
            Log.e("mayservice", "postexcecute");
            if (file != null) {
                try {
                    Uri result = Uri.fromFile(file);
                    try {
                        // The scan broadcast asks the media scanner to add the saved file to the
                        // media store, so gallery apps can see it.
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    try {
                        AppConfig.trackEvent("Maymagic", "Image saved", AppConfig.simCountry, false);
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }

                    long when = System.currentTimeMillis();
                    String contentTitle = MayService.this.getString(R.string.new_may);
                    String contentText = MayService.this.getString(R.string.new_may2);
                    NotificationManager notificationManager = (NotificationManager) MayService.this.getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                    // MainActivity receives the final file URI, the effect name and both
                    // intermediate URIs. NEW_TASK is required when an activity is started from a
                    // non-activity context such as this service.
                    Intent notificationIntent = new Intent(MayService.this.getApplicationContext(), MainActivity.class);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    notificationIntent.putExtra("fragment", "viewFragment");
                    notificationIntent.putExtra("uri", result.toString());
                    notificationIntent.putExtra("title", "May Magic!");
                    notificationIntent.putExtra("googlead", "true");
                    notificationIntent.putExtra("selectedeffect", selectedEffect);
                    // refreshedUri and selectedUri are set by the earlier tasks. If either were
                    // null, toString would throw and the outer catch would skip the notification.
                    notificationIntent.putExtra("refreshedImageUri", refreshedUri.toString());
                    notificationIntent.putExtra("selectedImageUri", selectedUri.toString());
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent across
                    // runs and replaces its extras with this run's values.
                    PendingIntent contentIntent = PendingIntent.getActivity(MayService.this.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification notification;

                    Bitmap src = null;
                    try {
                        // Loads the saved image again for the expanded view. A failed load falls
                        // back to the text styles.
                        src = MediaStore.Images.Media.getBitmap(MayService.this.getApplicationContext().getContentResolver(), result);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Three builders by API level: the support builder from 18 up, the framework
                    // builder with styles on 16 and 17, and a bare Notification below 16.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        // support-library builder: big picture style when the saved image loads, big text otherwise
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(MayService.this.getApplicationContext(), "Auto MAY")
                                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                                .setContentTitle(contentText)
                                .setContentText(contentTitle)
                                .setAutoCancel(true)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setContentIntent(contentIntent);
                        NotificationCompat.Style style;
                        if (src != null) {
                            builder.setLargeIcon(src);
                            style = new NotificationCompat.BigPictureStyle()
                                    .bigLargeIcon(BitmapFactory.decodeResource(MayService.this.getApplicationContext().getResources(), R.mipmap.ic_launcher))
                                    .bigPicture(src)
                                    .setBigContentTitle(contentText)
                                    .setSummaryText(contentTitle);
                        } else {
                            style = new NotificationCompat.BigTextStyle().bigText(contentText).setBigContentTitle(contentTitle);
                        }
                        builder.setStyle(style);
                        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
                        notification = builder.build();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        Notification.Builder notificationBuilder = new Notification.Builder(MayService.this.getApplicationContext());
                        notificationBuilder.setContentTitle(MayService.this.getApplicationContext().getString(R.string.app_name))
                                .setContentText(contentTitle)
                                .setLargeIcon(BitmapFactory.decodeResource(MayService.this.getApplicationContext().getResources(), R.mipmap.ic_launcher))
                                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                                .setAutoCancel(true)
                                .setContentIntent(contentIntent);
                        notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
                        if (src != null) {

                            notificationBuilder.setContentTitle(contentText);
                            notification = new Notification.BigPictureStyle(notificationBuilder)
                                    .bigPicture(src)
                                    .setBigContentTitle(contentText)
                                    .setSummaryText(contentTitle)
                                    .build();
                        } else {
                            notificationBuilder.addAction(R.drawable.ic_stat_ic_notification, contentText, contentIntent);
                            notification = new Notification.BigTextStyle(notificationBuilder)
                                    .bigText(contentTitle)
                                    .build();
                        }
                        // Auto-cancel, sound and vibrate are set on the built object here, since
                        // this branch never calls setDefaults.
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        notification.defaults |= Notification.DEFAULT_SOUND;
                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                    } else {
                        notification = new Notification(R.mipmap.ic_launcher, contentTitle, when);
                        String notificationTitle = MayService.this.getApplicationContext().getString(R.string.app_name);
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        notification.defaults |= Notification.DEFAULT_SOUND;
                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                    }
                    // A fixed id means each new notification from this service replaces the
                    // previous one instead of stacking.
                    notificationManager.notify(112, notification);
                    try {
                        AppConfig.trackEvent("MayMagic", "Notification shown", AppConfig.simCountry, false);
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }

                    try {
                        // Writes the day again after the notification, the same value
                        // FaceSelectTask stored.
                        String day = String.valueOf(Calendar.getInstance().get(Calendar.DATE));

                        prefs.edit().putString(
                                "automaynotif", day).apply();

                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
            try {
                // Runs on every path, including a null file, so the service ends after this last
                // task.
                stopService(new Intent(MayService.this, MayService.class));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Maps a density bucket to a watermark drawable. LDPI reuses the hdpi asset, and unknown or
     * any other string falls back to xxxhdpi.
     */
    public int getWatermarkResource(String myDensity) {
        int watermarkId;
        try {
            switch (myDensity) {
                case "LDPI":
                    watermarkId = R.drawable.watermark_hdpi;
                    break;
                case "MDPI":
                    watermarkId = R.drawable.watermark_mdpi;
                    break;
                case "HDPI":
                    watermarkId = R.drawable.watermark_hdpi;
                    break;
                case "XHDPI":
                    watermarkId = R.drawable.watermark_xhdpi;
                    break;
                case "XXHDPI":
                    watermarkId = R.drawable.watermark_xxhdpi;
                    break;
                case "XXXHDPI":
                    watermarkId = R.drawable.watermark_xxxhdpi;
                    break;
                default:
                    watermarkId = R.drawable.watermark_xxxhdpi;
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            watermarkId = R.drawable.watermark_xxxhdpi;
        }
        return watermarkId;
    }

    /**
     * Scales so the longer side equals the wanted size for that side, and the other side keeps the
     * aspect ratio, truncated. Example: 1600 by 1200 to 900 by 900 gives a ratio of 1.78 and a
     * height of 675, so 900 by 675. On failure the input bitmap is returned unchanged.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (width > height) {
                // landscape
                float ratio = (float) width / wantedWidth;
                height = (int) (height / ratio);
                width = wantedWidth;
            } else if (height > width) {
                // portrait
                float ratio = (float) height / wantedHeight;
                width = (int) (width / ratio);
                height = wantedHeight;
            } else {
                // square
                height = wantedHeight;
                width = wantedWidth;
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Nothing extra is released here; faceDetector is released inside FaceSelectTask.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
