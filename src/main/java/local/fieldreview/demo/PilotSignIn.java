/*
 * Builds the sign-in screen in code and handles sign-in, account creation and the display of a new
 * account's setup code. home replaces the activity's content with a centred card of fields and
 * buttons, and their click handlers check input in a fixed order before handing a network call to
 * run. run disables the buttons and makes the call on a background thread. On success it recreates
 * the activity with a fresh Main intent; on failure it re-enables the buttons and shows the error.
 * showSetupCode reads pending values from main.pilot and closes only once finishAccountSetup
 * succeeds.
 */
package local.fieldreview.demo;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.PersistableBundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.Callable;

/** Sign-in and account creation screens for the pilot. */
final class PilotSignIn {
    /**
     * Spinner position minus one indexes this array: entry 1 "Project Manager / Owner" gives
     * OWNER, 2 gives SUPER and 3 gives FOREMAN, so this order must match the adapter's strings in
     * createAccount.
     */
    private static final JobBook.Role[] POSITIONS = {JobBook.Role.OWNER, JobBook.Role.SUPER, JobBook.Role.FOREMAN};

	/**
	 * Replaces the whole content view on each call. Views are added to the card in creation order,
	 * so the helper calls below also decide the order on screen.
	 */
	static void home(Main main) {
		ScrollView root = new ScrollView(main);
		root.setFillViewport(true);
		// Pads the scroll view by the system window insets so the card stays clear of the system
		// bars, and passes the insets on unconsumed.
		root.setOnApplyWindowInsetsListener((view, insets) -> {
			view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
					insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
			return insets;
		});

		FrameLayout canvas = new FrameLayout(main);
		canvas.setBackgroundColor(0xffeef3f6);

		LinearLayout layout = column(main);
		int pad = main.dp(24);
		layout.setPadding(pad, pad, pad, pad);
		layout.setBackground(rectangle(main, Main.WHITE, 0xffd8e2e8, 18, 1));
		layout.setFocusableInTouchMode(true);
		FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
		cardParams.setMargins(pad, pad, pad, pad);
		canvas.addView(layout, cardParams);
		// Caps the card width at main.dp(416) and otherwise fills the canvas minus both margins;
		// Math.max(1, ...) keeps it positive before a real layout. For example, a canvas 1000 wide
		// with pad 72 gives 856 unless main.dp(416) is smaller. Params are reset only when the
		// width changes, because setLayoutParams starts another layout pass that would otherwise
		// repeat without end.
		canvas.addOnLayoutChangeListener((view, left, top, right, bottom,
				oldLeft, oldTop, oldRight, oldBottom) -> {
			int width = Math.min(main.dp(416), Math.max(1, right - left - pad * 2));
			if (cardParams.width != width) {
				cardParams.width = width;
				layout.setLayoutParams(cardParams);
			}
		});
		root.addView(canvas, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		main.setContentView(root);

		ImageView logo = new ImageView(main);
		logo.setImageResource(main.getResources().getIdentifier(
				"on_the_print_logo", "drawable", main.getPackageName()));
		logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		logo.setBackground(rectangle(main, 0xfffdf6e6, 0xfffdf6e6, 16, 0));
		logo.setClipToOutline(true);
		LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(main.dp(120), main.dp(120));
		logoParams.gravity = Gravity.CENTER_HORIZONTAL;
		logoParams.bottomMargin = main.dp(12);
		layout.addView(logo, logoParams);

		TextView title = new TextView(main);
		title.setText(main.appName());
		title.setTextColor(Main.NAVY);
		title.setTextSize(30);
		title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleParams.bottomMargin = main.dp(24);
		layout.addView(title, titleParams);

		EditText server = field(main, "Server address",
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		server.setText(PilotClient.preferredAddress(main));
		// The server field is shown only when no preferred address is known, so the user can type
		// one; otherwise it stays hidden and its preset text is used.
		server.setVisibility(server.length() == 0 ? View.VISIBLE : View.GONE);
		EditText name = signInField(main, layout, "Sign-in name", InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		EditText password = signInField(main, layout, "Password",
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		name.setAutofillHints("username");
		name.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		password.setAutofillHints("password");
		password.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		// Keeps the password out of the saved view state, so recreate does not restore it into the
		// new screen.
		password.setSaveEnabled(false);
		// Added after the name and password fields and before the buttons, so a visible server
		// field sits between them.
		layout.addView(server);

		Button login = signInButton(main, layout, "Sign in", true);
		Button register = signInButton(main, layout, "Create an account", false);
		// getIdentifier returns 0 when no such resource exists, so the register button is hidden
		// only when the bool resource is present and true.
		int manualOnly = main.getResources().getIdentifier("pilot_manual_accounts_only", "bool", main.getPackageName());
		if (manualOnly != 0 && main.getResources().getBoolean(manualOnly)) register.setVisibility(View.GONE);
		login.setOnClickListener(view -> signIn(main, server, name, password, login, register));
		register.setOnClickListener(view -> createAccount(main, server));
		// The keyboard's Done action signs in only while login is enabled, since run disables it
		// during a request; returning false leaves other actions to default handling.
		password.setOnEditorActionListener((view, actionId, event) -> {
			if (actionId != EditorInfo.IME_ACTION_DONE || !login.isEnabled()) return false;
			login.performClick();
			return true;
		});
		// The card is focusable in touch mode, so giving it focus keeps any text field from taking
		// initial focus.
		layout.requestFocus();
	}

	/**
	 * Gives the input a generated id so the label can point to it with setLabelFor, then adds the
	 * label and the input to the parent in that order.
	 */
	private static EditText signInField(Main main, LinearLayout parent, String hint, int type) {
		EditText input = field(main, hint, type);
		input.setId(View.generateViewId());
		input.setTextSize(16);
		input.setTextColor(Main.NAVY);
		input.setHintTextColor(0xff687b89);
		input.setMinHeight(main.dp(52));
		input.setPadding(main.dp(14), 0, main.dp(14), 0);
		// The focused state is added first because a StateListDrawable uses the first matching
		// entry, and the empty state set matches every state.
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] {android.R.attr.state_focused},
				rectangle(main, Main.WHITE, Main.TEAL, 10, 2));
		background.addState(new int[] {}, rectangle(main, 0xfff8fafb, 0xffbdcdd7, 10, 1));
		input.setBackground(background);
		TextView label = new TextView(main);
		label.setText(hint);
		label.setLabelFor(input.getId());
		label.setTextColor(Main.NAVY);
		label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		label.setPadding(0, 0, 0, main.dp(6));
		parent.addView(label);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = main.dp(16);
		parent.addView(input, params);
		return input;
	}

	/**
	 * Appends the button to parent in call order; primary picks a filled style with white text,
	 * otherwise an outlined one.
	 */
	private static Button signInButton(Main main, LinearLayout parent, String label, boolean primary) {
		Button button = new Button(main);
		button.setAllCaps(false);
		button.setText(label);
		button.setTextSize(16);
		button.setMinHeight(main.dp(50));
		button.setTextColor(primary ? Main.WHITE : Main.NAVY);
		button.setBackground(new RippleDrawable(android.content.res.ColorStateList.valueOf(
				primary ? 0x38ffffff : 0x18142c40), rectangle(main, primary ? Main.TEAL : Main.WHITE,
				primary ? Main.TEAL : 0xffbdcdd7, 10, 1), null));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.topMargin = main.dp(8);
		parent.addView(button, params);
		return button;
	}

	private static GradientDrawable rectangle(Main main, int fill, int stroke, int radius, int strokeWidth) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(fill);
		drawable.setCornerRadius(main.dp(radius));
		drawable.setStroke(main.dp(strokeWidth), stroke);
		return drawable;
	}

	/**
	 * The server address is required before the form opens. Inside the dialog, checks run in order
	 * (name, position, company code unless owner, password length, confirmation), and the first
	 * failure stops the submit.
	 */
	private static void createAccount(Main main, EditText server) {
		String base = server.getText().toString().trim();
		if (base.isEmpty()) {
			server.setVisibility(View.VISIBLE);
			server.requestFocus();
			server.setError("Enter the server address");
			return;
		}
		LinearLayout form = column(main);
		int pad = main.dp(16);
		form.setPadding(pad, 0, pad, pad);
		EditText name = field(main, "Your name",
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		form.addView(name);
		Spinner role = new Spinner(main);
		role.setContentDescription("Position");
		ArrayAdapter<String> adapter = new ArrayAdapter<>(main, android.R.layout.simple_spinner_item,
				new String[] {"Choose your position", "Project Manager / Owner", "Superintendent", "Worker"});
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		role.setAdapter(adapter);
		role.setMinimumHeight(main.dp(48));
		form.addView(role, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		EditText code = field(main, "Company code", InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		form.addView(code);
		TextView codeNote = new TextView(main);
		codeNote.setText("A new company and code will be created.");
		codeNote.setVisibility(View.GONE);
		form.addView(codeNote);
		EditText password = field(main, "Password",
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		form.addView(password);
		EditText confirmation = field(main, "Confirm password",
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		form.addView(confirmation);
		// Position 1 is the owner entry: its company code is disabled and optional and the note is
		// shown; any other choice, including the prompt at 0, requires a code.
		role.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(android.widget.AdapterView<?> parent, View view,
					int position, long id) {
				boolean owner = position == 1;
				code.setHint(owner ? "Company code (optional)" : "Company code");
				code.setEnabled(!owner);
				code.setError(null);
				codeNote.setVisibility(owner ? View.VISIBLE : View.GONE);
			}
			@Override public void onNothingSelected(android.widget.AdapterView<?> parent) {}
		});

		ScrollView scroll = new ScrollView(main);
		scroll.addView(form);
		// The positive button gets a null listener and is rewired after show(), so a failed check
		// leaves the dialog open instead of dismissing it.
		AlertDialog dialog = new AlertDialog.Builder(main)
				.setTitle("Create an account")
				.setView(scroll)
				.setNegativeButton("Cancel", null)
				.setPositiveButton("Create account", null)
				.show();
		Button create = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		create.setOnClickListener(view -> {
			String fullName = name.getText().toString().trim();
			int roleIndex = role.getSelectedItemPosition() - 1;
			if (fullName.isEmpty()) {
				name.setError("Enter your name");
				return;
			}
			if (roleIndex < 0) {
				main.say("Choose your position.");
				return;
			}
			JobBook.Role position = POSITIONS[roleIndex];
			// An owner always sends an empty company code, whatever was typed before switching
			// position.
			String companyCode = position == JobBook.Role.OWNER ? "" : code.getText().toString().trim();
			if (position != JobBook.Role.OWNER && companyCode.isEmpty()) {
				code.setError("Enter your company code");
				return;
			}
			String value = password.getText().toString();
			// Length counts UTF-16 chars of the untrimmed text, but whitespace-only input is
			// rejected even at 8 or more; for example, a 7-char "abc1234" fails.
			if (value.trim().isEmpty() || value.length() < 8 || value.length() > 256) {
				password.setError("Use 8 to 256 characters");
				return;
			}
			if (!value.equals(confirmation.getText().toString())) {
				confirmation.requestFocus();
				confirmation.setError("Passwords must match");
				return;
			}
			// The dialog cannot be cancelled while the request runs; the done callback makes it
			// cancelable again only on failure, because success recreates the activity.
			dialog.setCancelable(false);
			run(main, () -> PilotClient.register(main, base, fullName, position, companyCode, value),
					() -> dialog.setCancelable(true), create, dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
		});
	}

	/**
	 * Validates the server, name and password in that order, then chooses between code sign-in and
	 * name-and-password sign-in for run.
	 */
	private static void signIn(Main main, EditText server, EditText nameField, EditText passwordField,
			Button login, Button register) {
		String base = server.getText().toString().trim();
		String name = nameField.getText().toString().trim();
		String password = passwordField.getText().toString();
		if (base.isEmpty()) {
			server.setVisibility(View.VISIBLE);
			server.requestFocus();
			server.setError("Enter the server address");
			return;
		}
		// With an empty name, a trimmed password of 18 lowercase hex digits, a dot and 24 letters,
		// digits, underscores or hyphens counts as a sign-in code, so the name is not required.
		boolean signingInWithCode = name.isEmpty()
				&& password.trim().matches("[0-9a-f]{18}\\.[A-Za-z0-9_-]{24}");
		if (name.isEmpty() && !signingInWithCode) {
			nameField.requestFocus();
			nameField.setError("Enter your sign-in name");
			return;
		}
		// A matching code is never empty, so this check only catches a missing password for name
		// sign-in.
		if (password.isEmpty()) {
			passwordField.requestFocus();
			passwordField.setError("Enter your password");
			return;
		}
		run(main, () -> signingInWithCode
				? PilotClient.loginWithCode(main, base, password)
				: PilotClient.login(main, base, name, password), () -> {}, login, register);
	}

	/**
	 * Does nothing when neither value is set. A non-empty name takes precedence over the code in
	 * the text, the copy button and the copied value.
	 */
	static void showSetupCode(Main main) {
		String code = main.pilot.accountSetupCode();
		String exposedName = main.pilot.accountSetupName();
		if (code.isEmpty() && exposedName.isEmpty()) return;
		TextView codeView = new TextView(main);
		int pad = main.dp(20);
		codeView.setPadding(pad, 0, pad, pad);
		boolean showingName = !exposedName.isEmpty();
		codeView.setText(showingName
				? "Sign-in name\n" + exposedName + "\n\nUse this name and your password after signing out."
				: "Save this sign-in code. You’ll need it after signing out or when using another phone.\n\n"
						+ code);
		// Selectable text lets the user copy the value by hand as well as with the button.
		codeView.setTextIsSelectable(true);
		AlertDialog dialog = new AlertDialog.Builder(main)
				.setTitle("Account created")
				.setView(codeView)
				.setNeutralButton(showingName ? "Copy name" : "Copy code", null)
				.setPositiveButton("Done", null)
				.setCancelable(false)
				.show();
		// Rewired after show() so that copying does not dismiss the dialog.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view ->
				copy(main, main.appName() + (showingName ? " sign-in name" : " sign-in code"),
						showingName ? exposedName : code));
		// The dialog is not cancelable, so it closes only after finishAccountSetup returns
		// normally; on an exception it stays open for another try.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
			try {
				main.pilot.finishAccountSetup();
				dialog.dismiss();
			} catch (Exception exception) {
				main.say("Could not finish account setup. Try again.");
			}
		});
	}

	/**
	 * Flags the clip with ClipDescription.EXTRA_IS_SENSITIVE so system clipboard previews can hide
	 * the value.
	 */
	static void copy(Main main, String label, String value) {
		ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
		ClipData clip = ClipData.newPlainText(label, value);
		PersistableBundle extras = new PersistableBundle();
		extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
		clip.getDescription().setExtras(extras);
		clipboard.setPrimaryClip(clip);
		main.say("Code copied.");
	}

	/**
	 * Disables every control, runs the call off the UI thread, then returns to the UI thread.
	 * HttpError messages are shown as they are, and any other exception gets a generic connection
	 * message. On success the controls stay disabled and the activity is recreated; on failure
	 * they are re-enabled, done runs and the error is shown.
	 */
	private static void run(Main main, Callable<PilotClient> connection, Runnable done, Button... controls) {
		for (Button control : controls) control.setEnabled(false);
		new Thread(() -> {
			String error = null;
			try {
				connection.call();
			} catch (Exception exception) {
				error = exception instanceof PilotClient.HttpError ? exception.getMessage()
						: "Could not connect to " + main.appName() + ". Check your connection and try again.";
			}
			// The lambda below needs an effectively final value, and error is reassigned in the
			// catch.
			String result = error;
			main.runOnUiThread(() -> {
				// Skips all UI work if the activity was destroyed or is finishing while the call
				// ran.
				if (main.isDestroyed() || main.isFinishing()) return;
				if (result == null) {
					main.setIntent(new Intent(main, Main.class));
					main.recreate();
				} else {
					for (Button control : controls) control.setEnabled(true);
					done.run();
					main.say(result);
				}
			});
		}).start();
	}
    private static LinearLayout column(Main main) {
        LinearLayout layout = new LinearLayout(main);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private static EditText field(Main main, String hint, int inputType) {
        EditText field = new EditText(main);
        field.setSingleLine(true);
        field.setHint(hint);
        field.setInputType(inputType);
        return field;
    }

    private PilotSignIn() {}
}
