package com.mirabex.tunekast3.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.BaseActivity;
import com.mirabex.tunekast3.models.UserInfo;

/**
 * Controller for the dialog with user info - first name, last name, email and telephone.
 */
public class UserInfoDialogController {
	
	/** Context of the UI. */
	private BaseActivity context;
	
	/** View with dialog form. */
	private View dialogView;
	/** Parent view with dialog form. */
	private ViewGroup dialogParentView;
	/** Edit field for first name. */
	private EditText fieldFirstName;
	/** Edit field for last name. */
	private EditText fieldLastName;
	/** Edit field for email. */
	private EditText fieldEmail;
	/** Edit field for telephone. */
	private EditText fieldTelephone;
	/** Ok button. */
	private Button sendButton;
	/** Cancel button. */
	private Button cancelButton;
	/** UserInfo to read from and where info from dialog is saved. */
	private UserInfo userInfo;
	
	/** Label of ok button. */
	private String okButtonLabel;
	
	/** Indicates then dialog is shown. */
	private boolean isDialogShown;
	
	/** Action/runnable to execute when OK button is pressed. */ 
	private Runnable onOkPressed;
	/** Action/runnable to execute when Cancel button is pressed. */ 
	private Runnable onCaneled;
	
	/**
	 * Initializes a new instance of the UserInfoDialogController class.
	 * @param context Context of the UI.
	 * @param parent Parent view for the dialog.
	 * @param onOkPressed Action/runnable to execute when OK button is pressed.
	 * @param onCaneled Action/runnable to execute when Cancel button is pressed
	 * @param okButtonLabel Label of ok button.
	 * @param userInfo UserInfo to read from and where info from dialog is saved.
	 */
	public UserInfoDialogController(BaseActivity context, ViewGroup parent, Runnable onOkPressed, Runnable onCaneled, String okButtonLabel, UserInfo userInfo) {
		this.context = context;
		dialogParentView = parent;
		this.onOkPressed = onOkPressed;
		this.onCaneled = onCaneled;
		this.okButtonLabel = okButtonLabel;
		this.userInfo = userInfo;
		isDialogShown = false;
	}

	/**
	 * Creates and initializes dialog view.
	 */
	public void initialize() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root, inflate attaches the layout to the parent and returns the parent,
		// so dialogView is the parent itself. Visibility changes therefore apply to the whole
		// parent.
		dialogView = inflater.inflate(R.layout.user_name_and_enail_dialog, dialogParentView);
		context.getUiManager().setDefaultFontForView(dialogView);
		
		fieldFirstName = (EditText)dialogView.findViewById(R.id.auth_first_name_field);
		fieldLastName = (EditText)dialogView.findViewById(R.id.auth_last_name_field);
		fieldEmail = (EditText)dialogView.findViewById(R.id.auth_email_field);
		fieldTelephone = (EditText)dialogView.findViewById(R.id.auth_telephone_field);
		sendButton = (Button)dialogView.findViewById(R.id.auth_button_send);
		
		sendButton.setText(okButtonLabel);
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This writes into userInfo, made here when none was given. It relies on the send
				// button being disabled until the fields are valid.
				if (null == userInfo) {
					userInfo = new UserInfo();
				}
				getDataFromDialog(userInfo);
				// The callback is posted, so it runs after the dialog is hidden and userInfo is
				// filled.
				dialogParentView.post(onOkPressed);
				hideKeyboard();
				hideDialog();
			}
		});
		
		cancelButton = (Button)dialogView.findViewById(R.id.auth_button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogParentView.post(onCaneled);
				hideDialog();
			}
		});
		
		// One watcher is shared by all four fields. Any edit re-checks the whole form.
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (isOnButtonEnabled()) {
					sendButton.setEnabled(true);
					sendButton.setTextColor(context.getResources().getColor(R.color.color_white));
					sendButton.setTypeface(context.getUiManager().getCustomFont(1).getTypeface(), Typeface.BOLD);
				} else {
					sendButton.setEnabled(false);
					sendButton.setTextColor(context.getResources().getColor(R.color.color_recorder_visualizer));
					sendButton.setTypeface(context.getUiManager().getDefaultTypeface(), Typeface.NORMAL);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		};
		
		fieldFirstName.addTextChangedListener(textWatcher);
		fieldLastName.addTextChangedListener(textWatcher);
		fieldEmail.addTextChangedListener(textWatcher);
		fieldTelephone.addTextChangedListener(textWatcher);
		
		// Setting the text fires the watcher, so the button state already matches the loaded info.
		updateViewByUserInfo();
		
		dialogView.setVisibility(View.GONE);
	}

	/**
	 * Hides keyboard if it is visible.
	 */
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) dialogView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);
    }

	/**
	 * Updates UI according to current UserInfo.
	 */
	private void updateViewByUserInfo() {
		if (null != userInfo) {
			fieldFirstName.setText(userInfo.getFirstName());
			fieldLastName.setText(userInfo.getLastName());
			fieldEmail.setText(userInfo.getEmail());
			fieldTelephone.setText(userInfo.getTelephone());
		} else {
			fieldFirstName.setText("");
			fieldLastName.setText("");
			fieldEmail.setText("");
			fieldTelephone.setText("");
		}
	}
	
	/**
	 * Check if the text is a valid email address.
	 * @param target Email field to check. 
	 * @return True is target is display an email.
	 */
	public static boolean isValidEmail(CharSequence target) {
	    if (TextUtils.isEmpty(target)) {
	        return false;
	    } else {
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}
	
	/**
	 * Indicates will all text fields are filled and OK button can be enabled.
	 * @return True if all fields are OK.
	 */
	private boolean isOnButtonEnabled() {
		// Every field is checked after trimming. Whitespace-only names or phone numbers keep OK
		// disabled, and the email must match the platform pattern.
		return !TextUtils.isEmpty(fieldFirstName.getText().toString().trim()) && !TextUtils.isEmpty(fieldLastName.getText().toString().trim())
				 && isValidEmail(fieldEmail.getText().toString().trim()) && !TextUtils.isEmpty(fieldTelephone.getText().toString().trim());
	}
	
	/**
	 * Takes info from UI to UserInfo.
	 * @param userInfo UserInfo where store info from dialog.
	 */
	private void getDataFromDialog(UserInfo userInfo) {
		userInfo.setFirstName(fieldFirstName.getText().toString().trim());
		userInfo.setLastName(fieldLastName.getText().toString().trim());
		userInfo.setEmail(fieldEmail.getText().toString().trim());
		userInfo.setTelephone(fieldTelephone.getText().toString().trim());
		// This marks the info complete only after all four trimmed values are stored.
		userInfo.setLoadComplete(true);
	}
	
	/**
	 * Shows dialog for user.
	 */
	public void showDialog() {
		if (!isDialogShown) {
			// The fields are reloaded on every show, so unsent edits from a cancelled session are
			// discarded.
			updateViewByUserInfo();
			dialogView.setVisibility(View.VISIBLE);
			isDialogShown = true;
		}
	}
	
	/**
	 * Hides dialog for user.
	 */
	public void hideDialog() {
		if (isDialogShown) {
			dialogView.setVisibility(View.GONE);
			isDialogShown = false;
		}
	}
	
	/**
	 * Set new UserInfo for use.
	 */
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
	
	/**
	 * Gets UserInfo that dialog filed.
	 */
	public UserInfo getUserInfo() {
		return userInfo;
	}
	
	/**
	 * Indicates then dialog is shown.
	 * @return True is dialog is shown.
	 */
	public boolean isDialogShown() {
		return isDialogShown;
	}

	/**
	 * If dialog is shown - close it and call cancel handler.
	 * @return True if dialog is closed. False if dialog has been closed before.
	 */
	public boolean processBackPressing() {
		boolean backProcessed = false;
		if (isDialogShown) {
			hideDialog();
			// Back press runs the same cancel callback as the Cancel button, but it is posted
			// after hiding.
			dialogParentView.post(onCaneled);
			backProcessed = true;
		}
		return backProcessed;
	}

}
