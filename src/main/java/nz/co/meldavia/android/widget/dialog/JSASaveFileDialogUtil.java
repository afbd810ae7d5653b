/*
 * Builds an Android AlertDialog that asks for a file name under a fixed root folder and reports
 * save or cancel clicks as events. Builder inflates the layout and wires the two buttons to
 * ClickHandler objects. create() then builds a Controller, registers it on both handlers and gives
 * each handler that controller, so every DialogEvent carries it. The Controller watches the name
 * field, shows the overwrite notice when the file already exists, and enables save only for a
 * non-empty name. Listeners added through the Builder receive the same events as the controller.
 */
package nz.co.meldavia.android.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAEvent;
import nz.co.meldavia.android.util.JSAFileUtil;

public final class JSASaveFileDialogUtil {
	
	public static class Builder extends AlertDialog.Builder {

		protected BuilderParams mBuilderParams;
		
		@Override
		public AlertDialog create() { // Overrides parent
			// The base dialog must exist first because the Controller reads its buttons and sets
			// its show listener. The controller is registered like any caller listener, and it
			// dismisses or cancels the dialog on each event. Until setController runs, the
			// handlers build events with a null controller.
			AlertDialog dialog = super.create();
			Controller controller = new Controller(dialog, mBuilderParams);
			addCancelClickHandler(controller);
			addSaveClickHandler(controller);
			mBuilderParams.cancelClickHandler.setController(controller);
			mBuilderParams.saveClickHandler.setController(controller);
			return dialog;
		}
		
		/**
		 * filePathRoot is kept so that getFullFilePath can join it with the typed name and
		 * updateView can check it for an existing file.
		 */
		public Builder(Context context, String filePathRoot) {
			super(context);
			mBuilderParams = new BuilderParams();
			mBuilderParams.context = context;
			mBuilderParams.filePathRoot = filePathRoot;
			initialiseDefaultProperties();
		}
		
		/**
		 * Runs from the constructor, so both handlers exist before any addSaveClickHandler or
		 * addCancelClickHandler call. The null checks in those methods matter only if an override
		 * leaves a handler unset.
		 */
		protected void initialiseDefaultProperties() {
			setTitle(R.string.JSASaveFileDialog_title);
			// Handlers
			mBuilderParams.saveClickHandler = new ClickHandler(DialogEvent.EVENT_SAVE);
			mBuilderParams.cancelClickHandler = new ClickHandler(DialogEvent.EVENT_CANCEL);
			// Buttons
			setPositiveButton(R.string.JSASaveFileDialog_save, mBuilderParams.saveClickHandler);
			setNegativeButton(android.R.string.cancel, mBuilderParams.cancelClickHandler);
			// View
			mBuilderParams.view = LayoutInflater.from(mBuilderParams.context).inflate(R.layout.jsa__save_file_dialog, null);
			setView(mBuilderParams.view);
		}
		
		public Builder addCancelClickHandler(JSAOnEventListener<DialogEvent> listener) {
			if(mBuilderParams.cancelClickHandler != null) {
				mBuilderParams.cancelClickHandler.registerListener(listener);
			}
			return this;
		}
		
		public Builder addSaveClickHandler(JSAOnEventListener<DialogEvent> listener) {
			if(mBuilderParams.saveClickHandler != null) {
				mBuilderParams.saveClickHandler.registerListener(listener);
			}
			return this;
		}
		
		/**
		 * The Controller reads this only when it is constructed, so it must be called before
		 * create(); later calls do not change a dialog that is already built.
		 */
		public Builder setStartingFileName(String filename) {
			mBuilderParams.startingFileName = filename;
			return this;
		}
	}
	
	protected static class BuilderParams {
		protected Context context;
		protected String filePathRoot;
		protected View view;
		protected ClickHandler saveClickHandler;
		protected ClickHandler cancelClickHandler;
		protected String startingFileName;
	}

	/**
	 * Each created dialog gets one Controller, which listens to both handlers, to the editor's
	 * Done action and to every text change.
	 */
	public static class Controller implements JSAOnEventListener<DialogEvent>, TextView.OnEditorActionListener, TextWatcher {
		
		protected AlertDialog mDialog;
		protected BuilderParams mBuilderParams;
		
		public Controller(AlertDialog dialog, BuilderParams params) {
			mDialog = dialog;
			mBuilderParams = params;
			// Get views
			mOverwriteTextView = (TextView) mBuilderParams.view.findViewById(R.id.overwrite_textview);
			mEditText = (EditText) mBuilderParams.view.findViewById(R.id.filename_edittext);
			// The watcher is attached before setText, so filling in the starting name already runs
			// updateView through afterTextChanged.
			mEditText.addTextChangedListener(this);
			mEditText.setText(mBuilderParams.startingFileName);
			mEditText.setOnEditorActionListener(this);
			updateView();
			// The buttons exist only once the dialog is shown, so the save button is set then too.
			mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					updateView();
				}
			});
		}
		
		public AlertDialog getDialog() {
			return mDialog;
		}
		
		public String getFullFilePath() {
			return JSAFileUtil.buildPath(mBuilderParams.filePathRoot, getFileName());
		}
		
		public String getFileName() {
			return mEditText.getText().toString();
		}
		
		protected TextView mOverwriteTextView;
		protected EditText mEditText;
		
		protected void updateView() {
			String filename = mEditText.getText().toString();
			boolean isEmpty = filename == null || filename.equals("");
			// The existence test runs even for an empty name, so the notice also requires a
			// non-empty name. For example, if "notes.txt" already exists under the root, typing
			// that name shows the notice while save stays enabled; clearing the field hides the
			// notice and disables save.
			boolean exists = JSAFileUtil.exists(mBuilderParams.filePathRoot, filename);
			mOverwriteTextView.setVisibility(exists && !isEmpty ? View.VISIBLE : View.GONE);
			Button saveButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			if(saveButton != null) {
				saveButton.setEnabled(!isEmpty);
			}
		}
		
		@Override
		public void onEvent(DialogEvent event) {
			if(event.getType().equals(DialogEvent.EVENT_SAVE)) onSaveClick();
			else if(event.getType().equals(DialogEvent.EVENT_CANCEL)) onCancelClick();
		}
		
		protected void onSaveClick() {
			mDialog.dismiss();
		}
		
		protected void onCancelClick() {
			mDialog.cancel();
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if(actionId == EditorInfo.IME_ACTION_DONE && getFileName().length() != 0) {
				// This accomplishes the same thing as 'Clicking' the save button, which an empty
				// name disables
				mBuilderParams.saveClickHandler.onEvent();
			}
			// Returning false lets the default Done handling run as well, even after the save
			// event has been sent.
			return false;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			updateView();
		}
		
	}
	
	/**
	 * Carries the Controller, so listeners can read the file name or full path, and a type string
	 * that is one of the two constants below.
	 */
	public static class DialogEvent extends JSAEvent {
		protected Controller mController;
		protected String mType;
		
		protected static final String EVENT_CANCEL = "cancel";
		protected static final String EVENT_SAVE = "save";
		
		public DialogEvent(Controller controller, String type) {
			mController = controller;
			mType = type;
		}
		
		public Controller getController() {
			return mController;
		}
		
		public String getType() {
			return mType;
		}
	}
	
	/**
	 * Links a dialog button to the composite listener. Each click, or each direct onEvent call,
	 * builds a new DialogEvent with this handler's fixed type and the controller given by
	 * setController, then passes it to the registered listeners.
	 */
	protected static class ClickHandler implements DialogInterface.OnClickListener, JSAICompositeEventListener<DialogEvent> {
		
		protected JSACompositeEventListener<DialogEvent> mListener;
		protected String mEventType;
		protected Controller mController;

		protected void setController(Controller controller) {
			mController = controller;
		}
		
		protected ClickHandler(String eventType) {
			mListener = new JSACompositeEventListener<DialogEvent>();
			mEventType = eventType;
		}
		
		/**
		 * Lets the Controller fire a save from the keyboard without a DialogInterface or a button
		 * index.
		 */
		public void onEvent() { // Same as onClick(DialogInterface, int) without the arguments
			mListener.onEvent(new DialogEvent(mController, mEventType));
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			mListener.onEvent(new DialogEvent(mController, mEventType));
		}

		@Override
		public boolean isListenerRegistered(JSAOnEventListener<DialogEvent> listener) {
			return mListener.isListenerRegistered(listener);
		}

		@Override
		public boolean registerListener(JSAOnEventListener<DialogEvent> listener) {
			return mListener.registerListener(listener);
		}

		@Override
		public boolean unregisterListener(JSAOnEventListener<DialogEvent> listener) {
			return mListener.unregisterListener(listener);
		}
	}
}
