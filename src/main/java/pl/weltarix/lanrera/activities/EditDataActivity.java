/*
 * Lets the signed-in user edit their nick, car model, password and avatar, and sends the result to
 * the server. onCreate fills the form from the stored current user and wires up the buttons. The
 * gallery and camera buttons start other activities whose results reach onActivityResult, which
 * sets aAvatarBitmap. The send button checks the input, writes it into the same MUserItem and
 * calls updateUserInfo with this activity as the listener. Response then dismisses the progress
 * dialog opened at send time and, on success, stores the returned user and avatar locally.
 */
package pl.weltarix.lanrera.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnotor.tokulibraryandroid.customviews.ButtonWithIcon;
import com.lanrera.R;

import java.io.ByteArrayOutputStream;

import pl.weltarix.lanrera.Finals;
import pl.weltarix.lanrera.core.DataLinkManager;
import pl.weltarix.lanrera.core.StorageInfo;
import pl.weltarix.lanrera.core.connection.LanreRaDataLink;
import pl.weltarix.lanrera.enums.EOperationStatus;
import pl.weltarix.lanrera.helpers.DialogUtils;
import pl.weltarix.lanrera.helpers.LanreRaToast;
import pl.weltarix.lanrera.helpers.LanreRaUtils;
import pl.weltarix.lanrera.listeners.IRequestResponseListener;
import pl.weltarix.lanrera.model.MAvatarsData;
import pl.weltarix.lanrera.model.MUserItem;
import pl.weltarix.lanrera.model.json.JPortalInformation;

/**
 * Acts as the request listener for the update it starts, so the button handler and Response share
 * aDialog and aAvatarBitmap.
 */
public class EditDataActivity extends ABaseActionBarActivity implements IRequestResponseListener {
    private EditText aNickView;
    private EditText aCarModelView;
    private EditText aEmailView;
    private EditText aPasswordView;
    private ImageView aAvatarImageView;
    private ButtonWithIcon aSendButtonView;
    private ProgressDialog aDialog;
    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the two result
     * sources apart by these values.
     */
    private static final int RESULT_LOAD_IMAGE = 1001;
    private static final int RESULT_TAKE_PICTURE = 1002;
    /**
     * Stays null until a gallery or camera picture arrives; while it is null the send handler
     * sends no image data.
     */
    private Bitmap aAvatarBitmap;
    /**
     * Both layout fields are looked up only for Facebook accounts and stay null for any other
     * account.
     */
    private LinearLayout aEmailLayout;
    private LinearLayout aPasswordLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_data_view);

        TextView editHeader = (TextView) findViewById(R.id.edit_view);
        editHeader.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.color.beta_themed_blue_color));

        ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
        scrollView.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.color.beta_themed_light_grey_color));

        // Get references
        aNickView         = (EditText) findViewById(R.id.nick_view);
        aCarModelView     = (EditText) findViewById(R.id.car_model_view);
        aEmailView        = (EditText) findViewById(R.id.email_view);
        aPasswordView     = (EditText) findViewById(R.id.password_view);

        // Initialize current user data
        final MUserItem cui = StorageInfo.getCurrentUser(this);
        aNickView.setText(cui.nick);
        aCarModelView.setText(cui.car);
        aCarModelView.setHint(getString(R.string.no_car));

        // Hide unnecessary fields for Facebook account
        if (cui.aPortalInfo.getPortal() == JPortalInformation.EPortalType.FACEBOOK) {
            aEmailLayout = (LinearLayout)findViewById(R.id.email_layout);
            aEmailLayout.setVisibility(View.GONE);
            aPasswordLayout = (LinearLayout)findViewById(R.id.password_layout);
            aPasswordLayout.setVisibility(View.GONE);
        } else {
            aEmailView.setText(cui.email);
            aPasswordView.setText(cui.aPassword);
        }

        aAvatarImageView = (ImageView) findViewById(R.id.avatar_imageview);

        // Initialize avatar image view
        byte[] avatarData = StorageInfo.getVisualAvatar(cui.getUserId());
        // A null result from the avatar cache means nothing is stored for this user, so the themed
        // default image is shown instead.
        if (avatarData == null) {
            aAvatarImageView.setImageResource(LanreRaUtils.getThemedResource(this, R.drawable.beta_themed_avatar_default));
        } else {
            Bitmap bitmap = BitmapFactory.decodeByteArray(avatarData, 0, avatarData.length);
            aAvatarImageView.setImageBitmap(bitmap);
        }

        // Set up browse buttons
        Button browseButton = (Button) findViewById(R.id.browse_button);
        browseButton.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.drawable.beta_themed_btn_a_selector));
        browseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The result comes back in onActivityResult under RESULT_LOAD_IMAGE as a content
                // URI.
                Intent pickIntent = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickIntent, RESULT_LOAD_IMAGE);
            }
        });

        Button takePictureButton = (Button) findViewById(R.id.take_picture_button);
        takePictureButton.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.drawable.beta_themed_btn_a_selector));
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With no output URI in the intent, the camera returns a small bitmap in the
                // "data" extra, which onActivityResult reads.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(takePictureIntent, RESULT_TAKE_PICTURE);
            }
        });

        // Set up send button
        aSendButtonView = (ButtonWithIcon) findViewById(R.id.send_button_view);
        aSendButtonView.setIconSourceRes(LanreRaUtils.getThemedResource(this, R.drawable.beta_themed_helpful));
        aSendButtonView.setBackgroundResource(LanreRaUtils.getThemedResource(this, R.drawable.beta_themed_btn_b_selector));
        aSendButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nick = aNickView.getText().toString();

                // The checks run before any field of cui is assigned, so an early return leaves
                // the stored user object as it was.
                if (cui.aPortalInfo.getPortal() != JPortalInformation.EPortalType.FACEBOOK) {
                    String password = aPasswordView.getText().toString();
                    // An empty password gets its own message; a non-empty one shorter than six
                    // characters, such as "abc" with length 3, fails the next check instead.
                    if (password.equals("")) {
                        LanreRaToast.showToast(EditDataActivity.this, getString(R.string.empty_fields_error),
                                Toast.LENGTH_LONG, Gravity.BOTTOM);
                        return;
                    }

                    if (password.length() < 6) {
                        LanreRaToast.showToast(EditDataActivity.this, getString(R.string.password_invalid),
                                Toast.LENGTH_LONG, Gravity.BOTTOM);
                        return;
                    }
                    cui.aPassword = password;
                }

                byte[] avatarImageData = null;
                // Never filled in this activity, so updateUserInfo always gets null audio data
                // from here.
                byte[] avatarAudioData = null;

                cui.nick = nick;
                cui.car = aCarModelView.getText().toString();

                // If no new picture was chosen, the image data stays null and the current avatar
                // is not re-sent.
                if (aAvatarBitmap != null) {
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    // JPEG at quality 75 on Android's 0 to 100 scale; the full bitmap is
                    // compressed, not the downsampled one on screen.
                    aAvatarBitmap.compress(Bitmap.CompressFormat.JPEG, 75, byteStream);
                    avatarImageData = byteStream.toByteArray();
                }

                // Kept in a field so Response can dismiss it when the request ends.
                aDialog = ProgressDialog.show(EditDataActivity.this,
                        getString(R.string.InformativeMessageBoxTitle),
                        getString(R.string.default_progress_text));
                // Passing this activity as the listener routes the outcome of the request to
                // Response.
                DataLinkManager.getInst().getDataLink().updateUserInfo(EditDataActivity.this, cui, avatarImageData, avatarAudioData);
            }
        });
    }

    @Override
    public void onLoggedIn(int requestCode, int resultCode, Intent data) {

    }

   @Override
    public void Response(LanreRaDataLink.RequestData.EType requestType, final Object handle, String message, final EOperationStatus status) {
        // The UI work is posted to the main thread because the dialog, toasts and views must be
        // touched there, whatever thread calls Response.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Close the progress dialog whatever the outcome
                if (aDialog != null && aDialog.isShowing()) {
                    aDialog.dismiss();
                }
                switch (status) {
                    case OK: {
                        LanreRaToast.showToast(EditDataActivity.this, getString(R.string.edit_data_success_message));

                        // Update preferences
                        LanreRaDataLink.RequestData rd = (LanreRaDataLink.RequestData) handle;
                        MUserItem ui = (MUserItem) rd.m_Data;
                        MAvatarsData ad = (MAvatarsData) rd.m_AdditionalData;

                        // Saves the server-confirmed user to local storage as an edit-data update.
                        StorageInfo.storeOrUpdateCurrentUser(EditDataActivity.this, ui,
                                StorageInfo.EUserUpdateType.EDIT_DATA_PREFERENCES);

                        // The cached avatar is replaced only when image bytes were sent; null
                        // means the avatar did not change.
                        if (ad.avatarImageData != null) {
                            StorageInfo.updateVisualAvatar(ui.getUserId(), ad.avatarImageData);
                        }
                        break;
                    }
                    // Network problems, server errors and any unlisted status all show the same
                    // failure toast; only NETWORK_NOT_AVAILABLE opens the connection dialog
                    // instead.
                    case NETWORK_PROBLEM:
                        LanreRaToast.showToast(EditDataActivity.this, getString(R.string.edit_data_failed_message));
                        break;
                    case SERVER_ERROR:
                        LanreRaToast.showToast(EditDataActivity.this, getString(R.string.edit_data_failed_message));
                        break;
                    case NETWORK_NOT_AVAILABLE:
                        DialogUtils.makeNetworkConnectionDialog(EditDataActivity.this).show();
                        break;
                    default:
                        LanreRaToast.showToast(EditDataActivity.this, getString(R.string.edit_data_failed_message));
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or capture, or a missing result intent, falls through both branches and
        // keeps the current avatar.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null)
        {
            Uri selectedImage = data.getData();
            // The gallery URI is resolved to a file path through the DATA column, and the file is
            // then decoded against 128x128 bounds. A provider without a cursor, a row or a path
            // (such as a cloud-backed image), or a file that does not decode, leaves the avatar as
            // it was.
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            String picturePath = null;
            if (cursor != null) {
                try {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (cursor.moveToFirst() && columnIndex >= 0) {
                        picturePath = cursor.getString(columnIndex);
                    }
                } finally {
                    cursor.close();
                }
            }
            // The file is decoded only when a path was found, and the previous avatar stays unless
            // decoding returns a bitmap.
            Bitmap picked = picturePath == null ? null : LanreRaUtils.decodeMinSampledBitmapFromFile(picturePath, Finals.MIN_AVATAR_DIMMENSION, Finals.MIN_AVATAR_DIMMENSION);
            if (picked != null) {
                aAvatarBitmap = picked;
                aAvatarImageView.setImageBitmap(aAvatarBitmap);
            }
        } else if (requestCode == RESULT_TAKE_PICTURE && resultCode == RESULT_OK && data != null) {
            // The camera's thumbnail is kept at full size for sending, while the image view shows
            // a copy downsampled to the minimum avatar dimension.
            aAvatarBitmap = (Bitmap) data.getExtras().get("data");
            aAvatarImageView.setImageBitmap(LanreRaUtils.downsampleBitmap(aAvatarBitmap, Finals.MIN_AVATAR_DIMMENSION, Finals.MIN_AVATAR_DIMMENSION));
        }
    }
}
