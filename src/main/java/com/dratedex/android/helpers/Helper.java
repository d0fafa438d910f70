/*
 * Gathers static helpers used across screens. Two Retrofit requests, a city lookup by coordinates
 * and push-token registration, go through AppManager's client and share one rule for replies: an
 * absent or zero statusCode means success, other codes go to logError, and an invalid access token
 * clears stored data and restarts at sign-in. Base64 thumbnails of events and users are decoded
 * once and kept in a shared map of weak references keyed by type and id. The rest converts units,
 * formats dates, fits and crops bitmaps, adjusts margins, and checks or normalises strings.
 */
package com.dratedex.android.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.dratedex.android.R;
import com.dratedex.android.SignInActivity;
import com.dratedex.android.api.LocationAPIService;
import com.dratedex.android.api.PushAPIService;
import com.dratedex.android.model.BaseModelObject;
import com.dratedex.android.model.Event;
import com.dratedex.android.model.Location;
import com.dratedex.android.model.User;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Helper {
    /**
     * Values of the statusCode field in server reply bodies, checked by the request callbacks
     * below; STATUS_CODE_OK and an absent code both count as success.
     */
    public static final int STATUS_CODE_OK = 0;
    public static final int STATUS_CODE_SERVER_ERROR = 1;
    public static final int STATUS_CODE_BAD_REQUEST = 2;
    public static final int STATUS_CODE_INVALID_AT = 100;
    public static final int STATUS_CODE_NOT_FOUND = 101;
    public static final String REQUEST_ERROR_TAG = "requestError";

    /**
     * Keys are "Event" or "User" followed by the id, so the two kinds never collide; weak
     * references let a drawable no view uses be collected, after which it is decoded again, and
     * entries are never removed from the map.
     */
    private static HashMap<String, WeakReference<BitmapDrawable>> thumbCache = new HashMap<>();
    /**
     * Date only, English locale, in the device's default time zone.
     */
    private static DateFormat sqlDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    public static String formatSqlDate(long timestamp) {
        return sqlDateFormat.format(new Date(timestamp));
    }

    /**
     * The dialog is already showing when returned; dismissing it is left to the caller.
     */
    public static ProgressDialog showProgressDialog(String text, Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(text);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);

        progressDialog.show();

        return progressDialog;
    }

    public static void logError(int errorCode, Context context) {
        // Only STATUS_CODE_INVALID_AT acts beyond logging; STATUS_CODE_OK and any unlisted code
        // fall through without effect.
        switch (errorCode) {
            case STATUS_CODE_SERVER_ERROR:
                Log.d(REQUEST_ERROR_TAG, "unknown server error");
                break;
            case STATUS_CODE_BAD_REQUEST:
                Log.d(REQUEST_ERROR_TAG, "bad request");
                break;
            case STATUS_CODE_NOT_FOUND:
                Log.d(REQUEST_ERROR_TAG, "not found");
                break;
            case STATUS_CODE_INVALID_AT:{
                Log.d(REQUEST_ERROR_TAG, "invalid access token");
                // The account is taken as signed in elsewhere, so local data is wiped and the
                // sign-in screen opened.
                openSignInActivity(context);
                break;
            }
        }
    }

    /**
     * NO_WRAP yields a single line with no newline characters, unlike the DEFAULT flag AppManager
     * uses for stored user data; quality goes straight to Bitmap.compress, which ignores it for
     * PNG.
     */
    public static String createBaseFromImage(Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(compressFormat, quality, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    public static void getLocationByRequest(final Context context, Double lat, Double lng, final LocationCallback locationCallback) {

        // Falls back to the last saved coordinates only when both are null, giving (0.0, 0.0) if
        // none were saved; a single null is sent as it is.
        if (lat == null && lng == null) {
            double[] lastLocation = AppManager.getInstance(context).getLastKnownCoords();
            lat = lastLocation[0];
            lng = lastLocation[1];
        }

        // Sharing AppManager's Retrofit means the callbacks below run on the main thread through
        // its callbackExecutor.
        LocationAPIService apiService = AppManager.getInstance(context)
                .getRetrofit()
                .create(LocationAPIService.class);

        HashMap<String, Double> dataToSend = new HashMap<>();
        dataToSend.put("lat", lat);
        dataToSend.put("lng", lng);

        Call<Location> call = apiService.getLocation(dataToSend);
        call.enqueue(new Callback<Location>() {
            @Override
            public void onResponse(Call <Location> call, Response<Location> response) {
                // A reply without a body, as with an HTTP error status, calls neither the callback
                // nor logError.
                if (response.body() != null) {
                    // A missing statusCode is treated the same as STATUS_CODE_OK, and the callback
                    // gets the city name from the body.
                    if (response.body().statusCode == null || (response.body().statusCode != null && response.body().statusCode == Helper.STATUS_CODE_OK)) {
                        locationCallback.cityLocalizedCallback(response.body().name);
                    } else if (response.body().statusCode != null) {
                        logError(response.body().statusCode, context);
                    }
                }
            }

            @Override
            public void onFailure(Call <Location> call, Throwable t) {
                // A transport failure reports null instead of a name.
                locationCallback.cityLocalizedCallback(null);
            }
        });
    }

    public static BitmapDrawable getThumbBitmapDrawable(Context context, Event event) {
        if (event.imageThumb == null)
            return null;

        WeakReference<BitmapDrawable> ref = thumbCache.get("Event" + event.id);
        BitmapDrawable thumbBitmapDrawable;
        // A hit needs both the map entry and its referent still alive; a cleared reference falls
        // through to decoding again.
        if (ref != null && ref.get() != null) {
            thumbBitmapDrawable = ref.get();
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inDither = false;
            options.inInputShareable = true;
            byte[] thumbBytes = Base64.decode(event.imageThumb, Base64.DEFAULT);
            ref = new WeakReference<>(new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length, options)));
            thumbCache.put("Event" + event.id, ref);
            thumbBitmapDrawable = ref.get();
        }

        return thumbBitmapDrawable;
    }

    public static void setEventImage(Event event, ImageView imageView) {
        // Does nothing when the event has no image URL or no id; while Picasso loads, the decoded
        // thumbnail, cached by that id, serves as placeholder.
        if (event.image != null && event.id != null) {
            RequestCreator requestCreator = Picasso.with(imageView.getContext()).load(event.image);
            if (event.imageThumb != null)
                requestCreator.placeholder(getThumbBitmapDrawable(imageView.getContext(), event));

            requestCreator.into(imageView);
        }
    }

    public static void setUserImage(User user, ImageView imageView) {
        // Users without a thumbnail get the bundled avatar; otherwise the same decode-and-cache
        // path as events runs under a "User" key.
        if (user.imageThumb == null) {
            imageView.setImageResource(R.drawable.avatar);
            return;
        }

        WeakReference<BitmapDrawable> ref = thumbCache.get("User" + user.id);
        BitmapDrawable thumbBitmapDrawable;
        if (ref != null && ref.get() != null) {
            thumbBitmapDrawable = ref.get();
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inDither = false;
            options.inInputShareable = true;
            byte[] thumbBytes = Base64.decode(user.imageThumb, Base64.DEFAULT);
            ref = new WeakReference<>(new BitmapDrawable(imageView.getContext().getResources(), BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length, options)));
            thumbCache.put("User" + user.id, ref);
            thumbBitmapDrawable = ref.get();
        }

        imageView.setImageDrawable(thumbBitmapDrawable);
    }

    public static int convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi over 160 gives the density factor: at 480 dpi it is 3, so 90 px becomes 30
        // dp, and the cast truncates toward zero.
        float dp = px / (metrics.densityDpi / 160f);
        return (int) dp;
    }

    public static int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The same factor the other way: 10 dp at 480 dpi gives 30 px, and 10.5 dp gives 31.5,
        // truncated to 31.
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    public static int convertSpToPixel(int sp, Context context) {
        Resources resources = context.getResources();
        // scaledDensity also carries the user's font size setting, so the result grows with larger
        // system text.
        return (int)(sp * resources.getDisplayMetrics().scaledDensity);
    }

    public static String getFormattedDateForChat(Long millis, Context context) {
        if (millis == null) return null;

        String formattedDate;
        long todayMillis = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);

        int messageYear = calendar.get(Calendar.YEAR);
        int messageMonth = calendar.get(Calendar.MONTH);
        int messageDayOfTheMonth = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTimeInMillis(todayMillis);

        int yearToday = calendar.get(Calendar.YEAR);
        int monthToday = calendar.get(Calendar.MONTH);
        int dayToday = calendar.get(Calendar.DAY_OF_MONTH);

        Date messageDate = new Date(millis);
        // This day.month pattern stays unless one of the two branches below applies.
        formattedDate = new SimpleDateFormat("HH:mm dd.MM").format(messageDate);

        // Any earlier year adds the year to the pattern.
        if (messageYear < yearToday) {
            formattedDate = new SimpleDateFormat("HH:mm dd.MM.yyyy").format(messageDate);
        } else if (dayToday == messageDayOfTheMonth && monthToday == messageMonth) {
            String hoursMinutes = new SimpleDateFormat("HH:mm").format(messageDate);
            formattedDate = context.getString(R.string.today) + hoursMinutes;
        }

        return formattedDate;
    }

    public static boolean emailValidator(String email) {
        Pattern pattern = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Scales proportionally to fit the target width, or the target height when the height
     * overshoot is positive and smaller than the width overshoot; e.g. 2000x1000 to 1000x800 takes
     * height scale 0.8, giving 1600x800, which cropBitmap then trims to the target. The input
     * bitmap is recycled, unless it is returned as it is, and must not be used afterwards.
     */
    public static Bitmap resizeBitmap(Bitmap baseBitmap, int widthToResize, int heightToResize) {

        int width = baseBitmap.getWidth();
        int height = baseBitmap.getHeight();

        float widthScale = (float)widthToResize / width;

        // Overshoots go negative when the bitmap is smaller than the target: 500x500 to 1000x800
        // gives -500 and -300, so the width branch scales by 2 to 1000x1000.
        int newWidthFromCrop = width - widthToResize;
        int newHeightFromCrop = height - heightToResize;

        if (newHeightFromCrop > 0 && newHeightFromCrop < newWidthFromCrop) {
            float heightScale = (float)heightToResize / height;
            widthToResize = (int)(width * heightScale);
        } else {
            heightToResize = (int)(height * widthScale);
        }

        Matrix matrix = new Matrix();
        // The factors are recomputed from the truncated integer sizes, so the output follows those
        // sizes, e.g. 1600x800 from 2000x1000.
        matrix.postScale((float)widthToResize / width, (float)heightToResize / height);
        // With filtering off, scaling takes the nearest pixels without smoothing.
        Bitmap resizedBitmap = Bitmap.createBitmap(baseBitmap, 0, 0, width, height, matrix, false);

        // At the same size createBitmap can hand back baseBitmap itself, which must stay usable.
        if (baseBitmap != null && baseBitmap != resizedBitmap && !baseBitmap.isRecycled()) {
            baseBitmap.recycle();
        }

        return resizedBitmap;
    }

    /**
     * Centre-crops along one axis only: horizontally when wider than the target, otherwise
     * vertically. The target must fit inside the bitmap, and the input is recycled unless it is
     * returned as it is.
     */
    public static Bitmap cropBitmap(Bitmap baseBitmap, int widthToCrop, int heightToCrop) {

        int width = baseBitmap.getWidth();
        int height = baseBitmap.getHeight();

        int startX = 0;
        int startY = 0;

        // E.g. 1600x800 cropped to 1000x800 starts at x = 300, keeping the middle; when the width
        // already fits, only the height is centred.
        if (width > widthToCrop) {
            startX = (width - widthToCrop) / 2;
        } else {
            startY = (height - heightToCrop) / 2;
        }

        Bitmap resizedBitmap = Bitmap.createBitmap(baseBitmap, startX, startY, widthToCrop, heightToCrop);

        if (baseBitmap != null && baseBitmap != resizedBitmap && !baseBitmap.isRecycled()) {
            baseBitmap.recycle();
        }

        return resizedBitmap;
    }

    public static void setTopMargin(View view, int margin) {
        // Layouts whose params carry no margins are left unchanged; requestLayout makes the new
        // margin take effect.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            marginLayoutParams.setMargins(marginLayoutParams.leftMargin, margin, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
            view.requestLayout();
        }
    }

    public static void setBottomMargin(View view, int margin) {
        // Same guard as setTopMargin; only the bottom margin changes.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            marginLayoutParams.setMargins(marginLayoutParams.leftMargin, marginLayoutParams.topMargin, marginLayoutParams.rightMargin, margin);
            view.requestLayout();
        }
    }

    public static void setTopBottomMargin(View view, int topMargin, int bottomMargin) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            marginLayoutParams.setMargins(marginLayoutParams.leftMargin, topMargin, marginLayoutParams.rightMargin, bottomMargin);
            view.requestLayout();
        }
    }

    private static void openSignInActivity(Context context) {
        // removeUserData wipes all stored preferences and the in-memory events, and the Facebook
        // SDK session is ended as well.
        AppManager.getInstance(context).removeUserData();
        LoginManager.getInstance().logOut();
        Toast.makeText(context, R.string.account_was_signed_in_on_another_device, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(context, SignInActivity.class);
        // NEW_TASK allows starting from a non-activity context such as the application context;
        // CLEAR_TASK with it drops the existing back stack so back navigation cannot return to
        // earlier screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void sendRegistrationToServer(String token, final Context context) {
        AppManager appManager = AppManager.getInstance(context);
        String accessToken = appManager.getAcToken();
        // Without a signed-in user or a push token nothing is sent.
        if (accessToken == null || token == null) return;

        PushAPIService apiService = appManager.getRetrofit().create(PushAPIService.class);

        HashMap<String, String> data = new HashMap<>();
        data.put("accessToken", accessToken);
        data.put("platform", "a");
        data.put("pushToken", token);

        apiService.registerToken(data).enqueue(new Callback<BaseModelObject>() {
            @Override
            public void onResponse(Call<BaseModelObject> call, Response<BaseModelObject> response) {
                // An HTTP error answer has no body; the token is then not registered.
                if (response.body() == null) return;
                // Same success rule as getLocationByRequest: an absent code or STATUS_CODE_OK.
                if (response.body().statusCode == null || (response.body().statusCode != null && response.body().statusCode == Helper.STATUS_CODE_OK)) {
                    Log.d("Firebase", "token sended");
                } else if (response.body().statusCode != null) {
                    logError(response.body().statusCode, context);
                }
            }

            @Override
            public void onFailure(Call<BaseModelObject> call, Throwable t) {

            }
        });
    }

    public static Boolean checkPriceValidity(String price){

        // Accepts one amount or a range of two joined by a hyphen; each amount is digits with an
        // optional comma or dot followed by one or two decimals.
        String regex = "((\\d+[,.]\\d{1,2}|\\d+)-(\\d+[,.]\\d{1,2}|\\d+))|(\\d+[,.]\\d{1,2}|\\d+)";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(price);

        // find() returns the first match, and only a match equal to the whole input passes:
        // "10-20,5" is true, while "10.555" finds "10.55" and "abc10" finds "10", both false.
        if (matcher.find()) {
            if (matcher.group() != null && matcher.group().equals(price))
                return true;
            else return false;
        } else
            return false;
    }

    /**
     * NFD splits accented letters into a base letter and combining marks, which \p{M} then
     * deletes; spaces become hyphens, so "Café Noir" gives "cafe-noir".
     */
    public static String normalize(String stringToNormalize) {
        return Normalizer
                .normalize(stringToNormalize, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "") // strip accents
                .replace(" ", "-")
                .toLowerCase();
    }
}
