/*
 * Lets the user edit the alert preferences held by the MyApplication singleton. onCreateView binds
 * the layout's widgets, fills them from the stored values through loadFieldData, and only then
 * attaches listeners that write each change straight back to MyApplication. Two seek bars set
 * low-battery thresholds rounded down to tens and refresh HomeFragment, and a third sets the alert
 * volume. The voice switch enables or dims the spoken-message fields, whose text a shared
 * text-to-speech engine can read aloud as a test. The restore button asks for confirmation, resets
 * defaults on a background task, then reloads the widgets on the main thread.
 */
package com.telneren.batteryalerts.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.telneren.batteryalerts.R;
import com.telneren.batteryalerts.model.MyApplication;

import java.util.Locale;

/********************************************************************************************************
 *
 *This class is the main class for preferences/settings that helps user to change app preferences
 *
 *
 ********************************************************************************************************/
public class SettingsFragment extends Fragment {

    View view;

    private Switch callSwitch,silentModeSwitch,fullSwitch,lowSwitch,voiceSwitch;


    private EditText batteryFullEdit,batteryLowEdit;
    private TextView lowTextView,fullTextView;

    private ImageView imageVoiceTestFull, imageVoiceTestLow ;
    private ImageView editSaveFull, editSaveLow ;

    private SeekBar seekBar1,seekBar2,seekBarVolume ;

    private TextView seekBarLabel1,seekBarLabel2,seekbarLabelVolume;
    private Button restoreButton;

    /**
     * Static, so the engine is shared by every instance of this fragment; each onCreateView
     * replaces it with a new engine and onDestroyView shuts it down.
     */
    private static TextToSpeech textToSpeech;

    RelativeLayout voiceLayoutLow,voiceLayoutFull ;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_settings, container, false);

        voiceLayoutLow = (RelativeLayout) view.findViewById(R.id.layout6);
        voiceLayoutFull = (RelativeLayout) view.findViewById(R.id.layout7);

        callSwitch = (Switch) view.findViewById(R.id.switch_call_alert);
        silentModeSwitch = (Switch) view.findViewById(R.id.switch_silent_mode) ;
        fullSwitch = (Switch) view.findViewById(R.id.switch_full) ;
        lowSwitch = (Switch) view.findViewById(R.id.switch_low) ;
        voiceSwitch = (Switch) view.findViewById(R.id.switch_voice) ;

        batteryFullEdit = (EditText) view.findViewById(R.id.full_alert_edit) ;
        batteryLowEdit = (EditText) view.findViewById(R.id.low_alert_edit) ;
        lowTextView = (TextView) view.findViewById(R.id.low_alert_text) ;
        fullTextView = (TextView) view.findViewById(R.id.full_alert_text) ;

        imageVoiceTestFull = (ImageView) view.findViewById(R.id.img_voice_test_full) ;
        imageVoiceTestLow = (ImageView) view.findViewById(R.id.img_voice_test_low) ;

        seekBar1 = (SeekBar) view.findViewById(R.id.seekbar_1) ;
        seekBar2 = (SeekBar) view.findViewById(R.id.seekbar_2) ;
        seekBarVolume = (SeekBar) view.findViewById(R.id.seekbar_volume) ;

        seekBarLabel1 = (TextView) view.findViewById(R.id.seek_label1) ;
        seekBarLabel2 = (TextView) view.findViewById(R.id.seek_label2) ;
        seekbarLabelVolume = (TextView) view.findViewById(R.id.seek_label_volume) ;

        seekBar1.incrementProgressBy(10) ;
        seekBar2.incrementProgressBy(10) ;
        seekBarVolume.incrementProgressBy(1) ;

        restoreButton = (Button) view.findViewById(R.id.default_button) ;
        // Load all field data
        loadFieldData() ;

        // Initialisation completes asynchronously; locale, pitch and a slower-than-normal rate are
        // applied only when the status is not ERROR, otherwise the engine keeps its own defaults.
        textToSpeech = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(Locale.UK);
                    textToSpeech.setPitch(1.0f) ;
                    textToSpeech.setSpeechRate(0.7f);
                }
            }
        });

        // The test icons speak the text currently in the field, which is also the stored text,
        // because the watchers below save every edit.
        imageVoiceTestFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callVoiceAssistant(batteryFullEdit.getText().toString()) ;
            }
        });

        imageVoiceTestLow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callVoiceAssistant(batteryLowEdit.getText().toString()) ;
            }
        });

        // Each switch stores its state the moment it toggles, so there is no separate save step
        // for these preferences.
        callSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MyApplication.getInstance().setAlertStatusDuringCall(isChecked);
            }
        });

        silentModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MyApplication.getInstance().setAlertStatusDuringSilentMode(isChecked);
            }
        });

        fullSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MyApplication.getInstance().setAlertBatteryFull(isChecked);
            }
        });

        lowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MyApplication.getInstance().setAlertBatteryLow(isChecked);
            }
        });

        // Besides storing the flag, this enables or dims the message fields and test icons that
        // only matter when voice alerts are on.
        voiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MyApplication.getInstance().setVoiceAlert(isChecked);
                showVoiceLayout(isChecked);
            }
        });

        batteryFullEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every keystroke, so clearing the field stores an empty string, which
                // callVoiceAssistant then declines to speak.
                MyApplication.getInstance().setBatteryFullText(batteryFullEdit.getText().toString());
            }
        });

        batteryLowEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                MyApplication.getInstance().setBatteryLowText(batteryLowEdit.getText().toString());
            }
        });

        seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the last rounded value so onStopTrackingTouch can show it when the finger
            // lifts.
            int progress = 0 ;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                // Integer division rounds down to a multiple of ten: 37 gives 3, then 30, and 9
                // gives 0. Only the stored value is rounded; the bar itself is not snapped.
                progress = (progresValue / 10) * 10 ;
                MyApplication.getInstance().setBatteryLowLevelOne(progress);
                // Called on every progress change, including each step of a drag and changes made
                // by setProgress, so the home screen follows the threshold live.
                HomeFragment.updateWarningLevel() ;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The label changes only on release, so while dragging it still shows the previous
                // value; programmatic changes do not pass through here, which is why loadFieldData
                // writes the label itself.
                seekBarLabel1.setText(getResources().getString(R.string.threshold_one)+" ("+progress+" %)");
            }
        });

        // Same rounding and refresh as the first threshold, stored as the second level and
        // labelled with the threshold_two string.
        seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0 ;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                progress = (progresValue / 10) * 10 ;
                MyApplication.getInstance().setBatteryLowLevelTwo(progress);
                HomeFragment.updateWarningLevel() ;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBarLabel2.setText(getResources().getString(R.string.threshold_two)+" ("+progress+" %)");
            }
        });

        seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0 ;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                // With a step of one the value is stored unchanged, and updateMediaVolume is
                // applied on every change so the new volume takes effect while dragging.
                progress = (progresValue / 1) * 1 ;
                MyApplication.getInstance().setAlertVolume(progress);
                MyApplication.getInstance().updateMediaVolume();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Unlike the threshold labels this one shows only the title, with no number.
                seekbarLabelVolume.setText(getResources().getString(R.string.alert_volume_title));
            }
        });

        // Restoring defaults always goes through the confirmation dialog rather than resetting
        // directly.
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmationDialog();
            }
        });

            return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the speech engine created in onCreateView.
        textToSpeech.shutdown();
    }



// Loading the settings data
    public void loadFieldData() {
        // Copies every stored preference into its widget. On the first call from onCreateView no
        // listeners are attached yet, so filling the widgets writes nothing back; after a restore
        // the listeners are attached, and any widget change they observe stores the same restored
        // value again.
        callSwitch.setChecked(MyApplication.getInstance().getAlertStatusDuringCall());
        silentModeSwitch.setChecked(MyApplication.getInstance().getAlertStatusDuringSilentMode());
        fullSwitch.setChecked(MyApplication.getInstance().getAlertBatteryFull());
        lowSwitch.setChecked(MyApplication.getInstance().getAlertBatteryLow());
        voiceSwitch.setChecked(MyApplication.getInstance().getVoiceAlert());
        // Called explicitly because on the first load no listener exists to do it, and setChecked
        // raises no event when the state does not change.
        showVoiceLayout(MyApplication.getInstance().getVoiceAlert());

        batteryFullEdit.setText(MyApplication.getInstance().getBatteryFullText());
        batteryLowEdit.setText(MyApplication.getInstance().getBatteryLowText());

        int seek1 = MyApplication.getInstance().getBatteryLowLevelOne() ;
        int seek2 = MyApplication.getInstance().getBatteryLowLevelTwo() ;
        int seekVolume = MyApplication.getInstance().getAlertVolume() ;

        // Stored levels are applied as they are, without the rounding the drag listeners use.
        seekBar1.setProgress(seek1);
        seekBar2.setProgress(seek2);
        seekBarVolume.setProgress(seekVolume);

        // update seekbar text

        seekBarLabel1.setText(getResources().getString(R.string.threshold_one)+" ("+seek1+" %)");
        // Same format the drag listener uses: a stored 20 shows the threshold_two string followed
        // by " (20 %)".
        seekBarLabel2.setText(getResources().getString(R.string.threshold_two)+" ("+seek2+" %)");
        seekbarLabelVolume.setText(getResources().getString(R.string.alert_volume_title));

    }

    /**
     * Builds a short toast from the custom_toast layout; Gravity.FILL stretches it over the
     * screen. Shown after defaults are restored.
     */
    public void showSaveToast() {

        LayoutInflater li = getLayoutInflater(getArguments());
        View layout = li.inflate(R.layout.custom_toast, (ViewGroup) view.findViewById(R.id.toast_layout));
        Toast toast = new Toast(getContext());
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.FILL, 0, 0);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Null or empty text is ignored; QUEUE_FLUSH drops anything currently spoken or queued, so
     * repeated taps restart the message instead of stacking it.
     */
    public void callVoiceAssistant(String inputText) {
        if(inputText!= null && !"".equals(inputText)) {
            textToSpeech.speak(inputText, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * When voice alerts are off the fields are disabled, the icons made unclickable, and all six
     * widgets, including the two labels, are dimmed to 30% opacity; turning them on reverses every
     * change.
     */
    public void showVoiceLayout(boolean isChecked) {
        if(isChecked == false) {
            batteryFullEdit.setEnabled(false);
            batteryLowEdit.setEnabled(false);
            imageVoiceTestFull.setClickable(false);
            imageVoiceTestLow.setClickable(false);

            batteryFullEdit.setAlpha(0.3f);
            batteryLowEdit.setAlpha(0.3f);
            imageVoiceTestFull.setAlpha(0.3f);
            imageVoiceTestLow.setAlpha(0.3f);
            lowTextView.setAlpha(0.3f);
            fullTextView.setAlpha(0.3f);

        }
        else {
            batteryFullEdit.setEnabled(true);
            batteryLowEdit.setEnabled(true);
            imageVoiceTestFull.setClickable(true);
            imageVoiceTestLow.setClickable(true);

            batteryFullEdit.setAlpha(1.0f);
            batteryLowEdit.setAlpha(1.0f);
            imageVoiceTestFull.setAlpha(1.0f);
            imageVoiceTestLow.setAlpha(1.0f);
            lowTextView.setAlpha(1.0f);
            fullTextView.setAlpha(1.0f);
        }
    }

    /**
     * Only OK starts the reset; CANCEL just dismisses, so settings are never reset without
     * confirmation.
     */
    private void showConfirmationDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        String dialogTitle = "Battery Alerts"  ;
        String dialogMessage = "Do you want to refresh your settings?\n\nClick OK to refresh your settings.\n\nClick CANCEL to exit." ;
        builder.setTitle(dialogTitle);
        builder.setMessage(dialogMessage);

        String positiveText = getString(android.R.string.ok);
        builder.setPositiveButton(positiveText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // restore the default settings in the background
                        new loadSettingsAsync().execute();
                    }
                });

        String negativeText = getString(android.R.string.cancel);
        builder.setNegativeButton(negativeText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        // display dialog
        dialog.show();
    }

    /**
     * doInBackground writes the defaults off the main thread, then onPostExecute, which runs on
     * the main thread, refreshes the widgets and shows the toast.
     */
    private class loadSettingsAsync extends AsyncTask<Void,Void,Void> {

        @Override
        protected Void doInBackground(Void... params) {
            MyApplication.getInstance().loadDefaultSettings() ;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Must follow loadDefaultSettings so the widgets read the freshly restored values
            // rather than the old ones.
            loadFieldData();
            showSaveToast();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

}
