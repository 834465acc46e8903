/*
 * Shows the signed-in user's profile from the user JSON held by the application object, and lets
 * the user rename themselves in a bottom sheet and replace their photo through the system content
 * picker. onCreate binds the views, parses the stored JSON into userJson and renders it. A name or
 * image change goes to ProfileApi or ProfileImageApi, and a successful reply goes through
 * updateStoredUser, which rewrites the stored JSON, reloads userJson and re-renders every field.
 * bindViews must run before setupBottomSheet and renderUser, because both use the bound views, and
 * loadUser must run before renderUser.
 */
package com.dorlara.app.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.dorlara.app.MyApplication;
import com.dorlara.app.R;
import com.dorlara.app.network.ProfileApi;
import com.dorlara.app.network.ProfileImageApi;
import com.dorlara.app.util.SystemBarInsets;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    private static final int NAME_CHAR_LIMIT = 25;

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, which
     * registerForActivityResult requires. A cancelled pick delivers a null Uri and is ignored.
     */
    private final ActivityResultLauncher<String> imagePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), selectedImageUri -> {
                if (selectedImageUri == null) {
                    return;
                }

                // Kept in a field so uploadSelectedImage can read it. The picked image is shown at
                // once, before the upload finishes; a successful upload re-renders from the
                // server's profile_image value.
                this.selectedImageUri = selectedImageUri;
                Glide.with(this)
                        .load(selectedImageUri)
                        .placeholder(R.drawable.profile)
                        .into(this.profileImage);
                uploadSelectedImage();
            });

    private TextView nameText;
    private TextView referralCodeText;
    private TextView phoneText;
    private ImageView profileImage;
    private EditText nameEditText;
    private TextInputLayout nameInputLayout;
    private BottomSheetBehavior<View> bottomSheetBehavior;

    /**
     * Either the nested "user" object or the root object of the stored JSON. It is null only
     * before loadUser runs, which getUserValue guards against.
     */
    private JSONObject userJson;
    private Uri selectedImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        SystemBarInsets.configureLightScreen(this);
        SystemBarInsets.applyContentBottomPadding(this);

        setupToolbar();
        bindViews();
        setupBottomSheet();
        loadUser();
        renderUser();
        setupActions();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        TextView toolbarTitle = findViewById(R.id.main_toolbar_title);
        toolbarTitle.setText("Profile");
    }

    private void bindViews() {
        nameText = findViewById(R.id.E_NAME);
        referralCodeText = findViewById(R.id.referral_code);
        phoneText = findViewById(R.id.E_phone);
        profileImage = findViewById(R.id.image_profile_photo);
        nameEditText = findViewById(R.id.edittext);
        nameInputLayout = findViewById(R.id.tilName);
    }

    private void setupBottomSheet() {
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet));
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateNameCounter(s == null ? 0 : s.length());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        findViewById(R.id.button_cancel).setOnClickListener(v ->
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN));
        findViewById(R.id.button_save).setOnClickListener(v -> saveName());
    }

    private void setupActions() {
        RelativeLayout rowName = findViewById(R.id.RowName);
        FloatingActionButton changeImageButton = findViewById(R.id.changeimg);
        rowName.setOnClickListener(v -> showNameEditor());
        profileImage.setOnClickListener(v -> openImagePicker());
        changeImageButton.setOnClickListener(v -> openImagePicker());
    }

    /**
     * Accepts both stored shapes: {"user":{"name":"Ann"}} yields the inner object, and
     * {"name":"Ann"} yields the root itself.
     */
    private void loadUser() {
        try {
            String savedUser = MyApplication.getInstance().getUserJson();
            // A missing stored value is parsed as "{}", so the screen renders all fallbacks.
            JSONObject root = new JSONObject(savedUser == null ? "{}" : savedUser);
            JSONObject source = root.optJSONObject("user");
            userJson = source != null ? source : root;
        } catch (Exception exception) {
            userJson = new JSONObject();
        }
    }

    private void renderUser() {
        String name = getUserValue("name", "Player");
        String phone = getUserValue("phone", "");
        String referral = getUserValue("referral_code", "");
        String image = getUserValue("profile_image", "");

        nameText.setText(name);
        // Empty phone and referral values show fixed placeholder text instead of a blank row.
        phoneText.setText(phone.isEmpty() ? "phone" : phone);
        referralCodeText.setText(referral.isEmpty() ? "About" : referral);

        if (image.isEmpty()) {
            profileImage.setImageResource(R.drawable.profile);
        } else {
            Glide.with(this)
                    .load(image)
                    .placeholder(R.drawable.profile)
                    .error(R.drawable.profile)
                    .into(profileImage);
        }
    }

    /**
     * optString with "" as its default makes a missing key and an empty value look alike, so both
     * return the fallback. Example: {"name":""} renders "Player".
     */
    private String getUserValue(String key, String fallback) {
        if (userJson != null) {
            String value = userJson.optString(key, "");
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return fallback;
    }

    /**
     * Seeds the editor with the name currently on screen, puts the cursor at its end, shows the
     * remaining-character counter and raises the keyboard.
     */
    private void showNameEditor() {
        String currentName = nameText.getText() == null ? "" : nameText.getText().toString();
        nameEditText.setText(currentName);
        nameEditText.setSelection(nameEditText.getText() == null ? 0 : nameEditText.getText().length());
        updateNameCounter(currentName.length());
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        nameEditText.requestFocus();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(nameEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void saveName() {
        // Trimmed before the checks, so "  Bob  " is saved as "Bob" and whitespace-only input
        // counts as empty.
        String name = nameEditText.getText() == null ? "" : nameEditText.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, "Please enter a name.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The length limit is checked only here; the text field itself accepts longer input.
        if (name.length() > NAME_CHAR_LIMIT) {
            Toast.makeText(this, "Name must be " + NAME_CHAR_LIMIT + " characters or less.", Toast.LENGTH_SHORT).show();
            return;
        }

        ProfileApi.updateProfile(this, name, null, new ProfileApi.Callback() {
            @Override
            public void onSuccess(JSONObject updatedUser) {
                // A success without user data leaves the sheet open and the stored user unchanged.
                if (updatedUser == null) {
                    Toast.makeText(ProfileActivity.this, "Profile updated but user data missing", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Falls back to the name that was sent if the response has no name.
                // updateStoredUser then re-renders the whole screen from the response.
                nameText.setText(updatedUser.optString("name", name));
                updateStoredUser(updatedUser);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                Toast.makeText(ProfileActivity.this, "Profile updated", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Wraps the server's user object under "user", so loadUser takes its nested branch. The whole
     * stored value is replaced by the server's object. JSON errors are swallowed, which leaves the
     * screen as it was.
     */
    private void updateStoredUser(JSONObject updatedUser) {
        try {
            JSONObject root = new JSONObject();
            root.put("user", updatedUser);
            MyApplication.getInstance().setUserJson(root.toString());
            loadUser();
            renderUser();
        } catch (Exception ignored) {
        }
    }

    private void updateNameCounter(int count) {
        // Shows how many characters remain. Math.max clamps the value at 0: with 30 characters
        // typed, 25 - 30 = -5 is shown as 0.
        nameInputLayout.setSuffixText(String.valueOf(Math.max(0, NAME_CHAR_LIMIT - count)));
    }

    private void openImagePicker() {
        // The MIME filter limits the picker to images.
        imagePickerLauncher.launch("image/*");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in setupToolbar reports android.R.id.home; it closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void uploadSelectedImage() {
        if (selectedImageUri == null) {
            return;
        }

        Toast.makeText(this, "Uploading image...", Toast.LENGTH_SHORT).show();
        ProfileImageApi.uploadImage(this, selectedImageUri, new ProfileImageApi.Callback() {
            @Override
            public void onSuccess(JSONObject updatedUser) {
                updateStoredUser(updatedUser);
                Toast.makeText(ProfileActivity.this, "Profile image updated", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
