/*
 * Gathers the fields of a new event (photo, name, map location, price, description, start and
 * optional end date, category and language) and sends them as one create-event request. Taps on
 * the row layouts and the keyboard's next action either move focus or open a picker. The photo
 * picker, the map activity, the list dialog and the date dialog each store their result in the
 * selected* fields. The save menu item runs createEvent, which checks those fields in a fixed
 * order, encodes the photo and posts everything through Retrofit. On success the created Event
 * goes back to the caller through setResult, while eventIsCreating blocks repeated saves until a
 * failure clears it.
 */
package com.dratedex.android;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;
import com.dratedex.android.api.EventAPIService;
import com.dratedex.android.components.CustomRelativeLayout;
import com.dratedex.android.helpers.AppManager;
import com.dratedex.android.helpers.Helper;
import com.dratedex.android.helpers.LocationCallback;
import com.dratedex.android.model.CategoryLang;
import com.dratedex.android.model.Event;
import com.dratedex.android.model.User;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import rapid.decoder.BitmapDecoder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is its own click, keyboard-action and date-set listener, and DatePickerFragment
 * casts its host to this class to deliver picked dates.
 */
public class AddEventActivity extends AppCompatActivity implements View.OnClickListener, TextView.OnEditorActionListener, DatePickerDialog.OnDateSetListener {

    /**
     * onClick tells these rows apart by reference, so each one must be a field set in onCreate.
     */
    private CustomRelativeLayout startingDateLayout, validUntilLayout, locationLayout, categoryLayout, langsLayout;
    private RelativeLayout nameLayout, priceLayout;
    private TextView addPhotoTextView;
    private EditText nameEditText, locationEditText, priceEditText, descriptionEditText, categoryEditText,
            langsEditText, startingDateEditText, validUntilEditText;
    private ImageButton addPhotoImageButton;
    /**
     * Can start empty and be replaced when loadCategories calls back; openPicker reads whichever
     * list is current when tapped.
     */
    private List<CategoryLang> categories;
    private CategoryLang[] langs;
    /**
     * True from the moment save is pressed until showEventErrorToast resets it or the activity
     * finishes, so a second tap on save is ignored.
     */
    private boolean eventIsCreating = false;
    /**
     * Set from the map result, and passed back to the map as its starting point when the location
     * row is opened again.
     */
    private LatLng selectedLatLng;
    /**
     * Ids of the chosen category and language; they stay null until a choice is made, and
     * createEvent refuses to send while either is null.
     */
    private String selectedCategoryKey, selectedLangsKey;
    private Bitmap selectedBitmap;
    /**
     * Created in createEvent; null until the first send attempt, which is why showEventErrorToast
     * checks it.
     */
    private ProgressDialog hud;
    /**
     * Tells onDateSet which date the next pick fills, and tells the fragment which minimum date to
     * use.
     */
    private boolean isStartDateSelected;
    /**
     * Argument key shared by openDatePicker and DatePickerFragment.
     */
    public static final String STARTING_DATE = "startingDate";
    /**
     * Zero means not chosen. The start date is required, the end date is optional, and both hold
     * the last millisecond of the chosen day.
     */
    long selectedDateMillis = 0, selectedEndDateMillis = 0;

    /**
     * A 3:2 landscape target, the same ratio onCreate gives the photo button.
     */
    private static final int RESIZED_IMAGE_WIDTH = 960, RESIZED_IMAGE_HEIGHT = 640;

    /**
     * The map activity uses the literal request code 10 instead of a constant.
     */
    private static final int SELECT_PICTURE_REQUEST_CODE = 5;
    private Uri outputFileUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_event);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.add_event));
        // Only the user's languages are used here, copied into langs below.
        User user = AppManager.getInstance(this).getUserData();
        categories = AppManager.getInstance(this).getCategories();
        // With no cached categories a load is started, and the callback swaps in the new list once
        // it finishes.
        if (categories.size() == 0) {
            AppManager.getInstance(this).loadCategories(new Callable<Void>() {
                @Override
                public Void call() {
                    categories = AppManager.getInstance(AddEventActivity.this).getCategories();
                    return null;
                }
            });
        }
        langs = user.langs;

        addPhotoImageButton = findViewById(R.id.add_photo_imagebutton);
        // onClick has no branch for the photo button; its final else opens the image picker.
        addPhotoImageButton.setOnClickListener(this);
        nameLayout = findViewById(R.id.add_event_name_layout);
        nameLayout.setOnClickListener(this);
        locationLayout = findViewById(R.id.add_event_location_layout);
        locationLayout.setOnClickListener(this);
        validUntilLayout = findViewById(R.id.add_event_valid_until_layout);
        validUntilLayout.setOnClickListener(this);
        startingDateLayout = findViewById(R.id.add_event_starting_date_layout);
        startingDateLayout.setOnClickListener(this);
        categoryLayout = findViewById(R.id.add_event_category_layout);
        categoryLayout.setOnClickListener(this);
        langsLayout = findViewById(R.id.add_event_langs_layout);
        langsLayout.setOnClickListener(this);
        priceLayout = findViewById(R.id.add_event_price_layout);
        priceLayout.setOnClickListener(this);
        addPhotoTextView = findViewById(R.id.add_event_add_photo_textview);
        nameEditText = findViewById(R.id.add_event_name_edittext);
        // Name, location, price and description all report keyboard actions, but onEditorAction
        // acts only on name and price.
        nameEditText.setOnEditorActionListener(this);
        nameEditText.requestFocus();
        locationEditText = findViewById(R.id.add_event_location_edittext);
        locationEditText.setOnEditorActionListener(this);
        startingDateEditText = findViewById(R.id.add_event_starting_date_edittext);
        validUntilEditText = findViewById(R.id.add_event_valid_until_edittext);
        categoryEditText = findViewById(R.id.add_event_category_edittext);
        langsEditText = findViewById(R.id.add_event_langs_edittext);
        priceEditText = findViewById(R.id.add_event_price_edittext);
        priceEditText.setOnEditorActionListener(this);
        descriptionEditText = findViewById(R.id.add_event_description_edittext);
        descriptionEditText.setOnEditorActionListener(this);

        // Runs once after the first layout: the listener removes itself before setting new layout
        // params, so the relayout those params cause does not run it again. A button 360 px wide
        // gets a height of 240 px, matching the 3:2 photo.
        addPhotoImageButton.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        addPhotoImageButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int width = addPhotoImageButton.getWidth();
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                width, (int)(width / 1.5));
                        addPhotoImageButton.setLayoutParams(params);
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_event_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The up arrow closes the screen without setting a result.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.save_item) {
            // Only the first tap starts a send; the item is reported as handled either way.
            if (!eventIsCreating) {
                eventIsCreating = true;
                createEvent();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Lets the user pick any image through a chooser; the answer arrives in onActivityResult under
     * SELECT_PICTURE_REQUEST_CODE.
     */
    private void openImageIntent() {
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(i, getString(R.string.select_picture)), SELECT_PICTURE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results from either request are ignored, and earlier choices stay as they
        // were.
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE_REQUEST_CODE) {
                final Uri selectedImageUri = data == null ? null : data.getData();
                if (selectedImageUri != null) {
                    int orientation = 0;
                    // Only content URIs are looked up in the media store; other URIs go straight
                    // to the EXIF branch.
                    if (selectedImageUri.toString().contains("content"))
                        orientation = getImageOrientationWithContent(getContentResolver(), selectedImageUri);
                    // Orientation 0 means the media store gave nothing, so the EXIF tag of the
                    // file path is tried. The EXIF value is an ORIENTATION_* code, turned into
                    // degrees for the rotation below.
                    if (orientation == 0) {
                        try {
                            // An IOException here is only logged, and the picture is then treated
                            // as unrotated.
                            ExifInterface exifInterface = new ExifInterface(selectedImageUri.getPath());
                            int exif = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                            orientation = exif == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : exif == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : exif == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Sideways pictures are decoded into a swapped frame, so after the rotation
                    // below they end up in the same 960 by 640 landscape shape as upright ones.
                    // CENTER_CROP crops to fill the frame.
                    if (orientation == 90 || orientation == 270) {
                        selectedBitmap = BitmapDecoder.from(this, selectedImageUri)
                                .frame(RESIZED_IMAGE_HEIGHT, RESIZED_IMAGE_WIDTH, ImageView.ScaleType.CENTER_CROP).decode();
                    } else {
                        selectedBitmap = BitmapDecoder.from(this, selectedImageUri)
                                .frame(RESIZED_IMAGE_WIDTH, RESIZED_IMAGE_HEIGHT, ImageView.ScaleType.CENTER_CROP).decode();
                    }
                    // Rotation produces a new bitmap, and the decoded one is replaced by it.
                    if (orientation != 0) selectedBitmap = rotateBitmap(selectedBitmap, orientation);
                    addPhotoImageButton.setImageBitmap(selectedBitmap);
                    addPhotoImageButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Hides the prompt text that lay over the empty button.
                    addPhotoTextView.setVisibility(View.INVISIBLE);
                    nameEditText.requestFocus();
                }
            } else if (requestCode == 10 && resultCode == RESULT_OK) {
                // Missing extras default to 0.
                double latitude = data.getDoubleExtra("latitude", 0), longitude = data.getDoubleExtra("longitude", 0);

                // The city name arrives asynchronously and fills the field later; an empty or null
                // answer shows the not-found text.
                Helper.getLocationByRequest(this, latitude, longitude, new LocationCallback() {
                    @Override
                    public void cityLocalizedCallback(String city) {
                        if (city != null && !city.isEmpty())
                            locationEditText.setText(city);
                        else
                            locationEditText.setText(R.string.location_not_found);
                    }
                });

                // The position is stored at once, whether or not the city lookup succeeds.
                selectedLatLng = new LatLng(latitude, longitude);
                priceEditText.requestFocus();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == nameLayout) {
            nameEditText.requestFocus();
        } else if (v == locationLayout) {
            openOnMapActivityForResult();
        } else if (v == priceLayout) {
            priceEditText.requestFocus();
        } else if (v == validUntilLayout || v == startingDateLayout) {
            // The flag must be set before openDatePicker, which copies it into the fragment's
            // arguments.
            isStartDateSelected = v == startingDateLayout;
            openDatePicker();
        } else if (v == categoryLayout || v == langsLayout) {
            // One list dialog serves both pickers; the boolean chooses which list it shows.
            openPicker(v == categoryLayout);
        } else {
            openImageIntent();
        }
    }

    /**
     * The fragment reads the flag from its arguments in onCreateDialog to choose the minimum date.
     */
    private void openDatePicker() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(STARTING_DATE, isStartDateSelected);
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
        newFragment.setArguments(bundle);
    }

    /**
     * Builds both name arrays on every call. A tapped index maps back to the same position in
     * categories or langs because each array is filled in list order.
     */
    private void openPicker(final Boolean isCategorySelected) {
        String categoryNames[] = new String[categories.size()];
        for (int i = 0; i < categories.size(); i++) {
            categoryNames[i] = categories.get(i).getName();
        }
        String langNames[] = new String[langs.length];
        for (int i = 0; i < langs.length; i++) {
            langNames[i] = langs[i].getName();
        }
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(getString(isCategorySelected ? R.string.select_category : R.string.select_language))
                .setItems(isCategorySelected ? categoryNames : langNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (isCategorySelected) {
                            // The id is kept for the request and the name is shown in the field.
                            selectedCategoryKey = categories.get(item).getId();
                            categoryEditText.setText(categories.get(item).getName());
                        } else {
                            selectedLangsKey = langs[item].getId();
                            langsEditText.setText(langs[item].getName());
                        }
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // On next, the name field leads to the map and the price field to the start date picker.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (textView == nameEditText) {
                openOnMapActivityForResult();
            } else if (textView == priceEditText) {
                // The starting date row follows the price.
                isStartDateSelected = true;
                openDatePicker();
            }
        }
        // Returning false leaves the action unconsumed, so the keyboard's default handling still
        // runs.
        return false;
    }

    /**
     * Opens the map in selection mode; its chosen point comes back under request code 10.
     */
    private void openOnMapActivityForResult() {
        Intent intent = new Intent(this, OnMapActivity.class);
        intent.putExtra("selectionMode", true);
        if (selectedLatLng != null) {
            intent.putExtra("latitude", selectedLatLng.latitude);
            intent.putExtra("longitude", selectedLatLng.longitude);
        }
        startActivityForResult(intent, 10);
    }

    /**
     * Each check fails fast with a toast, in the order name, price, description, photo, location,
     * start date, category, language. Every failure goes through showEventErrorToast, which also
     * lets save be tried again.
     */
    private void createEvent() {
        String eventName = nameEditText.getText().toString();
        String price = priceEditText.getText().toString();
        String description = descriptionEditText.getText().toString();

        if (eventName.isEmpty()) {
            showEventErrorToast(getString(R.string.insert_name));
            return;
        } else if (price.isEmpty()) {
            showEventErrorToast(getString(R.string.insert_price));
            return;
        } else if (!Helper.checkPriceValidity(price)) {
            showEventErrorToast(getString(R.string.invalid_price_format));
            return;
        } else {
            // A range like "10-20" must ascend; equal or reversed bounds are refused. A single
            // price splits to one element and skips this check. A comma is read as the decimal
            // point, as checkPriceValidity allows it.
            String[] priceParts = price.split("-");
            if (priceParts.length == 2 && priceParts[0] != null && priceParts[1] != null &&
                    Double.valueOf(priceParts[0].replace(',', '.')) >= Double.valueOf(priceParts[1].replace(',', '.'))) {
                showEventErrorToast(getString(R.string.price_error));
                return;
            }
        }

        // The end date is not checked here because it is optional.
        if (description.isEmpty()) {
            showEventErrorToast(getString(R.string.insert_description));
            return;
        } else if (selectedBitmap == null) {
            showEventErrorToast(getString(R.string.insert_photo));
            return;
        } else if (selectedLatLng == null) {
            showEventErrorToast(getString(R.string.insert_location));
            return;
        } else if (selectedDateMillis == 0) {
            showEventErrorToast(getString(R.string.insert_starting_date));
            return;
        } else if (selectedCategoryKey == null) {
            showEventErrorToast(getString(R.string.select_category));
            return;
        } else if (selectedLangsKey == null) {
            showEventErrorToast(getString(R.string.select_language));
            return;
        }

        // The progress dialog stays up through encoding and sending; each exit path below closes
        // it, directly or through showEventErrorToast.
        hud = Helper.showProgressDialog(getString(R.string.creating_event), this);

        // Encodes the photo as JPEG at quality 100; a null return means the encoding failed.
        String selectedImage = Helper.createBaseFromImage(selectedBitmap, Bitmap.CompressFormat.JPEG, 100);

        if (selectedImage == null) {
            hud.dismiss();
            showEventErrorToast(getString(R.string.incorrect_photo_format));
            return;
        }

        AppManager manager = AppManager.getInstance(this);
        String acToken = manager.getAcToken();

        // Without an access token nothing is sent, and the attempt ends with the error toast.
        if (acToken != null) {

            EventAPIService eventAPIService = manager.getRetrofit().create(EventAPIService.class);

            // Every value is sent as a string. The price text goes out exactly as typed, so
            // "7,5-12" keeps its comma even though the range check read it as 7.5 and 12.
            HashMap<String, String> query = new HashMap<>();
            query.put("accessToken", acToken);
            query.put("title", eventName);
            query.put("description", description);
            query.put("price", price);
            query.put("lat", String.valueOf(selectedLatLng.latitude));
            query.put("lng", String.valueOf(selectedLatLng.longitude));
            query.put("image", selectedImage);
            query.put("date", String.valueOf(selectedDateMillis));
            // The end date is left out of the request entirely when none was chosen.
            if (selectedEndDateMillis != 0) {
                query.put("endDate", String.valueOf(selectedEndDateMillis));
            }
            query.put("category", selectedCategoryKey);
            query.put("lang", selectedLangsKey);

            Call<Event> call = eventAPIService.createEvent(query);

            // Runs asynchronously; Retrofit on Android delivers these callbacks on the main
            // thread, so the views can be touched directly.
            call.enqueue(new Callback<Event>() {

                @Override
                public void onResponse(Call<Event> call, Response<Event> response) {
                    hud.dismiss();
                    if (response.body() != null) {
                        // A body with no status code, or one equal to STATUS_CODE_OK, counts as
                        // success. Any other code is logged and then shown as a failure, and a
                        // null body goes straight to the failure toast.
                        if ((response.body().statusCode == null) || (response.body().statusCode != null && response.body().statusCode == Helper.STATUS_CODE_OK)) {
                            // Clears the thumbnail from the event before it is put into the result
                            // Intent.
                            if (response.body().imageThumb != null) response.body().imageThumb = null;
                            setResult(RESULT_OK, new Intent().putExtra(Event.class.getName(), response.body()));
                            finish();
                            return;
                        } else if (response.body().statusCode != null) {
                            Helper.logError(response.body().statusCode, AddEventActivity.this);
                        }
                    }
                    showEventErrorToast(getString(R.string.unable_create_event));
                }

                @Override
                public void onFailure(Call<Event> call, Throwable t) {
                    // Network errors end the same way as a refused response: hud closed, toast
                    // shown, save enabled again.
                    showEventErrorToast(getString(R.string.unable_create_event));
                }
            });
        } else {
            showEventErrorToast(getString(R.string.unable_create_event));
        }
    }

    /**
     * Shared by validation, date and request failures. It closes any open progress dialog and
     * resets eventIsCreating so save works again.
     */
    private void showEventErrorToast(String message) {
        if (hud != null) hud.dismiss();
        Toast.makeText(AddEventActivity.this, message, Toast.LENGTH_SHORT).show();
        eventIsCreating = false;
    }

    /**
     * Asks the media store for the ORIENTATION column, index 1 of the projection, which holds
     * degrees. It returns 0 when there is no cursor, no row or any runtime error, and the cursor
     * is always closed.
     */
    private int getImageOrientationWithContent(ContentResolver contentResolver, Uri photoUri) {
        Cursor c = null;
        int imageOrientation = 0;
        try {
            c = contentResolver.query(photoUri, new String[]{
                    MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            if (c == null || !c.moveToFirst()) return imageOrientation;
            imageOrientation = c.getInt(1);
        } catch (RuntimeException ignored) {
            // If the orientation column doesn't exist, assume no rotation.
        } finally {
            if (c != null) c.close();
        }
        return imageOrientation;
    }

    /**
     * Rotates by the angle in degrees with filtering, so a 640 by 960 bitmap turned 90 degrees
     * becomes 960 by 640.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The month from the picker is zero-based, the same as Calendar.MONTH expects.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        // Formatted before the time of day is changed; a medium date shows no time, so the result
        // is the same either way.
        String dateString = DateFormat.getDateInstance(DateFormat.MEDIUM).format(calendar.getTime());
        // Both dates are stored as the last millisecond of the chosen day, so a start and end on
        // the same day compare equal and pass the checks below. The text field is filled only
        // with a date that passes, so it always shows the stored value.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        if (isStartDateSelected) {
            // With an end of 10 March 23:59:59.999, a start on 11 March is refused and a start on
            // 10 March is accepted.
            if (selectedEndDateMillis != 0 && selectedEndDateMillis < calendar.getTimeInMillis()) {
                showEventErrorToast(getString(R.string.date_error));
                return;
            }
            selectedDateMillis = calendar.getTimeInMillis();
            startingDateEditText.setText(dateString);
        } else {
            // The reverse check for the end date: an end before the stored start is refused and
            // leaves the old end unchanged.
            if (selectedDateMillis != 0 && selectedDateMillis > calendar.getTimeInMillis()) {
                showEventErrorToast(getString(R.string.date_error));
                return;
            }
            selectedEndDateMillis = calendar.getTimeInMillis();
            validUntilEditText.setText(dateString);
        }
    }

    /**
     * A public static nested class, so the system can recreate the fragment without an outer
     * instance. It gets its mode only through the STARTING_DATE argument.
     */
    public static class DatePickerFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Without arguments it falls back to false, the end-date mode.
            boolean isStartDateSelected = getArguments().getBoolean(STARTING_DATE, false);
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            // For the end date the earliest choice is tomorrow. The year, month and day shown
            // first were read before this step, so they still show today.
            if (!isStartDateSelected) {
                c.add(Calendar.DATE, 1);
            }
            // Keeps the current time of day; setMinDate bounds the picker from that moment on.
            long minMillis = c.getTimeInMillis();
            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), (AddEventActivity) getActivity(), year, month, day);
            datePickerDialog.getDatePicker().setMinDate(minMillis);
            return datePickerDialog;
        }
    }
}
