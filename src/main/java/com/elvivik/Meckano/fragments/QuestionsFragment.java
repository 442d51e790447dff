/*
 * Walks the user through the questions in AppState.questions one at a time inside a popup, and
 * collects each answer into mAnswers. Each question's type (number, yes/no, text, selection, free
 * text) picks which input is shown: the answer field, two mutually exclusive checkboxes, or a
 * filterable spinner. Next and Enter validate required answers and save the current one before
 * questionNumber advances. Previous steps back without saving. Moving past the last question
 * serializes the non-empty answers to a JSON array, hands it to ClockFragment and closes the
 * dialog. questionNumber, mAnswers and the view fields are shared across all the handlers, and the
 * checkbox and filter listeners are detached or re-fired while inputs are reset.
 */
package com.elvivik.Meckano.fragments;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.elvivik.Meckano.ActivityMain;
import com.elvivik.Meckano.AppState;
import com.elvivik.Meckano.Question;
import com.elvivik.Meckano.R;
import com.elvivik.Meckano.TimeEntryAnswer;
import com.elvivik.Meckano.util.App;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handles taps on next, previous, the popup's save text and the close button, told
 * apart by view id.
 */
public class QuestionsFragment extends Fragment implements View.OnClickListener {


    /**
     * Question.type is compared against these values with equals, so a type only matches when its
     * case is exact.
     */
    private final String NUMBER = "number";
    private final String YES_NO = "yesno";
    private final String TEXT = "textonly";
    private final String SELECTION = "selection";
    private final String FREE_TEXT = "freetext";

    private RelativeLayout mContainer;

    private ImageView mCloseBtn;
    private LinearLayout mPopup, mNextLayout, mPrevLayout;
    private TextView mPopupTitle, mPopupTextTv, mSavePopup, mQuestNumTv, mQuestTotalTv, mQuestTxtTv;
    private EditText mAnswerEt, mFilterEt;
    private CheckBox mRB1, mRB2;
    private LinearLayout mRB1Layout, mRB2Layout, mSelectionLayout;
    private Spinner mSpinner;

    /**
     * Zero-based index into AppState.questions of the question being shown. The user sees
     * questionNumber + 1.
     */
    private int questionNumber = 0;
    /**
     * Answers keyed by qId. saveAnswer updates an existing entry in place or appends a new one.
     */
    private List<TimeEntryAnswer> mAnswers;
    private ScrollView scrollView;
    /**
     * Held in a field so onDestroyView can remove the same listener instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    private ActivityMain activity;

    private static final String TAG = "FragmentQuestions";


    public static QuestionsFragment newInstance() {
        return new QuestionsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAnswers = new ArrayList<>();
        // The host must be ActivityMain or this cast throws. The activity is used for blockBack
        // and for its window.
        activity = (ActivityMain) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.questions_popup_layout, null);
        initViews(v);
        initControllers();
        // Runs after initViews and initControllers because it resets inputs, re-attaches the
        // checkbox listeners and fills views for index 0.
        showNextQuestion();
        setKeyboardListener(v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The keyboard listener sits on the window's observer once shown, so it is removed there.
        activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
    }

    private void initViews(View v) {
        mContainer = v.findViewById(R.id.container);

        mPopup = v.findViewById(R.id.popup);
        mPopupTitle = v.findViewById(R.id.popupTitle);
        mPopupTextTv = v.findViewById(R.id.popupTextTv);
        mSavePopup = v.findViewById(R.id.popupSaveTv);
        mQuestNumTv = v.findViewById(R.id.questNumTv);
        mQuestTotalTv = v.findViewById(R.id.uestionsAmountTv);
        mNextLayout = v.findViewById(R.id.nexLayout);
        mPrevLayout = v.findViewById(R.id.prevLayout);
        mQuestTxtTv = v.findViewById(R.id.questTxtTv);
        mAnswerEt = v.findViewById(R.id.answerEt);

        mRB1 = v.findViewById(R.id.RB1);
        mRB2 = v.findViewById(R.id.RB2);
        mRB1Layout = v.findViewById(R.id.RB1Layout);
        mRB2Layout = v.findViewById(R.id.RB2Layout);
        mSelectionLayout = v.findViewById(R.id.selectionLayout);
        mSpinner = v.findViewById(R.id.selectionSpinner);
        mFilterEt = v.findViewById(R.id.filterEt);

        mCloseBtn = v.findViewById(R.id.closeBtn);
        scrollView = v.findViewById(R.id.sv);

        // Only the first question's required flag is checked here. When it is "1" the close button
        // is hidden, so the dialog cannot be dismissed before a mandatory answer.
        if (AppState.questions != null && AppState.questions.size() > 0) {
            if (AppState.questions.get(0).required.equalsIgnoreCase("1")) {
                mCloseBtn.setVisibility(View.INVISIBLE);

            }
        }
    }


    private void initControllers() {
        mNextLayout.setOnClickListener(this);
        mPrevLayout.setOnClickListener(this);
        mCloseBtn.setOnClickListener(this);
        mSavePopup.setOnClickListener(this);
        mFilterEt.addTextChangedListener(filterListener);
        initCheckBoxesListeners();
        // Enter in the answer field acts as Next. Only ACTION_DOWN triggers, so one press advances
        // once and not again on key up. Returning false still lets the EditText handle the key.
        mAnswerEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    App.getInstance().closeKeyboard(mAnswerEt);
                    takeCareOfNext();
                }
                return false;
            }
        });
    }


    private void initCheckBoxesListeners() {
        setCheckListeners();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nexLayout:
                takeCareOfNext();
                break;
            case R.id.prevLayout:
                // Going back does not save the current answer. The next control's visibility is
                // recomputed for the new index before it is rendered.
                questionNumber--;

                if (questionNumber == AppState.questions.size() - 1)
                    mNextLayout.setVisibility(View.GONE);
                else
                    mNextLayout.setVisibility(View.VISIBLE);

                showNextQuestion();
                break;
            case R.id.popupSaveTv:
                // Tapping the popup's save text only dismisses the mandatory-answer popup.
                showMustPopup(false);
                break;
            case R.id.closeBtn:
                closeTheFragment();
                break;
        }
    }


    /**
     * For a required question, a missing answer for its type shows the popup and returns without
     * advancing. Otherwise the answer is saved and goNext runs. Optional questions are saved as
     * they stand, even when empty.
     */
    private void takeCareOfNext() {
        if (AppState.questions != null) {
            if (AppState.questions.get(questionNumber).required.equals("1")) { //answer is Mandatory, have to fill it
                // Back stays blocked while a mandatory question is being answered. sendTheAnswers
                // releases it.
                activity.blockBack(true);
                if (AppState.questions.get(questionNumber).type.equals(NUMBER)
                        || AppState.questions.get(questionNumber).type.equals(TEXT)) {
                    if (mAnswerEt.getText().toString().equals("")) {
                        showMustPopup(true);
                        return;
                    } else
                        saveAnswer(AppState.questions.get(questionNumber));
                } else if (AppState.questions.get(questionNumber).type.equals(YES_NO)) {
                    if (!mRB1.isChecked() && !mRB2.isChecked()) {
                        showMustPopup(true);
                        return;
                    } else {
                        saveAnswer(AppState.questions.get(questionNumber));
                    }
                } else {
                    // Selection and free-text questions land here. Only selection is checked for
                    // emptiness; free text is saved without a check.
                    if (mSpinner != null && AppState.questions.get(questionNumber).type.equals(SELECTION)) {
                        if (mSpinner.getSelectedItem() != null) {
                            // The placeholder that getSelectionList puts at index 0 counts as no
                            // answer.
                            if (mSpinner.getSelectedItem().equals(getResources().getString(R.string.select))) {
                                mFilterEt.setText("");
                                showMustPopup(true);
                                return;
                            } else {
                                // saveAnswer must read the spinner before the filter is cleared.
                                // Clearing the filter rebuilds the adapter through filterListener
                                // and drops the selection.
                                saveAnswer(AppState.questions.get(questionNumber));
                                mFilterEt.setText("");
                            }
                        } else {
                            // No selected item means the filter left the adapter empty. Clearing
                            // the filter rebuilds the full list, and setSelection(0) returns the
                            // spinner to the placeholder.
                            mFilterEt.setText("");
                            mSpinner.setSelection(0);
                            showMustPopup(true);
                            return;
                        }
                    } else {
                        mFilterEt.setText("");
                        saveAnswer(AppState.questions.get(questionNumber));
                    }

                }

            } else
                saveAnswer(AppState.questions.get(questionNumber));

            // Reached only after a valid or optional answer has been saved, which keeps mAnswers
            // in question order.
            goNext();
        }
    }


    private void showMustPopup(boolean toShow) {
        // The title and text are set to the mandatory message on every call. toShow only switches
        // visibility.
        mPopupTitle.setText(getResources().getString(R.string.mustQuestion));
        mPopupTextTv.setText(getResources().getString(R.string.cannotSkip));

        if (toShow)
            mPopup.setVisibility(View.VISIBLE);
        else
            mPopup.setVisibility(View.GONE);

    }


    /**
     * Example with three questions: on index 2, questionNumber becomes 3, which is not below 3, so
     * the answers are sent and the fragment closes instead of rendering.
     */
    private void goNext() {
        mFilterEt.setText("");
        animateContainer();
        questionNumber++;

        if (questionNumber < AppState.questions.size())
            showNextQuestion();
        else {
            sendTheAnswers();
            closeTheFragment();
        }
    }


    private void showNextQuestion() {

        // Renders whatever questionNumber points at, so it serves both forward and backward moves.
        scrollView.scrollTo(0, 0);
        mFilterEt.setText("");

        if (AppState.questions != null) {

            // Back is blocked if any question is required. The loop stops at the first match.
            for (int i = 0; i < AppState.questions.size(); i++) {
                if (AppState.questions.get(i).required.equalsIgnoreCase("1")) {
                    activity.blockBack(true);
                    break;
                }
            }

            // Inputs are cleared before any stored answer is restored, so the previous question's
            // text or checks do not carry over.
            resetInputs();

            if (questionNumber == 0)
                mPrevLayout.setVisibility(View.INVISIBLE);
            else
                mPrevLayout.setVisibility(View.VISIBLE);

            mQuestNumTv.setText(String.valueOf(questionNumber + 1));
            mQuestTotalTv.setText(String.valueOf(AppState.questions.size()));
            mQuestTxtTv.setText(AppState.questions.get(questionNumber).question);

            // mAnswers is read by position. Position i holds question i's answer because goNext is
            // only reached after saveAnswer for the current question, in order.
            if (mAnswers.size() > questionNumber) {
                // The answer field is filled with the stored text for every type. It is hidden
                // below for yes/no and selection.
                mAnswerEt.setText(mAnswers.get(questionNumber).answer);
                if (AppState.questions.get(questionNumber).type.equals(YES_NO)) {
                    mSelectionLayout.setVisibility(View.GONE);
                    // The stored "yes" and "no" values come from saveAnswer. Anything else,
                    // including "", leaves both boxes unchecked.
                    if (mAnswers.get(questionNumber).answer.equalsIgnoreCase("yes")) {
                        mRB1.setChecked(true);
                        mRB2.setChecked(false);
                    } else if (mAnswers.get(questionNumber).answer.equalsIgnoreCase("no")) {
                        mRB1.setChecked(false);
                        mRB2.setChecked(true);
                    } else {
                        mRB1.setChecked(false);
                        mRB2.setChecked(false);
                    }
                }
            }

            // Text-like types show the answer field and hide the checkboxes and spinner. NUMBER
            // switches the keyboard to digits, and the other types get text with auto-complete.
            if (AppState.questions.get(questionNumber).type.equals(NUMBER)
                    || AppState.questions.get(questionNumber).type.equals(TEXT)
                    || AppState.questions.get(questionNumber).type.equals(FREE_TEXT)) {
                mAnswerEt.setVisibility(View.VISIBLE);
                mSelectionLayout.setVisibility(View.GONE);
                if (AppState.questions.get(questionNumber).type.equals(NUMBER))
                    mAnswerEt.setInputType(InputType.TYPE_CLASS_NUMBER);
                else
                    mAnswerEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                mAnswerEt.requestFocus();
                openKeyboard();
                mRB1Layout.setVisibility(View.GONE);
                mRB2Layout.setVisibility(View.GONE);
            } else if (AppState.questions.get(questionNumber).type.equals(YES_NO)
                    || AppState.questions.get(questionNumber).type.equals(SELECTION)) {

                mAnswerEt.setVisibility(View.GONE);
                if (AppState.questions.get(questionNumber).type.equals(YES_NO)) {
                    mSelectionLayout.setVisibility(View.GONE);
                    mRB1Layout.setVisibility(View.VISIBLE);
                    mRB2Layout.setVisibility(View.VISIBLE);
                } else {
                    mSelectionLayout.setVisibility(View.VISIBLE);
                    mRB1Layout.setVisibility(View.GONE);
                    mRB2Layout.setVisibility(View.GONE);

                    // The adapter is rebuilt for each selection question, placeholder first, so
                    // the spinner starts on the placeholder.
                    ArrayAdapter<String> adp = new ArrayAdapter<String>(getContext(),
                            android.R.layout.simple_spinner_item, getSelectionList(AppState.questions.get(questionNumber)
                            .selections));

                    // Drop down layout style - list view with radio button
                    adp.setDropDownViewResource
                            (android.R.layout.simple_spinner_dropdown_item);

                    // attaching data adapter to spinner
                    mSpinner.setAdapter(adp);

                    // Preselect the previously given answer, if any
                    for (int i = 0; i < adp.getCount(); i++) {
                        // On the first stored answer that matches an item ignoring case, the
                        // spinner selects it and the method returns; the loop is its last step.
                        // With no match or no stored answer, the new adapter's first item, the
                        // placeholder, stays selected.
                        if (questionNumber <= mAnswers.size() - 1) {
                            if (mAnswers.get(questionNumber).answer.equalsIgnoreCase(adp.getItem(i))) {
                                mSpinner.setSelection(adp.getPosition(adp.getItem(i)));
                                return;
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Reads the answer from the input that matches the question type. An unchecked pair of boxes
     * or the placeholder becomes "". The answer is then merged into mAnswers by qId.
     */
    private void saveAnswer(Question question) {

        TimeEntryAnswer mAnswer = new TimeEntryAnswer();

        if (question.type.equals(YES_NO)) {
            if (mRB1.isChecked())
                mAnswer.answer = "yes";
            else if (mRB2.isChecked())
                mAnswer.answer = "no";
            else
                mAnswer.answer = "";
        } else if (question.type.equals(SELECTION)) {
            String spinnerSelection = (String) mSpinner.getSelectedItem();
            if (spinnerSelection != null && !spinnerSelection.equals(getResources().getString(R.string.select)))
                mAnswer.answer = (String) mSpinner.getSelectedItem();
            else
                mAnswer.answer = "";
        } else
            mAnswer.answer = mAnswerEt.getText().toString();

        mAnswer.qId = question.id;
        // timeEntryId and userId are only set when a current time entry exists; otherwise they are
        // left unset here.
        if (AppState.curTimeEntry != null) {
            mAnswer.timeEntryId = String.valueOf(AppState.curTimeEntry.getId());
            mAnswer.userId = String.valueOf(AppState.curTimeEntry.getUserId());
        }
        boolean isAnswerThere = false;
        // The loop does not break, so every entry with this qId gets the new answer.
        for (int i = 0; i < mAnswers.size(); i++) {
            if (mAnswers.get(i).qId.equals(question.id)) {
                mAnswers.get(i).answer = mAnswer.answer;
                isAnswerThere = true;
            }
        }
        // New answers are appended, so position i matches question i only while questions are
        // answered in order.
        if (!isAnswerThere)
            mAnswers.add(mAnswer);
    }


    /**
     * Closing is delegated to the ClockFragment instance, which removes this dialog.
     */
    private void closeTheFragment() {
        ClockFragment.getInstance().removeQuestionsDialog(FacebookSdk.getApplicationContext());
    }


    /**
     * Each answer is turned into JSON by Gson and parsed back into a JSONObject for the array.
     * Empty or null answers are skipped, so unanswered optional questions are not sent. A
     * JSONException drops only that answer and the loop continues.
     */
    private void sendTheAnswers() {
        JSONArray array = new JSONArray();
        Gson gson = new Gson();

        for (int i = 0; i < mAnswers.size(); i++) {
            try {
                String answer = mAnswers.get(i).answer;
                if (answer != null && !answer.equals(""))
                    array.put(new JSONObject(gson.toJson(mAnswers.get(i), TimeEntryAnswer.class)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        sendTheArrayToTheServer(array);

        // Back navigation is released once the answers have been handed off.
        activity.blockBack(false);

    }

    private void sendTheArrayToTheServer(JSONArray array) {
        ClockFragment.getInstance().sendAnswers(FacebookSdk.getApplicationContext(), array.toString());
    }

    private void openKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private void resetInputs() {
        mAnswerEt.setText("");
        resetCheckBoxes();
        // resetCheckBoxes detaches the listeners before unchecking, so the reset does not fire the
        // exclusion logic that would check the other box. They are then re-attached here.
        initCheckBoxesListeners();
    }

    private void resetCheckBoxes() {
        mRB1.setOnCheckedChangeListener(null);
        mRB2.setOnCheckedChangeListener(null);
        mRB1.setChecked(false);
        mRB2.setChecked(false);
    }

    private void animateContainer() {
        mContainer.setVisibility(View.VISIBLE);
        Animation popFrame = AnimationUtils.loadAnimation(FacebookSdk.getApplicationContext(), R.anim.popup);
        mContainer.startAnimation(popFrame);
    }

    /**
     * Example: {"A","B"} becomes [placeholder, "A", "B"], with the placeholder taken from
     * R.string.select.
     */
    private List<String> getSelectionList(String selectionsStr[]) {
        List<String> selections = new ArrayList<>();
        selections.add(getResources().getString(R.string.select));
        for (int i = 0; i < selectionsStr.length; i++) {
            selections.add(selectionsStr[i]);
        }
        return selections;
    }

    /**
     * Rebuilds the spinner with the entries that contain the filter as a case-sensitive substring.
     * An empty filter keeps them all, since contains("") is true. The placeholder stays only if
     * its own text contains the filter. Example: ["Car","Bar","Boat"] with "ar" keeps Car and Bar.
     */
    private void filterSpinner(String filter) {

        List<String> selections = new ArrayList<>();

        // Also runs for non-selection questions, because the filter is cleared on every question
        // change. The null check on selections skips those.
        if (AppState.questions != null && AppState.questions.get(questionNumber) != null &&
                AppState.questions.get(questionNumber).selections != null) {
            List<String> selectionsStr = getSelectionList(AppState.questions.get(questionNumber).selections);
            if (selectionsStr != null) {
                for (int i = 0; i < selectionsStr.size(); i++) {
                    if (selectionsStr.get(i).contains(filter)) {
                        selections.add(selectionsStr.get(i));
                    }
                }
            }
            ArrayAdapter<String> adp = new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_spinner_dropdown_item, selections);

            // Drop down layout style - list view with radio button
            adp.setDropDownViewResource
                    (android.R.layout.simple_spinner_dropdown_item);

            // attaching data adapter to spinner
            mSpinner.setAdapter(adp);
        }
    }


    /**
     * Hides the next button while the soft keyboard is shown
     *
     * @param rootView the parent view
     */
    private void setKeyboardListener(final View rootView) {


        // The listener is stored in keyboardListener as it is added, so it can be removed later.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        Rect visibleRect = new Rect();
                        rootView.getWindowVisibleDisplayFrame(visibleRect);

                        int screenHeight = rootView.getRootView().getHeight();

                        // Calculate the keyboard height.
                        int heightDifference = screenHeight - (visibleRect.bottom - visibleRect.top);

                        if (heightDifference > 400) { // if more than 400 pixels, its probably a keyboard...
                            mNextLayout.setVisibility(View.GONE);
                        } else {
                            mNextLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });

    }
    TextWatcher filterListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Fires on every change, including setText(""), which is why clearing mFilterEt resets
            // the spinner to the full list.
            if (charSequence != null && charSequence.toString() != null) {
                filterSpinner(charSequence.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * RB1 gets checkListener1 and RB2 gets checkListener2. resetInputs calls this after each
     * reset.
     */
    private void setCheckListeners() {
        mRB1.setOnCheckedChangeListener(checkListener1);
        mRB2.setOnCheckedChangeListener(checkListener2);
    }

    /**
     * Detaches the other box's listener, so changing that box from code does not call back into
     * this one. Index 1 detaches RB2 and index 2 detaches RB1.
     */
    private void cancelCheckListeners(int index) {
        switch (index) {
            case 0:
                break;
            case 1:
                mRB2.setOnCheckedChangeListener(null);
                break;
            case 2:
                mRB1.setOnCheckedChangeListener(null);
                break;
        }
    }

    CompoundButton.OnCheckedChangeListener checkListener0 = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            cancelCheckListeners(0);
            mRB2.setChecked(!b);
            mRB1.setChecked(!b);
            setCheckListeners();
        }
    };
    /**
     * Sets RB2 to the opposite of RB1. Checking RB1 unchecks RB2, and unchecking RB1 checks RB2.
     * RB2's listener is off during the change and is re-attached afterwards.
     */
    CompoundButton.OnCheckedChangeListener checkListener1 = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            cancelCheckListeners(1);
            mRB2.setChecked(!b);
            setCheckListeners();
        }
    };
    /**
     * Mirror of checkListener1: RB1 is set to the opposite of RB2 while RB1's listener is
     * detached.
     */
    CompoundButton.OnCheckedChangeListener checkListener2 = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            cancelCheckListeners(2);
            mRB1.setChecked(!b);
            setCheckListeners();
        }
    };

}
